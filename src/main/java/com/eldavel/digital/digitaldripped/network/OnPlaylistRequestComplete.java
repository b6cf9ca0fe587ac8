/*
 * Callback for a playlist load, carrying the items and their Songs in matching order, or an error
 * text.
 */
package com.eldavel.digital.digitaldripped.network;

import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.model.UserPlaylistItem;

import java.util.List;

public abstract class OnPlaylistRequestComplete {
    public abstract void onComplete(List<UserPlaylistItem> list, List<Song> songs, String error);
}
