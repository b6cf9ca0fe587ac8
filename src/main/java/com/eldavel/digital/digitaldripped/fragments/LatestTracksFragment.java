/*
 * Shows a vertical list of recent songs and a horizontal grid of recent mixtapes, both filled from
 * network queries. onStart either reattaches adapters kept from an earlier start or sends both
 * first queries. The list callback builds the list adapter and moves lastDayLoaded back, and the
 * endless-scroll listener passes that date to processNextDaysQuery to fetch and append the next
 * window. Tapping a song hands the whole loaded list to the Playlist singleton and plays the song
 * through MainActivity. Tapping a mixtape opens it through MainActivity. Every network callback
 * checks that view still exists before touching it.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.lists.EndlessListView;
import com.eldavel.digital.digitaldripped.lists.LatestMixtapesGridViewAdapter;
import com.eldavel.digital.digitaldripped.lists.LatestTracksListAdapter;
import com.eldavel.digital.digitaldripped.lists.LoadDataListener;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;
import com.eldavel.digital.digitaldripped.utils.Tools;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LatestTracksFragment extends BaseFragment {

    /**
     * Both adapters outlive the fragment's view, so a later onStart can reattach them instead of
     * querying again.
     */
    private LatestTracksListAdapter listAdapter;
    private LatestMixtapesGridViewAdapter gridAdapter;

    /**
     * Passed, together with lastDayLoaded, to every song-list query.
     */
    private int daysShift = 3;
    /**
     * Anchor date for the next song-list query. It starts as now and is then set to the day before
     * the live time of the last song in each non-empty result.
     */
    private Date lastDayLoaded;

    public LatestTracksFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity)getActivity()).currentFragment = this;

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_latest_tracks, container, false);

        return view;

    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();

        // Reuse needs both adapters and a non-empty song list. If the grid adapter alone is
        // missing, for example because the mixtape query failed, both queries run again.
        if (listAdapter!= null && gridAdapter != null && listAdapter.getItems() != null && listAdapter.getItems().size() != 0) {
            EndlessListView listView = (EndlessListView)view.findViewById(R.id.mainListView);
            if (listView != null) {
                setListViewFooter(listView);
                listView.setAdapter(listAdapter);
                listView.setEndlessAdapter(listAdapter);
            }
            TwoWayGridView grid = (TwoWayGridView) view.findViewById(R.id.latestMixtapesTwoWayGridView);
            if (grid != null) {
                grid.setAdapter(gridAdapter);
            }
        } else {
            // A fresh load anchors on the current time, which replaces any date left over from an
            // earlier session.
            lastDayLoaded = Calendar.getInstance().getTime();
            processQuery(SongQuery.latestSongsDaysMixtapes(lastDayLoaded, daysShift, 0));
            // The mixtape query takes its own current time and does not depend on lastDayLoaded.
            processQueryLatestMixtapes(SongQuery.latestMixtapesDays(Calendar.getInstance().getTime(), 0));
        }

        // Listeners are attached on every start, in both branches, because the inflated view may
        // be new.
        setListViewListeners();

    }

    private void setListViewListeners() {

        if (view != null) {

            // Main List View Listeners

            final EndlessListView listView = (EndlessListView)view.findViewById(R.id.mainListView);
            if (listView != null) {

                // The list is its own scroll listener. The LoadDataListener set below is the hook
                // it calls for more data.
                listView.setOnScrollListener(listView);

                listView.setLoadDataListener(new LoadDataListener() {

                    @Override
                    public void loadData() {
                        // Reads lastDayLoaded when the load fires, so it uses the date left by the
                        // most recent callback.
                        processNextDaysQuery(SongQuery.latestSongsDaysMixtapes(lastDayLoaded, daysShift, 0));
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Uses the fragment's view, not the clicked row, because the lambda
                        // parameter named view shadows the field.
                        MainActivity parentActivity = (MainActivity)LatestTracksFragment.this.view.getContext();
                        if (parentActivity != null) {
                            List<Song> songs = ((LatestTracksListAdapter)listView.getAdapter()).getItems();
                            // Scroll position is saved before playback starts or the activity
                            // switches content.
                            saveScrollPosition();
                            // The Playlist singleton receives every song currently in the adapter,
                            // including pages appended later, before the tapped song is played.
                            Playlist.getInstance().setSongs(songs);
                            parentActivity.runPlaySong((Song) listView.getAdapter().getItem(position));
                        }
                    }
                });
            }

            // Latest Mixtapes Grid View Listeners

            final TwoWayGridView latestMixtapesGridView = (TwoWayGridView)view.findViewById(R.id.latestMixtapesTwoWayGridView);
            if (latestMixtapesGridView != null) {

                latestMixtapesGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                        if (LatestTracksFragment.this.view != null) {
                            MainActivity parentActivity = (MainActivity)LatestTracksFragment.this.view.getContext();
                            if (parentActivity != null) {
                                saveScrollPosition();
                                parentActivity.runMixtapeFragment((Song)latestMixtapesGridView.getAdapter().getItem(position), false);
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * A new tinted spinner is created on each call and given to the list as its loading view.
     */
    private void setListViewFooter(EndlessListView listView) {

        final ProgressBar progressBar = new ProgressBar(view.getContext());
        progressBar.getIndeterminateDrawable()
                .setColorFilter(
                        ContextCompat.getColor(view.getContext(), R.color.progressBarColor),
                        PorterDuff.Mode.MULTIPLY);
        listView.setLoadingView(progressBar);
    }

    /**
     * Sizes the mixtape grid as square cells with one row. It reads gridAdapter, so it may run
     * only after that adapter has been assigned.
     */
    private void setColumnsMetricsBasedOnDisplay(TwoWayGridView gridView) {

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // a third of the screen width, clamped between 120dp and 140dp
        int width = metrics.widthPixels;
        width /= 3;
        float dp120inPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120.0F, metrics);
        width = Math.max(width, (int)dp120inPx);
        float dp140inPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140.0F, metrics);
        // Example: a screen 1600 px wide at density 2 gives a third of 533 px. That is raised to
        // at least 240 px (120dp) and capped at 280 px (140dp), so the width is 280.
        width = Math.min(width, (int) dp140inPx);

        gridView.setColumnWidth(width);
        gridView.setRowHeight(width);
        // The grid's height equals one row height, which keeps it to a single horizontal strip.
        gridView.getLayoutParams().height = width;
        gridAdapter.setItemWidth(width);

    }

    public void processQueryLatestMixtapes(SongQuery songQuery) {
        NetworkSource.processQuery(view.getContext(), songQuery, new OnRequestComplete() {
            @Override
            public void onComplete(List<Song> mixtapes, String error) {
                if (error == null && view != null) {

                    TwoWayGridView latestMixtapesGridView = (TwoWayGridView)view.findViewById(R.id.latestMixtapesTwoWayGridView);
                    if (latestMixtapesGridView != null) {

                        // Each successful response replaces the grid adapter with a new one.
                        gridAdapter = new LatestMixtapesGridViewAdapter(view.getContext(), mixtapes);
                        latestMixtapesGridView.setAdapter(gridAdapter);
                    }

                    // Runs after the adapter assignment because the sizing pushes the item width
                    // into gridAdapter.
                    setColumnsMetricsBasedOnDisplay(latestMixtapesGridView);
                }
            }
        });
    }

    public void processQuery(SongQuery songQuery) {
        if (view != null) {
            NetworkSource.processQuery(view.getContext(), songQuery, new OnRequestComplete() {
                @Override
                public void onComplete(List<Song> songs, String error) {
                    if (error == null && view != null) {

                        // The sort runs before the adapter is built, so the last element used for
                        // lastDayLoaded follows that order.
                        Tools.sortSongs(songs);

                        EndlessListView listView = (EndlessListView)LatestTracksFragment.this.view.findViewById(R.id.mainListView);
                        if (listView != null) {

                            setListViewFooter(listView);

                            // A fresh adapter replaces any previous one, which discards earlier
                            // pages.
                            listAdapter = new LatestTracksListAdapter(LatestTracksFragment.this.view.getContext(), songs);
                            listView.setAdapter(listAdapter);
                            listView.setEndlessAdapter(listAdapter);

                            // On a null or empty result lastDayLoaded stays unchanged, so the next
                            // scroll load asks for the same window again.
                            if (songs != null && songs.size() > 0) {
                                Song song = songs.get(songs.size()-1);
                                lastDayLoaded = Tools.getDateBefore(song.getLiveTime());
                            }
                        }
                    }
                }
            });
        }
    }

    public void processNextDaysQuery(SongQuery songQuery) {
        if (view != null) {
            NetworkSource.processQuery(view.getContext(), songQuery, new OnRequestComplete() {
                @Override
                public void onComplete(List<Song> songs, String error) {
                    if (error == null && view != null) {

                        EndlessListView listView = (EndlessListView) view.findViewById(R.id.mainListView);
                        if (listView != null) {
                            // Appended pages are not sorted here, unlike the first page.
                            listView.addNewData(songs);

                            if (songs != null && songs.size() > 0) {
                                Song song = songs.get(songs.size() - 1);
                                lastDayLoaded = Tools.getDateBefore(song.getLiveTime());
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
