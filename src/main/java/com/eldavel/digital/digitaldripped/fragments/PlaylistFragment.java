/*
 * Shows the logged-in user's playlist in a list inside a scroll view, under a header with the song
 * count, a main image and a play button. On each start it sends users who are not logged in to
 * registration; otherwise it asks the server for the playlist, stores the songs in the shared
 * Playlist singleton, then rebuilds the header and the list adapter from them. Player callbacks
 * from the base fragment drive the adapter's sound-wave animation and move the main image to the
 * playing song. Results from the row options screen change the list at once and reload the whole
 * playlist only when the server reports an error.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.lists.UserPlaylistAdapter;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.model.UserData;
import com.eldavel.digital.digitaldripped.model.UserPlaylistItem;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnPlaylistRequestComplete;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.OnSongDetailsQueryComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;
import com.eldavel.digital.digitaldripped.utils.Constants;
import com.eldavel.digital.digitaldripped.utils.Tools;
import com.eldavel.digital.digitaldripped.utils.ViewHelper;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends BaseFragment {

    /**
     * Built anew on each successful playlist load and null until the first one lands, so the
     * player callbacks skip their work until then.
     */
    private UserPlaylistAdapter adapter;
    /**
     * Row count from the last load; zero makes updateSongsCount hide the header and the play
     * button.
     */
    private int songsCount = 0;
    /**
     * Rows from the server, handed to the adapter next to the songs; each load replaces the list
     * rather than merging into it.
     */
    private List<UserPlaylistItem> playlistItems = new ArrayList<>();
    /**
     * Saved scroll offset as {x, y}; static, so it outlives this instance and every
     * PlaylistFragment reads and writes the same values.
     */
    private static int[] scrollPosition = new int[]{0,0};

    public PlaylistFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Registers this fragment as the activity's current fragment before inflating; the cast
     * expects the host to be MainActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).currentFragment = this;
        view = inflater.inflate(R.layout.fragment_playlist, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // If not logged in user must first log/sign up in order to start the
        // application in normal state
        if(!UserData.getInstance().isUserLoggedIn(getActivity())) {
            // getActivity gives null while the fragment is not attached, so registration starts
            // only with a live activity.
            Activity a = getActivity();
            if(a != null)
                Tools.startRegistrationActivity(a);
        }
        else {
            // The request answers later through a callback, so updateSongsCount below first runs
            // with the previous count (zero on a new instance) and runs again once the playlist
            // arrives.
            getUserPlaylist();
            updateSongsCount();

            // On a restart the old adapter is still in place, so it is told the activity's current
            // song with playing false until the next player update says otherwise.
            if(view != null && adapter != null) {
                Song currentSong = ((MainActivity) view.getContext()).currentSong;
                adapter.updateSoundWaveAnimation(currentSong, false);
            }
        }
    }

    @Override
    public void  beforeAdLoaded(){

    }

    @Override
    public void  onAdLoaded(){

    }

    /**
     * A null item list, meaning the request failed, leaves rows, count and adapter as they were;
     * the error message is not used here.
     */
    private void getUserPlaylist() {
        NetworkSource.getUserPlaylist(getActivity(), new OnPlaylistRequestComplete() {
            @Override
            public void onComplete(List<UserPlaylistItem> allPlaylistItems, List<Song> songs, String errorMsg) {
                if(allPlaylistItems != null) {
                    playlistItems = allPlaylistItems;
                    songsCount = allPlaylistItems.size();
                    // The singleton becomes the song source for both the adapter and the play
                    // button, which starts from its first song.
                    Playlist.getInstance().setSongs(songs);
                    updateSongsCount();
                    updateSongs();
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Rebuilds the adapter from the singleton's songs and the playlist rows, wires the row and
     * play-button clicks, then restores the saved scroll. Does nothing once the fragment's view is
     * gone, which can happen when the answer arrives late.
     */
    private void updateSongs() {
        if(getView() != null) {
            final ListView listView = (ListView) getView().findViewById(R.id.mainListView);
            if(listView != null) {

                adapter = new UserPlaylistAdapter(getActivity(), Playlist.getInstance().getSongs(), playlistItems);

                listView.setAdapter(adapter);
                ViewHelper.setListViewHeightBasedOnChildren(listView);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MainActivity ma = (MainActivity) PlaylistFragment.this.view.getContext();
                        if (ma != null) {
                            // The offset is saved before playback starts so restoreScrollPosition
                            // can later return the list to the same place.
                            saveScrollPostion();
                            // The adapter's item at the tapped position is the Song that is
                            // played.
                            ma.runPlaySong((Song)adapter.getItem(position));
                        }
                    }
                });
            }
            View playBtn = getView().findViewById(R.id.playMixtapeButton);
            if(playBtn != null) {
                playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity ma = (MainActivity) getView().getContext();
                        if (ma != null) {
                            // Playback starts from the shared playlist's first song; if getFirst
                            // gives null the tap does nothing.
                            Song s = Playlist.getInstance().getFirst();
                            if(s != null) {
                                saveScrollPostion();
                                ma.runPlaySong(s);
                            }
                        }
                    }
                });
            }

            // Restoring here brings the scroll back after the list content has been replaced.
            restoreScrollPosition();
        }
    }

    /**
     * Animates the scroll view to the saved offset; with the starting {0, 0} it goes to the top.
     */
    @Override
    protected void restoreScrollPosition() {
        if(view != null) {
            ScrollView sv = (ScrollView) view.findViewById(R.id.mixtapeDetailsScrollView);
            if(sv != null) {
                sv.smoothScrollTo(scrollPosition[0], scrollPosition[1]);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Copies the scroll view's current x and y into the static array, so the next restore, in this
     * or a new instance, returns here.
     */
    private void saveScrollPostion() {
        if(view != null) {
            ScrollView sv = (ScrollView) view.findViewById(R.id.mixtapeDetailsScrollView);
            if(sv != null) {
                scrollPosition[0] = sv.getScrollX();
                scrollPosition[1] = sv.getScrollY();
            }
        }
    }

    /**
     * With rows, makes the header and play-button wrappers visible, writes the count and loads the
     * first song's image; with zero rows both wrappers are set to GONE, so they take no space.
     */
    private void updateSongsCount() {
        if(getView() != null) {
            if(songsCount != 0) {
                View v = getView().findViewById(R.id.mixtapeHeaderDetailsWrapper);
                if(v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                v = getView().findViewById(R.id.playMixtapeButtonWrapper);
                if(v != null) {
                    v.setVisibility(View.VISIBLE);
                }

                TextView tv = (TextView) getView().findViewById(R.id.songsCountTextView);
                if (tv != null) {
                    tv.setText(String.valueOf(songsCount));
                }
                // The header image comes from the first song in the shared playlist, not from the
                // first adapter row.
                Song s = Playlist.getInstance().getFirst();
                updateMainImage(s);
            }
            else {
                View v = getView().findViewById(R.id.mixtapeHeaderDetailsWrapper);
                if(v != null) {
                    v.setVisibility(View.GONE);
                }
                v = getView().findViewById(R.id.playMixtapeButtonWrapper);
                if(v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Uses the song's own 500 thumbnail when it has no parent mixtape, otherwise the parent's. A
     * parent without details is first fetched from the server; a failed fetch leaves the image as
     * it was.
     */
    private void updateMainImage(final Song s) {
        final ImageView mainImageView = (ImageView) getView().findViewById(R.id.mainImageView);
        if(mainImageView != null && s != null) {
            if(s.getParentMixtape() == null) {
                UrlImageViewHelper.setUrlDrawable(mainImageView, s.getThumbURL500());
            }
            else {
                final Song parent = s.getParentMixtape();
                if(!parent.isHasDetails()) {
                    SongQuery sq = SongQuery.getSongDetails(parent.getSongId(), parent.getMediaProvider());
                    NetworkSource.processSongDetailsQuery(getActivity(), sq, new OnSongDetailsQueryComplete() {
                        @Override
                        public void onComplete(Song songDetails, VolleyError error) {
                            if (songDetails != null) {
                                // copyTo fills the existing parent object in place and the flag is
                                // set, so the next call for a song with this parent takes the
                                // branch with no request.
                                songDetails.copyTo(parent);
                                parent.setHasDetails(true);
                                UrlImageViewHelper.setUrlDrawable(mainImageView, parent.getThumbURL500());
                            }
                        }
                    });
                }
                else {
                    UrlImageViewHelper.setUrlDrawable(mainImageView, parent.getThumbURL500());
                }
            }
        }
    }

    /**
     * Reads the playing flag from the extras into the inherited isAnySongPlaying, which
     * updatePlayerSong also reads; the main image follows the current song only while something
     * plays.
     */
    @Override
    public void updatePlayer(Bundle extras) {
        super.updatePlayer(extras);

        isAnySongPlaying = extras.getBoolean("org.npr.android.news.IS_PLAYING");

        if (adapter != null && view != null) {
            Song currentSong = ((MainActivity) view.getContext()).currentSong;

            adapter.updateSoundWaveAnimation(currentSong, isAnySongPlaying);

            if (isAnySongPlaying) {
                updateMainImage(currentSong);
            }
        }
    }

    /**
     * A song change carries no playing flag, so the value kept from the last updatePlayer call
     * decides the animation and whether the image changes.
     */
    @Override
    public void updatePlayerSong(Song song) {
        super.updatePlayerSong(song);
        if (getView() != null) {
            if (adapter != null) {
                adapter.updateSoundWaveAnimation(song, isAnySongPlaying);
            }
            if (isAnySongPlaying) {
                updateMainImage(song);
            }
        }
    }

    /**
     * Moves the saved vertical offset by the given number of rows times one row's height; for
     * example a shift of -2 with 60-pixel rows turns 300 into 180. The new value is kept only if
     * it is at least zero and below the scroll view's height, otherwise the saved position stays.
     * Nothing scrolls now; the value applies at the next restore.
     */
    @Override
    public void updateScrollPosition(int mixtapeSongListScrollPositionShift, int songListScrollPositionShift) {
        ScrollView sv = (ScrollView)view.findViewById(R.id.mixtapeDetailsScrollView);
        if(sv != null) {
            int newPos = (scrollPosition[1] + (mixtapeSongListScrollPositionShift * getListItemSize()));
            if(newPos >= 0 && newPos < sv.getHeight()) {
                scrollPosition[1] = newPos;
            }
        }
    }

    /**
     * Builds the adapter's first row, measures it and returns its height; gives zero when there is
     * no list, no adapter or no rows, and a zero height makes any shift leave the position
     * unchanged.
     */
    private int getListItemSize() {
        int result = 0;

        ListView listView = (ListView)getView().findViewById(R.id.mainListView);
        if(listView != null) {
            if(listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                View listItemView = listView.getAdapter().getView(0, null, listView);
                if(listItemView != null) {
                    // A spec of 0 means unspecified with size 0, so the row reports its natural
                    // height.
                    listItemView.measure(0, 0);
                    result = listItemView.getMeasuredHeight();
                }
            }
        }

        return result;
    }

    /**
     * Restores each time the fragment is shown again, as the static position may have been moved
     * by updateScrollPosition or another instance.
     */
    @Override
    public void onFragmentBecomeVisible() {
        super.onFragmentBecomeVisible();
        restoreScrollPosition();
    }

    /**
     * Handles the row options result: the options-menu flag is cleared first, then a move to top
     * or a removal is applied to the adapter at once and sent to the server. Any error message
     * from the server reloads the whole playlist so the list matches the server again; on success
     * the local change stands.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(adapter != null) {
            adapter.setItemOptionsMenuShowing(false);
        }
        if(resultCode == Constants.MOVE_TO_TOP_RESULT) {
            int rowIndex = getRowIndex(data);
            // The item is read before moveToTop so the request carries the item that was at the
            // chosen row.
            UserPlaylistItem playlistItem = adapter.getPlaylistItem(rowIndex);

            adapter.moveToTop(rowIndex);

            // Move item on server
            NetworkSource.moveUserPlaylistItem(getActivity(), playlistItem, 1, new OnRequestComplete() {
                @Override
                public void onComplete(List<Song> songs, String errorMsg) {
                    if(!Tools.isNullOrEmpty(errorMsg)) {
                        getUserPlaylist();
                    }
                }
            });
        }
        else if(resultCode == Constants.REMOVE_FROM_PLAYLIST_RESULT) {
            int rowIndex = getRowIndex(data);
            // The song is read before removeFromList, because after the removal that index holds
            // another row or none.
            Song s = (Song) adapter.getItem(rowIndex);
            adapter.removeFromList(rowIndex);

            // Remove song from server
            NetworkSource.addRemoveSongToPlaylist(getActivity(), false, s, new OnRequestComplete() {
                @Override
                public void onComplete(List<Song> songs, String errorMsg) {
                    if(!Tools.isNullOrEmpty(errorMsg)) {
                        getUserPlaylist();
                    }
                }
            });
        }
    }

    /**
     * Gives the row index from the result extras, or -1 when the extra is absent.
     */
    private int getRowIndex(Intent data) {
        return data.getIntExtra(Constants.ROW_INDEX, -1);
    }

    /**
     * The adapter's dummy item is taken out while the player is hidden; showPlayer below adds it
     * back.
     */
    @Override
    protected void hidePlayer() {
        super.hidePlayer();
        if(adapter != null)
            adapter.removeDummyItem();
    }

    @Override
    protected void showPlayer() {
        super.showPlayer();
        if(adapter != null)
            adapter.addDummyItem();
    }
}
