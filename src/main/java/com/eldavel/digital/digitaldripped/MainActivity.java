/*
 * Hosts one content container and swaps list, player, search and mixtape screens into it from a
 * left sliding menu. A menu click highlights its row through setMenuItemActive, takes a cached
 * fragment from the map by name or creates one, and commits it through replaceFragment, which adds
 * it to the back stack and then calls onFragmentBecomeVisible on currentFragment. A broadcast
 * receiver is registered between onStart and onStop. It passes MusicService progress and
 * track-change extras to whichever fragment is current, and it keeps the last changed song so
 * resumePlaySong can reopen it. The activity also places a banner in the bottom bar, recolours the
 * bar's background for each screen, and saves a play counter in shared preferences on every pause.
 */
package com.eldavel.digital.digitaldripped;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.eldavel.digital.digitaldripped.fragments.BaseFragment;
import com.eldavel.digital.digitaldripped.fragments.LatestMixtapesFragment;
import com.eldavel.digital.digitaldripped.fragments.LatestTracksFragment;
import com.eldavel.digital.digitaldripped.fragments.LatestVideosFragment;
import com.eldavel.digital.digitaldripped.fragments.MerchFragment;
import com.eldavel.digital.digitaldripped.fragments.MixtapeDetailsFragment;
import com.eldavel.digital.digitaldripped.fragments.PlaySongFragment;
import com.eldavel.digital.digitaldripped.fragments.PlaylistFragment;
import com.eldavel.digital.digitaldripped.fragments.SearchFragment;
import com.eldavel.digital.digitaldripped.fragments.TopSongsFragment;
import com.eldavel.digital.digitaldripped.fragments.TrendingFragment;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;
import com.eldavel.digital.digitaldripped.player.MusicService;
import com.eldavel.digital.digitaldripped.player.PlayerHelper;
import com.eldavel.digital.digitaldripped.utils.Constants;
import com.eldavel.digital.digitaldripped.utils.Tools;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private AdView adView;
    private SlidingMenu slidingMenu;
    /**
     * Static, so all instances share one request. It is non-null from class load, so showBannerAd
     * always builds its view, and updateBannerAd replaces it with a fresh build.
     */
    private static AdRequest bannerAdRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

    /**
     * Runs parallel to menuItemWrappers: index i pairs a row's image id with that row's wrapper
     * id. Both arrays must keep the same order and length, because setMenuItemActive loops over
     * this array's length and indexes both.
     */
    private int [] imageViewResources = {
            R.id.searchMenuItemImage,
            R.id.latestTracksMenuItemImage,
            R.id.topSongsMenuItemImage,
            R.id.trendingMenuItemImage,
            R.id.latestMixtapesMenuItemImage,
            R.id.latestVideoMenuItemImage,
            R.id.ddRadioMenuItemImage,
            R.id.playlistMenuItemImage,
            R.id.merchMenuItemImage
    };

    private int [] menuItemWrappers = {
            R.id.searchWrapper,
            R.id.latestTracksWrapper,
            R.id.topSongsMenuItemWrapper,
            R.id.trendingMenuItemWrapper,
            R.id.latestMixtapesMenuItemWrapper,
            R.id.latestVideoMenuItemWrapper,
            R.id.ddRadioMenuItemWrapper,
            R.id.playlistMenuItemWrapper,
            R.id.merchMenuItemWrapper
    };

    /**
     * Caches fragment instances under the same tag string passed to replaceFragment, so reopening
     * a menu item reuses its fragment and that fragment's state. Player and mixtape fragments are
     * built fresh each time and are never stored here.
     */
    private Map<String, BaseFragment> fragments = new HashMap<>();

    /**
     * Receives player updates, ad callbacks, back presses and some activity results. Every
     * navigation reassigns it, and backFragment reads it again from the FragmentManager after a
     * pop.
     */
    public BaseFragment currentFragment;
    /**
     * Loaded from preferences in onStart and written back in onPause. onCreate first resets the
     * stored value to zero, so counting restarts each time the activity is created.
     */
    public static int songsPlayed = 0;
    public Song currentSong = null;
    /**
     * Set from each successful track-change broadcast and handed to a new player fragment by
     * resumePlaySong.
     */
    private Song lastPlayingSong;
    private BroadcastReceiver musicServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both handled actions read the extras, so a broadcast without a bundle is dropped
            // before either branch runs.
            if (intent == null || intent.getExtras() == null) return;

            if (Tools.isEqualStrings(intent.getAction(), "org.npr.android.news.UPDATE")) {
                // Progress updates are ignored while the service flag is false or before any
                // fragment has been shown.
                if (MusicService.isServiceRunning && currentFragment != null) {
                    currentFragment.updatePlayer(intent.getExtras());
                }
            }

            if (Tools.isEqualStrings(intent.getAction(), "org.npr.android.news.CHANGE")) {
                if (!MusicService.isServiceRunning) return;

                try {
                    Song song = intent.getExtras().getParcelable(Song.PLAYABLE_TYPE);

                    // Replaces the shared playlist only when it holds zero or one song, for
                    // example after a single radio pick. A longer list built inside the app is
                    // kept as it is.
                    if (Playlist.getInstance().getSongs().size() <= 1) {
                        Playlist.setInstance(intent.getExtras().getParcelable(Song.PLAYABLE_LIST));
                    }

                    if (currentFragment != null) {
                        currentFragment.updatePlayerSong(song);
                    }

                    lastPlayingSong = song;
                } catch (Exception e) {
                    // A failure while reading the parcelables is only logged, so the fragment is
                    // not told and lastPlayingSong keeps its earlier value.
                    Log.e(TAG, "Error during getting song from extras");
                }
            }
        }
    };

    /**
     * Preferences file that holds the songsPlayed and mixtapeSongsPlayed counters.
     */
    private String PREFS_NAME = "DigitalEldavelSongAdPrefs";
    private String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run first: setLatestTracksActive and setMenuItemActive below look up menu rows
        // through slidingMenu.
        setSlidingMenu();

        currentSong = null;

        SharedPreferences customPrefs = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = customPrefs.edit();

        // Both stored counters start at zero on every creation, and onStart then reads songsPlayed
        // back from this reset value.
        if (editor != null) {
            editor.putInt("songsPlayed", 0);
            editor.putInt("mixtapeSongsPlayed", 0);
            editor.commit();
        }

        // On a fresh start, Latest Tracks is shown without toggling the menu, which is not open
        // yet. On re-creation, the FragmentManager has already restored the container's fragment,
        // and the row id saved in onSaveInstanceState highlights the matching menu row again.
        if (savedInstanceState == null) {
            setLatestTracksActive(false);
        } else {
            currentFragment = (BaseFragment)getFragmentManager().findFragmentById(R.id.fragment_container);
            int menuItemActive = savedInstanceState.getInt("currentFragment");
            setMenuItemActive(menuItemActive);
            this.currentFragment.onFragmentBecomeVisible();
        }

        // A VIEW intent not flagged with the Push extra is handled only while the service runs.
        // Its song and playlist extras reopen mixtape details when the song has a parent mixtape
        // URL, and the player screen otherwise.
        if (getIntent() != null && Tools.isEqualStrings(getIntent().getAction(), "android.intent.action.VIEW") && !getIntent().getBooleanExtra("Push", false)) {
            if (MusicService.isServiceRunning) {
                Song song = getIntent().getParcelableExtra(Song.PLAYABLE_TYPE);
                Playlist.setInstance(getIntent().getParcelableExtra(Song.PLAYABLE_LIST));

                if (song != null) {
                    if (song.getParentMixtapeUrl() != null) {
                        runMixtapeFragment(song, true);
                    } else {
                        runPlaySong(song);
                    }
                }
            }
        }

        // The banner view goes into the bottom bar of the content view and loads once there.
        // updateBannerAd then rebuilds the request and loads the same view a second time.
        showBannerAd(findViewById(android.R.id.content), R.id.bottomAdBanner);
        updateBannerAd();

        // The blue background is the default because the first screen is a list, not the player.
        showBlueBackBannerAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A fixed pair written on every save next to the menu id. Nothing in this class reads it
        // back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        if (currentFragment != null) {
            // Lets onCreate highlight the row again. It is skipped when no fragment is shown, and
            // onCreate then reads the default of 0.
            outState.putInt("currentFragment", currentFragment.getMenuItemActive());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            songsPlayed = prefs.getInt("songsPlayed", 0);
        }

        // Registered here and removed in onStop, so fragments get player broadcasts only while the
        // activity is started.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.npr.android.news.UPDATE");
        intentFilter.addAction("org.npr.android.news.CHANGE");
        registerReceiver(musicServiceBroadcastReceiver, intentFilter);

        // The service is started for every launch that is not a VIEW intent, and the current
        // fragment is told again that it is visible. onCreate handles VIEW intents separately.
        if (getIntent() != null && !Tools.isEqualStrings(getIntent().getAction(), "android.intent.action.VIEW")) {
            Intent service = new Intent(this, MusicService.class);
            startService(service);

            if (currentFragment != null) {
                currentFragment.onFragmentBecomeVisible();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Playback stops and its notification is closed together with the activity, and both song
        // references are cleared.
        currentSong = null;
        lastPlayingSong = null;
        PlayerHelper.stopPlayingSong(this);
        PlayerHelper.closeNotification(this);

        super.onDestroy();
    }

    @Override
    public void onStop() {
        unregisterReceiver(musicServiceBroadcastReceiver);
        super.onStop();
    }

    /**
     * Builds a left menu that sits behind the content, with a shadow, a behind offset and a fade.
     * Each navigation row follows one pattern: highlight the row, get or create the cached
     * fragment, record the row id on it, replace the container and close the menu.
     */
    private void setSlidingMenu() {
        SlidingMenu menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.dd_sliding_menu);
        // Swiping over the content does not open the menu. It opens only through showSlidingMenu
        // or toggle calls.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        slidingMenu = menu;

        View searchSongs = menu.findViewById(R.id.searchWrapper);
        if (searchSongs != null) {
            searchSongs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null query means no artist is preset, so startSearchFragment closes the
                    // menu instead of filling the search.
                    startSearchFragment(null);
                }
            });
        }

        View latestTracks = menu.findViewById(R.id.latestTracksWrapper);
        if (latestTracks != null) {
            latestTracks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLatestTracksActive(true);
                }
            });
        }

        View topSongs = menu.findViewById(R.id.topSongsMenuItemWrapper);
        if (topSongs != null) {
            topSongs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuItemActive(R.id.topSongsMenuItemImage);

                    currentFragment = fragments.get("TopSongsFragment");
                    if (currentFragment == null) {
                        currentFragment = new TopSongsFragment();
                        fragments.put("TopSongsFragment", currentFragment);
                    }
                    // The row id stored on the fragment is what onSaveInstanceState saves and
                    // backFragment uses to highlight the row again after a pop.
                    currentFragment.setMenuItemActive(R.id.topSongsMenuItemImage);

                    replaceFragment(currentFragment, "TopSongsFragment");
                    slidingMenu.toggle(true);
                }
            });
        }

        View trending = menu.findViewById(R.id.trendingMenuItemWrapper);
        if (trending != null) {
            trending.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuItemActive(R.id.trendingMenuItemImage);

                    currentFragment = fragments.get("TrendingFragment");
                    if (currentFragment == null) {
                        currentFragment = new TrendingFragment();
                        fragments.put("TrendingFragment", currentFragment);
                    }
                    currentFragment.setMenuItemActive(R.id.trendingMenuItemImage);

                    replaceFragment(currentFragment, "TrendingFragment");
                    slidingMenu.toggle(true);
                }
            });
        }

        View latestMixtapes = menu.findViewById(R.id.latestMixtapesMenuItemWrapper);
        if (latestMixtapes != null) {
            latestMixtapes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuItemActive(R.id.latestMixtapesMenuItemImage);

                    currentFragment = fragments.get("LatestMixtapesFragment");
                    if (currentFragment == null) {
                        currentFragment = new LatestMixtapesFragment();
                        fragments.put("LatestMixtapesFragment", currentFragment);
                    }
                    currentFragment.setMenuItemActive(R.id.latestMixtapesMenuItemImage);

                    replaceFragment(currentFragment, "LatestMixtapesFragment");
                    slidingMenu.toggle(true);
                }
            });
        }

        View latestVideos = menu.findViewById(R.id.latestVideoMenuItemWrapper);
        if (latestVideos != null) {
            latestVideos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuItemActive(R.id.latestVideoMenuItemImage);

                    currentFragment = fragments.get("LatestVideosFragment");
                    if (currentFragment == null) {
                        currentFragment = new LatestVideosFragment();
                        fragments.put("LatestVideosFragment", currentFragment);
                    }
                    currentFragment.setMenuItemActive(R.id.latestVideoMenuItemImage);

                    replaceFragment(currentFragment, "LatestVideosFragment");
                    slidingMenu.toggle(true);
                }
            });
        }

        View ddRadio = menu.findViewById(R.id.ddRadioMenuItemWrapper);
        if (ddRadio != null) {
            ddRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuItemActive(R.id.ddRadioMenuItemImage);

                    // Radio opens no list screen. A random query is sent, one random song from the
                    // results becomes the whole playlist marked random, and the player opens on
                    // it. A null or empty result changes nothing, and the error text is not read
                    // here.
                    NetworkSource.processQuery(MainActivity.this, SongQuery.randomizeQuery(), new OnRequestComplete() {
                        @Override
                        public void onComplete(List<Song> baseSongs, String error) {
                            if (baseSongs != null && baseSongs.size() > 0) {
                                List<Song> playListSongs = new ArrayList<>();

                                Song randomModel = PlayerHelper.randomSong(baseSongs);
                                playListSongs.add(randomModel);

                                Playlist.getInstance().setSongs(playListSongs);
                                Playlist.getInstance().setIsRandom(true);

                                runPlaySong(Playlist.getInstance().getFirst());
                            }
                        }
                    });

                    // The menu closes at once, before the query returns.
                    slidingMenu.toggle(true);
                }
            });
        }

        View playlist = menu.findViewById(R.id.playlistMenuItemWrapper);
        if (playlist != null) {
            playlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuItemActive(R.id.playlistMenuItemImage);

                    currentFragment = fragments.get("PlaylistFragment");
                    if (currentFragment == null) {
                        currentFragment = new PlaylistFragment();
                        fragments.put("PlaylistFragment", currentFragment);
                    }
                    currentFragment.setMenuItemActive(R.id.playlistMenuItemImage);

                    replaceFragment(currentFragment, "PlaylistFragment");
                    slidingMenu.toggle(true);
                }
            });
        }

        View merch = menu.findViewById(R.id.merchMenuItemWrapper);
        if (merch != null) {
            merch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuItemActive(R.id.merchMenuItemImage);

                    currentFragment = fragments.get("MerchFragment");
                    if (currentFragment == null) {
                        currentFragment = new MerchFragment();
                        fragments.put("MerchFragment", currentFragment);
                    }
                    currentFragment.setMenuItemActive(R.id.merchMenuItemImage);


                    replaceFragment(currentFragment, "MerchFragment");
                    slidingMenu.toggle(true);
                }
            });
        }

        // The share buttons only call NetworkSource and leave the screen and the highlight
        // unchanged.
        View twitterButton = menu.findViewById(R.id.shareTwitter);
        if (twitterButton != null) {
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NetworkSource.shareTwitter(MainActivity.this);
                }
            });
        }

        View instagramButton = menu.findViewById(R.id.shareInstagram);
        if (instagramButton != null) {
            instagramButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NetworkSource.shareInstagram(MainActivity.this);
                }
            });
        }
    }

    /**
     * toggleMenu is false at startup and when backFragment finds an empty container, since the
     * menu is not open in those cases.
     */
    private void setLatestTracksActive(boolean toggleMenu) {
        setMenuItemActive(R.id.latestTracksMenuItemImage);

        currentFragment = fragments.get("LatestTracksFragment");
        if (currentFragment == null) {
            currentFragment = new LatestTracksFragment();
            fragments.put("LatestTracksFragment", currentFragment);
        }
        replaceFragment(currentFragment, "LatestTracksFragment");
        currentFragment.setMenuItemActive(R.id.latestTracksMenuItemImage);

        if (toggleMenu) {
            slidingMenu.toggle(true);
        }
    }

    /**
     * An IllegalStateException from the transaction is logged and swallowed, so the container
     * keeps its previous screen while currentFragment already points at the new one.
     */
    private void replaceFragment(Fragment fragment, String fragmentClassName) {
        FragmentManager fm = getFragmentManager();

        try {
            ddReplaceFragment(fm, fragment, fragmentClassName);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException");
        }
    }

    private void ddReplaceFragment(FragmentManager fm, Fragment fragment, String fragmentClassName) {
        FragmentTransaction ft = fm.beginTransaction();

        // The tag doubles as the back-stack entry name. Player screens pass an empty string, which
        // is not null, so they are stacked too.
        if (fragmentClassName != null) {
            ft.addToBackStack(fragmentClassName);
        }

        ft.replace(R.id.fragment_container, fragment, fragmentClassName);
        // The commit is allowed even after state has been saved. executePendingTransactions then
        // runs it at once, so the fragment is attached before it is told it is visible. That call
        // goes to currentFragment, which every caller here sets to the fragment being passed.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();

        currentFragment.onFragmentBecomeVisible();
    }


    /**
     * Example: R.id.trendingMenuItemImage matches index 3, so the trending wrapper gets the
     * selection colour and the other eight wrappers get colour 0, which is transparent. Passing -1
     * matches no row and clears every highlight, as runMixtapeFragment does.
     */
    private void setMenuItemActive(int menuItemImage) {
        for (int i = 0; i < imageViewResources.length; i++) {
            View menuItemWrapper = slidingMenu.findViewById(menuItemWrappers[i]);

            if (menuItemWrapper != null) {
                menuItemWrapper.setBackgroundColor(menuItemImage == imageViewResources[i]
                        ? ContextCompat.getColor(this, R.color.slidingMenuSelectionColor)
                        : 0);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A new player fragment is built for each call and not cached. Its empty tag puts it on the
     * back stack without a name that can be looked up. The banner turns transparent over the
     * player.
     */
    public void runPlaySong(Song song) {
        showTransparentBackBannerAd();
        currentFragment = new PlaySongFragment();
        ((PlaySongFragment) currentFragment).setCurrentSong(song, this);
        replaceFragment(currentFragment, "");
    }

    private void showBlueBackBannerAd() {
        View view = findViewById(R.id.bottomAdBanner);
        if (view != null) {
            view.setBackgroundResource(R.color.adBackColor);
        }
    }

    private void showTransparentBackBannerAd() {
        View view = findViewById(R.id.bottomAdBanner);
        if (view != null) {
            view.setBackgroundResource(R.color.transparent);
        }
    }

    private void showMainBannerAd() {
        View view = findViewById(R.id.bottomAdBanner);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void resumePlaySong() {
        showTransparentBackBannerAd();
        currentFragment = new PlaySongFragment();
        replaceFragment(currentFragment, "");
        ((PlaySongFragment) currentFragment).setCurrentSong(lastPlayingSong, this);
    }

    /**
     * Back navigation that restores the list scroll positions the caller passes in.
     */
    public boolean backFragment(int mixtapeSongListPosition, int songListPosition) {
        return backFragment(true, mixtapeSongListPosition, songListPosition);
    }

    /**
     * Pops one entry, runs the pop at once, and reads back the fragment now in the container. If
     * the container is empty, Latest Tracks is shown again and false is returned, which
     * onBackPressed treats as the end of the stack. If an IllegalStateException occurs, the result
     * stays true.
     */
    public boolean backFragment(boolean updateScroll, int mixtapeSongListPosition, int songListPosition) {
        Boolean result = true;

        try {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();
            fm.executePendingTransactions();
            currentFragment = (BaseFragment)fm.findFragmentById(R.id.fragment_container);

            if (currentFragment != null) {
                if (updateScroll) {
                    currentFragment.updateScrollPosition(mixtapeSongListPosition, songListPosition);
                }

                currentFragment.onFragmentBecomeVisible();
                setMenuItemActive(currentFragment.getMenuItemActive());

                // The banner is forced visible after every successful pop. Its background turns
                // blue unless the player is showing.
                showMainBannerAd();

                if (!(currentFragment instanceof PlaySongFragment)) {
                    showBlueBackBannerAd();
                }
            } else {
                result = false;
                setLatestTracksActive(false);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException");
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume the back press. If it does not, one entry
        // is popped without restoring scroll. If nothing remains, the task moves to the background
        // instead of finishing, so the activity and its playback stay alive.
        if (!currentFragment.onBackPressed()) {
            if (!backFragment(false, 0, 0)) {
                moveTaskToBack(true);
            }
        }

        // Runs after every branch above and recolours the banner for whatever screen is now
        // current.
        if (!(currentFragment instanceof PlaySongFragment)) {
            showBlueBackBannerAd();
        }
    }

    /**
     * Like startSearchFragment without a query, except that it neither records the row id on the
     * fragment nor closes the menu.
     */
    public void runSearchFragment() {
        setMenuItemActive(R.id.searchMenuItemImage);

        currentFragment = fragments.get("SearchFragment");
        if (currentFragment == null) {
            currentFragment = new SearchFragment();
            fragments.put("SearchFragment", currentFragment);
        }

        replaceFragment(currentFragment, "SearchFragment");
    }

    /**
     * A new details fragment is built each time. Songs opened from the notification path go
     * through setSongFromNotification instead of setSong. Its tag is used only for the back stack,
     * and -1 clears every menu highlight since no row matches.
     */
    public void runMixtapeFragment(Song song, Boolean runFromNotifications) {
        currentFragment = new MixtapeDetailsFragment();

        if (!runFromNotifications) {
            ((MixtapeDetailsFragment) currentFragment).setSong(song, this);
        } else {
            ((MixtapeDetailsFragment) currentFragment).setSongFromNotification(song, this);
        }

        replaceFragment(currentFragment, "MixtapeDetailsFragment_1");

        setMenuItemActive(-1);
    }

    public void showSlidingMenu() {
        slidingMenu.showMenu();
    }

    /**
     * Rebuilds the shared request and reloads it into the existing banner. It does nothing to the
     * view before showBannerAd has created it.
     */
    public void updateBannerAd() {
        bannerAdRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        if (adView != null) {
            adView.loadAd(bannerAdRequest);
        }
    }

    /**
     * Each call creates a new AdView and overwrites the adView field that pause, resume and
     * updateBannerAd use. The view loads only after it is added to the LinearLayout found under
     * view. If that layout is missing, the AdView exists but is never loaded or shown.
     */
    public void showBannerAd(final View view, final int bottomAdLayoutId) {
        if (bannerAdRequest != null) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.SMART_BANNER);

            LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            adParams.gravity = Gravity.CENTER;
            adView.setLayoutParams(adParams);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // Only the mixtape details and playlist screens are told about ad load and
                    // open events. Other fragments get no ad callbacks.
                    if (currentFragment instanceof MixtapeDetailsFragment || currentFragment instanceof PlaylistFragment) {
                        currentFragment.onAdLoaded();
                    }
                }

                @Override
                public void onAdOpened() {
                    if (currentFragment instanceof MixtapeDetailsFragment || currentFragment instanceof PlaylistFragment) {
                        currentFragment.beforeAdLoaded();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }
            });

            if (view != null) {
                LinearLayout adLayout = (LinearLayout) view.findViewById(bottomAdLayoutId);
                if (adLayout != null) {
                    adLayout.addView(adView);
                    adLayout.setGravity(Gravity.CENTER);
                    adView.loadAd(bannerAdRequest);
                }
            }
        }
    }

    private AdListener videoAdListener = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Playlist results go to the cached playlist fragment even when another screen is current.
        // Hover results go to the current fragment. Any other request code is dropped.
        if (requestCode == Constants.USER_PLAYLIST_REQUEST) {
            Fragment playListFragment = fragments.get("PlaylistFragment");
            if (playListFragment != null) {
                playListFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == Constants.SHOW_HOVER_REQUEST) {
            if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the counter on every pause, so the next onStart reloads the same value. The banner
        // is paused and MyAppContext is told before the superclass call.
        SharedPreferences customPrefs = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = customPrefs.edit();

        if (editor != null) {
            editor.putInt("songsPlayed", songsPlayed);
            editor.commit();
        }

        if (adView != null) {
            adView.pause();
        }

        MyAppContext.mainActivityPaused();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the banner paused in onPause and tells MyAppContext the activity is back in the
        // foreground.
        if (adView != null) {
            adView.resume();
        }

        MyAppContext.mainActivityResumed();
    }

    /**
     * The row id is recorded before the replace so back navigation can highlight search again.
     */
    public void startSearchFragment(String searchParam) {
        setMenuItemActive(R.id.searchMenuItemImage);

        currentFragment = fragments.get("SearchFragment");
        if (currentFragment == null) {
            currentFragment = new SearchFragment();
            fragments.put("SearchFragment", currentFragment);
        }
        currentFragment.setMenuItemActive(R.id.searchMenuItemImage);
        replaceFragment(currentFragment, "SearchFragment");

        // A non-empty query is passed to the fragment after the replace has run, so the fragment
        // is already attached. The menu is left as it is. An empty or null query closes the menu
        // instead.
        if (!Tools.isNullOrEmpty(searchParam)) {
            ((SearchFragment) currentFragment).setArtist(searchParam);
        } else {
            slidingMenu.toggle(true);
        }
    }
}
