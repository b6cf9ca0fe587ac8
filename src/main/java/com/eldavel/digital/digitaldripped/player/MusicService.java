package com.eldavel.digital.digitaldripped.player;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.model.OnSongGetComplete;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.utils.Tools;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = MusicService.class.getSimpleName();
    private static final String ACTION = "org.npr.android.news.";
    private static final int NOTIFICATION_ID = 93858;

    public static boolean isServiceRunning = false;

    private MediaPlayer mediaPlayer;
    private Song currentSong;
    private boolean isPrepared = false;
    private Handler handler = new Handler();

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            sendUpdate();
            handler.postDelayed(this, 1000);
        }
    };

    private OnSongGetComplete playOnComplete = new OnSongGetComplete() {
        @Override
        public void onComplete(Song song) {
            playSong(song);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        isServiceRunning = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        String action = intent.getAction();
        Song song = intent.getParcelableExtra(Song.PLAYABLE_TYPE);

        if (Tools.isEqualStrings(action, ACTION + "PLAY_ENTRY")) {
            // the player reopened on the song that is loaded (e.g. from the notification) goes on with it
            if (mediaPlayer != null && currentSong != null && song != null
                    && Tools.isEqualStrings(currentSong.getSongId(), song.getSongId())) {
                sendUpdate();
            } else {
                playSong(song);
            }
        } else if (Tools.isEqualStrings(action, ACTION + "TOGGLE_PLAY")) {
            if (mediaPlayer != null && isPrepared) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
                sendUpdate();
            } else if (mediaPlayer == null) {
                playSong(song);
            }
        } else if (Tools.isEqualStrings(action, ACTION + "PAUSE")) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                sendUpdate();
            }
        } else if (Tools.isEqualStrings(action, ACTION + "PLAYNEXT")) {
            Playlist.getInstance().getNextSong(currentSong, playOnComplete, this);
        } else if (Tools.isEqualStrings(action, ACTION + "PLAYPREVIOUS")) {
            Playlist.getInstance().getPrevSong(currentSong, playOnComplete, this);
        } else if (Tools.isEqualStrings(action, ACTION + "SEEK_TO")) {
            if (mediaPlayer != null && isPrepared) {
                mediaPlayer.seekTo(intent.getIntExtra(ACTION + "SEEK_TO", 0));
                sendUpdate();
            }
        } else if (Tools.isEqualStrings(action, ACTION + "STOP_PLAYBACK")) {
            stopPlaying();
        } else if (Tools.isEqualStrings(action, "CLOSE_NOTIFICATION")) {
            closeNotification();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        closeNotification();
        isServiceRunning = false;
        super.onDestroy();
    }

    private void playSong(Song song) {
        if (song == null || Tools.isNullOrEmpty(song.getSongURL())) {
            Log.e(TAG, "No song to play");
            return;
        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } else {
            mediaPlayer.reset();
        }

        isPrepared = false;
        currentSong = song;

        try {
            mediaPlayer.setDataSource(song.getSongURL());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Error while playing " + song.getSongURL());
        }

        Intent intent = new Intent(ACTION + "CHANGE");
        intent.putExtra(Song.PLAYABLE_TYPE, song);
        intent.putExtra(Song.PLAYABLE_LIST, Playlist.getInstance());
        sendBroadcast(intent);

        showNotification(song);

        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }

    private void stopPlaying() {
        handler.removeCallbacks(updateRunnable);
        if (mediaPlayer != null) {
            if (isPrepared) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPrepared = false;
    }

    private void sendUpdate() {
        Intent intent = new Intent(ACTION + "UPDATE");
        intent.putExtra(ACTION + "IS_PLAYING", mediaPlayer != null && isPrepared && mediaPlayer.isPlaying());
        intent.putExtra(ACTION + "DURATION", mediaPlayer != null && isPrepared ? mediaPlayer.getDuration() : 0);
        intent.putExtra(ACTION + "POSITION", mediaPlayer != null && isPrepared ? mediaPlayer.getCurrentPosition() : 0);
        sendBroadcast(intent);
    }

    private void showNotification(Song song) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Song.PLAYABLE_TYPE, song);
        intent.putExtra(Song.PLAYABLE_LIST, Playlist.getInstance());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(song.getTitle())
                .setContentText(song.getArtist())
                .setSmallIcon(R.drawable.placeholder)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void closeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        mp.start();
        sendUpdate();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.getInstance().getNextSong(currentSong, playOnComplete, this);
    }
}
