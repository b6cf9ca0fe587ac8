/*
 * Callback receiving the chosen stream URL, or null when none is found.
 */
package com.eldavel.digital.digitaldripped.network;

public abstract class OnGetYoutubeUrlFinished {
    public abstract void onComplete(String result);
}
