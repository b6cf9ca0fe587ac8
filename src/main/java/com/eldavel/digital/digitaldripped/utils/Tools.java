/*
 * Gathers static helpers used across the app: asynchronous image loading into an ImageView, date
 * math and day headers fixed to the America/New_York zone, string and file-name cleanup, default
 * SharedPreferences access, song sharing through a chooser of per-app intents, and launching video
 * playback. Date helpers take Unix seconds; getDateHeaderId returns milliseconds, and sortSongs
 * relies on it to group songs by day. The class keeps no mutable state of its own; shared state
 * lives in preferences and in MainActivity's songsPlayed counter.
 */
package com.eldavel.digital.digitaldripped.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.RegisterScreen;
import com.eldavel.digital.digitaldripped.VideoViewActivity;
import com.eldavel.digital.digitaldripped.fragments.BaseFragment;
import com.eldavel.digital.digitaldripped.lists.LatestVideosListViewAdapter;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnSongDetailsQueryComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;
import com.eldavel.digital.digitaldripped.player.PlayerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {
    /**
     * Intent extra key under which runVideoRun passes the current song's image bytes to the video
     * activity.
     */
    public static final String SHARE_BITMAP = "Bitmap";
    public static final String[] WRITE_EXTERNAL_STORAGE_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Starts a background download on each call; the view is filled later on the UI thread, or
     * left as is if loading fails.
     */
    public static void putImageFromUrlToImageView(ImageView iv, String url) {
        BitmapWorkerTask task = new BitmapWorkerTask(iv);
        task.execute(url);
    }

    /**
     * Downloads and decodes one image off the UI thread, holding the target view only weakly so a
     * pending task does not keep the view alive.
     */
    private static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String data;

        BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... urlString) {
            // Only the first URL passed to execute is used.
            data = urlString[0];
            Bitmap bitmap = null;

            try {
                URL url = new URL(data);
                try (InputStream in = (InputStream) url.getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result means the download or decode failed, and the view keeps its current
            // image.
            if (result != null) {
                if (imageViewReference != null) {
                    ImageView imageView = imageViewReference.get();        /*the view may have been collected in the meantime*/
                    if (imageView != null) {
                        imageView.setImageBitmap(result);
                    }
                }
            }
        }
    }

    /**
     * Sorts in place, newest day first; songs from the same New York day compare equal and, since
     * Collections.sort is stable, keep their relative order.
     */
    public static void sortSongs(List<Song> list) {
        Collections.sort(list, new Comparator<Song>() {
            public int compare(Song lhs, Song rhs) {
                long lDateSec = Tools.getDateHeaderId(lhs.liveTime);
                long rDateSec = Tools.getDateHeaderId(rhs.liveTime);
                // Comparing right against left gives descending order, so a song from today sorts
                // before one from yesterday.
                return (rDateSec < lDateSec) ? -1 : ((rDateSec > lDateSec) ? 1 : 0);
            }
        });
    }

    /**
     * Returns the last second of the given date's New York calendar day as Unix seconds: the date
     * is formatted to its day, then re-parsed with 23:59:59 appended. If parsing fails the current
     * time is returned instead.
     */
    public static long getDateBeforeInSeconds(Date date) {
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy.MMMM.dd", Locale.US);
        dateFormat1.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String currentDateZone = dateFormat1.format(date);
        Date currentDateZoneEndDay = new Date();

        try {
            DateFormat dateFormat2 = new SimpleDateFormat("yyyy.MMMM.dd HH:mm:ss", Locale.US);
            dateFormat2.setTimeZone(TimeZone.getTimeZone("America/New_York"));
            currentDateZoneEndDay = dateFormat2.parse(currentDateZone + " 23:59:59");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return currentDateZoneEndDay.getTime() / 1000;
    }

    /**
     * Takes Unix seconds and steps back exactly 86400 seconds, e.g. 172800 yields the Date at
     * 86400 seconds.
     */
    public static Date getDateBefore(long date) {
        long longResult = date - (long) 24 * 3600;

        Calendar c = Calendar.getInstance();
        // Calendar works in milliseconds, hence the multiplication by 1000.
        c.setTimeInMillis(longResult * 1000);
        return c.getTime();
    }

    /**
     * Replaces each listed character with an underscore, e.g. "AC/DC: Live?" becomes "AC_DC_
     * Live_"; a null name throws NullPointerException.
     */
    public static String getStorageFileName(String songName) {
        String[] reservedChars = {"|", "\\", "/", "?", "*", "<", "\"", ":", ">", ","};

        for (String reservedChar : reservedChars) {
            songName = songName.replace(reservedChar, "_");
        }

        return songName;
    }

    /**
     * Whitespace-only strings count as empty.
     */
    public static boolean isNullOrEmpty(String source) {
        return source == null || source.trim().equals("");
    }

    /**
     * Clears the skipped-registration flag before opening the registration screen, then finishes
     * the calling activity so Back does not return to it.
     */
    public static void startRegistrationActivity(Activity activity) {
        saveBoolDataInPreferences(Constants.REGISTRATION_SKIPPED, false, activity);
        Intent registrationIntent = new Intent(activity, RegisterScreen.class);
        activity.startActivity(registrationIntent);

        activity.finish();
    }

    /**
     * A placeholder row is marked by a null or blank song id in the last position; an empty list
     * never has one.
     */
    public static boolean isLastItemDummy(List<Song> songs) {
        return songs.size() > 0 && isNullOrEmpty(songs.get(songs.size() - 1).getSongId());
    }

    /**
     * Removes the last element without checking it, so call it only after isLastItemDummy returns
     * true; an empty list throws IndexOutOfBoundsException.
     */
    public static void removeDummyItem(List<Song> songs) {
        songs.remove(songs.size() - 1);
    }

    /**
     * Splits a duration into hours, minutes and seconds; hours appear only when nonzero, e.g.
     * 3725000 gives "1:02:05" and 65000 gives "01:05".
     */
    public static String getTimeString(long milliseconds) {
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) ((milliseconds % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((milliseconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Returns the digit run just before a trailing slash, or an empty string for null or
     * non-matching input.
     */
    public static String getNumberFromAlphabeticalString(String alphabeticalString) {
        if (alphabeticalString != null) {
            // matches() requires the whole string to end in digits followed by a slash, e.g.
            // "track12/" yields "12" while "track12" yields an empty string.
            Pattern pattern = Pattern.compile(".*?(\\d+)/");
            Matcher matcher = pattern.matcher(alphabeticalString);

            if (matcher.matches()) {
                return matcher.group(1);
            }
        }

        return "";
    }

    public static String getFileNameFromUrl(String url) {
        // URLUtil guesses from the URL alone, with no content disposition or MIME type.
        return URLUtil.guessFileName(url, null, null);
    }

    /**
     * Maps Unix seconds to the start of that date's New York day in milliseconds by formatting to
     * a long date and parsing it back, so every time on the same day gets the same id. If parsing
     * fails the current time in milliseconds is returned.
     */
    public static long getDateHeaderId(long date) {
        Calendar calendar = Calendar.getInstance();
        Date currentDayDate = calendar.getTime();
        currentDayDate.setTime(date * 1000L);

        // The long date format follows the device locale, and the same formatter parses its own
        // output.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String currentDateZone = dateFormat.format(currentDayDate);
        Date currentDateZoneEndDay = new Date();

        try {
            currentDateZoneEndDay = dateFormat.parse(currentDateZone);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return currentDateZoneEndDay.getTime();
    }

    /**
     * Builds a header of the weekday name, a comma and the long date, both in the New York zone,
     * from Unix seconds.
     */
    public static String getDateHeader(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date * 1000);
        Date newDate = c.getTime();

        // The weekday is fixed to US English while the date part uses the default locale.
        SimpleDateFormat sdf_ = new SimpleDateFormat("EEEE", Locale.US);
        sdf_.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String dayOfTheWeek = sdf_.format(newDate);

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String dateAsWORD = dateFormat.format(newDate);

        return dayOfTheWeek + ", " + dateAsWORD;
    }

    /**
     * True when both are null or both match after lowercasing and trimming; exactly one null gives
     * false.
     */
    public static boolean isEqualStrings(String firstString, String secondString) {
        return firstString == null && secondString == null ||
                firstString != null && secondString != null && firstString.toLowerCase().trim().equals(secondString.toLowerCase().trim());
    }

    /**
     * commit() writes synchronously on the calling thread, and its success flag is ignored.
     */
    public static void saveBoolDataInPreferences(String key, Boolean val, Context c) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        prefsEditor.putBoolean(key, val);
        prefsEditor.commit();
    }

    /**
     * The Boolean default is unboxed, so passing null throws NullPointerException.
     */
    public static Boolean getBoolDataFromPreferences(String key, Boolean defVal, Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean(key, defVal);
    }

    public static void saveDataInPreferences(String key, String val, Context c) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        prefsEditor.putString(key, val);
        prefsEditor.commit();
    }

    public static String getDataFromPreferences(String key, String defVal, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(key, defVal);
    }

    /**
     * Takes the bitmap from the view's drawable when there is one; the drawable is cast to
     * BitmapDrawable, so other drawable types throw ClassCastException.
     */
    public static void shareCurrentSong(Activity activity, Song currentSong, ImageView ivToBeSharedFrom) {
        Bitmap bitmap = null;

        if (ivToBeSharedFrom != null && ivToBeSharedFrom.getDrawable() != null) {
            bitmap = ((BitmapDrawable) ivToBeSharedFrom.getDrawable()).getBitmap();
        }

        shareCurrentSong(activity, currentSong, bitmap);
    }

    /**
     * Does nothing for a null song. Otherwise opens a chooser whose extra entries are one tailored
     * send intent per app that handles plain-text sharing, while an email package becomes the
     * target of the chooser's base intent.
     */
    public static void shareCurrentSong(Activity activity, Song currentSong, Bitmap shareBitmap) {
        if (currentSong != null) {
            // Body reads "Artist - Title shortURL via @DigitalEldavel", dropping the artist prefix
            // when blank; e.g. artist A, title B, URL u gives "A - B u via @DigitalEldavel".
            String shareBody = String.format("%s%s %s via @DigitalEldavel", isNullOrEmpty(currentSong.getArtist()) ? "" : currentSong.getArtist() + " - ", currentSong.getTitle(), currentSong.getShortURL());

            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            emailIntent.setType("text/plain");

            PackageManager pm = activity.getPackageManager();
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            Intent openInChooser = Intent.createChooser(emailIntent, "");
            // Finds every activity that accepts a plain-text send; the image MIME type is applied
            // per intent below only when a bitmap URI exists.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

            Uri bmpUri = null;

            if (shareBitmap != null) {
                bmpUri = ViewHelper.getLocalBitmapUri(shareBitmap);
            }

            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;

                // Email apps get the attachment and become the package of the base intent rather
                // than a labeled entry; if several match, the last one wins.
                if (packageName.contains("android.email")) {
                    if (bmpUri != null) {
                        emailIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        emailIntent.setType("image/jpeg");
                    }
                    emailIntent.setPackage(packageName);

                }
                else {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    if (bmpUri != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        intent.setType("image/jpeg");
                    }

                    // Twitter gets the body plus " RT!", Facebook gets only the short URL, others
                    // get the plain body; matching is by substring of the package name.
                    if (packageName.contains("twitter")) {
                        intent.putExtra(Intent.EXTRA_TEXT, shareBody + " RT!");
                    }
                    else if (packageName.contains("facebook")) {
                        intent.putExtra(Intent.EXTRA_TEXT, currentSong.getShortURL());
                    }
                    else {
                        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    }

                    // Label and icon come from the resolved activity so the chooser lists the
                    // entry as that app.
                    LabeledIntent li = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
                    intentList.add(li);
                }
            }

            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
            // EXTRA_INITIAL_INTENTS places the labeled intents at the front of the chooser's list.
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            activity.startActivity(openInChooser);
        }
    }

    /**
     * Derives a list item height from the screen width at a 1.77 ratio, e.g. 1080 pixels gives
     * 610, pushes it to the adapter if present and returns it.
     */
    public static int setColumnsMetricsBasedOnDisplay(Activity activity, LatestVideosListViewAdapter latestVideosAdapter) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        int adapterItemHeight = (int) (screenWidth * 1.0 / 1.77);

        if (latestVideosAdapter != null) {
            latestVideosAdapter.setItemHeight(adapterItemHeight);
        }

        return adapterItemHeight;
    }

    /**
     * Counts the play in MainActivity.songsPlayed before starting playback.
     */
    public static void runVideo(final BaseFragment fragment, final Song song, final MainActivity mainActivity, final LatestVideosListViewAdapter latestVideosAdapter, final ImageView ivImageOfCurrentSongPlayed) {
        MainActivity.songsPlayed++;

        runVideoRun(fragment, song, mainActivity, latestVideosAdapter, ivImageOfCurrentSongPlayed);
    }

    /**
     * Saves the fragment's scroll position, pauses the current song, sends a view-count request
     * whose reply is ignored, then starts VideoViewActivity. latestVideosAdapter must be non-null
     * because its items are read unconditionally.
     */
    private static void runVideoRun(final BaseFragment fragment, final Song song, final MainActivity mainActivity, final LatestVideosListViewAdapter latestVideosAdapter, final ImageView ivImageOfCurrentSongPlayed) {
        fragment.saveScrollPosition();

        PlayerHelper.pausePlayingSong(mainActivity, mainActivity.currentSong);

        NetworkSource.processSpecialQuery(mainActivity, SongQuery.updateViewsRequest(song), new OnSongDetailsQueryComplete() {
            @Override
            public void onComplete(Song song, VolleyError error) {
            }
        });

        Intent videoViewActivityIntent = new Intent(mainActivity, VideoViewActivity.class);
        videoViewActivityIntent.putExtra(Song.PLAYABLE_TYPE, song);
        // The items are copied into a new ArrayList, a serializable snapshot of the list at
        // launch.
        videoViewActivityIntent.putExtra(Song.PLAYABLE_LIST, new ArrayList(latestVideosAdapter.getItems()));

        if (ivImageOfCurrentSongPlayed != null) {
            // Image bytes are attached only when the helper returns some; otherwise the activity
            // gets no SHARE_BITMAP extra.
            byte[] byteArray = ViewHelper.getByteArrayFromImageView(ivImageOfCurrentSongPlayed);

            if (byteArray != null) {
                videoViewActivityIntent.putExtra(SHARE_BITMAP, byteArray);
            }
        }

        mainActivity.startActivity(videoViewActivityIntent);
    }

    /**
     * Runtime permissions exist from API 23, so true means permissions must be requested while the
     * app runs.
     */
    public static boolean shouldAskPermission() {
        return (Build.VERSION.SDK_INT > 22);
    }
}
