/*
 * Shows trending songs in a list and starts playback of a tapped song. onStart reuses the adapter
 * from an earlier load, or otherwise queries NetworkSource for trending songs of the song type.
 * The callback builds a TopSongsListAdapter from the result and keeps it for later starts. A tap
 * saves the list's scroll position, replaces the songs in the shared Playlist with every song now
 * in the list, and asks MainActivity to play the tapped one.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.lists.TopSongsListAdapter;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;

import java.util.List;

public class TrendingFragment extends BaseFragment {

    private TopSongsListAdapter adapter;

    public TrendingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).currentFragment = this;
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_trending, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (view == null) {
            return;
        }

        final ListView listView = (ListView) view.findViewById(R.id.mainListView);
        if (listView != null) {
            // With a kept adapter no request is sent, so the list shows the songs from the first
            // successful load for as long as this fragment instance lives.
            if (adapter != null) {
                listView.setAdapter(adapter);
            } else {
                processQuery(SongQuery.trendingSongs(SongQuery.SONG_TYPE));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MainActivity ma = (MainActivity) TrendingFragment.this.view.getContext();
                    if (ma != null) {
                        // Saved before leaving so restoreScrollPosition can return to the same row
                        // when this fragment becomes visible again.
                        saveScrollPosition();
                        // The whole list goes into the shared playlist before the tapped song is
                        // started.
                        Playlist.getInstance().setSongs(((TopSongsListAdapter) listView.getAdapter()).getItems());
                        ma.runPlaySong((Song) listView.getAdapter().getItem(position));
                    }
                }
            });
        }
    }

    public void processQuery(SongQuery sq) {
        // Without a view there is no context, so the query is skipped entirely.
        if (view != null) {
            NetworkSource.processQuery(view.getContext(), sq, new OnRequestComplete() {
                @Override
                public void onComplete(List<Song> songs, String errorMsg) {
                    // The view is checked again inside the callback, since it may be gone by the
                    // time the request finishes; on error the list keeps its previous contents.
                    if (errorMsg == null && TrendingFragment.this.view != null) {
                        ListView listView = (ListView) TrendingFragment.this.view.findViewById(R.id.mainListView);
                        if (listView != null) {
                            adapter = new TopSongsListAdapter(TrendingFragment.this.view.getContext(), songs);
                            listView.setAdapter(adapter);
                        }
                    }
                }
            });
        }
    }
}
