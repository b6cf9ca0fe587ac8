/*
 * Binds one Song to the views of a list row. updateView looks up the row's widgets once and caches
 * them in fields, and setSong or setSongInMixtapeDetails later fill those cached widgets each time
 * the recycled row is reused, so updateView must run first. Any widget missing from a layout stays
 * null and is skipped, which lets one holder serve several row layouts. The isVideoView flag
 * switches the title format and the source of the large image.
 */
package com.eldavel.digital.digitaldripped.lists;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.model.UserPlaylistItem;
import com.eldavel.digital.digitaldripped.utils.Tools;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class SongViewHolder {

    private ImageView thumbImage, thumbImage250, animationView;
    private TextView title, number, rating;
    private TextView artist;
    /**
     * When true, titles are upper-cased and prefixed with the artist, and the large image prefers
     * the video thumbnail.
     */
    private boolean isVideoView;
    /**
     * Kept so a later bind of the same recycled row can stop the waveform started by an earlier
     * bind.
     */
    private AnimationDrawable animation;

    private String TAG = SongViewHolder.class.getSimpleName();

    SongViewHolder() {
    }

    private TextView getRating() {
        return rating;
    }

    public TextView getTitle() {
        return title;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }

    private void setRating(TextView rating) {
        this.rating = rating;
    }

    private TextView getArtist() {
        return artist;
    }

    private void setArtist(TextView artist) {
        this.artist = artist;
    }

    private ImageView getThumbImage() {
        return thumbImage;
    }

    public ImageView getThumbImage250() {
        return thumbImage250;
    }

    private void setThumbImage(ImageView thumbImage) {
        this.thumbImage = thumbImage;
    }

    private void setThumbImage250(ImageView thumbImage250) {
        this.thumbImage250 = thumbImage250;
    }

    void setSong(Song song, Context context) {
        // A null song is replaced by an empty Song so the bindings below run against an object
        // rather than null.
        if (song == null) {
            song = new Song();
        }
        setText(getRating(), song.getRating());
        String songTitle = song.getTitle();
        String artistName = song.getArtist();

        // Example: the title "Intro" by "Crew" becomes "CREW - INTRO"; with an empty artist the
        // title stays "INTRO" alone.
        if(isVideoView){
             songTitle = songTitle.toUpperCase();
            artistName = artistName.toUpperCase();
            if(!Tools.isNullOrEmpty(artistName)) {
                songTitle = artistName + " - " + songTitle;
            }
        }

        setText(getTitle(), songTitle);
        setText(getArtist(), artistName);
        // The tag holds the row number. An Integer or String is shown as it is, and a
        // UserPlaylistItem shows its 1-based position. Any other tag leaves the number text as the
        // row's previous bind set it.
        Object tag = song.getTag();
        if (tag != null) {
            if (tag instanceof Integer || tag instanceof String) {
                setText(getNumber(), String.valueOf(tag));
            } else if (tag instanceof UserPlaylistItem) {
                UserPlaylistItem userPlaylistItem = (UserPlaylistItem) tag;
                setText(getNumber(), String.valueOf(userPlaylistItem.getPosition()));
            }
        }
        if (getThumbImage() != null) {
            String thumbUrl = song.getThumbURL();
            // Rewrites the "?thumb?" token in the address to "?thumb_url?" before loading the
            // small image; a null URL is passed to the loader unchanged.
            if (song.getThumbURL() != null) {
                thumbUrl = song.getThumbURL().replace("?thumb?", "?thumb_url?");
            }
            UrlImageViewHelper.setUrlDrawable(getThumbImage(), thumbUrl);
        }
        if (getThumbImage250() != null) {
            try {
                // Video rows use the video thumbnail and fall back to the 500 size URL when it is
                // null or empty; other rows use the 250 size URL.
                if(isVideoView){
                    if(!Tools.isNullOrEmpty(song.getVideoThumbURL())){
                        UrlImageViewHelper.setUrlDrawable(getThumbImage250(), song.getVideoThumbURL());
                    }else {
                        UrlImageViewHelper.setUrlDrawable(getThumbImage250(), song.getThumbURL500());
                    }
                }else {
                    UrlImageViewHelper.setUrlDrawable(getThumbImage250(), song.getThumbURL250());
                }
            } catch (IllegalStateException ex) {
                Log.e(TAG, "IllegalStateException: " + (ex.getMessage() != null ? ex.getMessage() : ""));
            }
        }
    }

    /**
     * Binds the common fields first. It then shows the animated waveform in place of the row
     * number when this song's id matches the playing song and playback is active. The number view
     * is expected in any layout that has the animation view.
     */
    void setSongInMixtapeDetails(Song song, Song playingSong, boolean isPlaying) {
        setSong(song, null);
        if (animationView != null) {
            if (playingSong != null && Tools.isEqualStrings(playingSong.getSongId(), song.getSongId()) && isPlaying) {
                animationView.setVisibility(View.VISIBLE);
                animationView.setBackgroundResource(R.drawable.soungwave_animation);
                animation = (AnimationDrawable) animationView.getBackground();
                animation.start();
                number.setVisibility(View.INVISIBLE);
            } else {
                // The row may be recycled from one that was animating, so any running animation is
                // stopped before the view is hidden.
                if (animation != null) {
                    animation.stop();
                }
                animationView.setVisibility(View.INVISIBLE);
                number.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null views are ignored, so layouts without a given widget can still be bound.
     */
    private void setText(TextView textView, String textValue) {
        if (textView != null) {
            textView.setText(textValue);
        }
    }

    /**
     * Must be called once per inflated row before any bind; ids not found in the layout leave the
     * matching field null.
     */
    void updateView(View convertView) {
        setRating((TextView) convertView.findViewById(R.id.ratingTextView));
        setTitle((TextView) convertView.findViewById(R.id.songNameTextView));
        setArtist((TextView) convertView.findViewById(R.id.artistTextView));
        setThumbImage((ImageView) convertView.findViewById(R.id.thumb_image));
        setThumbImage250((ImageView) convertView.findViewById(R.id.thumb_image250));
        setNumber((TextView) convertView.findViewById(R.id.listItemNumberTextView));
        setAnimationView((ImageView) convertView.findViewById(R.id.soundwaveAnimationImageView));
    }

    private void setNumber(TextView number) {
        this.number = number;
    }

    private TextView getNumber() {
        return number;
    }

    void setIsMixtapeView(boolean isMixtapeView) {
    }

    private void setAnimationView(ImageView animationView) {
        this.animationView = animationView;
    }

    public ImageView getAnimationView() {
        return animationView;
    }

    void setIsVideoView(boolean isVideoView) {
        this.isVideoView = isVideoView;
    }

    public boolean isVideoView() {
        return isVideoView;
    }

    public void setVideoView(boolean isVideoView) {
        this.isVideoView = isVideoView;
    }
}
