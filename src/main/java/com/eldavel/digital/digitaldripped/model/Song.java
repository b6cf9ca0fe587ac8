/*
 * Holds one track or mixtape entry from the server: getFromJSON fills it from a JSON object,
 * writeToParcel and the Parcel constructor carry it between Android components, and copyTo pushes
 * freshly fetched fields into an existing instance. A song may point at a parent mixtape song, in
 * which case its parentMixtapeUrl is taken from the parent's 500 thumbnail and isHasDetails
 * reports true. Playlist relies on that flag and on copyTo to decide whether a details request is
 * needed and to fill its own entry in place. Most fields are plain properties reached through
 * getters and setters.
 */
package com.eldavel.digital.digitaldripped.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.eldavel.digital.digitaldripped.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Parcelable {
    /**
     * String constants for other classes; nothing in this class reads them.
     */
    public static final String PLAYABLE_TYPE = "Song";
    public static final String PLAYABLE_LIST = "Songs list";
    public static final String PLAYABLE_TYPE_POSITION = "Song position";
    public boolean isMixtape;
    public int likes;
    public int dislikes;
    public int views;
    public String songId;
    public String title;
    public String rating;
    public String thumbURL;
    public String thumbURL250;
    public String thumbURL500;
    public String songURL;
    public String itunesURL;
    /**
     * Filled from the JSON live_time value truncated to a whole number.
     */
    public long liveTime;
    private int type;
    public String thumbVideoURL;

    private String artist;
    private String viewURL;
    private String shortURL;
    private Object tag;
    private boolean isYoutube;
    private String mediaProvider;
    /**
     * When set, Playlist treats this song as complete and skips the details request.
     */
    private Song parentMixtape;
    private boolean downloadBlock;
    private String parentMixtapeUrl;
    /**
     * Raw flag only; isHasDetails also answers true when a parent mixtape URL is present.
     */
    private boolean hasDetails;
    private String activityName;
    private String videoThumbURL;
    private boolean isStream;

    public Song() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 24 values whose order must match the Parcel constructor exactly; booleans go out as 1
     * or 0 ints and the parent mixtape is nested through writeParcelable. Tag, activityName,
     * isStream and the public thumbVideoURL field are not written, so they come back at their
     * defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getArtist());
        dest.writeString(getSongId());
        dest.writeString(getTitle());
        dest.writeString(getRating());
        dest.writeString(getThumbURL());
        dest.writeString(getThumbURL250());
        dest.writeString(getThumbURL500());
        dest.writeString(getSongURL());
        dest.writeString(getShortURL());
        dest.writeString(getItunesURL());
        dest.writeInt(getLikes());
        dest.writeInt(getDislikes());
        dest.writeInt(getViews());
        dest.writeInt(getIsMixtape() ? 1 : 0);
        dest.writeString(getViewURL());
        dest.writeString(getParentMixtapeUrl());
        dest.writeParcelable(getParentMixtape(), 0);
        dest.writeInt(isDownloadBlock() ? 1 : 0);
        dest.writeString(getMediaProvider());
        dest.writeInt(isYoutube() ? 1 : 0);
        dest.writeLong(getLiveTime());
        dest.writeInt(getType());
        dest.writeString(getVideoThumbURL());
        dest.writeInt(hasDetails ? 1 : 0);
    }

    /**
     * Reads the values in writeToParcel order. Because setParentMixtapeUrl runs before
     * setParentMixtape, a non-null parent replaces the URL just read with the parent's
     * thumbURL500.
     */
    public Song(Parcel in) {
        setArtist(in.readString());
        setSongId(in.readString());
        setTitle(in.readString());
        setRating(in.readString());
        setThumbURL(in.readString());
        setThumbURL250(in.readString());
        setThumbURL500(in.readString());
        setSongURL(in.readString());
        setShortURL(in.readString());
        setItunesURL(in.readString());
        setLikes(in.readInt());
        setDislikes(in.readInt());
        setViews(in.readInt());
        setIsMixtape(in.readInt() != 0);
        setViewURL(in.readString());
        setParentMixtapeUrl(in.readString());
        // Song's class loader is needed to rebuild the nested parent song.
        setParentMixtape(in.readParcelable(Song.class.getClassLoader()));
        setDownloadBlock(in.readInt() != 0);
        setMediaProvider(in.readString());
        setIsYoutube(in.readInt() != 0);
        setLiveTime(in.readLong());
        setType(in.readInt());
        setVideoThumbURL(in.readString());
        setHasDetails(in.readInt() != 0);
    }

    /**
     * Parcel.readParcelable and Playlist's readList use this creator to build Song instances.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Song createFromParcel(Parcel dest) {
            return new Song(dest);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }

    };

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getThumbURL() {
        return thumbURL;
    }

    public void setThumbURL(String thumbURL) {
        this.thumbURL = thumbURL;
    }

    public String getThumbURL250() {
        return thumbURL250;
    }

    public void setThumbURL250(String thumbURL250) {
        this.thumbURL250 = thumbURL250;
    }

    public String getThumbURL500() {
        return thumbURL500;
    }

    public void setThumbURL500(String thumbURL500) {
        this.thumbURL500 = thumbURL500;
    }

    public String getSongURL() {
        return songURL;
    }

    public void setSongURL(String songURL) {
        this.songURL = songURL;
    }

    public String getItunesURL() {
        return itunesURL;
    }

    public void setItunesURL(String itunesURL) {
        this.itunesURL = itunesURL;
    }

    public String getViewURL() {
        return viewURL;
    }

    public void setViewURL(String viewURL) {
        this.viewURL = viewURL;
    }

    public String getShortURL() {
        return shortURL;
    }

    public void setShortURL(String shortURL) {
        this.shortURL = shortURL;
    }

    public long getLiveTime() {
        return liveTime;
    }

    public void setLiveTime(long liveTime) {
        this.liveTime = liveTime;
    }

    public boolean getIsMixtape() {
        return isMixtape;
    }

    public void setIsMixtape(boolean isMixtape) {
        this.isMixtape = isMixtape;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getDislikes() {
        return dislikes;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public String getMixtapeId() {
        // Only mixtapes have an ID; for other songs this is null.
        return isMixtape ? Tools.getNumberFromAlphabeticalString(getViewURL()) : null;
    }

    public Song getParentMixtape() {
        return parentMixtape;
    }

    /**
     * A non-null parent also overwrites parentMixtapeUrl with the parent's thumbURL500, which may
     * itself be null; a null parent leaves the stored URL untouched.
     */
    public void setParentMixtape(Song parentMixtape) {
        this.parentMixtape = parentMixtape;
        if (parentMixtape != null) {
            setParentMixtapeUrl(parentMixtape.getThumbURL500());
        }
    }

    /**
     * Each key is applied only when present and not JSON null, so absent keys leave defaults. A
     * JSONException, such as a non-numeric likes value, stops parsing at that key and the partly
     * filled song is still returned; the result is never null.
     */
    public static Song getFromJSON(JSONObject json) {
        Song song = new Song();

        try {

            if (json.has("full_artist") && !json.isNull("full_artist")) {
                song.setArtist(json.getString("full_artist"));
            }

            // Any non-zero value blocks downloads, for example 2; a missing or null key means
            // false.
            if (json.has("download_block") && !json.isNull("download_block") && json.getInt("download_block") != 0) {
                song.setDownloadBlock(true);
            } else {
                song.setDownloadBlock(false);
            }

            if (json.has("id") && !json.isNull("id")) {
                song.setSongId(json.getString("id"));
            }

            if (json.has("title") && !json.isNull("title")) {
                song.setTitle(json.getString("title"));
            }

            if (json.has("rating") && !json.isNull("rating")) {
                song.setRating(json.getString("rating"));
            }

            if (json.has("thumb_url") && !json.isNull("thumb_url")) {
                song.setThumbURL(json.getString("thumb_url"));
            }

            if (json.has("thumb_250") && !json.isNull("thumb_250")) {
                song.setThumbURL250(json.getString("thumb_250"));
            }

            if (json.has("thumb_512") && !json.isNull("thumb_512")) {
                song.setThumbURL500(json.getString("thumb_512"));
            }

            if (json.has("download_url") && !json.isNull("download_url")) {
                song.setSongURL(json.getString("download_url"));
            }

            if (json.has("short_url") && !json.isNull("short_url")) {
                song.setShortURL(json.getString("short_url"));
            }

            if (json.has("itunes_url") && !json.isNull("itunes_url")) {
                song.setItunesURL(json.getString("itunes_url"));
            }

            if (json.has("likes") && !json.isNull("likes")) {
                song.setLikes(json.getInt("likes"));
            }

            if (json.has("dislikes") && !json.isNull("dislikes")) {
                song.setDislikes(json.getInt("dislikes"));
            }

            if (json.has("views") && !json.isNull("views")) {
                song.setViews(json.getInt("views"));
            }

            // Read as a double and cast, which truncates toward zero: 12.9 becomes 12. Failures
            // are caught here so parsing carries on with the remaining keys.
            if (json.has("live_time") && !json.isNull("live_time")) {
                try {
                    song.setLiveTime((long) json.getDouble("live_time"));
                } catch (Exception ex) {
                    Log.e(Song.class.toString(), ex.getMessage());
                }
            }

            // isNull also answers true for a missing key, so a song without is_mixtape is not a
            // mixtape; a non-numeric value throws and skips type, view_url, thumb_video and
            // is_youtube.
            if (json.isNull("is_mixtape") || json.getInt("is_mixtape") == 0) {
                song.setIsMixtape(false);
            } else {
                song.setIsMixtape(true);
            }
            if (json.has("type") && !json.isNull("type")) {
                song.setType(json.getInt("type"));
            }

            if (json.has("view_url") && !json.isNull("view_url")) {
                song.setViewURL(json.getString("view_url"));
            }

            if (json.has("thumb_video") && !json.isNull("thumb_video")) {
                song.setVideoThumbURL(json.getString("thumb_video"));
            }

            if (json.has("is_youtube") && !json.isNull("is_youtube")) {
                // Only exactly 1 counts as true here, unlike download_block where any non-zero
                // value does.
                song.setIsYoutube(json.getInt("is_youtube") == 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return song;
    }

    /**
     * Keeps the last path segment of the 500 thumbnail, slash included, and inserts it into a
     * fixed URL template: a thumbnail ending in /c.jpg yields the template followed by /c.jpg. A
     * null thumbnail returns null and one without a slash is returned unchanged.
     */
    public String getThumb500UrlForPlaylist() {
        String result = getThumbURL500();
        int lastSlashIndex = result != null ? result.lastIndexOf("/") : -1;
        if (lastSlashIndex >= 0) {
            String k = result.substring(lastSlashIndex);
            result = String.format("http://music-site.example/media/?thumb_512?/artist%s", k);
        }
        return result;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean _isStream) {
        isStream = _isStream;
    }

    public String getActivityName() {
        return activityName;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Copies 18 scalar fields; type, mediaProvider, videoThumbURL, parent mixtape and its URL,
     * hasDetails, tag and stream state keep the destination's values.
     */
    public void copyTo(Song dest) {
        dest.setArtist(artist);
        dest.setSongId(songId);
        dest.setTitle(title);
        dest.setRating(rating);
        dest.setThumbURL(thumbURL);
        dest.setThumbURL250(thumbURL250);
        dest.setThumbURL500(thumbURL500);
        dest.setShortURL(shortURL);
        dest.setSongURL(songURL);
        dest.setItunesURL(itunesURL);
        dest.setViewURL(viewURL);
        dest.setLiveTime(liveTime);
        dest.setIsMixtape(isMixtape);
        dest.setLikes(likes);
        dest.setDislikes(dislikes);
        dest.setViews(views);
        dest.setDownloadBlock(downloadBlock);
        dest.setIsYoutube(isYoutube);
    }

    public void setHasDetails(boolean hasDetails) {
        this.hasDetails = hasDetails;
    }

    public boolean isHasDetails() {
        // A song taken from a mixtape counts as detailed even when the flag was never set.
        return getParentMixtapeUrl() != null || hasDetails;
    }

    public int getType() {
        return type;
    }

    public void setVideoThumbURL(String thumbVideoURL) {
        this.videoThumbURL = thumbVideoURL;
    }

    public String getVideoThumbURL() {
        return videoThumbURL;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setParentMixtapeUrl(String parentMixtapeUrl) {
        this.parentMixtapeUrl = parentMixtapeUrl;
    }

    public String getParentMixtapeUrl() {
        return parentMixtapeUrl;
    }

    public void setDownloadBlock(boolean downloadBlock) {
        this.downloadBlock = downloadBlock;
    }

    public boolean isDownloadBlock() {
        return downloadBlock;
    }

    public void setMediaProvider(String mediaProvider) {
        this.mediaProvider = mediaProvider;
    }

    public String getMediaProvider() {
        return mediaProvider;
    }

    /**
     * Sets the same field as setYoutube.
     */
    public void setIsYoutube(boolean youtube) {
        isYoutube = youtube;
    }

    public boolean isYoutube() {
        return isYoutube;
    }

    public void setYoutube(boolean youtube) {
        isYoutube = youtube;
    }
}
