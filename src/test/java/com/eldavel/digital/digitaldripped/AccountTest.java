package com.eldavel.digital.digitaldripped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldavel.digital.digitaldripped.fragments.PlaySongFragment;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.model.UserData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class AccountTest extends AppTest {

    private static final String PASSWORD = "secret123";

    // --- the screens, driven as a user would ---

    @Test
    public void registerThenNextStartGoesStraightToMain() {
        RegisterScreen screen = submit(false, newEmail(), PASSWORD);
        waitUntil("register answer", screen::isFinishing);
        started(MainActivity.class);
        assertTrue(UserData.getInstance().isUserLoggedIn(RuntimeEnvironment.getApplication()));

        assertTrue(Robolectric.buildActivity(RegisterScreen.class).setup().get().isFinishing());
        started(MainActivity.class);
    }

    @Test
    public void logIn() {
        String email = newEmail();
        post("register", "email=" + email + "&password=" + PASSWORD);
        RegisterScreen screen = submit(true, email, PASSWORD);
        waitUntil("login answer", screen::isFinishing);
        started(MainActivity.class);
        assertTrue(UserData.getInstance().isUserLoggedIn(screen));
    }

    @Test
    public void forgotPasswordThenSkipUntilLoginOnlyAction() {
        RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class).setup().get();
        screen.findViewById(R.id.forgotPasswordTextView).performClick();
        Activity page = Robolectric.buildActivity(ForgotPasswordWebViewActivity.class, started(ForgotPasswordWebViewActivity.class)).setup().get();
        assertEquals("https://songhub.example/password_request", shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());

        screen.findViewById(R.id.skipTextView).performClick();
        assertTrue(screen.isFinishing());
        started(MainActivity.class);
        assertTrue(Robolectric.buildActivity(RegisterScreen.class).setup().get().isFinishing());
        started(MainActivity.class);

        MainActivity main = startMain();
        clickMenu(main, R.id.playlistMenuItemWrapper);
        assertOpensRegister(main);
        assertFalse(Robolectric.buildActivity(RegisterScreen.class).setup().get().isFinishing());
    }

    @Test
    public void playlistShowsSongsAndPlaysAllOrTappedOne() {
        loggedIn("108", "101", "109");
        MainActivity main = startMain();
        openPlaylist(main, 3);
        assertEquals(Arrays.asList("1 Glass House Ivy Lane", "2 Midnight Run Nova Reign ft. Kilo Banks", "3 Cold Brew Teddy Ruckus"), rows(main));
        assertTrue(main.findViewById(R.id.mixtapeHeaderDetailsWrapper).isShown());
        waitUntil("cover", () -> ((ImageView) main.findViewById(R.id.mainImageView)).getDrawable() instanceof BitmapDrawable);

        main.findViewById(R.id.playMixtapeButton).performClick();
        waitPlayer(main, "Glass House");
        main.onBackPressed();
        waitRows(main, 3);
        playlist(main).performItemClick(null, 2, 2);
        waitPlayer(main, "Cold Brew");
    }

    @Test
    public void addFromMoreOptionsAndFromPlayer() {
        String token = loggedIn();
        MainActivity main = startMain();
        String first = playRow(main, 0);
        main.findViewById(R.id.moreOptionsImageViewWrapper).performClick();
        IntentForResult more = shadowOf(main).getNextStartedActivityForResult();
        Activity options = Robolectric.buildActivity(MoreSongOptionsActivity.class, more.intent).setup().get();
        options.findViewById(R.id.addToPlaylistWrapper).performClick();
        assertEquals(14, shadowOf(options).getResultCode());
        shadowOf(main).receiveResult(more.intent, 14, shadowOf(options).getResultIntent());
        waitUntil("green after more options", () -> addIcon(main) == color(main, R.drawable.play_song_add_to_playlist_green));

        main.onBackPressed();
        String second = playRow(main, 1);
        assertEquals(color(main, R.drawable.play_song_add_to_playlist_white), addIcon(main));
        main.findViewById(R.id.addToPlaylistImageView).performClick();
        waitUntil("green after player add", () -> addIcon(main) == color(main, R.drawable.play_song_add_to_playlist_green));
        assertEquals(Arrays.asList(first, second), serverOrder(token));
    }

    @Test
    public void moveToTopHereAndOnServer() {
        String token = loggedIn("108", "101", "109");
        MainActivity main = startMain();
        openPlaylist(main, 3);
        // a tap outside the options changes nothing
        rowOption(main, 2, R.id.moreOptionsView);
        rowOption(main, 2, R.id.moveToTopWrapper);
        assertEquals(Arrays.asList("1 Cold Brew Teddy Ruckus", "2 Glass House Ivy Lane", "3 Midnight Run Nova Reign ft. Kilo Banks"), rows(main));
        waitUntil("server order", () -> serverOrder(token).equals(Arrays.asList("109", "108", "101")));

        clickMenu(main, R.id.latestTracksWrapper);
        openPlaylist(main, 3);
        assertEquals("1 Cold Brew Teddy Ruckus", rows(main).get(0));
    }

    @Test
    public void removeHereAndOnServer() {
        String token = loggedIn("108", "101", "109");
        MainActivity main = startMain();
        openPlaylist(main, 3);
        rowOption(main, 1, R.id.removeFromPlaylistWrapper);
        assertEquals(Arrays.asList("1 Glass House Ivy Lane", "2 Cold Brew Teddy Ruckus"), rows(main));
        waitUntil("server removal", () -> serverOrder(token).equals(Arrays.asList("108", "109")));
    }

    // --- rules and branches ---

    @Test
    public void validationErrorsAndWrongPasswordKeepTheForm() {
        RegisterScreen screen = submit(false, "", "abc");
        waitUntil("validation errors", () -> text(screen, R.id.errorTextView).equals(
                "The password must be at least 6 characters.\nThe email field is required."));
        assertFalse(screen.isFinishing());

        String email = newEmail();
        post("register", "email=" + email + "&password=" + PASSWORD);
        RegisterScreen login = submit(true, email, "wrong-password");
        waitUntil("wrong password", () -> text(login, R.id.errorTextView).equals("Wrong email or password."));
        assertFalse(login.isFinishing());
    }

    @Test
    public void playlistWhilePlayingTrackOfMixtapeGoneFromServer() {
        loggedIn("108");
        MainActivity main = startMain();
        openPlaylist(main, 1);
        Song mixtape = new Song();
        mixtape.setSongId("299");
        Song track = new Song();
        track.setSongId("299-1");
        track.setParentMixtape(mixtape);
        main.currentSong = track;
        Bundle playing = new Bundle();
        playing.putBoolean("org.npr.android.news.IS_PLAYING", true);
        main.currentFragment.updatePlayer(playing);
        finishLoads();
        assertFalse(mixtape.isHasDetails());
        // the player stops: the row kept free for it goes
        playing.putBoolean("org.npr.android.news.IS_PLAYING", false);
        main.currentFragment.updatePlayer(playing);
    }

    @Test
    public void addingSongAlreadyInPlaylistShowsError() {
        MainActivity main = startMain();
        String id = playRow(main, 0);
        String token = loggedIn(id);
        main.findViewById(R.id.addToPlaylistImageView).performClick();
        waitUntil("error toast", () -> "There was an error adding this song to the playlist, please try again."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(color(main, R.drawable.play_song_add_to_playlist_white), addIcon(main));
        assertEquals(Arrays.asList(id), serverOrder(token));
    }

    @Test
    public void addWithoutAccountOpensRegisterScreen() {
        MainActivity main = startMain();
        playRow(main, 0);
        main.findViewById(R.id.moreOptionsImageViewWrapper).performClick();
        Activity options = Robolectric.buildActivity(MoreSongOptionsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        options.findViewById(R.id.addToPlaylistWrapper).performClick();
        assertOpensRegister(options);

        main.findViewById(R.id.addToPlaylistImageView).performClick();
        assertOpensRegister(main);
    }

    // --- helpers ---

    private static String newEmail() {
        return "user" + System.nanoTime() + "@mail.example";
    }

    private static RegisterScreen submit(boolean login, String email, String password) {
        RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class).setup().get();
        if (login) {
            screen.findViewById(R.id.switchModeTextView).performClick();
        }
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
        screen.findViewById(R.id.submitButton).performClick();
        return screen;
    }

    /** The next activity started of this class (earlier ones of other classes are skipped). */
    private static Intent started(Class<?> c) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (c.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        fail(c.getSimpleName() + " not started");
        return null;
    }

    private static void assertOpensRegister(Activity from) {
        started(RegisterScreen.class);
        assertTrue(from.isFinishing());
    }

    /** A fresh account on the stand-in holding these songs, its token stored on the device. */
    private static String loggedIn(String... songIds) {
        String token = post("register", "email=" + newEmail() + "&password=" + PASSWORD).optString("token");
        for (String id : songIds) {
            post("playlist_item_add", "token=" + token + "&media[0][id]=" + id + "&media[0][provider]=");
        }
        UserData.getInstance().setUserToken(RuntimeEnvironment.getApplication(), token);
        return token;
    }

    private static List<String> serverOrder(String token) {
        List<String> ids = new ArrayList<>();
        JSONArray items = post("playlist", "token=" + token).optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.optJSONObject(i).optString("media_id"));
        }
        return ids;
    }

    private static JSONObject post(String op, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://playlist-service.example/api/" + op).openConnection();
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static ListView playlist(MainActivity main) {
        return (ListView) main.findViewById(R.id.mainListView);
    }

    private static void openPlaylist(MainActivity main, int count) {
        clickMenu(main, R.id.playlistMenuItemWrapper);
        waitRows(main, count);
    }

    private static void waitRows(MainActivity main, int count) {
        waitUntil(count + " playlist rows", () -> playlist(main).getCount() == count
                && text(main, R.id.songsCountTextView).equals(String.valueOf(count)));
    }

    /** Each row as the screen shows it: number, title, artist. */
    private static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        ListView list = playlist(main);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.listItemNumberTextView) + " " + text(row, R.id.songNameTextView) + " " + text(row, R.id.artistTextView));
        }
        return rows;
    }

    /** Opens a row's options and taps one of them; the result goes back as Android hands it. */
    private static void rowOption(MainActivity main, int row, int optionId) {
        ListView list = playlist(main);
        list.getAdapter().getView(row, null, list).findViewById(R.id.moreItemOptionsViewWrapper).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(row, request.intent.getIntExtra("row_index", -1));
        Activity options = Robolectric.buildActivity(MorePlaylistItemOptionsActivity.class, request.intent).setup().get();
        options.findViewById(optionId).performClick();
        assertTrue(options.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
    }

    private static String playRow(MainActivity main, int position) {
        waitUntil("song list", () -> playlist(main).getCount() > position);
        Song song = (Song) playlist(main).getAdapter().getItem(position);
        playlist(main).performItemClick(null, position, position);
        waitPlayer(main, song.getTitle());
        return song.getSongId();
    }

    private static void waitPlayer(MainActivity main, String title) {
        waitUntil(title + " in the player", () -> main.currentFragment instanceof PlaySongFragment
                && title.equals(text(main, R.id.titleTextView)) && main.currentSong != null);
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int addIcon(MainActivity main) {
        return ((GradientDrawable) ((ImageView) main.findViewById(R.id.addToPlaylistImageView)).getDrawable()).getColor().getDefaultColor();
    }

    private static int color(Activity activity, int drawable) {
        return ((GradientDrawable) activity.getDrawable(drawable)).getColor().getDefaultColor();
    }
}
