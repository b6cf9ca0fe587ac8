/*
 * Stand-in for the song catalogue behind the app's servers tracksite.example and mediahub.example:
 * the items of stubs/server/catalogue.tsv (plus a generated song a day), their counters, and the
 * searches the app's SongQuery asks for. Answers are JSON with the keys Song.getFromJSON reads.
 */
package com.eldavel.stubs;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loaded once from the tab-separated file. The entry points are synchronized, so counter updates
 * and searches never interleave.
 */
final class Catalogue {

    static final String FILES = "http://tracksite.example/files/";
    /**
     * Days and live times are counted in New York time, so "days ago" turns over at New York
     * midnight.
     */
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
    private static final Pattern NUMBER_BEFORE_SLASH = Pattern.compile(".*?(\\d+)/");
    private static final String[] DAILY_ARTISTS = {"DJ Parallax", "Mona Vale", "Teddy Ruckus", "Ivy Lane"};

    static final class Item {
        String id, mixtape, artist, title, itunesUrl, downloadUrl, viewUrl;
        int daysAgo, hour, type, likes, dislikes, viewsDay, viewsWeek, viewsMonth, views, fileKb;
        boolean youtube, downloadBlock;
        long liveTime;

        boolean onMediahub() {
            return viewUrl.contains("mediahub");
        }

        /** The number ending a mixtape's view_url, as Song.getMixtapeId reads it. */
        String mixtapeNumber() {
            // matches() must cover the whole view_url: digits right before its final slash, e.g.
            // "/mix/142/" gives "142". Only mixtapes (type 1) have one.
            Matcher m = NUMBER_BEFORE_SLASH.matcher(viewUrl);
            return type == 1 && m.matches() ? m.group(1) : null;
        }

        /** v= of a YouTube download_url. */
        String youtubeId() {
            // Everything after the first v= is taken, e.g. "watch?v=Ab1" gives "Ab1".
            int v = downloadUrl.indexOf("v=");
            return youtube && v >= 0 ? downloadUrl.substring(v + 2) : null;
        }

        String rating() {
            int votes = likes + dislikes;
            // Stars out of 5 with one decimal and a dot. 3 likes and 1 dislike give 3.75, written
            // "3.8"; no votes give "0.0".
            return String.format(Locale.US, "%.1f", votes == 0 ? 0.0 : 5.0 * likes / votes);
        }

        void countView() {
            viewsDay++;
            viewsWeek++;
            viewsMonth++;
            views++;
        }

        String json() {
            String thumb = "http://tracksite.example/thumbs/" + id + "_";
            // thumb_video is set only for videos (type 2). Null fields become JSON null through
            // str.
            return "{\"id\":" + str(id) + ",\"full_artist\":" + str(artist) + ",\"title\":" + str(title)
                    + ",\"rating\":" + str(rating()) + ",\"thumb_url\":" + str(thumb + "150.png")
                    + ",\"thumb_250\":" + str(thumb + "250.png") + ",\"thumb_512\":" + str(thumb + "512.png")
                    + ",\"download_url\":" + str(downloadUrl)
                    + ",\"short_url\":" + str((onMediahub() ? "http://bshre.example/" : "http://ddrip.example/") + id)
                    + ",\"itunes_url\":" + str(itunesUrl) + ",\"likes\":" + likes + ",\"dislikes\":" + dislikes
                    + ",\"views\":" + views + ",\"live_time\":" + liveTime + ",\"is_mixtape\":" + (type == 1 ? 1 : 0)
                    + ",\"type\":" + type + ",\"view_url\":" + str(viewUrl)
                    + ",\"thumb_video\":" + str(type == 2 ? thumb + "video.png" : null)
                    + ",\"is_youtube\":" + (youtube ? 1 : 0) + ",\"download_block\":" + (downloadBlock ? 1 : 0) + "}";
        }
    }

    private final List<Item> items = new ArrayList<>();

    static Catalogue load(Path file) throws IOException {
        Catalogue catalogue = new Catalogue();
        // One now for the whole load, so all items share the same day boundaries.
        ZonedDateTime now = ZonedDateTime.now(NEW_YORK);
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // -1 keeps trailing empty cells, so a row needs all 19 columns even when the last ones
            // are empty; fewer cells throw.
            String[] c = line.split("\t", -1);
            Item item = new Item();
            item.id = c[0];
            item.daysAgo = Integer.parseInt(c[1]);
            item.hour = Integer.parseInt(c[2]);
            item.type = Integer.parseInt(c[3]);
            item.youtube = "1".equals(c[4]);
            item.mixtape = none(c[5]);
            item.artist = c[6];
            item.title = c[7];
            item.likes = Integer.parseInt(c[8]);
            item.dislikes = Integer.parseInt(c[9]);
            item.viewsDay = Integer.parseInt(c[10]);
            item.viewsWeek = Integer.parseInt(c[11]);
            item.viewsMonth = Integer.parseInt(c[12]);
            item.views = Integer.parseInt(c[13]);
            item.downloadBlock = "1".equals(c[14]);
            item.fileKb = Integer.parseInt(c[15]);
            item.itunesUrl = none(c[16]);
            item.downloadUrl = none(c[17]);
            item.viewUrl = none(c[18]);
            catalogue.add(item, now);
        }
        // one song on each of the last 60 days, so that DD radio finds one whatever day it picks
        for (int d = 0; d < 60; d++) {
            Item item = new Item();
            // Ids 1000 to 1059. A file line with one of these ids would shadow the daily song,
            // since find returns the first match and file items come first.
            item.id = String.valueOf(1000 + d);
            item.daysAgo = d;
            item.hour = 12;
            item.artist = DAILY_ARTISTS[d % DAILY_ARTISTS.length];
            // Numbered backwards: today's song is No. 60, the one 59 days ago No. 1.
            item.title = "Daily Drop No. " + (60 - d);
            item.likes = d % 9;
            item.dislikes = d % 4;
            item.viewsDay = d == 0 ? 15 : 0;
            item.viewsWeek = d < 7 ? 10 + 3 * d : 0;
            item.viewsMonth = d < 30 ? 20 + (11 * d) % 50 : 0;
            item.views = 100 + (37 * d) % 300;
            item.fileKb = 24;
            catalogue.add(item, now);
        }
        return catalogue;
    }

    private void add(Item item, ZonedDateTime now) {
        if (item.downloadUrl == null) {
            // Default file under FILES by type: 0 gives .mp3, 1 gives .zip, any other type .mp4.
            item.downloadUrl = FILES + item.id + (item.type == 0 ? ".mp3" : item.type == 1 ? ".zip" : ".mp4");
        }
        if (item.viewUrl == null) {
            // A relative view URL, which viewPage reads as tracksite's.
            item.viewUrl = "/song/" + item.id + "/";
        }
        // hour (and a minute from the id) of that New York day; today only the part already past
        ZonedDateTime start = now.toLocalDate().minusDays(item.daysAgo).atStartOfDay(NEW_YORK);
        long from = start.toEpochSecond();
        long to = item.daysAgo == 0 ? now.toEpochSecond() : start.plusDays(1).toEpochSecond();
        // floorMod keeps the minute in 0..59 even for negative hash codes.
        long offset = item.hour * 3600L + Math.floorMod(item.id.hashCode(), 60) * 60L;
        // E.g. hour 12, minute 0, five days ago: from + 43200. Today at 9:00 the same item lands
        // at 43200 * 32400 / 86400 = 16200 s, 4:30, so no live time is in the future. A day with a
        // clock change is scaled to its real length.
        item.liveTime = from + offset * (to - from) / 86400;
        items.add(item);
    }

    /**
     * api/search3 and api/trending of tracksite (mixtape tracks live on mediahub only).
     * type: 0, 1, 2 or -1 (any); is_not_youtube=1 drops YouTube items. is_youtube=1 is only sent by the
     * latest-videos screen (with type -1): it is read as "the video feed, YouTube videos included", so it
     * keeps the videos (type 2), YouTube or plain; a strict "YouTube only" would hide the plain videos the
     * video player also plays, and "any type plus YouTube" would put songs on the videos screen.
     * Trending orders by 7 * views_day + views_week (today weighs a week), newest first on ties.
     */
    synchronized String search(Map<String, String> p, boolean trending) {
        String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int type = Integer.parseInt(p.getOrDefault("type", "-1"));
        // Without last_live_time there is no upper bound.
        long last = Long.parseLong(p.getOrDefault("last_live_time", String.valueOf(Long.MAX_VALUE)));
        long days = Long.parseLong(p.getOrDefault("limit_days", "0"));
        List<Item> found = new ArrayList<>();
        for (Item item : items) {
            // Mixtape tracks never match. limit_days counts back from last_live_time, not from
            // now: with days 2, L - 172800 < live time <= L.
            if (item.mixtape == null
                    && (type == -1 || item.type == type)
                    && !("1".equals(p.get("is_not_youtube")) && item.youtube)
                    && !("1".equals(p.get("is_youtube")) && item.type != 2)
                    && (!p.containsKey("id") || item.id.equals(p.get("id")))
                    && (item.artist.toLowerCase(Locale.ROOT).contains(q) || item.title.toLowerCase(Locale.ROOT).contains(q))
                    && item.liveTime <= last && (days <= 0 || item.liveTime > last - days * 86400)) {
                found.add(item);
            }
        }
        Comparator<Item> newest = Comparator.comparingLong((Item i) -> i.liveTime).reversed();
        Comparator<Item> order;
        // No search_type gives latest order without text and relevance with it. Unknown values
        // also fall back to newest first.
        String searchType = p.getOrDefault("search_type", q.isEmpty() ? "latest" : "relevance");
        if (trending) {
            // E.g. today's daily song: 7 * 15 + 10 = 115.
            order = descending(i -> 7L * i.viewsDay + i.viewsWeek);
        } else if ("popular".equals(searchType)) {
            order = descending(counter(p.getOrDefault("order", "views_attr DESC")));
        } else if ("rating".equals(searchType)) {
            // Share of likes in thousandths, e.g. 3 of 4 votes gives 750. max(1) keeps zero votes
            // at 0 instead of dividing by zero; equal shares go to more likes.
            order = descending(i -> i.likes * 1000L / Math.max(1, i.likes + i.dislikes)).thenComparing(descending(i -> i.likes));
        } else if ("relevance".equals(searchType)) {
            order = descending(i -> relevance(i, q)).thenComparing(descending(i -> i.views));
        } else {
            order = newest;
        }
        // Newest first breaks every tie left by the chosen order.
        found.sort(order.thenComparing(newest));
        // Trending gives at most 50 by default and other searches give everything. A limit of 0 or
        // less means no cut.
        int limit = Integer.parseInt(p.getOrDefault("limit", trending ? "50" : "0"));
        return answer(limit > 0 && found.size() > limit ? found.subList(0, limit) : found);
    }

    private static ToLongFunction<Item> counter(String order) {
        // Only the first word counts, so ASC and DESC sort alike, always descending. Unknown names
        // sort by all-time views.
        switch (order.split(" ")[0]) {
            case "views_day_attr":
                return i -> i.viewsDay;
            case "views_week_attr":
                return i -> i.viewsWeek;
            case "views_month_attr":
                return i -> i.viewsMonth;
            default:
                return i -> i.views;
        }
    }

    /** 2: artist or title starts with the text, 1: a word of them does, 0: it is only inside one. */
    private static long relevance(Item item, String q) {
        String artist = item.artist.toLowerCase(Locale.ROOT);
        String title = item.title.toLowerCase(Locale.ROOT);
        // An empty q starts every string and gives every item 2, so views decide.
        if (artist.startsWith(q) || title.startsWith(q)) {
            return 2;
        }
        return artist.contains(" " + q) || title.contains(" " + q) ? 1 : 0;
    }

    private static Comparator<Item> descending(ToLongFunction<Item> key) {
        return Comparator.comparingLong(key).reversed();
    }

    /** api/media?id= of tracksite and api/search2?id= of mediahub. */
    synchronized String byId(String id) {
        Item item = find(id);
        // An unknown id gives an empty return list, not null.
        return answer(item == null ? List.of() : List.of(item));
    }

    /** api/search2 of mediahub with id=&is_mixtape=1: the mixtape with that number. */
    synchronized String mixtape(String number) {
        List<Item> found = new ArrayList<>();
        for (Item item : items) {
            // Only mixtapes have a number, and a null number finds nothing.
            if (number != null && number.equals(item.mixtapeNumber())) {
                found.add(item);
            }
        }
        return answer(found);
    }

    /** api/search2 of mediahub with mixtape_id=: the tracks of the mixtape with that number, in track order. */
    synchronized String mixtapeTracks(String number) {
        List<Item> found = new ArrayList<>();
        for (Item mixtape : items) {
            if (number != null && number.equals(mixtape.mixtapeNumber())) {
                for (Item item : items) {
                    // Tracks name their mixtape by its id, not its number, and come in file order.
                    if (mixtape.id.equals(item.mixtape)) {
                        found.add(item);
                    }
                }
            }
        }
        return answer(found);
    }

    /** vote (tracksite), api/set (direct.mediahub): one more like or dislike. */
    synchronized String vote(String id, boolean like) {
        Item item = find(id);
        if (item == null) {
            // An unknown id gives null, unlike byId's empty list.
            return null;
        }
        if (like) {
            item.likes++;
        } else {
            item.dislikes++;
        }
        return answer(List.of(item));
    }

    /** site/countPlay?song= (mediahub). */
    synchronized String countPlay(String id) {
        Item item = find(id);
        if (item == null) {
            return null;
        }
        item.countView();
        return answer(List.of(item));
    }

    /** GET of an item's view_url (relative ones are on tracksite) counts a view; null when no item has it. */
    synchronized Item viewPage(String host, String path) {
        for (Item item : items) {
            URI view = URI.create(item.viewUrl);
            // A relative view_url counts as tracksite's. The first item whose host and path match
            // gets the view.
            String viewHost = view.getHost() == null ? "tracksite.example" : view.getHost();
            if (viewHost.equals(host) && view.getPath().equals(path)) {
                item.countView();
                return item;
            }
        }
        return null;
    }

    /** The item whose media file (download_url under /files/, or the stream of a YouTube video) is name. */
    synchronized Item file(String name) {
        for (Item item : items) {
            // YouTube items answer to their video id plus .mp4, others to download_url with the
            // FILES prefix removed.
            String own = item.youtube ? item.youtubeId() + ".mp4" : item.downloadUrl.replace(FILES, "");
            // fileKb 0 means there is no file to serve.
            if (own.equals(name) && item.fileKb > 0) {
                return item;
            }
        }
        return null;
    }

    synchronized Item youtube(String videoId) {
        for (Item item : items) {
            // A null id matches nothing.
            if (videoId != null && videoId.equals(item.youtubeId())) {
                return item;
            }
        }
        return null;
    }

    synchronized Item find(String id) {
        for (Item item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static String answer(List<Item> list) {
        StringBuilder sb = new StringBuilder("{\"return\":[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i > 0 ? "," : "").append(list.get(i).json());
        }
        return sb.append("]}").toString();
    }

    private static String none(String cell) {
        // An empty cell and "-" both mean no value.
        return cell.isEmpty() || "-".equals(cell) ? null : cell;
    }

    static String str(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
