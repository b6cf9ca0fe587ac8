/*
 * Shows the latest mixtapes as a grid of covers and opens a mixtape screen when one is tapped.
 * onCreateView registers the fragment as the activity's current fragment and inflates the layout.
 * onStart reuses the adapter kept from an earlier load or, on first start, asks NetworkSource for
 * mixtapes starting from today. The query callback builds a new adapter sized to a third of the
 * screen width and installs it, and later starts reuse that adapter. Taps go through
 * MainActivity.runMixtapeFragment with the tapped Song.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.lists.LatestMixtapesGridViewAdapter;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;

import java.util.Calendar;
import java.util.List;

public class LatestMixtapesFragment extends BaseFragment {

    private LatestMixtapesGridViewAdapter adapter;

    public LatestMixtapesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).currentFragment = this;
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_latest_mixtapes, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (view == null) {
            return;
        }

        final GridView gridView = (GridView) view.findViewById(R.id.latestMixtapesGridView);
        if (gridView != null) {
            // Reusing the kept adapter avoids a new network request when the fragment restarts
            // after its view was rebuilt.
            if (adapter != null) {
                gridView.setAdapter(adapter);
            } else {
                processQuery(SongQuery.latestMixtapesDays(Calendar.getInstance().getTime(), 0));
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MainActivity parentActivity = (MainActivity) LatestMixtapesFragment.this.view.getContext();
                    if (parentActivity != null) {
                        // The item comes from the grid's current adapter, so it matches whatever
                        // list was last installed.
                        parentActivity.runMixtapeFragment((Song) gridView.getAdapter().getItem(position), false);
                    }
                }
            });
        }
    }

    public void processQuery(SongQuery songQuery) {
        NetworkSource.processQuery(view.getContext(), songQuery, new OnRequestComplete() {
            @Override
            public void onComplete(List<Song> mixtapes, String error) {
                // On error, or when the view is gone by the time the reply arrives, the grid is
                // left as it is; if no adapter was kept yet, the next onStart queries again.
                if (error == null && view != null) {
                    GridView gridView = (GridView) view.findViewById(R.id.latestMixtapesGridView);
                    if (gridView != null) {
                        adapter = new LatestMixtapesGridViewAdapter(view.getContext(), mixtapes);
                        // The width is set before the adapter is attached, so the first cells are
                        // drawn at that size.
                        adapter.setItemWidth(getColumnWidth());
                        gridView.setAdapter(adapter);
                    }
                }
            }
        });
    }

    // three covers across the screen
    private int getColumnWidth() {
        // Reads the real display width in pixels: 1080 gives 360 per cover, and integer division
        // drops the remainder, so 1081 also gives 360.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels / 3;
    }
}
