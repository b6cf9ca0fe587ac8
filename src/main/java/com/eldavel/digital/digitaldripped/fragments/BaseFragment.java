/*
 * Base for the main screen fragments, holding the inflated root view, the current song, whether
 * anything is playing and a saved list scroll position. Subclasses set view in onCreateView.
 * saveScrollPosition and restoreScrollPosition then read and apply the first visible row of the
 * list with id mainListView, and restoring runs whenever the fragment becomes visible again. The
 * player, ad and back-press hooks do nothing here and are overridden where needed; onBackPressed
 * returning false means back was not handled.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.model.Song;

public class BaseFragment extends Fragment {

    protected View view;
    protected Song currentSong;
    protected boolean isAnySongPlaying = false;
    protected int songsViewScrollPos = 0;

    private int menuItemActive = -1;

    public void setMenuItemActive(int menuItemImage) {
        menuItemActive = menuItemImage;
    }

    public int getMenuItemActive() {
        return menuItemActive;
    }

    public void updatePlayer(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // A missing playing key reads as false and hides the player.
        isAnySongPlaying = bundle.getBoolean("org.npr.android.news.IS_PLAYING");
        if (isAnySongPlaying) {
            showPlayer();
        } else {
            hidePlayer();
        }
    }

    public void updatePlayerSong(Song song) {
    }

    public void onFragmentBecomeVisible() {
        restoreScrollPosition();
    }

    public boolean onBackPressed() {
        return false;
    }

    public void saveScrollPosition() {
        ListView listView = getMainListView();
        if (listView != null) {
            songsViewScrollPos = listView.getFirstVisiblePosition();
        }
    }

    protected void restoreScrollPosition() {
        ListView listView = getMainListView();
        if (listView != null) {
            listView.setSelection(songsViewScrollPos);
        }
    }

    public void updateScrollPosition(int mixtapeSongListScrollPositionShift, int songListScrollPositionShift) {
        // Only the song-list shift is applied, clamped at zero: saved row 3 shifted by -5 becomes
        // 0, and shifted by 2 becomes 5.
        songsViewScrollPos = Math.max(0, songsViewScrollPos + songListScrollPositionShift);
    }

    public void onAdLoaded() {
    }

    public void beforeAdLoaded() {
    }

    protected void showPlayer() {
    }

    protected void hidePlayer() {
    }

    private ListView getMainListView() {
        // Null before onCreateView has set view, which makes saving and restoring the scroll do
        // nothing.
        return view != null ? (ListView) view.findViewById(R.id.mainListView) : null;
    }
}
