/*
 * Shows a mixtape's details screen: cover, title, artist, track count and a tappable track list.
 * setSong or setSongFromNotification sets the inherited currentSong; when it lacks details, a
 * request chain fetches them, copies them into currentSong, then loads the short URL and the
 * tracks, which go into the shared Playlist singleton before the list is rebuilt. onStart redraws
 * everything from currentSong, songsCount and Playlist, so the screen fills whether the data
 * arrives before or after the view exists. The scroll position lives in a static array, saved
 * before playback starts and restored whenever the list is rebuilt or the fragment becomes
 * visible.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.lists.MixtapeDetailsListAdapter;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.OnSongDetailsQueryComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;
import com.eldavel.digital.digitaldripped.utils.Tools;
import com.eldavel.digital.digitaldripped.utils.ViewHelper;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;

public class MixtapeDetailsFragment extends BaseFragment
{
    /**
     * Replaced by a new instance on every updateSongs call and null until the list view has been
     * built, hence the null checks before each use.
     */
    private MixtapeDetailsListAdapter adapter;
    /**
     * Zero means no track list has loaded yet; updateSongsCount leaves the text untouched while it
     * is zero, so an empty track list also shows nothing.
     */
    private int songsCount = 0;
    /**
     * Set by setSongFromNotification; when true, playback is resumed once the song details or the
     * track list are ready.
     */
    private boolean startedFromNotification = false;
    /**
     * Holds {x, y} of the details ScrollView; being static, it outlives this fragment instance and
     * is shared by every instance.
     */
    private static int[] scrollPosition = {0, 0};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ((MainActivity)getActivity()).currentFragment = this;
        view = inflater.inflate(R.layout.fragment_mixtape_details, container, false);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Called in this order so that data fetched before the view existed is drawn now; each
        // update method returns early while its view is missing.
        updateButtonsAndTexts();
        updateSongsCount();
        updateSongs();
        if (view != null && adapter != null) {
            // Playing state is passed as false here; updatePlayer supplies the real value later.
            adapter.updateSoundWaveAnimation(((MainActivity) view.getContext()).currentSong, false);
        }
    }

    private void updateButtonsAndTexts()
    {
        // Without a current song the header keeps its layout defaults and the back button gets no
        // listener.
        if (getView() != null && currentSong != null) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.mainImageView);
            if (imageView != null && currentSong != null) {
                UrlImageViewHelper.setUrlDrawable(imageView, currentSong.getThumbURL500());
            }

            TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextView);
            if (titleTextView != null) {
                titleTextView.setText(currentSong.getTitle());
            }

            TextView artistTextView = (TextView) getView().findViewById(R.id.artistTextView);
            if (artistTextView != null) {
                artistTextView.setText(currentSong.getArtist());
            }

            View backButton = getView().findViewById(R.id.navigationBarLeftPanel);
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        processBackButton();
                    }
                });
            }
        }
    }

    /**
     * Removes the adapter's dummy row before navigating back, so the shared list does not keep it.
     */
    private void processBackButton()
    {
        if (adapter != null) {
            adapter.removeDummyItem();
        }
        ((MainActivity) getActivity()).backFragment(0, 0);
    }

    @Override
    public boolean onBackPressed()
    {
        processBackButton();
        return true;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Uses the caller's context for network requests rather than getActivity().
     */
    public void setSong(Song song, Context context)
    {
        Song oldCurrentSong = currentSong;
        currentSong = song;

        // A song without details goes through the full fetch chain, which also sends the
        // view-count update once the details arrive.
        if (!song.isHasDetails()) {
            processSongDetails(context);
        } else {
            // The view-count update is sent only when the song id changes, e.g. calling setSong
            // twice with the same id sends it once.
            if (oldCurrentSong == null || !Tools.isEqualStrings(oldCurrentSong.getSongId(), song.getSongId())) {
                NetworkSource.processSpecialQuery(context, SongQuery.updateViewsRequest(song), new OnSongDetailsQueryComplete() {
                    @Override
                    public void onComplete(Song song, VolleyError error) {
                    }
                });
            }
            // With details already present no track fetch follows, so playback is resumed here
            // instead.
            if (startedFromNotification) {
                View v = getView();
                if (v != null) {
                    ((MainActivity)v.getContext()).resumePlaySong();
                }
            }
        }
    }

    private void processSongDetails(final Context context)
    {
        // Looks the song up by its id and media provider; the result arrives asynchronously.
        NetworkSource.processSongDetailsQuery(context, SongQuery.getSongDetails(currentSong.getSongId(), currentSong.getMediaProvider()), new OnSongDetailsQueryComplete() {
            @Override
            public void onComplete(Song song, VolleyError error) {
                if (song != null) {
                    // copy returned data into the primary Song object
                    song.copyTo(currentSong);
                    song.setHasDetails(true);

                    NetworkSource.processSpecialQuery(context, SongQuery.updateViewsRequest(currentSong), new OnSongDetailsQueryComplete() {
                        @Override
                        public void onComplete(Song song, VolleyError error) {
                        }
                    });

                    // Runs only after the details arrive, because the mixtape query needs
                    // currentSong's mixtape id.
                    takeMixtapeDetails(context);
                } else {
                    // On failure a toast is shown and nothing is retried; the screen keeps
                    // whatever it already had.
                    Toast.makeText(context, "valley error occured", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void takeMixtapeDetails(final Context context)
    {
        // This short-URL request and the track request below are independent, so their replies may
        // arrive in either order.
        NetworkSource.processSongDetailsQuery(context, SongQuery.getMixtapeDetails(currentSong.getMixtapeId()), new OnSongDetailsQueryComplete() {
            @Override
            public void onComplete(Song song, VolleyError error) {
                if (song != null) {
                    currentSong.setShortURL(song.getShortURL());
                }
            }
        });

        SongQuery query = SongQuery.mixtapeTracks(currentSong);
        NetworkSource.processQuery(context, query, new OnRequestComplete() {
            @Override
            public void onComplete(List<Song> songs, String errMessage) {
                if (songs != null) {
                    songsCount = songs.size();
                    updateSongsCount();
                    for (int i = 0; i < songs.size(); i++) {
                        songs.get(i).setHasDetails(true);
                        // Each track points back to this mixtape, which setSongFromNotification
                        // later reads through getParentMixtape.
                        songs.get(i).setParentMixtape(currentSong);
                    }

                    // Replaces the global playlist, so the play-mixtape button and any other
                    // reader of Playlist now see these tracks.
                    Playlist.getInstance().setSongs(songs);
                    // Does nothing if the view is gone; onStart later rebuilds the list from
                    // Playlist.
                    updateSongs();
                    if (startedFromNotification) {
                        if (getView() != null && getView().getContext() != null) {
                            ((MainActivity)getView().getContext()).resumePlaySong();
                        }
                    }
                }
            }
        });
    }

    private void updateSongs()
    {
        if (getView() != null) {
            ListView listView = (ListView) getView().findViewById(R.id.mainListView);
            if (listView != null) {
                // The adapter reads Playlist's current songs, so the list shows whatever tracks
                // were last loaded.
                adapter = new MixtapeDetailsListAdapter(getView().getContext(), Playlist.getInstance().getSongs());
                listView.setAdapter(adapter);
                ViewHelper.setListViewHeightBasedOnChildren(listView);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MainActivity context = (MainActivity) MixtapeDetailsFragment.this.view.getContext();
                        if (context != null) {
                            // Scroll position is saved before playback starts so the screen can
                            // return to the same place.
                            saveScrollPostion();
                            context.runPlaySong((Song) adapter.getItem(position));
                        }
                    }
                });
            }

            View playMixtapeButton = getView().findViewById(R.id.playMixtapeButton);
            if (playMixtapeButton != null) {
                playMixtapeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View view = getView();
                        if (view != null) {
                            MainActivity context = (MainActivity) view.getContext();
                            if (context != null) {
                                // getFirst may yield null for an empty playlist; the button then
                                // does nothing.
                                Song firstSong = Playlist.getInstance().getFirst();
                                if (firstSong != null) {
                                    saveScrollPostion();
                                    context.runPlaySong(firstSong);
                                }
                            }
                        }
                    }
                });
            }

            // Restored after the adapter is set, once the list's height has been recalculated from
            // its rows.
            restoreScrollPosition();
        }
    }

    @Override
    protected void restoreScrollPosition()
    {
        if (view != null) {
            ScrollView sv = (ScrollView) view.findViewById(R.id.mixtapeDetailsScrollView);
            if (sv != null) {
                // Scrolls with animation to the stored x and y, both 0 before anything has been
                // saved.
                sv.smoothScrollTo(scrollPosition[0], scrollPosition[1]);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private void saveScrollPostion()
    {
        if (view != null) {
            ScrollView sv = (ScrollView) view.findViewById(R.id.mixtapeDetailsScrollView);
            if (sv != null) {
                scrollPosition[0] = sv.getScrollX();
                scrollPosition[1] = sv.getScrollY();
            }
        }
    }

    private void updateSongsCount()
    {
        // A zero count or a missing view leaves the text unchanged.
        if (songsCount != 0 && getView() != null) {
            TextView songsCountTextView = (TextView) getView().findViewById(R.id.songsCountTextView);
            if (songsCountTextView != null) {
                songsCountTextView.setText(String.valueOf(songsCount));
            }
        }
    }

    @Override
    public void updatePlayer(Bundle bundle)
    {
        super.updatePlayer(bundle);

        // Bundle.getBoolean returns false when the key is absent, so a bundle without it counts as
        // not playing.
        isAnySongPlaying = bundle.getBoolean("org.npr.android.news.IS_PLAYING");

        if (adapter != null && view != null) {
            // Animates against the activity's current song, not this screen's mixtape.
            adapter.updateSoundWaveAnimation(((MainActivity) view.getContext()).currentSong, isAnySongPlaying);
        }
    }

    @Override
    public void updatePlayerSong(Song song)
    {
        super.updatePlayerSong(song);

        if (getView() != null && adapter != null) {
            adapter.updateSoundWaveAnimation(song, isAnySongPlaying);
        }
    }

    @Override
    public void onFragmentBecomeVisible()
    {
        super.onFragmentBecomeVisible();

        restoreScrollPosition();
    }

    /**
     * A notification carries a track; the screen shows that track's parent mixtape and will resume
     * playback once data is ready.
     */
    public void setSongFromNotification(Song song, MainActivity activity)
    {
        startedFromNotification = true;
        setSong(song.getParentMixtape(), activity);
    }

    /**
     * Moves the saved y by mixtapeSongListScrollPositionShift rows. Example: y 300, shift 2, row
     * height 80 gives 460, kept only if 0 <= 460 < the ScrollView's height; otherwise y stays 300.
     */
    @Override
    public void updateScrollPosition(int mixtapeSongListScrollPositionShift, int songListScrollPositionShift)
    {
        ScrollView sv = (ScrollView) view.findViewById(R.id.mixtapeDetailsScrollView);
        if (sv != null) {
            int newScrollPosition = scrollPosition[1] + mixtapeSongListScrollPositionShift * getListItemSize();
            if (newScrollPosition >= 0 && newScrollPosition < sv.getHeight()) {
                scrollPosition[1] = newScrollPosition;
            }
        }
    }

    /**
     * Returns 0 when the view, list, adapter or any row is missing, which makes
     * updateScrollPosition leave y unchanged.
     */
    private int getListItemSize()
    {
        int size = 0;
        View rootView = getView();
        if (rootView != null) {
            ListView listView = (ListView)rootView.findViewById(R.id.mainListView);
            if (listView != null && listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                // Builds a fresh view for row 0 instead of reading an on-screen child, so it works
                // even when no row is laid out.
                View view = listView.getAdapter().getView(0, null, listView);
                if (view != null) {
                    // measure(0, 0) passes unspecified specs, so the row reports its natural
                    // height.
                    view.measure(0, 0);
                    size = view.getMeasuredHeight();
                }
            }
        }
        return size;
    }

    @Override
    public void onAdLoaded()
    {
    }

    /**
     * Keeps the adapter's dummy row in step with the player: removed while the player is hidden.
     */
    @Override
    protected void hidePlayer()
    {
        super.hidePlayer();
        if (adapter != null) {
            adapter.removeDummyItem();
        }
    }

    /**
     * Adds the dummy row back while the player is shown.
     */
    @Override
    protected void showPlayer()
    {
        super.showPlayer();
        if (adapter != null) {
            adapter.addDummyItem();
        }
    }

    @Override
    public void beforeAdLoaded()
    {
    }
}
