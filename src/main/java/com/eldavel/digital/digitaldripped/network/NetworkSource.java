/*
 * Sends its requests through one lazily created Volley queue and turns each reply into arguments
 * for a small callback class. The GET helpers build a query string from a SongQuery's values and
 * parse a JSON "return" array into Song objects. The POST helpers send form fields through
 * POSTRequest to fixed account and playlist endpoints, and the playlist ones include the stored
 * user token. Each request gets one attempt with a 10-second timeout. getUserPlaylist chains into
 * processSongDetailsQuery, firing one details request per item and reporting once all of them have
 * answered.
 */
package com.eldavel.digital.digitaldripped.network;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.model.UserData;
import com.eldavel.digital.digitaldripped.model.UserPlaylistItem;
import com.eldavel.digital.digitaldripped.utils.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers to receive data from server and process requests
 */
public class NetworkSource {

    /**
     * Creates the Volley queue on the first call and returns that same queue on each later call,
     * so all requests in this class share one queue. The context passed after the first call is
     * not used.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Fetches the given page with a GET and hands the chosen stream URL to the callback. The
     * callback gets null when the request fails, when the page yields no usable stream, or when
     * decoding throws UnsupportedEncodingException.
     */
    public static void getYoutubeUrl(Context context, String ytUrl, final OnGetYoutubeUrlFinished onGetYoutubeUrlFinished ) {
        RequestQueue queue = getRequestQueue(context);

        StringRequest stringRequest = new StringRequest (com.android.volley.Request.Method.GET,ytUrl, new Response.Listener<String> (){
            @Override
            public void onResponse(String response) {
                String result = null;
                try {
                    result = getYouTubeResult(response);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                onGetYoutubeUrlFinished.onComplete(result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetYoutubeUrlFinished.onComplete(null);
            }
        });
        // One attempt only: a 10-second initial timeout and zero retries, so a slow reply ends in
        // the error listener rather than a repeat request. The same policy is set on every request
        // below.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }
    /**
     * Splits a query string on '&' and each piece on '=', keeping only pieces with exactly one
     * name and one non-empty value. Values are URL-decoded with the named charset, and a later
     * duplicate name replaces an earlier one. Example: "a=1&b=x%20y&c&d=&e=1=2" gives {a=1, b=x
     * y}, because "c" has no '=', "d=" splits into a single part and "e=1=2" into three.
     */
    private static HashMap<String, String> getQueryMap(String query, String charsetName) throws UnsupportedEncodingException {
        HashMap<String, String> map = new HashMap<>();

        final String[] params = query.split("&");
        for (final String param : params) {
            String[] splits = param.split("=");
            if (splits.length == 2) {
                String name = splits[0];
                String value = URLDecoder.decode(splits[1], charsetName).replace('+', ' ');
                map.put(name, value);
            }
        }

        return map;
    }
/**
 * Reads the whole page body as one query string and returns a stream URL string. It returns null
 * when the stream-map field is missing or when no listed stream qualifies.
 */
private static String getYouTubeResult(String htmlPage) throws UnsupportedEncodingException{

    HashMap<String, String> video = getQueryMap(htmlPage, "UTF-8");


    Uri videoUri = null;
if(video.containsKey("url_encoded_fmt_stream_map")){
// Stream entries are comma-separated, and each is itself a query string. Entries from the
// adaptive_fmts field are appended after the main list, so both are scanned in one pass.
List<String> splitedQueryMaps = new ArrayList<>(Arrays.asList(video.get("url_encoded_fmt_stream_map").split(",")));
String adaptiveFmts = video.get("adaptive_fmts");
splitedQueryMaps.addAll(Arrays.asList(adaptiveFmts.split(",")));
SparseArray<String> youtubeQueryMap = new SparseArray<>();
 for (String splitedQuery : splitedQueryMaps) {
    HashMap<String, String> currentSplitedQueriesMap = getQueryMap(splitedQuery, "UTF-8");
    // The MIME type is taken before the first ';', so "video/mp4; codecs=x" is checked as
    // "video/mp4". Entries whose type the platform MimeTypeMap does not know, or that have no url
    // field, are dropped.
    String typeWithoutCodecs = currentSplitedQueriesMap.get("type").split(";")[0];
    String streamUrlString = currentSplitedQueriesMap.get("url");
    if (streamUrlString != null && MimeTypeMap.getSingleton().hasMimeType(typeWithoutCodecs)) {
        // The signature comes from "sig", falling back to "s", and is appended as a signature
        // parameter. Example: url "u?a=1" with sig "XYZ" becomes "u?a=1&signature=XYZ".
        String signature = currentSplitedQueriesMap.get("sig");
        if(signature == null || signature == ""){
            signature = currentSplitedQueriesMap.get("s");
        }
        if (signature != null) {
            streamUrlString += "&signature=" + signature;
        }
        // A URL is kept only when its '&'-separated pairs include a name "signature". It is keyed
        // by its numeric itag, so a later entry with the same itag replaces an earlier one.
        if(getQueryMap(streamUrlString, "UTF-8").containsKey("signature")) {
            youtubeQueryMap.put(Integer.parseInt(currentSplitedQueriesMap.get("itag")), streamUrlString);
        }
    }
}
 // first available stream in order of preferred itag
 for (Integer youtube_itag : Arrays.asList(18, 36, 22, 37)) {
    // Example: if only itags 22 and 36 were kept, 36 is chosen because it comes earlier in the
    // list.
    if (youtubeQueryMap.get(youtube_itag, null) != null) {
        videoUri = Uri.parse(youtubeQueryMap.get(youtube_itag));
        break;
    }
}
if(video.containsKey("iurlmq")){
    Uri imageUri = Uri.parse(video.get("iurlmq"));
}
if(video.containsKey("iurlhq")){
    Uri imageUri = Uri.parse(video.get("iurlhq"));
}
if(video.containsKey("iurl")){
    Uri imageUri = Uri.parse(video.get("iurl"));
}
if(video.containsKey("iurlsd")){
    Uri imageUri = Uri.parse(video.get("iurlsd"));
}
    if(videoUri != null) {
        return videoUri.toString();
    }
}

    return null;
}
    /**
     * Sends a GET to the query's service URL with each entry of params() appended as a query
     * parameter. It then parses the reply's "return" array into Songs, in array order; an empty
     * array gives an empty list, not null. The callback gets (list, null) on success and (null,
     * exception text) when the JSON lacks the array or an element can't be read. On a network
     * failure it gets (null, the error message), or the error's toString when the message is null.
     */
    public static void processQuery(Context context, SongQuery songQuery, final OnRequestComplete onRequestComplete) {
        RequestQueue queue = NetworkSource.getRequestQueue(context);

        String url = songQuery.getServiceURL().toString();

        ContentValues cv = songQuery.params();
        Uri parsedUri = Uri.parse (url);

        Uri.Builder uriBuilder =  parsedUri.buildUpon ();
        for (Map.Entry<String, Object> item : cv.valueSet()) {
            String key = item.getKey();
            Object value = item.getValue();
            uriBuilder.appendQueryParameter (key, value.toString ());
        }
        Uri uri =  uriBuilder.build ();

        StringRequest stringRequest = new StringRequest (com.android.volley.Request.Method.GET,uri.toString (), new Response.Listener<String> (){
            @Override
            public void onResponse(String response) {

                List<Song> list = new ArrayList<> ();
                try {
                    JSONObject jsonObject = new JSONObject( response );
                    JSONArray resultArray = jsonObject.getJSONArray( "return" );
                    for(int i=0; i<resultArray.length (); ++i) {
                        JSONObject o = resultArray.getJSONObject (i);
                        Song song = Song.getFromJSON (o);
                        list.add( song );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestComplete.onComplete(null, e.toString());
                    return;
                }

                // The raw reply is logged only after a successful parse, since the catch returns
                // early.
                Log.d( NetworkSource.class.getSimpleName(), response );

                onRequestComplete.onComplete(list, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error.getMessage () == null) {
                    onRequestComplete.onComplete (null, error.toString ());
                } else {
                    onRequestComplete.onComplete (null, error.getMessage ());
                }
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    /**
     * Opens a fixed profile page with an ACTION_VIEW intent, letting the system pick a browser or
     * matching app.
     */
    public static void shareTwitter(Activity activity) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse ( "http://www.twitter.com/ExampleProfile" ) );
        activity.startActivity( browserIntent );

    }
    /**
     * Same as shareTwitter, for a different fixed profile page.
     */
    public static void shareInstagram(Activity activity) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse ( "http://www.instagram.com/ExampleArtist" ) );
        activity.startActivity( browserIntent );

    }



    /**
     * Builds the query like processQuery but from getSpecialParams(), skipping entries whose key
     * or value is null, and reports a single Song. JSON failures are wrapped in a VolleyError, so
     * errors reach the callback in one type. An empty "return" array gives (null, null), which
     * getUserPlaylist logs as an incorrect song id.
     */
    public static void processSongDetailsQuery(Context context, SongQuery songQuery, final OnSongDetailsQueryComplete onRequestComplete) {
        RequestQueue queue = NetworkSource.getRequestQueue(context);

        String url = songQuery.getServiceURL().toString();

        ContentValues cv = songQuery.getSpecialParams();
        Uri parsedUri = Uri.parse (url);

        Uri.Builder uriBuilder =  parsedUri.buildUpon ();
        for (Map.Entry<String, Object> item : cv.valueSet()) {
            String key = item.getKey();
            Object value = item.getValue();
            if(key != null && value != null) {
                uriBuilder.appendQueryParameter (key, value.toString ());
            }
        }
        Uri uri =  uriBuilder.build ();

        StringRequest stringRequest = new StringRequest (com.android.volley.Request.Method.GET,uri.toString (), new Response.Listener<String> (){
            @Override
            public void onResponse(String response) {

                Song song = null;
                try {
                    JSONObject jsonObject = new JSONObject( response );
                    JSONArray resultArray = jsonObject.getJSONArray( "return" );
                    // Each element overwrites song, so for a three-element array only the third is
                    // returned.
                    for(int i=0; i<resultArray.length (); ++i) {
                        JSONObject o = resultArray.getJSONObject (i);
                        song = Song.getFromJSON (o);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestComplete.onComplete(null, new VolleyError(e));
                    return;
                }

                Log.d( NetworkSource.class.getSimpleName(), response );

                onRequestComplete.onComplete(song, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                onRequestComplete.onComplete (null, error);

            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    /**
     * Sends the same GET as processSongDetailsQuery but ignores the reply body. Any successful
     * response is reported as (null, null), and only a network or HTTP error reaches the callback,
     * carrying its VolleyError.
     */
    public static void processSpecialQuery(Context context, SongQuery songQuery, final OnSongDetailsQueryComplete onRequestComplete) {
        RequestQueue queue = NetworkSource.getRequestQueue(context);

        String url = songQuery.getServiceURL().toString();

        ContentValues cv = songQuery.getSpecialParams();
        Uri parsedUri = Uri.parse (url);

        Uri.Builder uriBuilder =  parsedUri.buildUpon ();
        for (Map.Entry<String, Object> item : cv.valueSet()) {
            String key = item.getKey();
            Object value = item.getValue();
            if(key != null && value != null) {
                uriBuilder.appendQueryParameter (key, value.toString ());
            }
        }
        Uri uri =  uriBuilder.build ();

        StringRequest stringRequest = new StringRequest (com.android.volley.Request.Method.GET,uri.toString (), new Response.Listener<String> (){
            @Override
            public void onResponse(String response) {

                onRequestComplete.onComplete(null, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                onRequestComplete.onComplete (null, error);

            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    /**
     * Logs in by posting the email and password to the login endpoint. The callback receives
     * (error, "") or ("", token).
     */
    public static void processLoginQuery(Context context, String email, String password, final OnLoginRequestComplete onLoginRequestComplete) {
        processLoginQuery(context, email, password, onLoginRequestComplete, LOGIN_QUERY);
    }

    /**
     * Shared by login and register: the two fields go as a form body through POSTRequest, and the
     * URL is used as given. Reply handling checks, in order, a non-empty "error", then non-empty
     * "validationErrors", and only then reads the token. A network error passes getMessage() as
     * the error text, which may be null.
     */
    private static void processLoginQuery(Context context, String email, String password, final OnLoginRequestComplete onLoginRequestComplete, String url) {
        RequestQueue queue = NetworkSource.getRequestQueue(context);

        Uri parsedUri = Uri.parse (url);

        Uri.Builder uriBuilder =  parsedUri.buildUpon ();

        HashMap<String, String> params = new HashMap<String, String > ();
        params.put( EMAIL_KEY, email );
        params.put( PASSWORD_KEY, password );
        Uri uri =  uriBuilder.build ();

        StringRequest stringRequest = new POSTRequest (com.android.volley.Request.Method.POST,uri.toString (), new Response.Listener<String> (){
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Absent keys are read as empty strings, so a reply without either field falls
                    // through to the token branch.
                    String error = jsonObject.has("error") ? jsonObject.getString("error") : "";
                    String validationError = jsonObject.has("validationErrors") ? jsonObject.getString("validationErrors") : "";

                    if (!Tools.isNullOrEmpty(error)){
                        onLoginRequestComplete.onComplete(error, "");
                    }else if (!Tools.isNullOrEmpty(validationError)) {
                        String err = "";
                        String PASSWORD = "password";
                        String EMAIL = "email";
                        JSONObject vErrorObject = jsonObject.getJSONObject("validationErrors");
                        // Only the first message of each field's array is used. When
                        // Tools.isNullOrEmpty reports the password message empty, only the email
                        // message is sent; otherwise the two are joined with a newline, e.g.
                        // "short\ntaken".
                        String passwordErr = vErrorObject.has(PASSWORD) ? vErrorObject.getJSONArray(PASSWORD).getString(0) : "";
                        String emailErr = vErrorObject.has(EMAIL) ? vErrorObject.getJSONArray(EMAIL).getString(0) : "";
                        err = Tools.isNullOrEmpty(passwordErr) ? emailErr : passwordErr + "\n" + emailErr;
                        onLoginRequestComplete.onComplete(err, "");
                    }else {
                        // With neither error present the token field is required; if it is
                        // missing, getString throws and the catch reports the exception text as
                        // the error.
                        String token = jsonObject.getString(TOKEN_KEY);
                        onLoginRequestComplete.onComplete("", token);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoginRequestComplete.onComplete(e.toString(), "");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                onLoginRequestComplete.onComplete (error.getMessage (), "");

            }
        },params);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    /**
     * Registers through the same form post and reply handling as login, sent to the register
     * endpoint instead, so a successful reply must also carry a token.
     */
    public static void processRegisterQuery(Context context, String email, String password, final OnLoginRequestComplete onLoginRequestComplete) {
        processLoginQuery(context, email, password, onLoginRequestComplete, REGISTER_URL);
    }

    /**
     * Fixed endpoints for the account and playlist calls, whereas song queries take their URL from
     * SongQuery.
     */
    private static final String PLAYLIST_QUERY = "https://playlist-service.example/api/playlist";
    private static final String LOGIN_QUERY = "https://playlist-service.example/api/login";
    private static final String REGISTER_URL = "https://playlist-service.example/api/register";
    private static final String ADD_QUERY = "https://playlist-service.example/api/playlist_item_add";
    private static final String REMOVE_QUERY = "https://playlist-service.example/api/playlist_item_remove";
    private static final String MOVE_ITEM_QUERY = "https://playlist-service.example/api/playlist_item_position";
    /**
     * Form field names for credentials. TOKEN_KEY also names the token in the login reply and in
     * each playlist post.
     */
    private static final String EMAIL_KEY = "email";
    private static final String PASSWORD_KEY = "password";
    private static final String TOKEN_KEY = "token";
    /**
     * Shared queue, null until the first getRequestQueue call.
     */
    private static RequestQueue requestQueue;

    /**
     * Loads the playlist for the stored token in two stages: a POST returns the items, then one
     * details GET per item fills in each Song. The callback fires with both lists once each
     * details reply has arrived. It gets (null, null, text) if the playlist request fails or its
     * reply doesn't parse.
     */
    public static void getUserPlaylist(final Activity context, final OnPlaylistRequestComplete onRequestComplete) {
        RequestQueue queue = NetworkSource.getRequestQueue(context);

        HashMap<String, String> params = new HashMap<String, String > ();
        params.put( TOKEN_KEY, UserData.getInstance().getUserToken (context));
        Uri parsedUri = Uri.parse (PLAYLIST_QUERY);

        Uri.Builder uriBuilder =  parsedUri.buildUpon ();

        Uri uri =  uriBuilder.build ();

        StringRequest stringRequest = new POSTRequest (com.android.volley.Request.Method.POST,uri.toString (), new Response.Listener<String> (){
            @Override
            public void onResponse(String response) {

                final List<UserPlaylistItem> list = new ArrayList<> ();
                final List<Song> songs = new ArrayList<> ();
                try {
                    JSONObject jsonObject = new JSONObject( response );
                    JSONArray resultArray = jsonObject.getJSONArray( "items" );
                    UserPlaylistItem[] tmpUserPlaylistArray = new UserPlaylistItem[resultArray.length ()];
                    for(int i=0; i<resultArray.length (); ++i) {
                        JSONObject o = resultArray.getJSONObject (i);
                        UserPlaylistItem item = new UserPlaylistItem ();
                        item.getFromJsonObjects (o);

                        // Each item starts with a placeholder Song that holds only the media id;
                        // the details request below fills it in place.
                        Song song = new Song ();
                        song.setSongId (item.getMediaId ());
                        item.setSong (song);
                        // server positions are 1-based
                        int index = (int)o.getDouble (POSITION);
                        // The position is read as a double and truncated, so 3.0 lands in slot 2
                        // and the lists follow playlist order rather than reply order. Positions
                        // must run from 1 to the item count.
                        tmpUserPlaylistArray[index-1] = item;
                    }
                    // A one-element array serves as a mutable counter, since the anonymous
                    // callbacks can capture only effectively final locals.
                    final int[] songDetailsProcessed = {0};
                    int songsCount = tmpUserPlaylistArray.length;
                    // With no items there are no details requests to wait for, so the empty result
                    // is reported here.
                    if (songsCount == 0) {
                        onRequestComplete.onComplete (list, songs, null);
                    }

                    for (int i=0; i<tmpUserPlaylistArray.length; ++i) {
                        final UserPlaylistItem item = tmpUserPlaylistArray[i];
                        list.add(item);
                        final Song currentSong = tmpUserPlaylistArray[i].getSong();
                        songs.add(currentSong);

                        // The item's provider is copied onto the Song because the details query is
                        // built from the Song's id and provider.
                        currentSong.setMediaProvider(item.getMediaProvider());
                        SongQuery query = SongQuery.getSongDetails(currentSong.getSongId(), currentSong.getMediaProvider());

                        // Replies may arrive in any order, and each one copies into the Song
                        // already held in songs, so list positions stay fixed. With 3 items the
                        // callback fires after the third reply, whichever item it is for. A failed
                        // or empty lookup is logged but still counted, so one bad id does not hold
                        // back the result.
                        processSongDetailsQuery(context, query, new OnSongDetailsQueryComplete() {
                            @Override
                            public void onComplete(Song song, VolleyError error) {
                                if(song != null) {
                                    song.setHasDetails (true);
                                    song.copyTo (currentSong);
                                }else {
                                    Log.e (TAG, "incorrect song id="+currentSong.getSongId ());
                                }
                                ++songDetailsProcessed[0];
                                // report only once all song details of this load have arrived
                                if(songDetailsProcessed[0] == songsCount) {
                                    onRequestComplete.onComplete (list, songs, null);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestComplete.onComplete (null, null, e.toString());
                }

                Log.d( NetworkSource.class.getSimpleName(), response );

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error.getMessage () == null) {
                    onRequestComplete.onComplete (null, null, error.toString ());
                } else {
                    onRequestComplete.onComplete (null, null, error.getMessage ());
                }
            }
        },params);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    /**
     * Adds the song to the user's playlist when add is true and otherwise removes it, posting the
     * token and one media entry as media[0][provider] and media[0][id]. The callback gets (null,
     * null) on success. It gets (null, "error") or (null, "errors") when the reply has a non-empty
     * field of that name or fails to parse, and the song list argument is null on every path.
     */
    public static void addRemoveSongToPlaylist(Activity context,final Boolean add,final Song song, final OnRequestComplete onRequestComplete) {
        RequestQueue queue = NetworkSource.getRequestQueue(context);
        String url;
        if(add)
            url = ADD_QUERY;
        else
            url = REMOVE_QUERY;
        HashMap<String, String> params = new HashMap<String, String > ();
        params.put( TOKEN_KEY, UserData.getInstance().getUserToken (context));
        String mediaProvider = "";
        // The provider is "bs" only when the short URL contains "bshre". A missing or empty short
        // URL, or any other URL, sends an empty provider.
        if(song != null && !Tools.isNullOrEmpty( song.getShortURL() )) {
            if (song.getShortURL().contains("bshre")) {
                mediaProvider = "bs";
            } else {
                mediaProvider = "";
            }
        }
        params.put( "media[0][provider]", mediaProvider );
        params.put( "media[0][id]", song.getSongId() );
        Uri parsedUri = Uri.parse (url);

        Uri.Builder uriBuilder =  parsedUri.buildUpon ();

        Uri uri =  uriBuilder.build ();

        StringRequest stringRequest = new POSTRequest (com.android.volley.Request.Method.POST,uri.toString (), new Response.Listener<String> (){
            @Override
            public void onResponse(String response)  {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("error") && !Tools.isNullOrEmpty(jsonObject.getString("error"))) {
                        onRequestComplete.onComplete(null, "error");
                    } else if (jsonObject.has("errors") && !Tools.isNullOrEmpty(jsonObject.getString("errors"))) {
                        onRequestComplete.onComplete(null, "errors");
                    } else {
                        onRequestComplete.onComplete(null, null);
                    }
                } catch (Exception e) {
                    onRequestComplete.onComplete (null,"error");
                }
                Log.d( NetworkSource.class.getSimpleName(), response );

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error.getMessage () == null) {
                    onRequestComplete.onComplete (null, error.toString ());
                } else {
                    onRequestComplete.onComplete (null, error.getMessage ());
                }
            }
        },params);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    /**
     * Moves a playlist item to a new position by posting its media id, provider and target
     * position. Success is reported as (null, null) only when the reply's "result" equals 1.
     * Otherwise the callback gets "wrong result", the JSON exception text, or the network error
     * text.
     */
    public static void moveUserPlaylistItem(Activity context, UserPlaylistItem item, int position, final OnRequestComplete onRequestComplete) {
        RequestQueue queue = NetworkSource.getRequestQueue( context );

        HashMap<String, String> params = new HashMap<String, String > ();
        params.put( TOKEN_KEY, UserData.getInstance().getUserToken (context));
        params.put ( MEDIA_ID, item.getMediaId () );
        params.put (MEDIA_PROVIDER, item.getMediaProvider () );
        // The position is sent in decimal form, so 4 becomes "4.0".
        params.put ( POSITION, String.format ( "%d.0", position ) );

        Uri parsedUri = Uri.parse( MOVE_ITEM_QUERY );

        Uri.Builder uriBuilder =  parsedUri.buildUpon ();

        Uri uri =  uriBuilder.build ();

        StringRequest stringRequest = new POSTRequest (com.android.volley.Request.Method.POST,uri.toString (), new Response.Listener<String> (){
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject( response );
                    if(jsonObject.has( "result" ) && jsonObject.getInt( "result" ) == 1) {
                        onRequestComplete.onComplete( null, null );
                    }else {
                        onRequestComplete.onComplete( null, "wrong result" );
                    }
                } catch (JSONException e) {
                    Log.e (TAG, e.getMessage ());
                    onRequestComplete.onComplete( null, e.toString() );

                }
                Log.d( TAG, response );

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error.getMessage () == null) {
                    onRequestComplete.onComplete (null, error.toString ());
                } else {
                    onRequestComplete.onComplete (null, error.getMessage ());
                }
            }
        },params);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    /**
     * POSITION is both the key read from each playlist item and the form field sent when moving
     * one.
     */
    private static final String POSITION = "position";
    private static final String MEDIA_ID = "media_id";
    private static final String ID = "id";
    private static final String MEDIA_PROVIDER = "media_provider";
    private static final String PROVIDER = "provider";
    private static final String TAG = NetworkSource.class.getSimpleName();
}
