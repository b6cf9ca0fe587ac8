/*
 * Keeps the ordered list of songs being played plus a sequential-or-random mode flag, and works
 * out which song comes after or before the current one. getNextSong and getPrevSong pick a
 * neighbour, then getSongDetails fetches missing details over the network when needed and hands
 * the song to an OnSongGetComplete callback. In random mode, running off the end of the list asks
 * the server for a random song and appends it. One shared instance is held statically through
 * getInstance and setInstance, and a playlist parcels as its song list followed by the mode byte.
 */
package com.eldavel.digital.digitaldripped.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.VolleyError;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.OnSongDetailsQueryComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;
import com.eldavel.digital.digitaldripped.player.PlayerHelper;
import com.eldavel.digital.digitaldripped.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class Playlist implements Parcelable {
    private final static String TAG = Playlist.class.getSimpleName();
    /**
     * Shared playlist, created empty on first getInstance call unless setInstance supplied one.
     */
    private static Playlist instance;
    private List<Song> songs = new ArrayList();
    /**
     * Stored as a byte so it can be written with writeByte; 1 means random, 0 sequential.
     */
    private byte isRandom = 0;


    public static final Creator CREATOR = new Creator() {
        @Override
        public Playlist createFromParcel(Parcel source) {
            return new Playlist(source);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    public Playlist() {
    }

    /**
     * Reads in the same order writeToParcel writes; on any exception it only logs, keeping
     * whatever songs were read and leaving isRandom at 0.
     */
    public Playlist(Parcel in) {
        try {
            in.readList(songs, this.getClass().getClassLoader());
            isRandom = in.readByte();
        } catch (Exception e) {
            Log.e(TAG, "Exception during reading the playlist ");
        }
    }

    /**
     * The given list is kept by reference, so later changes to it show up here.
     */
    public Playlist(List<Song> songs) {
        this.songs = songs;
    }

    public static Playlist getInstance() {
        if (instance == null) {
            instance = new Playlist();
        }

        return instance;
    }

    public static void setInstance(Playlist newInstance) {
        instance = newInstance;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(songs);
        dest.writeByte(isRandom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int size() {
        return songs.size();
    }

    /**
     * Sequential mode wraps from the last song to the first; random mode walks forward through the
     * list and, once past its end or when the current song is not in it, extends the list with a
     * server-chosen random song. The callback receives null when no song can be chosen.
     */
    public synchronized void getNextSong(final Song currentPlayable, final OnSongGetComplete songGetComplete, final Context context) {
        if (0 == isRandom) {
            int index = getNextIndexFromArray(currentPlayable);
            getSongDetails(index != -1 ? songs.get(index) : null, songGetComplete, context);
        } else {
            // indexOf goes by Song.equals, unlike the song ID comparison used in sequential mode.
            final int index = songs.indexOf(currentPlayable);
            if (-1 == index || index == songs.size() - 1) {
                // At the end of the list in random mode: fetch a random song from the server
                NetworkSource.processQuery(context, SongQuery.randomizeQuery(), new OnRequestComplete() {
                    @Override
                    public void onComplete(List<Song> playables, String error) {
                        if (playables != null && playables.size() > 0) {
                            Song song = PlayerHelper.randomSong(playables);
                            // Prevents the same song object being appended twice when the server
                            // repeats a pick.
                            if (!songs.contains(song)) {
                                songs.add(song);
                            }
                            getSongDetails(song, songGetComplete, context);
                        } else {
                            // An empty or failed server result ends the lookup with null.
                            songGetComplete.onComplete(null);
                        }
                    }
                });
            } else {
                getSongDetails(songs.get(index + 1), songGetComplete, context);
            }
        }
    }

    /**
     * Returns the index after the song with the same ID, wrapping to 0: with three songs and the
     * current one at index 2 the result is 0. A null current song or empty ID starts at index 0,
     * and -1 means the list is empty or the ID was not found.
     */
    private int getNextIndexFromArray(Song currentPlayable) {
        if (null == currentPlayable || "".equals(currentPlayable.getSongId())) {
            return songs.size() > 0 ? 0 : -1;
        }

        for (int i = 0; i < songs.size(); i++) {
            if (Tools.isEqualStrings(currentPlayable.getSongId(), songs.get(i).getSongId())) {
                return i < songs.size() - 1 ? i + 1 : 0;
            }
        }

        return -1;
    }

    /**
     * Songs belonging to a parent mixtape are handed back unchanged; others without details get
     * them fetched first. A null song is passed straight to the callback as null.
     */
    private void getSongDetails(final Song song, final OnSongGetComplete songGetComplete, final Context context) {
        if (song != null && song.getParentMixtape() != null) {
            songGetComplete.onComplete(song);
        } else {
            if (song != null && !song.isHasDetails()) {
                NetworkSource.processSongDetailsQuery(context, SongQuery.getSongDetails(song.getSongId(), song.getMediaProvider()), new OnSongDetailsQueryComplete() {
                    @Override
                    public void onComplete(Song playable, VolleyError error) {
                        if (playable != null) {
                            // Copies into the same Song object, so the entry already held in the
                            // list gets the details too.
                            playable.copyTo(song);
                            song.setHasDetails(true);
                        }

                        // Runs even when the request failed, handing back the song without its
                        // details.
                        songGetComplete.onComplete(song);
                    }
                });
            } else {
                songGetComplete.onComplete(song);
            }
        }
    }

    /**
     * Picks the song before the current one by ID, wrapping from the first to the last: with four
     * songs and the current at index 0 it returns index 3. If the ID is not found, the current
     * song itself is resolved again.
     */
    public void getPrevSong(Song currentPlayable, OnSongGetComplete songGetComplete, Context context) {

        Song playable = currentPlayable;
        if (null == currentPlayable || "".equals(currentPlayable.getSongId())) {
            if (songs.size() > 0) {
                playable = songs.get(0);
            }
        } else {
            for (int i = 0; i < songs.size(); i++) {
                if (Tools.isEqualStrings(currentPlayable.getSongId(), songs.get(i).getSongId())) {
                    if (i > 0) {
                        playable = songs.get(i - 1);
                    } else {
                        playable = songs.get(songs.size() - 1);
                    }
                    break;
                }
            }
        }

        getSongDetails(playable, songGetComplete, context);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Song> getSongs() {
        return songs;
    }

    public Song getFirst() {
        return songs.size() > 0 ? songs.get(0) : null;
    }

    public void setIsRandom(boolean isRandomB) {
        this.isRandom = (byte) (isRandomB ? 1 : 0);
    }

    public boolean getIsRandom() {
        return isRandom == 1;
    }

    /**
     * Installing a new list always switches random mode off.
     */
    public void setSongs(List songs) {
        this.songs = songs;
        isRandom = 0;
    }

    /**
     * Assigns a fresh list instead of clearing, so a list earlier returned by getSongs keeps its
     * songs.
     */
    public void stopPlaying() {
        songs = new ArrayList<>();
        isRandom = 0;
    }
}
