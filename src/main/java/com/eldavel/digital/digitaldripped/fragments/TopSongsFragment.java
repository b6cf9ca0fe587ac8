/*
 * Shows a ranked song list for one of four order types, counted from a date taken when the
 * fragment first starts without an adapter. Choosing a label restyles all labels and, when the
 * type changes, queries the server; each error-free answer replaces the list adapter. A tap saves
 * the scroll, makes the list's songs the shared playlist and plays the song. The selected index is
 * static, so a new instance opens on the same filter.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.lists.TopSongsListAdapter;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TopSongsFragment extends BaseFragment {

    /**
     * Kept across onStart calls; when present, onStart reuses it and keeps the earlier
     * currentDate.
     */
    private TopSongsListAdapter adapter;
    /**
     * Reference date for every query; set only while there is no adapter yet.
     */
    private Date currentDate;
    /**
     * Type of the last selected filter; a query is sent only when this changes, so choosing the
     * shown filter again sends nothing.
     */
    private String filterType;


    /**
     * Parallel arrays: index i pairs a label, its highlight and the order type sent with the
     * query.
     */
    private int[] filterTextViewIds = new int[]{
            R.id.todayTextView,
            R.id.weekTextView,
            R.id.monthTextView,
            R.id.allTimeTextView,
    };

    private int[] filterHighlightIds = new int[]{
            R.id.todayHighlight,
            R.id.weekHighlight,
            R.id.monthHighlight,
            R.id.alltimeHighlight,
    };

    private String[] filterTypes = new String[]{
            SongQuery.ORDER_BY_DAY,
            SongQuery.ORDER_BY_WEEK,
            SongQuery.ORDER_BY_MONTH,
            SongQuery.ORDER_ALL,
    };

    // Save currently selected filter so it is always visible
    private static int selectedFilterIndex = 0;

    public TopSongsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).currentFragment = this;
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_top_songs, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On a new instance filterType starts null, so the selectFilter call below sends the first
        // query with the fresh date.
        if(adapter != null) {
            ListView listView = (ListView) view.findViewById(R.id.mainListView);
            listView.setAdapter(adapter);
        } else {
            currentDate = Calendar.getInstance().getTime();
        }

        selectFilter(filterTextViewIds[selectedFilterIndex]);

        if(view != null) {
            setClickListeners();

            if(view != null) {
                final ListView listView = (ListView) view.findViewById(R.id.mainListView);
                // The handler reads the adapter from the list at tap time, so it follows adapters
                // swapped in by later answers.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MainActivity ma = (MainActivity) TopSongsFragment.this.view.getContext();
                        if (ma != null) {
                            saveScrollPosition();
                            Playlist.getInstance().setSongs(((TopSongsListAdapter) listView.getAdapter()).getItems());
                            ma.runPlaySong((Song)listView.getAdapter().getItem(position));
                        }
                    }
                });
            }
        }
    }

    /**
     * An answer with an error, or one arriving after the view is gone, leaves the current list
     * unchanged.
     */
    public void processQuery(SongQuery sq) {
        if(view != null) {
            NetworkSource.processQuery(view.getContext(), sq, new OnRequestComplete() {
                @Override
                public void onComplete(List<Song> songs, String errorMsg) {
                    if (errorMsg == null && TopSongsFragment.this.view != null) {
                        ListView listView = (ListView) TopSongsFragment.this.view.findViewById(R.id.mainListView);
                        if (listView != null) {
                            adapter = new TopSongsListAdapter(TopSongsFragment.this.view.getContext(), songs);
                            listView.setAdapter(adapter);
                        }
                    }
                }
            });
        }
    }

    /**
     * Each click stores its index in the static selectedFilterIndex before selecting, so the next
     * onStart and new instances reuse it.
     */
    private void setClickListeners() {
        // Add onClick listener to all text views in order to select one them if clicked
        for (int i = 0; i < filterTextViewIds.length; i++) {
            final int index = i;
            TextView t = (TextView) view.findViewById(filterTextViewIds[i]);
            if(t != null) {
                t.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedFilterIndex = index;
                        selectFilter(filterTextViewIds[index]);
                    }
                });
            }
        }
    }

    /**
     * Restyles the labels and, for a changed type, queries with currentDate before filterType
     * takes the new value.
     */
    private void selectFilter(int textViewId) {
        for (int i = 0; i < filterTextViewIds.length; i++) {
            TextView t = (TextView) view.findViewById(filterTextViewIds[i]);
            View v = view.findViewById(filterHighlightIds[i]);
            if(t != null && v != null) {
                boolean isSelected = textViewId == filterTextViewIds[i];
                int color = isSelected ? Color.BLACK : ContextCompat.getColor(getView().getContext(), R.color.topSongsFilterNotSelectedTextColor);
                t.setTextColor(color);
                Typeface tf = isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
                t.setTypeface(tf);
                int status = isSelected ? View.VISIBLE : View.INVISIBLE;
                v.setVisibility(status);
                if (isSelected) {
                    if(filterType != filterTypes[i]) {
                        processQuery(SongQuery.topSongsFromDateOrder(currentDate, filterTypes[i]));
                    }
                    filterType = filterTypes[i];
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
