/*
 * Callback for song queries and playlist edits, carrying songs or an error text.
 */
package com.eldavel.digital.digitaldripped.network;

import com.eldavel.digital.digitaldripped.model.Song;

import java.util.List;

public abstract class OnRequestComplete {
    public abstract void onComplete(List<Song> songs, String error);
}
