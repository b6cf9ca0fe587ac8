/*
 * Callback handed the song a playlist lookup resolved, or null when none was found.
 */
package com.eldavel.digital.digitaldripped.model;

/**
 * Request completion handler
 */
abstract public class OnSongGetComplete {
    public abstract void onComplete(Song song);
}
