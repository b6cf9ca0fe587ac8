/*
 * Builds request descriptions for a remote song catalog: static factories fill in a SongQuery, and
 * the network layer reads getServiceURL(), params() and getSpecialParams() to make the call.
 * Search-style queries keep their fields and have params() turn them into form values, leaving out
 * a field that is null or zero. Like, view-count and detail requests instead store a ready
 * ContentValues map in specialParams, which params() never reads. An attached mixtape switches the
 * endpoint and changes how the type is sent.
 */
package com.eldavel.digital.digitaldripped.network;

import android.content.ContentValues;

import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.player.PlayerHelper;
import com.eldavel.digital.digitaldripped.utils.Tools;

import java.util.Calendar;
import java.util.Date;

public class SongQuery {

    /**
     * Starts from the general search endpoint; the static URL fields are set when the class loads,
     * before any instance exists.
     */
    private String serviceURL = SEARCH_URL;
    public static final int SONG_TYPE = 0;
    public static final int VIDEO_TYPE = 2;

    public String getSongId() {
        return songId;
    }

    private void setSongId(String songId) {
        this.songId = songId;
    }

    private String songId;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private String text;

    private String getSearchType() {
        return searchType;
    }

    private void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    private String searchType;

    private String getOrder() {
        return order;
    }

    private void setOrder(String order) {
        this.order = order;
    }

    private String order;

    private int getDays() {
        return days;
    }

    private void setDays(int days) {
        this.days = days;
    }

    private int days;

    private int getLimit() {
        return limit;
    }

    private void setLimit(int limit) {
        this.limit = limit;
    }

    private int limit;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private int type;

    private Date getBefore() {
        return before;
    }

    private void setBefore(Date before) {
        this.before = before;
    }

    private Date before;

    private Song getMixtape() {
        return mixtape;
    }

    private void setMixtape(Song mixtape) {
        this.mixtape = mixtape;
    }

    private Song mixtape;

    /**
     * A non-null mixtape wins over any stored serviceURL, so mixtapeTracks queries always go to
     * the mixtape search endpoint.
     */
    String getServiceURL() {
        if (getMixtape() != null) {
            return MIXTAPE_SEARCH_URL;
        } else {
            return serviceURL;
        }
    }

    public static SongQuery randomizeQuery() {
        // Pick a random day within the last 60 days
        long randomDay = PlayerHelper.getRandom().nextInt(60);
        // The -86400000 int literal is widened to long because randomDay is long, so the product
        // cannot overflow; for randomDay 3 the offset is -259200000 ms, three days back.
        long offset = -86400000 * randomDay;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + offset);
        Date date = calendar.getTime();

        // Type is left at its default of 0 (SONG_TYPE), and limit stays 0, so params() sends
        // limit_days=1 but no limit.
        SongQuery query = new SongQuery();
        query.setDays(1);
        query.setBefore(date);
        return query;
    }

    private void setServiceURL(String url) {
        serviceURL = url;
    }

    /**
     * order is expected to be one of the ORDER_* column strings below and is sent verbatim as the
     * order parameter.
     */
    public static SongQuery topSongsFromDateOrder(Date before, String order) {
        SongQuery query = new SongQuery();
        query.setBefore(before);
        query.setOrder(order);
        query.setType(SONG_TYPE);
        query.setSearchType(SEARCH_TYPE_POPULAR);
        query.setLimit(100);
        return query;
    }

    public static SongQuery latestMixtapesDays(Date before, int days) {
        SongQuery query = new SongQuery();
        query.setBefore(before);
        query.setType(1);
        query.setSearchType(SEARCH_TYPE_LATEST);
        query.setDays(days);
        query.setLimit(12);
        return query;
    }

    /**
     * Same as the four-argument form with the video flag off.
     */
    public static SongQuery latestSongsDaysMixtapes(Date before, int days, int type) {
        return latestSongsDaysMixtapes(before, days, type, false);
    }

    public static SongQuery latestSongsDaysMixtapes(Date before, int days, int type, boolean withYoutube) {
        SongQuery query = new SongQuery();
        query.setBefore(before);
        query.setType(type);
        query.setSearchType(SEARCH_TYPE_LATEST);
        query.setDays(days);
        // With the flag set, params() adds is_youtube=1 alongside whatever is_not_youtube rule the
        // type triggers.
        query.setWithYoutubeVideo(withYoutube);
        return query;
    }

    public static SongQuery searchSearchType(String text, String searchType) {
        SongQuery query = new SongQuery();
        query.setType(SONG_TYPE);
        query.setText(text);
        query.setSearchType(searchType);
        query.setLimit(200);
        return query;
    }

    public static SongQuery mixtapeTracks(Song mixtape) {
        SongQuery query = new SongQuery();
        query.setMixtape(mixtape);
        return query;
    }

    public static SongQuery getMixtape(String songId) {
        SongQuery query = new SongQuery();
        query.setType(1);
        query.setSongId(songId);
        return query;
    }

    /**
     * Limit and days are only sent when positive, so queries that never set them fall back to the
     * server's defaults.
     */
    ContentValues params() {
        ContentValues cv = new ContentValues();

        if (getText() != null) cv.put("q", getText());
        if (getLimit() > 0) cv.put("limit", getLimit());
        if (getSearchType() != null) cv.put("search_type", getSearchType());
        if (getDays() > 0) cv.put("limit_days", getDays());
        if (getOrder() != null) cv.put("order", getOrder());
        if (getMixtape() != null && getMixtape().getMixtapeId() != null) cv.put("mixtape_id", getMixtape().getMixtapeId());
        if (getSongId() != null) cv.put("id", getSongId());

        if (getBefore() != null) {
            // The cut-off date is turned into seconds by Tools.getDateBeforeInSeconds and sent as
            // a string.
            long secs = Tools.getDateBeforeInSeconds(getBefore());
            cv.put("last_live_time", String.valueOf(secs));
        }
        // Without a mixtape, type 0 produces type=0 and is_not_youtube=1, while type 2
        // (VIDEO_TYPE) or -1 sends only type; with a mixtape the type value goes out as is_mixtape
        // instead, which is 0 for mixtapeTracks since it never sets a type.
        if (getMixtape() == null) {
            cv.put("type", String.valueOf(getType()));
            if (!(getType() == VIDEO_TYPE || getType() == -1)) {
                cv.put("is_not_youtube", String.valueOf(1));
            }
        } else {
            cv.put("is_mixtape", String.valueOf(getType()));
        }

        if (isWithYoutubeVideo()) {
            cv.put("is_youtube", "1");
        }

        return cv;
    }

    /**
     * Form for the catalog whose view URLs contain the checked host marker: a like sends just the
     * song id, and a dislike adds dislike=1.
     */
    private static SongQuery likeRequestBS(Song song, boolean value) {
        SongQuery query = new SongQuery();
        String LIKE_REQUEST = "http://direct.mediahub.example/api/set";
        query.setServiceURL(LIKE_REQUEST);

        ContentValues params = new ContentValues();
        params.put("id", song.getSongId());
        if (!value) params.put("dislike", String.valueOf(1));
        query.setSpecialParams(params);

        return query;
    }

    private static SongQuery likeRequestDD(Song song, boolean value) {
        SongQuery query = new SongQuery();
        String LIKE_REQUEST = "http://tracksite.example/index.php/api/vote";
        query.setServiceURL(LIKE_REQUEST);

        ContentValues params = new ContentValues();
        Integer val = value ? 1 : -1;
        // A song with id 42 liked yields key song_42 and value 1; a dislike gives -1.
        String songId = String.format("song_%s", song.getSongId());
        params.put("key", songId);
        params.put("value", String.valueOf(val));
        query.setSpecialParams(params);

        return query;
    }

    /**
     * A null view URL takes the second branch, so songs without one are always voted through the
     * other catalog.
     */
    public static SongQuery likeRequest(Song song, boolean value) {
        if (song.getViewURL() != null && song.getViewURL().contains("mediahub")) {
            return likeRequestBS(song, value);
        } else {
            return likeRequestDD(song, value);
        }
    }

    private static SongQuery updateViewsRequestBS(Song song) {
        SongQuery query = new SongQuery();

        ContentValues params = new ContentValues();

        String serviceURL;
        // Mixtapes and songs with neither a parent mixtape nor a parent URL ping their own view
        // URL with no parameters; a track inside a mixtape posts its id to the fixed play-count
        // endpoint.
        if (song.getIsMixtape() || (song.getParentMixtape() == null && song.getParentMixtapeUrl() == null)) {
            serviceURL = song.getViewURL();
        } else {
            serviceURL = "http://mediahub.example/site/countPlay";
            params.put("song", song.getSongId());
        }
        query.setServiceURL(serviceURL);
        query.setSpecialParams(params);

        return query;
    }

    private static SongQuery updateViewsRequestDD(Song song) {
        SongQuery query = new SongQuery();

        ContentValues params = new ContentValues();

        String serviceURL = song.getViewURL();
        if (!Tools.isNullOrEmpty(serviceURL)) {
            if (!(serviceURL.contains("http://") && serviceURL.indexOf("http://") == 0)) {
                serviceURL = String.format("http://tracksite.example%s", song.getViewURL());
            }
        } else {
            // A null or empty view URL leaves an empty endpoint string rather than null.
            serviceURL = "";
        }
        query.setServiceURL(serviceURL);
        query.setSpecialParams(params);

        return query;
    }

    public static SongQuery updateViewsRequest(Song song) {
        if (song.getViewURL() != null && song.getViewURL().contains("mediahub")) {
            return updateViewsRequestBS(song);
        } else {
            return updateViewsRequestDD(song);
        }
    }

    /**
     * Holds the complete parameter set for like, view, and detail requests; the search fields stay
     * unset on those queries.
     */
    private void setSpecialParams(ContentValues params) {
        specialParams = params;
    }

    ContentValues getSpecialParams() {
        return specialParams;
    }

    private ContentValues specialParams;

    public static SongQuery getSongDetails(String songId, String mediaProvider) {
        SongQuery query = new SongQuery();
        String SONG_DETAILS_REQUEST = "http://tracksite.example/api/media";
        query.setServiceURL(SONG_DETAILS_REQUEST);

        // Any non-empty provider name moves the lookup to the mixtape search endpoint, keeping the
        // same id parameter.
        if (!Tools.isNullOrEmpty(mediaProvider)) {
            query.setServiceURL(MIXTAPE_SEARCH_URL);
        }

        ContentValues params = new ContentValues();
        params.put("id", songId);
        query.setSpecialParams(params);
        return query;
    }

    public static SongQuery getMixtapeDetails(String songId) {
        SongQuery query = new SongQuery();
        query.setServiceURL(MIXTAPE_SEARCH_URL);

        ContentValues params = new ContentValues();
        params.put("id", songId);
        params.put("is_mixtape", String.valueOf(1));
        query.setSpecialParams(params);
        return query;
    }

    private void setWithYoutubeVideo(boolean withYoutubeVideo) {
        this.withYoutubeVideo = withYoutubeVideo;
    }

    private boolean isWithYoutubeVideo() {
        return withYoutubeVideo;
    }

    private boolean withYoutubeVideo;

    /**
     * Only the endpoint and type are set, so params() yields type plus the is_not_youtube rule
     * above.
     */
    public static SongQuery trendingSongs(int type) {
        SongQuery query = new SongQuery();
        query.setServiceURL(TRENDING_URL);
        query.setType(type);
        return query;
    }

    private static String SEARCH_URL = "http://tracksite.example/api/search3";
    private static String TRENDING_URL = "http://tracksite.example/api/trending";
    private static String MIXTAPE_SEARCH_URL = "http://mediahub.example/api/search2";
    private static String SEARCH_TYPE_LATEST = "latest";
    private static String SEARCH_TYPE_POPULAR = "popular";
    /**
     * Order clauses passed to topSongsFromDateOrder, each sorting by a view counter for a given
     * period, highest first.
     */
    public static String ORDER_BY_DAY = "views_day_attr DESC";
    public static String ORDER_BY_WEEK = "views_week_attr DESC";
    public static String ORDER_BY_MONTH = "views_month_attr DESC";
    public static String ORDER_ALL = "views_attr DESC";
}
