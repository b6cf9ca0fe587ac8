package com.eldavel.digital.digitaldripped.model;

import org.json.JSONObject;

public class UserPlaylistItem {

    private static final String MEDIA_ID = "media_id";
    private static final String MEDIA_PROVIDER = "media_provider";
    private static final String POSITION = "position";

    private String mediaId;
    private String mediaProvider;
    private int position;
    private Song song;

    public void getFromJsonObjects(JSONObject json) {
        if (json != null) {
            mediaId = json.isNull(MEDIA_ID) ? "" : json.optString(MEDIA_ID);
            mediaProvider = json.isNull(MEDIA_PROVIDER) ? "" : json.optString(MEDIA_PROVIDER);
            position = (int) json.optDouble(POSITION, 0);
        }
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getMediaProvider() {
        return mediaProvider;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
