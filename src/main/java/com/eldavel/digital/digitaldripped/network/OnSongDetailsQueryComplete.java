/*
 * Callback for a single Song lookup, giving the Song or its VolleyError; both may be null.
 */
package com.eldavel.digital.digitaldripped.network;

import com.android.volley.VolleyError;
import com.eldavel.digital.digitaldripped.model.Song;

public abstract class OnSongDetailsQueryComplete {
    public abstract void onComplete(Song song, VolleyError error);
}
