/*
 * Shows one song on a full-screen player, drives playback through PlayerHelper, and reports views,
 * likes and dislikes to the server. A song reaches the screen through setCurrentSong, which either
 * fetches its details first (processSongDetails) or goes straight to updateScreenAfterSongDetails;
 * onStart takes the same route when the song already has details. Both routes wire the buttons,
 * redraw the song with updateSongData and call playOrToggleSong, which uses static mixtape state
 * shared by every instance to choose between restarting and toggling playback. The player later
 * pushes song changes through updatePlayerSong and play state through updatePlayer. Next and
 * previous presses are counted and passed back to MainActivity when leaving.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.MoreSongOptionsActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.model.OnSongGetComplete;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.model.UserData;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.OnSongDetailsQueryComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;
import com.eldavel.digital.digitaldripped.player.PlayerHelper;
import com.eldavel.digital.digitaldripped.utils.BlurTransform;
import com.eldavel.digital.digitaldripped.utils.Constants;
import com.eldavel.digital.digitaldripped.utils.FontTextView;
import com.eldavel.digital.digitaldripped.utils.Tools;
import com.eldavel.digital.digitaldripped.utils.ViewHelper;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PlaySongFragment extends BaseFragment {


    /**
     * True once the user has pressed either like or dislike, so only one vote per song is sent;
     * updateSongData and setCurrentSong clear it.
     */
    private boolean songLiked = false;
    /**
     * Static, so it outlives this fragment: the parent mixtape id of the last song started from a
     * mixtape, which playOrToggleSong compares to decide whether to continue instead of
     * restarting.
     */
    private static String currentParentMixtapeId = null;
    /**
     * Static partner of currentParentMixtapeId; it is true only while the last song handled came
     * from a mixtape, and playOrToggleSong ignores the stored id unless it is true.
     */
    private static boolean lastPlayingSongWasMixtape = false;
    /**
     * Set once playOrToggleSong has acted; after that, later calls on this instance do nothing, so
     * the song is not started twice by onStart and the details callback.
     */
    private boolean chosenSongIsAlreadyPlaying = false;
    /**
     * Set when the chosen song has the same id as the activity's current song; it makes
     * playOrToggleSong toggle instead of restart and makes callUpdateViewsRequest skip counting a
     * view. Nothing in this class sets it back to false.
     */
    private boolean toggleSongOnly = false;
    /**
     * True while the user drags the seek bar, so updatePlayer does not move the thumb under the
     * finger; updateSongData clears it for a new song.
     */
    private boolean seekBarTracking = false;

    /**
     * Static count of updateSongData calls across all instances, used with playedAdSongPeriod to
     * pace banner ad refreshes.
     */
    private static int playedAdSongCounter = 0;
    /**
     * Net count of next minus previous presses while the song has no parent mixtape, reset in
     * onStart and handed to backFragment.
     */
    private int songListScrollPositionShift = 0;
    /**
     * Same net count as songListScrollPositionShift, but for presses made while the song belongs
     * to a mixtape.
     */
    private int mixtapeSongListScrollPositionShift = 0;

    private String TAG = PlaySongFragment.class.getSimpleName();

    /**
     * With 4, the banner refreshes when the counter reads 0, 4, 8 and so on, that is on the first,
     * fifth and ninth song update.
     */
    private final int playedAdSongPeriod = 4;

    public PlaySongFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivity) getActivity()).currentFragment = this;

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_play_song, container, false);

        return view;
    }


    /**
     * Shows the stats texts now and hides them 4000 ms later; the flag passed to
     * setInfoButtonVisible is the inverse of the texts' visibility. Earlier timers are not
     * cancelled, so a second call within 4 s is hidden by the first call's timer.
     */
    private void showStatFor4Seconds() {
        setInfoButtonVisible(false);
        // Handler() binds to the calling thread's looper; callers here run on the UI thread, so
        // the delayed run touches views on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setInfoButtonVisible(true);
            }
        }, 4000);
    }


    /**
     * The argument tells whether the info button is shown: true hides the count texts, false shows
     * them. Each call also rewrites the counts from currentSong, and the whole call is a no-op
     * when the view is gone, as when the timer fires after the view is destroyed.
     */
    private void setInfoButtonVisible(boolean infoButtonVisible) {
        if (getView() != null) {

            View infoTexts = getView().findViewById(R.id.likeViewsTextsWrapper);
            if (infoTexts != null) {
                infoTexts.setVisibility(infoButtonVisible ? (View.INVISIBLE) : View.VISIBLE);
            }
            updateLikeStat(currentSong);
        }
    }

    /**
     * Writes views, likes and dislikes of song into their text views, skipping any view the layout
     * lacks; song must be non-null whenever the fragment has a view.
     */
    private void updateLikeStat(Song song) {
        View view = getView();
        if (view != null) {

            TextView viewsCount = (TextView) view.findViewById(R.id.viewsCountTextView);
            if (viewsCount != null) {
                viewsCount.setText(String.valueOf(song.getViews()));
            }

            TextView likesCount = (TextView) view.findViewById(R.id.likesCountTextView);
            if (likesCount != null) {
                likesCount.setText(String.valueOf(song.getLikes()));
            }

            TextView dislikesCount = (TextView) view.findViewById(R.id.dislikesCountTextView);
            if (dislikesCount != null) {
                dislikesCount.setText(String.valueOf(song.getDislikes()));
            }

        }
    }


    /**
     * Redraws song and also makes it the current song.
     */
    public void updateSongData(Song song) {
        updateSongData(song, true);
    }



    /**
     * Redraws the screen for song and keeps the activity's song in step; updateCurrent false shows
     * the song without replacing currentSong. Nothing happens without a view or with a null song.
     * The context is cast to MainActivity, so the fragment must live inside that activity.
     */
    public void updateSongData(Song song, boolean updateCurrent) {
        if (getView() != null && song != null) {
            seekBarTracking = false;
            if (getView() != null && getView().getContext() != null) {
                MainActivity mainActivity = (MainActivity) getView().getContext();
                // banner ad update
                if((playedAdSongCounter % playedAdSongPeriod) == 0){
                    mainActivity.updateBannerAd();
                }
                playedAdSongCounter++;

                mainActivity.currentSong = song;
                // This runs before currentSong is replaced further down; reversing that order
                // would make the ids always match and no view would ever be sent from here. The
                // response is ignored.
                if (currentSong == null || !Tools.isEqualStrings(currentSong.getSongId(), song.getSongId())) {
                    // notify the server
                    NetworkSource.processSpecialQuery(getView().getContext(), SongQuery.updateViewsRequest(song), new OnSongDetailsQueryComplete() {
                        @Override
                        public void onComplete(Song newSong, VolleyError error) {
                            //do nothing
                        }
                    });
                }

            }
            if (updateCurrent) {
                currentSong = song;
            }
            // set images
            ImageView imageView = (ImageView) getView().findViewById(R.id.mainImageView);
            ImageView blurredImageView = (ImageView) getView().findViewById(R.id.blurredImageView);


            if (imageView != null) {
                // Mixtape tracks show the parent mixtape's artwork both in front and blurred
                // behind; other songs use their own 500 thumbnail in front and their plain
                // thumbnail for the blur.
                if (song.getParentMixtapeUrl() != null) {
                    UrlImageViewHelper.setUrlDrawable(imageView, song.getParentMixtapeUrl());

                    // set background image view as well

                    try {
                        // Blur failures are caught and only logged, so an artwork error does not
                        // stop the title, buttons and counts below from updating.
                        Picasso.with(getActivity()).load(song.getParentMixtape().getThumbURL()).transform(new BlurTransform(getActivity())).into(blurredImageView);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while bluring the background");
                    }


                } else {
                    UrlImageViewHelper.setUrlDrawable(imageView, song.getThumbURL500());
                    try{
                        Picasso.with(getActivity()).load(song.getThumbURL()).transform(new BlurTransform(getActivity())).into(blurredImageView);
                    }catch(Exception e) {
                        Log.e(TAG, "Error while bluring the background");
                    }
                }
            }

            FontTextView titleTextView = (FontTextView) getView().findViewById(R.id.titleTextView);
            if (titleTextView != null) {
                // Selected state lets the text scroll when the layout gives it marquee
                // ellipsizing.
                titleTextView.setIsTitleText(true);
                titleTextView.setText(song.getTitle());
                titleTextView.setSelected(true);
            }
            FontTextView artistTextView = (FontTextView) getView().findViewById(R.id.artistTextView);
            if (artistTextView != null) {
                artistTextView.setIsTitleText(false);
                artistTextView.setText(song.getArtist());
                artistTextView.setSelected(true);
            }


            // A new song starts with no vote and the unpressed like and dislike icons, so either
            // button works again.
            songLiked = false;
            ImageView likePlayerButton = (ImageView) getView().findViewById(R.id.likeButton);
            if (likePlayerButton != null) {
                likePlayerButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_song_icon_thumb_up, null));
            }
            ImageView dislikePlayerButton = (ImageView) getView().findViewById(R.id.dislikeButton);
            if (dislikePlayerButton != null) {
                dislikePlayerButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_song_icon_thumb_down, null));
            }

            // Back to the white icon; addToPlaylist turns it green only after a successful add.
            ImageView addToPlaylistView = (ImageView) getView().findViewById(R.id.addToPlaylistImageView);
            if (addToPlaylistView != null) {
                addToPlaylistView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_song_add_to_playlist_white, null));
            }

            updateLikeStat(song);

        }

    }


    /**
     * Acts only when the song already has details; otherwise setCurrentSong's network path does
     * this work. The shift counters restart at zero for this visit.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null && currentSong != null && currentSong.isHasDetails()) {
            MainActivity mainActivity = (MainActivity) getView().getContext();
            songListScrollPositionShift = 0;
            mixtapeSongListScrollPositionShift = 0;
            // Compared before the next line overwrites the activity's song; once overwritten, the
            // ids would always match and every start would become a toggle.
            if (mainActivity.currentSong != null && Tools.isEqualStrings(mainActivity.currentSong.getSongId(), currentSong.getSongId())) {
                toggleSongOnly = true;
            }
            mainActivity.currentSong = currentSong;

            // Order matters: listeners and screen come first, then playOrToggleSong, which relies
            // on toggleSongOnly set just above.
            showStatFor4Seconds();
            setButtonListeners();
            updateSongData(currentSong);
            playOrToggleSong(mainActivity);
        }


    }

    /**
     * Called from onStart and from the details callback, so it may run twice; each setter replaces
     * the previous listener rather than adding another.
     */
    private void setButtonListeners() {
        if (getView() != null) {
            setMoreListener();
            setPlayerButtonListeners();
            setLikeButtonListeners();
            setSeekBarListener();
        }

    }

    /**
     * Runs at most once per instance. Example without a mixtape: toggleSongOnly true and nothing
     * playing toggles the same song back on, toggleSongOnly true while something plays does
     * nothing, and false plays the song with the shared Playlist. Mixtape songs follow the same
     * toggle rule only when the previous song came from the same mixtape id; otherwise they always
     * start fresh. The mixtape id and flag are then recorded for the next choice.
     */
    private void playOrToggleSong(Activity mainActivity) {
        // if the song has already started - do not start it again
        if (!chosenSongIsAlreadyPlaying) {
            // if mixtape - check if the previous song was the same mixtape - then continue,
            // else - play this song `
            if (currentSong.getParentMixtape() == null) {
                if (toggleSongOnly) {
                    if (!isAnySongPlaying) {
                        PlayerHelper.togglePlayingSong(mainActivity, currentSong);
                    }
                } else {
                    PlayerHelper.playSong(mainActivity, currentSong, Playlist.getInstance());
                }

                lastPlayingSongWasMixtape = false;
            } else {
                if (lastPlayingSongWasMixtape && Tools.isEqualStrings(currentParentMixtapeId, currentSong.getParentMixtape().getSongId())) {
                    if (toggleSongOnly) {
                        if (!isAnySongPlaying) {
                            PlayerHelper.togglePlayingSong(mainActivity, currentSong);
                        }
                    } else {
                        PlayerHelper.playSong(mainActivity, currentSong, Playlist.getInstance());
                    }
                } else {
                    PlayerHelper.playSong(mainActivity, currentSong, Playlist.getInstance());
                }
                currentParentMixtapeId = currentSong.getParentMixtape().getSongId();
                lastPlayingSongWasMixtape = true;
            }
            chosenSongIsAlreadyPlaying = true;
        }
    }


    private void setSeekBarListener() {
        if (getView() != null) {
            SeekBar seekBar = (SeekBar) getView().findViewById(R.id.progressBar);
            if (seekBar != null) {
                // Only changes made by the user seek the player; updatePlayer's own setProgress
                // calls report fromUser false and so do not loop back into a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // Progress is in the same units as the POSITION value updatePlayer
                            // writes, because updatePlayer sets the bar's max to the reported
                            // DURATION.
                            PlayerHelper.changePosition(getActivity(), currentSong, progress);
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        seekBarTracking = true;

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        seekBarTracking = false;
                    }
                });
            }
        }

    }


    /**
     * Fetches details by song id and media provider. The callback runs even on failure, when
     * newSong may be null, so the screen is still set up and playback still begins with the
     * partial song.
     */
    private void processSongDetails(Context context, Playlist songs) {
        NetworkSource.processSongDetailsQuery(context, SongQuery.getSongDetails(currentSong.getSongId(), currentSong.getMediaProvider()), new OnSongDetailsQueryComplete() {
            @Override
            public void onComplete(Song newSong, VolleyError error) {
                updateScreenAfterSongDetails(newSong, context);
                callUpdateViewsRequest(context);
            }
        });
    }

    /**
     * Wires the screen and starts playback once details are known. The fetched song is merged into
     * the existing currentSong object with copyTo instead of replacing the reference; when
     * setCurrentSong passes currentSong itself, it is copied onto itself.
     */
    private void updateScreenAfterSongDetails(Song newSong, Context context) {
        showStatFor4Seconds();
        setButtonListeners();
        // copy new content to older one
        if (newSong != null) {
            newSong.copyTo(currentSong);
            currentSong.setHasDetails(true);
        }
        MainActivity mainActivity = (MainActivity) context;
        // Checked before updateSongData below assigns the activity's song, for the same reason as
        // in onStart.
        if (mainActivity.currentSong != null && Tools.isEqualStrings(mainActivity.currentSong.getSongId(), currentSong.getSongId())) {
            toggleSongOnly = true;
        }
        // Playback is decided before the redraw. Because updateSongData then receives currentSong
        // itself, its id check finds a match and sends no view; callUpdateViewsRequest counts the
        // view instead.
        playOrToggleSong(mainActivity);

        updateSongData(currentSong);


    }

    /**
     * Like and dislike share songLiked, so after either press both buttons are ignored until the
     * next song. The local count rises before the server call, and the server's reply is ignored.
     */
    private void setLikeButtonListeners() {
        if (getView() != null) {

            final ImageView likePlayerButton = (ImageView) getView().findViewById(R.id.likeButton);
            if (likePlayerButton != null) {
                likePlayerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!songLiked) {
                            songLiked = true;
                            likePlayerButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.like_filled, null));
                            // Optimistic local increment, shown right away through updateLikeStat
                            // and the stats popup.
                            currentSong.likes++;
                            updateLikeStat(currentSong);
                            showStatFor4Seconds();
                            View view = getView();
                            if (view != null) {
                                NetworkSource.processSpecialQuery(view.getContext(), SongQuery.likeRequest(currentSong, true), new OnSongDetailsQueryComplete() {
                                    @Override
                                    public void onComplete(Song newSong, VolleyError error) {
                                        //do nothing
                                    }
                                });
                            }
                        }
                    }
                });
            }


            final ImageView dislikePlayerButton = (ImageView) getView().findViewById(R.id.dislikeButton);
            if (dislikePlayerButton != null) {
                dislikePlayerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!songLiked) {
                            songLiked = true;
                            dislikePlayerButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dislike_filled, null));
                            currentSong.dislikes++;
                            updateLikeStat(currentSong);
                            showStatFor4Seconds();
                            View view = getView();
                            if (view != null) {
                                NetworkSource.processSpecialQuery(view.getContext(), SongQuery.likeRequest(currentSong, false), new OnSongDetailsQueryComplete() {
                                    @Override
                                    public void onComplete(Song newSong, VolleyError error) {
                                        //do nothing
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returning true tells the caller the back press was handled here.
     */
    @Override
    public boolean onBackPressed() {
        processBackButton();
        return true;
    }

    /**
     * Hands both shift counters to the activity so the list screen can account for the songs
     * skipped while playing.
     */
    private void processBackButton() {
        ((MainActivity) getActivity()).backFragment(mixtapeSongListScrollPositionShift, songListScrollPositionShift);
    }


    private void setPlayerButtonListeners() {
        if (getView() != null) {
            View backButton = getView().findViewById(R.id.navigationBarLeftPanelSongFragment);
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        processBackButton();
                    }
                });
            }


            // Toggles play or pause; the icon itself changes only when updatePlayer reports the
            // new state.
            ImageView centerPlayerButton = (ImageView) getView().findViewById(R.id.centerPalyerButton);
            if (centerPlayerButton != null) {
                centerPlayerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlayerHelper.togglePlayingSong(getActivity(), currentSong);
                    }
                });
            }


            final View prevPlayerButton = getView().findViewById(R.id.previvousButtonWrapper);
            if (prevPlayerButton != null) {
                prevPlayerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null) {

                            // Counts the press against the list the song came from, mixtape or
                            // plain, for processBackButton.
                            if (currentSong.getParentMixtape() == null) {
                                songListScrollPositionShift--;
                            } else {
                                mixtapeSongListScrollPositionShift--;
                            }
                            // The screen follows the song the playlist reports through the
                            // callback, while the player is told to step back right away,
                            // independently of that callback.
                            Playlist.getInstance().getPrevSong(currentSong, new OnSongGetComplete() {
                                @Override
                                public void onComplete(Song previousSong) {
                                    updateSongData(previousSong);
                                }
                            }, mainActivity);


                            PlayerHelper.playPreviousSong(mainActivity);
                        }
                    }
                });
            }

            final View nextPlayerButton = getView().findViewById(R.id.nextButtonWrapper);
            if (nextPlayerButton != null) {
                nextPlayerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null) {
                            if (currentSong.getParentMixtape() == null) {
                                songListScrollPositionShift++;
                            } else {
                                mixtapeSongListScrollPositionShift++;
                            }
                            // In random mode the song picked here is played directly inside the
                            // callback and playNextSong is skipped; otherwise the player advances
                            // on its own. Either way only one play request is made.
                            Playlist.getInstance().getNextSong(currentSong, new OnSongGetComplete() {
                                @Override
                                public void onComplete(Song nextSong) {
                                    updateSongData(nextSong);
                                    if (Playlist.getInstance().getIsRandom()) {
                                        PlayerHelper.playSong(mainActivity, nextSong, Playlist.getInstance());
                                    }
                                }
                            }, mainActivity);

                            if (!Playlist.getInstance().getIsRandom()) {
                                PlayerHelper.playNextSong(mainActivity);
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Wires the more-options, comment and add-to-playlist buttons.
     */
    private void setMoreListener() {
        if (getView() != null) {
            /// more button
            View moreButtonView = getView().findViewById(R.id.moreOptionsImageViewWrapper);
            if (moreButtonView != null) {
                moreButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Sends the current song and, when it can be read, the cover image as
                        // bytes to the options screen; its result code is handled in
                        // onActivityResult.
                        Intent intent = new Intent(getActivity(), MoreSongOptionsActivity.class);
                        intent.putExtra(Song.PLAYABLE_TYPE, currentSong);
                        ImageView mainImageView = (ImageView) getView().findViewById(R.id.mainImageView);
                        if (mainImageView != null) {
                            final byte[] byteArray = ViewHelper.getByteArrayFromImageView(mainImageView);
                            if (byteArray != null) {
                                intent.putExtra(Tools.SHARE_BITMAP, byteArray);
                            }
                        }
                        startActivityForResult(intent, Constants.SHOW_HOVER_REQUEST);
                    }
                });
            }


            final View view = getView();
            if (view != null) {

                View commentSongView = view.findViewById(R.id.commentImageView);
                if (commentSongView != null) {
                    commentSongView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MoreSongOptionsActivity.commentSong(currentSong, getActivity());
                        }
                    });
                }


                final ImageView addToPlaylistView = (ImageView) view.findViewById(R.id.addToPlaylistImageView);
                if (addToPlaylistView != null) {

                    addToPlaylistView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Users who are not logged in are sent to registration instead of
                            // adding the song.
                            if (UserData.getInstance().isUserLoggedIn(getActivity())) {
                                addToPlaylist();
                            } else {
                                Tools.startRegistrationActivity(getActivity());
                            }

                        }
                    });
                }

            }


        }
    }


    /**
     * Adds currentSong to the user's playlist. Success means a null or empty error message: a
     * toast and a green icon; otherwise an error toast and the white icon again. Activity checks
     * guard against a reply that arrives after the fragment has detached.
     */
    private void addToPlaylist() {
        View view = getView();
        if (view != null) {
            // Looked up before the request so the callback updates this same view.
            final ImageView addToPlaylistView = (ImageView) view.findViewById(R.id.addToPlaylistImageView);

            NetworkSource.addRemoveSongToPlaylist(getActivity(), true, currentSong, new OnRequestComplete() {
                @Override
                public void onComplete(List<Song> songs, String errorMessage) {
                    if (Tools.isNullOrEmpty(errorMessage)) {

                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "This song has been successfully added to your playlist!",
                                    Toast.LENGTH_LONG).show();
                        }
                        if (addToPlaylistView != null) {
                            addToPlaylistView.setImageResource(R.drawable.play_song_add_to_playlist_green);
                        }
                    } else {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "There was an error adding this song to the playlist, please try again.",
                                    Toast.LENGTH_LONG).show();
                        }
                        if (addToPlaylistView != null) {
                            addToPlaylistView.setImageResource(R.drawable.play_song_add_to_playlist_white);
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

    /**
     * A null song keeps the previous currentSong. A song without details is fetched first, and a
     * song with details is shown and counted at once; both routes end in
     * updateScreenAfterSongDetails and callUpdateViewsRequest.
     */
    public void setCurrentSong(Song song, Context context) {
        if (song != null) {
            currentSong = song;
        }
        songLiked = false;
        if (currentSong != null) {
            if (!currentSong.isHasDetails()) {
                processSongDetails(context, Playlist.getInstance());
            } else {
                updateScreenAfterSongDetails(currentSong, context);
                callUpdateViewsRequest(context);
            }

        }

    }

    private void callUpdateViewsRequest(Context context) {
        // a song chosen while it is already the player's song counts no new view
        if (currentSong != null && !toggleSongOnly) {
            // Only songs whose details were loaded are reported; the reply is ignored.
            if (currentSong.isHasDetails()) {
                NetworkSource.processSpecialQuery(context, SongQuery.updateViewsRequest(currentSong), new OnSongDetailsQueryComplete() {
                    @Override
                    public void onComplete(Song newSong, VolleyError error) {
                        //do nothing
                    }
                });
            }
        }
    }

    /**
     * Called when the player switches songs. The mixtape flag is only ever raised here, never
     * lowered; playOrToggleSong does the lowering.
     */
    @Override
    public void updatePlayerSong(Song song) {
        if (getView() != null) {
            updateSongData(song);
            if (currentSong.getParentMixtapeUrl() != null) {
                lastPlayingSongWasMixtape = true;
            }
        }

    }

    /**
     * Reads the play state, duration and position from the player's bundle. When paused, only the
     * center icon changes and the time texts keep their last values; when playing, the icon, both
     * times and the seek bar update, the seek bar only while the user is not dragging it.
     */
    @Override
    public void updatePlayer(Bundle bundle) {
        if (getView() != null && bundle != null) {
            final boolean isPlaying = bundle.getBoolean("org.npr.android.news.IS_PLAYING");
            if (!isPlaying) {
                final ImageView centerPlayerButton = (ImageView) getView().findViewById(R.id.centerPalyerButton);
                if (centerPlayerButton != null) {
                    centerPlayerButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.play_song_btn_play));
                }
            } else {
                final ImageView centerPlayerButton = (ImageView) getView().findViewById(R.id.centerPalyerButton);
                if (centerPlayerButton != null) {
                    centerPlayerButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.play_song_btn_pause));
                }
                final TextView durationTextView = (TextView) getView().findViewById(R.id.durationTextView);
                if (durationTextView != null) {
                    durationTextView.setText(Tools.getTimeString(bundle.getInt("org.npr.android.news.DURATION")));
                }
                final TextView positionTextView = (TextView) getView().findViewById(R.id.timeStampTextView);
                if (positionTextView != null) {
                    positionTextView.setText(Tools.getTimeString(bundle.getInt("org.npr.android.news.POSITION")));
                }
                SeekBar seekBar = (SeekBar) getView().findViewById(R.id.progressBar);
                if (seekBar != null && !seekBarTracking) {
                    int position = bundle.getInt("org.npr.android.news.POSITION");
                    seekBar.setProgress(position);
                    int duration = bundle.getInt("org.npr.android.news.DURATION");
                    seekBar.setMax(duration);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked, not requestCode; any result code not listed here is ignored.
        if (resultCode == Constants.SHOW_STATS_RESULT) {
            showStatFor4Seconds();
        } else if (resultCode == Constants.ADD_TO_PLAYLIST_RESULT) {
            addToPlaylist();
        } else if (resultCode == Constants.GO_TO_ARTIST_RESULT) {
            goToArtist();
        }
    }

    /**
     * Returns to the list with the shift counters, then opens search for the artist's name;
     * nothing happens if the artist is null or empty or the activity is gone.
     */
    private void goToArtist() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && !Tools.isNullOrEmpty(currentSong.getArtist())) {
            mainActivity.backFragment(mixtapeSongListScrollPositionShift, songListScrollPositionShift);
            mainActivity.startSearchFragment(currentSong.getArtist());
        }
    }


} //end of class
