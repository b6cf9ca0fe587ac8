/*
 * Sends playback commands from an activity to MusicService as started-service Intents, each marked
 * by an action string and, for song-specific calls, carrying the Song under Song.PLAYABLE_TYPE.
 * All methods are static and keep no per-call state; the only shared field is one lazily created
 * Random, used here to pick playlist entries and by SongQuery.randomizeQuery to pick a day.
 */
package com.eldavel.digital.digitaldripped.player;

import android.app.Activity;
import android.content.Intent;

import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;

import java.util.List;
import java.util.Random;

public class PlayerHelper {

    public static void playSong(Activity activity, Song song, Playlist currentPlaylist){

        Intent intent = new Intent(activity,
                MusicService.class);
        // The service picks its behaviour from this action string, so it must match what
        // MusicService checks for.
        intent.setAction("org.npr.android.news.PLAY_ENTRY");
        intent.putExtra(Song.PLAYABLE_TYPE, song);
        activity.startService(intent);
    }

    public static void togglePlayingSong(Activity activity, Song song){

        Intent intent = new Intent(activity,
                MusicService.class);
        intent.setAction("org.npr.android.news.TOGGLE_PLAY");
        intent.putExtra(Song.PLAYABLE_TYPE, song);
        activity.startService(intent);
    }

    public static void pausePlayingSong(Activity activity, Song song) {
        Intent intent = new Intent(activity,
                MusicService.class);
        intent.setAction("org.npr.android.news.PAUSE");
        intent.putExtra(Song.PLAYABLE_TYPE, song);
        activity.startService(intent);
    }

    public static void playPreviousSong(Activity activity){
        Intent intent = new Intent(activity,
                MusicService.class);
        intent.setAction("org.npr.android.news.PLAYPREVIOUS");
        activity.startService(intent);
    }
    public static void playNextSong(Activity activity){
        Intent intent = new Intent(activity,
                MusicService.class);
        intent.setAction("org.npr.android.news.PLAYNEXT");
        activity.startService(intent);
    }

    public static void stopPlayingSong(Activity activity){
        Intent intent = new Intent(activity,
                MusicService.class);
        intent.setAction("org.npr.android.news.STOP_PLAYBACK");
        activity.startService(intent);
    }

    public static void changePosition(Activity activity, Song song, int lastChangePosition) {
        Intent intent = new Intent(activity,
                MusicService.class);
        intent.setAction("org.npr.android.news.SEEK_TO");
        // The seek position travels under an extra key equal to the action string itself.
        intent.putExtra("org.npr.android.news.SEEK_TO", lastChangePosition);
        activity.startService(intent);
    }


    public static void closeNotification(Activity activity) {
        Intent intent = new Intent(activity,
                MusicService.class);
        // This action string lacks the common prefix the other commands use.
        intent.setAction("CLOSE_NOTIFICATION");
        activity.startService(intent);
    }

    private static Random random;

    /**
     * Created on first call and reused afterwards, so all callers draw from the same sequence.
     */
    public static Random getRandom() {
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    public static Song randomSong(List<Song> playlist) {
        // nextInt(size) returns 0 to size-1, always a valid index; an empty list makes nextInt(0)
        // throw IllegalArgumentException.
        int no = getRandom().nextInt(playlist.size());
        return playlist.get(no);
    }
}
