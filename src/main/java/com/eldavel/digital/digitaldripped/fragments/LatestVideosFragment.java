/*
 * Shows an endless list of recent videos that is fetched one window of days at a time.
 * processQuery builds the adapter from the first response, and processNextDaysQuery appends later
 * pages. Both pass results through processNewData, which moves lastDayLoaded back and drops items
 * at or after lastLiveTime. Tapping a video first fetches its details if they are missing, copies
 * them into the listed Song, and then hands playback to Tools.runVideo.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.lists.EndlessListView;
import com.eldavel.digital.digitaldripped.lists.LatestVideosListViewAdapter;
import com.eldavel.digital.digitaldripped.lists.LoadDataListener;
import com.eldavel.digital.digitaldripped.lists.SongViewHolder;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.OnSongDetailsQueryComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;
import com.eldavel.digital.digitaldripped.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LatestVideosFragment extends BaseFragment {

    private LatestVideosListViewAdapter adapter;
    /**
     * The day-window argument passed to every video query.
     */
    private int daysShift = 10;
    /**
     * Unix time in seconds. It starts at fragment creation and only grows. Items whose liveTime is
     * not below it are filtered out.
     */
    private long lastLiveTime = Calendar.getInstance().getTimeInMillis()/1000L;
    private Date lastDayLoaded;
    /**
     * Stays -1 until the first display-based sizing. It is cached so a reattached adapter gets its
     * height back.
     */
    private int adapterItemHeight = -1;
    /**
     * Passed as the type argument to every video query.
     */
    private int VIDEO_TYPE = -1;

    public LatestVideosFragment() {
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
        view = inflater.inflate(R.layout.fragment_latest_videos, container, false);

        return view;

    }

    @Override
    public void onStart() {

        super.onStart();

        if (adapter != null && adapter.getItems() != null && adapter.getItems().size() != 0) {

            EndlessListView listView = (EndlessListView)view.findViewById(R.id.mainListView);
            if (listView != null) {

                // The cached height is applied first, then recomputed from the current display and
                // stored for the next start.
                adapter.setItemHeight(adapterItemHeight);
                setListViewFooter(listView);
                listView.setAdapter(adapter);
                listView.setEndlessAdapter(adapter);
            }

            adapterItemHeight = Tools.setColumnsMetricsBasedOnDisplay((Activity) view.getContext(), adapter);

        } else {

            lastDayLoaded = Calendar.getInstance().getTime();
            processQuery(SongQuery.latestSongsDaysMixtapes(lastDayLoaded, daysShift, VIDEO_TYPE, true));
        }

        // Listeners are reattached on every start. The lookup assumes the layout contains
        // mainListView.
        final EndlessListView videosListView = (EndlessListView)view.findViewById(R.id.mainListView);

        videosListView.setOnScrollListener(videosListView);

        videosListView.setLoadDataListener(new LoadDataListener() {

            @Override
            public void loadData() {
                processNextDaysQuery(SongQuery.latestSongsDaysMixtapes(lastDayLoaded, daysShift, VIDEO_TYPE, true));
            }
        });

        videosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (LatestVideosFragment.this.view != null) {

                    MainActivity parentActivity = (MainActivity) LatestVideosFragment.this.view.getContext();
                    if (parentActivity != null) {

                        // The adapter comes from the fragment field. The view parameter is the
                        // tapped row, and its tag holds the SongViewHolder whose thumbnail is
                        // passed on.
                        Song currentSong = (Song)LatestVideosFragment.this.adapter.getItem(position);
                        SongViewHolder songViewHolder = (SongViewHolder) view.getTag();
                        ImageView imageView = songViewHolder.getThumbImage250();

                        if (currentSong != null) {

                            // Details are fetched at most once per Song, because hasDetails is set
                            // only after a successful copy.
                            if (!currentSong.isHasDetails()) {

                                processSongDetails(currentSong, parentActivity, imageView);

                            } else {

                                Tools.runVideo(LatestVideosFragment.this, currentSong, parentActivity, adapter, imageView);
                            }
                        }
                    }
                }
            }
        });
    }

    private void processSongDetails(final Song currentSong, final Activity parentActivity, final ImageView imageView) {

        NetworkSource.processSongDetailsQuery(parentActivity, SongQuery.getSongDetails(currentSong.getSongId(), currentSong.getMediaProvider()), new OnSongDetailsQueryComplete() {
            @Override
            public void onComplete(Song song, VolleyError volleyError) {

                if (song != null) {

                    // The details are copied into the Song already held by the adapter, so later
                    // taps skip the request.
                    song.copyTo(currentSong);
                    currentSong.setHasDetails(true);
                    Tools.runVideo(LatestVideosFragment.this, currentSong, (MainActivity) parentActivity, adapter, imageView);

                } else {

                    // Shows the VolleyError text, or the literal "volleyError" when no error
                    // object came back.
                    Toast.makeText(parentActivity, volleyError != null ? volleyError.toString() : "volleyError", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void processNextDaysQuery(SongQuery songQuery) {
        NetworkSource.processQuery(view.getContext(), songQuery, new OnRequestComplete() {
            @Override
            public void onComplete(List<Song> videos, String error) {

                if (error == null && view != null) {

                    EndlessListView listView = (EndlessListView)view.findViewById(R.id.mainListView);
                    // Null or empty pages are ignored, which leaves lastDayLoaded and lastLiveTime
                    // unchanged.
                    if (listView != null && videos != null && videos.size() > 0) {

                        List<Song> newData = processNewData(videos);
                        listView.addNewData(newData);

                    }
                }
            }
        });
    }

    /**
     * Example: with lastLiveTime 1000 and liveTimes [900, 1000, 1200], only 900 is kept, because
     * the filter is strict. lastLiveTime then becomes 1200. lastDayLoaded becomes one day before
     * 1200 s, which is taken from the last element and not the largest one.
     */
    private List<Song> processNewData(List<Song> videos) {

        // set lastDayLoaded

        Date lastLiveDate = new Date();
        // An empty list, which only processQuery can pass here, sets lastDayLoaded to one day
        // before now.
        if (videos.size() > 0) {
            // liveTime is in seconds, so it is multiplied by 1000 for Date's milliseconds.
            lastLiveDate = new Date(1000L * videos.get(videos.size()-1).getLiveTime());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastLiveDate);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        lastDayLoaded = calendar.getTime();

        // check dupes

        List<Song> updatesData = new ArrayList<>();

        for (int i=0; i<videos.size(); i++) {

            Song video = videos.get(i);
            // The filter uses lastLiveTime as it stood before this batch, because the update loop
            // runs afterwards.
            if (video.liveTime < lastLiveTime) {
                updatesData.add(video);
            }
        }

        // update lastLiveTime

        for (int i=0; i<videos.size(); i++) {

            Song video = videos.get(i);
            if (video.liveTime > lastLiveTime) {
                lastLiveTime = video.liveTime;
            }
        }

        return updatesData;
    }

    public void processQuery(SongQuery songQuery) {
        NetworkSource.processQuery(view.getContext(), songQuery, new OnRequestComplete() {
            @Override
            public void onComplete(List<Song> videos, String error) {

                if (error == null && view != null) {

                    EndlessListView listView = (EndlessListView)LatestVideosFragment.this.view.findViewById(R.id.mainListView);
                    if (listView != null) {

                        // The first page goes through the same filter, so items at or after the
                        // fragment's creation time are dropped.
                        List<Song> updatedData = processNewData(videos);

                        adapter = new LatestVideosListViewAdapter(LatestVideosFragment.this.view.getContext(), updatedData);
                        // Height is computed from the display before the adapter is attached, and
                        // stored for reuse in onStart.
                        adapterItemHeight = Tools.setColumnsMetricsBasedOnDisplay((Activity) LatestVideosFragment.this.view.getContext(), adapter);
                        adapter.setItemHeight(adapterItemHeight);

                        setListViewFooter(listView);
                        listView.setAdapter(adapter);
                        listView.setEndlessAdapter(adapter);

                    }
                }
            }
        });
    }

    private void setListViewFooter(EndlessListView listView) {

        final ProgressBar progressBar = new ProgressBar(view.getContext());
        progressBar.getIndeterminateDrawable()
                .setColorFilter(
                ContextCompat.getColor(view.getContext(), R.color.progressBarColor),
                PorterDuff.Mode.MULTIPLY);
        listView.setLoadingView(progressBar);
    }
}
