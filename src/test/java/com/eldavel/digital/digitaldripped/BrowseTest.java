/*
 * Drives MainActivity's browsing screens under Robolectric as a user would (latest tracks, top
 * songs, trending, mixtapes and search) and checks which rows each list shows, their order, and
 * that tapping a row opens the player with the tapped list loaded into the Playlist singleton. A
 * second group tests the rules beneath the screens directly: EndlessListView's paging, search
 * after a restart and with a late answer, and the artist search reached from the player. The
 * private helpers turn an AdapterView into its Song items or their ids, map live times to New York
 * calendar days, and wait on rows or on the player's title. Every wait goes through the inherited
 * waitUntil, so each test first acts and then polls until the screen reaches the expected state.
 */
package com.eldavel.digital.digitaldripped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.eldavel.digital.digitaldripped.fragments.LatestTracksFragment;
import com.eldavel.digital.digitaldripped.fragments.PlaySongFragment;
import com.eldavel.digital.digitaldripped.fragments.SearchFragment;
import com.eldavel.digital.digitaldripped.lists.EndlessListView;
import com.eldavel.digital.digitaldripped.lists.LatestTracksListAdapter;
import com.eldavel.digital.digitaldripped.lists.LoadDataListener;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.SongQuery;
import com.eldavel.digital.digitaldripped.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BrowseTest extends AppTest {

    /**
     * Both "today" and each song's day are taken in this one zone, so the day checks do not depend
     * on the machine's time zone.
     */
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    // --- the screens, driven as a user would ---

    @Test
    public void latestTracksThreeDaysThenOlderPagesAndTapPlays() {
        MainActivity a = startMain();
        EndlessListView list = (EndlessListView) list(a);
        // This list is read again after the next page loads, so the test relies on it growing with
        // the adapter rather than being a snapshot.
        List<Song> songs = ((LatestTracksListAdapter) list.getAdapter()).getItems();
        LocalDate today = LocalDate.now(NEW_YORK);
        // For a run on day D, the first page must span exactly {D, D-1, D-2}.
        assertEquals(Set.of(today, today.minusDays(1), today.minusDays(2)), days(songs, 0, songs.size()));
        for (int i = 1; i < songs.size(); i++) {
            // Ties are allowed; only a later song placed below an earlier one fails.
            assertTrue("newest first", songs.get(i).getLiveTime() <= songs.get(i - 1).getLiveTime());
        }
        // Only the first row of a day shows a header: row 0 carries the formatted date of its live
        // time, and row 1 hides its header with GONE.
        assertEquals(Tools.getDateHeader(songs.get(0).getLiveTime()), text(list.getChildAt(0), R.id.dayHeaderTextView));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.dayHeaderTextView).getVisibility());

        // The first page's size marks where the new rows start, both for the wait and for the day
        // check of the second page.
        int firstPage = songs.size();
        scrollToEnd(list);
        waitUntil("the days before", () -> list.getAdapter().getCount() > firstPage);
        // The second page must cover exactly the next three days back, {D-3, D-4, D-5}.
        assertEquals(Set.of(today.minusDays(3), today.minusDays(4), today.minusDays(5)), days(songs, firstPage, songs.size()));
        // A song delivered on both pages would shrink the set of ids below the row count.
        assertEquals("no row twice", songs.size(), new HashSet<>(ids(list)).size());

        // Captured before the tap, so the playlist can be compared with exactly the rows on
        // screen.
        List<String> shown = ids(list);
        tap(list, 1);
        waitPlaying(a, songs.get(1).getTitle());
        assertEquals(shown, ids(Playlist.getInstance().getSongs()));
    }

    @Test
    public void topSongsFiltersGiveTheirCounterOrder() {
        MainActivity a = startMain();
        clickMenu(a, R.id.topSongsMenuItemWrapper);
        // The four filters pair index by index with the expected leaders: today 101, week 102,
        // month 103, all time 104.
        int[] filters = {R.id.todayTextView, R.id.weekTextView, R.id.monthTextView, R.id.allTimeTextView};
        String[] leaders = {"101", "102", "103", "104"};
        for (int i = 0; i < filters.length; i++) {
            final String leader = leaders[i];
            a.findViewById(filters[i]).performClick();
            // Waiting for the leader before the next click lets each filter's answer arrive before
            // another filter is chosen.
            waitUntil(leader + " leads", () -> ids(list(a)).size() > 0 && leader.equals(ids(list(a)).get(0)));
        }
        // The loop ends on all time, so these are the all-time rows.
        List<Song> allTime = songs(list(a));
        for (int i = 1; i < allTime.size(); i++) {
            assertTrue("views descending", allTime.get(i).getViews() <= allTime.get(i - 1).getViews());
        }
        tap(list(a), 2);
        waitPlaying(a, allTime.get(2).getTitle());
        assertEquals(ids(allTime), ids(Playlist.getInstance().getSongs()));
    }

    @Test
    public void trendingListAndTapPlays() {
        MainActivity a = startMain();
        clickMenu(a, R.id.trendingMenuItemWrapper);
        // Requires more than three rows whose first three are 101, 105, 102; row 1 is therefore
        // 105, which the player must show as "Hold It Down".
        waitUntil("trending", () -> ids(list(a)).size() > 3 && ids(list(a)).subList(0, 3).equals(Arrays.asList("101", "105", "102")));
        List<String> shown = ids(list(a));
        tap(list(a), 1);
        waitPlaying(a, "Hold It Down");
        assertEquals(shown, ids(Playlist.getInstance().getSongs()));
    }

    @Test
    public void latestMixtapesGridTapOpensDetails() {
        MainActivity a = startMain();
        clickMenu(a, R.id.latestMixtapesMenuItemWrapper);
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.latestMixtapesGridView);
        waitUntil("mixtapes", () -> ids(grid).equals(Arrays.asList("201", "202", "203")));
        // Position 1 is mixtape 202; its details must show a count of 3 and its title.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The songs count is awaited before the title because the title view id is also used by
        // other screens.
        waitUntil("details of Late Nights", () -> "3".equals(text(a, R.id.songsCountTextView)));
        assertEquals("Late Nights", text(a, R.id.titleTextView));
    }

    @Test
    public void searchTypingFiltersAndEmptyResult() {
        MainActivity a = startMain();
        clickMenu(a, R.id.searchWrapper);
        // Relevance is chosen before typing, so the first answer for "kilo" comes in relevance
        // order.
        a.findViewById(R.id.relevanceTextView).performClick();
        ((EditText) a.findViewById(R.id.searchEditText)).setText("kilo");
        // Each sort tab must reorder the same four songs: relevance, latest, popular, then rating.
        waitIds(a, "102", "105", "103", "101");
        a.findViewById(R.id.latestTextView).performClick();
        waitIds(a, "101", "105", "102", "103");
        a.findViewById(R.id.popularTextView).performClick();
        waitIds(a, "103", "102", "101", "105");
        a.findViewById(R.id.ratingTextView).performClick();
        waitIds(a, "101", "103", "102", "105");
        tap(list(a), 1);
        waitPlaying(a, "Month Long");
        // The playlist takes the rating order that was on screen at the tap, and row 1 of it is
        // "Month Long".
        assertEquals(Arrays.asList("101", "103", "102", "105"), ids(Playlist.getInstance().getSongs()));

        a.onBackPressed();
        waitUntil("search again", () -> a.findViewById(R.id.searchEditText) != null);
        ((EditText) a.findViewById(R.id.searchEditText)).setText("nothing like this");
        // With no ids, waitIds waits for an empty list: a text that matches nothing must clear the
        // rows.
        waitIds(a);
    }

    @Test
    public void searchAfterRestartSendsOneRequestAndKeepsLatestText() {
        // Built by hand instead of through startMain so the controller can drive the lifecycle
        // below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        waitUntil("latest tracks", () -> list(a).getCount() > 0);
        clickMenu(a, R.id.searchWrapper);
        // The full pause, stop, restart and resume round trip runs while the search screen is
        // showing.
        controller.pause().stop().restart().resume();
        finishLoads();
        ((EditText) a.findViewById(R.id.searchEditText)).setText("glass");
        // Volley's queue is read from NetworkSource's static field; its mCurrentRequests set holds
        // the requests not yet finished, so a size of 1 means one text change sent exactly one
        // search.
        RequestQueue queue = ReflectionHelpers.getStaticField(NetworkSource.class, "requestQueue");
        assertEquals("one search for one change", 1, ((Set<?>) ReflectionHelpers.getField(queue, "mCurrentRequests")).size());
        waitIds(a, "108");

        // the answer for an earlier text arrives after the latest one
        ((SearchFragment) a.currentFragment).processQuery(SongQuery.searchSearchType("kilo", "relevance"), "kilo");
        finishLoads();
        assertEquals(Arrays.asList("108"), ids(list(a)));
    }

    @Test
    public void mixtapeDetailsPlayTrackTapAndBackToPosition() {
        MainActivity a = startMain();
        // Scrolling latest tracks to row 5 brings the mixtape strip into view, and the final wait
        // checks that the list comes back to this row.
        list(a).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        // The TwoWayGridView's first child is the strip of mixtape cells; clicking its first cell
        // opens that mixtape's details.
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.latestMixtapesTwoWayGridView)).getChildAt(0);
        strip.getChildAt(0).performClick();
        waitUntil("details", () -> "5".equals(text(a, R.id.songsCountTextView)));
        assertEquals("Summer Heat Vol. 2", text(a, R.id.titleTextView));
        assertEquals("DJ Parallax", text(a, R.id.artistTextView));
        String[] titles = {"Intro (Heat)", "Sunburn", "Boardwalk", "Heatwave", "Outro (Heat)"};
        ListView list = list(a);
        for (int i = 0; i < titles.length; i++) {
            // Each row is built fresh through getView, so rows off screen are checked as well;
            // numbers start at 1.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(String.valueOf(i + 1), text(row, R.id.listItemNumberTextView));
            assertEquals(titles[i], text(row, R.id.songNameTextView));
        }

        // The play button starts the mixtape from its first track.
        a.findViewById(R.id.playMixtapeButton).performClick();
        waitPlaying(a, "Intro (Heat)");
        a.onBackPressed();
        waitUntil("details again", () -> "5".equals(text(a, R.id.songsCountTextView)));
        // Row 2 is the third track, so the player must show "Boardwalk".
        tap(list(a), 2);
        waitPlaying(a, "Boardwalk");
        a.onBackPressed();
        // The second back from the player returns to the details screen, whose left panel leads
        // back to latest tracks.
        waitUntil("details again", () -> a.findViewById(R.id.navigationBarLeftPanel) != null);
        a.findViewById(R.id.navigationBarLeftPanel).performClick();
        // Latest tracks must come back as the current fragment and at the row it was left on, 5.
        waitUntil("latest tracks at its position", () -> a.currentFragment instanceof LatestTracksFragment
                && list(a) != null && list(a).getFirstVisiblePosition() == 5);
    }

    // --- the rules underneath ---

    @Test
    public void endlessListLoadsOncePerPageAndNotPastAnEmptyPage() {
        // The list and its adapter are built directly, without an activity, so onScroll can be
        // called with chosen numbers.
        EndlessListView list = new EndlessListView(RuntimeEnvironment.getApplication());
        LatestTracksListAdapter adapter = new LatestTracksListAdapter(list.getContext(), songsWithIds("1", "2"));
        // A one-element array lets the anonymous listener count the loads it is asked for.
        final int[] loads = {0};
        list.setLoadDataListener(new LoadDataListener() {
            @Override
            public void loadData() {
                loads[0]++;
            }
        });
        list.setLoadingView(new View(list.getContext()));
        list.setAdapter(adapter);
        // The same adapter is both the displayed adapter and the one that receives new pages.
        list.setEndlessAdapter(adapter);

        // The onScroll arguments are first visible row, visible count and total count; with 0 + 1
        // < 2 the last row is not in view yet.
        list.onScroll(list, 0, 1, 2);
        assertEquals("last row not in view", 0, loads[0]);
        // 0 + 2 reaches the total of 2, so one load starts and a loading footer is added; the next
        // call at 3 of 3 comes while that load is still open.
        list.onScroll(list, 0, 2, 2);
        list.onScroll(list, 0, 3, 3);
        assertEquals("one load while loading", 1, loads[0]);
        assertEquals(1, list.getFooterViewsCount());
        // Even with a footer, getAdapter must return the adapter itself and not a wrapper around
        // it.
        assertSame(adapter, list.getAdapter());

        // A new page is appended to the adapter's items and the loading footer is removed.
        list.addNewData(songsWithIds("3"));
        assertEquals(Arrays.asList("1", "2", "3"), ids(adapter.getItems()));
        assertEquals(0, list.getFooterViewsCount());
        // With the load finished, reaching the end again asks for the next page.
        list.onScroll(list, 0, 3, 3);
        assertEquals("next page", 2, loads[0]);

        // An empty page marks the end: reaching the bottom after it must not ask again.
        list.addNewData(new ArrayList<Song>());
        list.onScroll(list, 0, 3, 3);
        assertEquals("not past an empty page", 2, loads[0]);
    }

    @Test
    public void goToArtistKeepsThePrimaryArtistOnly() {
        MainActivity a = startMain();
        int row = ids(list(a)).indexOf("105");
        tap(list(a), row);
        waitPlaying(a, "Hold It Down");
        // "go to artist" chosen in the player's more options
        a.currentFragment.onActivityResult(9, 15, null);
        // The player's artist choice must list only 105 and 102.
        waitIds(a, "105", "102");
        // One simulated second later the rows must be unchanged, so no later answer adds to them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("105", "102"), ids(list(a)));

        ((EditText) a.findViewById(R.id.searchEditText)).setText("Kilo Banks");
        // Typing the full name in the same search box returns all four songs that name it.
        waitIds(a, "101", "105", "102", "103");
    }

    // --- helpers ---

    private static ListView list(MainActivity a) {
        // Null when the current screen has no main list; callers that poll go through songs, which
        // allows that.
        return (ListView) a.findViewById(R.id.mainListView);
    }

    private static List<Song> songs(AdapterView<?> list) {
        List<Song> songs = new ArrayList<>();
        // A missing list or adapter yields an empty list, so waits can poll before the screen
        // exists.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            songs.add((Song) list.getAdapter().getItem(i));
        }
        return songs;
    }

    private static List<String> ids(AdapterView<?> list) {
        return ids(songs(list));
    }

    private static List<String> ids(List<Song> songs) {
        List<String> ids = new ArrayList<>();
        for (Song song : songs) {
            ids.add(song.getSongId());
        }
        return ids;
    }

    /**
     * Songs with only an id, enough for the adapter and paging rules.
     */
    private static List<Song> songsWithIds(String... ids) {
        List<Song> songs = new ArrayList<>();
        for (String id : ids) {
            Song song = new Song();
            song.setSongId(id);
            songs.add(song);
        }
        return songs;
    }

    private static Set<LocalDate> days(List<Song> songs, int from, int to) {
        Set<LocalDate> days = new HashSet<>();
        for (Song song : songs.subList(from, to)) {
            // Live time is read as epoch seconds and placed on a New York calendar day.
            days.add(LocalDate.ofInstant(Instant.ofEpochSecond(song.getLiveTime()), NEW_YORK));
        }
        return days;
    }

    private static void waitIds(MainActivity a, String... ids) {
        // Matches the whole list in order; with no ids it waits for an empty list.
        waitUntil("rows " + Arrays.toString(ids), () -> ids(list(a)).equals(Arrays.asList(ids)));
    }

    private static void waitPlaying(MainActivity a, String title) {
        // Requires the player fragment as well as the title, since titleTextView also exists on
        // the mixtape details screen.
        waitUntil("player with " + title, () -> a.currentFragment instanceof PlaySongFragment
                && title.equals(text(a, R.id.titleTextView)));
    }

    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        // Idling the main looper lets the scroll callbacks run, which is what starts the next
        // page's load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(ListView list, int position) {
        // The row view is built through getView and the position doubles as the row id; idling
        // then runs the work the click posts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity a, int id) {
        View view = a.findViewById(id);
        // Null when the view is absent or not a TextView, so polling lambdas can call it before a
        // screen appears.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static String text(View parent, int id) {
        // Throws when the row lacks the view; used only on rows the test knows.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
