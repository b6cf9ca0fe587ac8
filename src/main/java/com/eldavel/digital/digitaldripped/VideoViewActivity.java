/*
 * Plays a song's video in a VideoView, showing an optional preview image until playback is ready.
 * onCreate reads the Song parcelable and optional bitmap bytes from the intent extras, and
 * finishes at once if no song was passed. A YouTube song first goes through
 * NetworkSource.getYoutubeUrl with its video id, and the address that call reports is handed to
 * playVideo; any other song passes its own URL straight to playVideo. playVideo refuses anything
 * that is not an http or https address and hides the preview once the player is prepared.
 */
package com.eldavel.digital.digitaldripped;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnGetYoutubeUrlFinished;
import com.eldavel.digital.digitaldripped.utils.Tools;

public class VideoViewActivity extends AppCompatActivity {

    private static final String TAG = VideoViewActivity.class.getSimpleName();
    private static final String YOUTUBE_INFO_URL = "https://www.youtube.com/get_video_info?video_id=";

    private VideoView videoView;
    private ImageView videoImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        videoView = (VideoView) findViewById(R.id.videoView);
        videoImageView = (ImageView) findViewById(R.id.videoImageView);

        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }
        Song song = null;
        if (extras != null) {
            song = extras.getParcelable(Song.PLAYABLE_TYPE);
            // Decoded over the full array length; the preview stays empty when no bytes were
            // passed.
            byte[] b = extras.getByteArray(Tools.SHARE_BITMAP);
            if (b != null && videoImageView != null) {
                videoImageView.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
            }
        }
        if (song == null) {
            this.finish();
            return;
        }

        if (song.isYoutube()) {
            // The id is the v query parameter of the song URL, so a URL ending in ?v=abc123 gives
            // abc123.
            String videoId = song.getSongURL() != null ? Uri.parse(song.getSongURL()).getQueryParameter("v") : null;
            NetworkSource.getYoutubeUrl(this, YOUTUBE_INFO_URL + videoId, new OnGetYoutubeUrlFinished() {
                @Override
                public void onComplete(String result) {
                    playVideo(result);
                }
            });
        } else {
            playVideo(song.getSongURL());
        }
    }

    private void playVideo(String url) {
        // no stream found, or a source that is not a web address
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            Log.e(TAG, "No video stream: " + url);
            Toast.makeText(this, "This video can not be played", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        if (videoView != null) {
            // The controller is anchored to the video view so its playback controls are positioned
            // relative to it.
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            // The preview stays visible while the stream buffers and is hidden only once the
            // player reports it is prepared, not when start is called.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (videoImageView != null) {
                        videoImageView.setVisibility(View.GONE);
                    }
                }
            });
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }
}
