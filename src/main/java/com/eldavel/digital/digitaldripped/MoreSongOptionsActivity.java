/*
 * Presents a popup of actions for one song passed in as a Parcelable extra. Purchase and comments
 * open other activities directly, while stats, add-to-playlist and go-to-artist only set a result
 * code and finish so the calling activity carries them out. Download and share first request
 * external storage write permission when Tools says it is needed, and continue in
 * onRequestPermissionsResult. A download runs in an AsyncTask that streams the file into the
 * public Music folder and reports progress through a notification. The task also sets shared
 * fields, which onPostExecute reads to update the result views.
 */
package com.eldavel.digital.digitaldripped;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.model.UserData;
import com.eldavel.digital.digitaldripped.utils.Constants;
import com.eldavel.digital.digitaldripped.utils.Tools;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class MoreSongOptionsActivity extends AppCompatActivity {

    private static final String TAG = MoreSongOptionsActivity.class.getSimpleName();
    private static final String processId = Integer.toString(android.os.Process.myPid());
    /**
     * The two request codes let onRequestPermissionsResult tell whether a granted write permission
     * should resume a download or a share.
     */
    private static final int WRITE_STORAGE_REQUEST_CODE_DOWNLOAD = 200;
    private static final int WRITE_STORAGE_REQUEST_CODE_SHARE = 201;

    /**
     * Set once in onCreate from the intent extras; the menu listeners and the download task read
     * it afterwards.
     */
    private Song song;
    /**
     * Decoded from the optional SHARE_BITMAP byte array extra and handed to
     * Tools.shareCurrentSong; it stays null when the extra is absent.
     */
    private Bitmap currentSongBitmap;
    /**
     * Written by the download task and read on the UI thread by updateDownloadImages and
     * onPostExecute; onPreExecute resets it to false at the start of each download.
     */
    private boolean downloadSuccess = false;
    /**
     * Holds the path of the last file the task wrote. It stays empty until a write completes, and
     * onPostExecute shows it only when it is non-empty.
     */
    private String downloadFolder = "";

    /**
     * Both are created in startDownloadSong before the task starts, so the task's progress and
     * completion updates can post to the notification; each use checks them for null.
     */
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    /**
     * These are looked up only when the download entry is shown; otherwise they stay null and
     * updateDownloadImages skips them.
     */
    private ProgressBar downloadProgressBar;
    private View downloadResultSuccess;
    private View downloadResultError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_song_options);

        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }
        // A Song parcelable under Song.PLAYABLE_TYPE is expected. With it the song views and menu
        // listeners are filled in; without it the activity is finished.
        if (extras != null) {
            Song song = extras.getParcelable(Song.PLAYABLE_TYPE);
            if (song != null) {
                this.song = song;
                setSongFields();
                setMenuItemListeners();
            } else {
                this.finish();
            }
            // The optional SHARE_BITMAP extra carries encoded image bytes, which are decoded here
            // for use when the song is shared.
            byte[] b = extras.getByteArray(Tools.SHARE_BITMAP);
            if (b != null) {
                this.currentSongBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            }
        }

        // The empty listener makes the menu panel consume its own taps, while taps on
        // moreOptionsView, set up next, close the popup.
        View menuView = findViewById(R.id.moreOptionsMenu);
        if (menuView != null) {
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        View view = findViewById(R.id.moreOptionsView);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * The download entry is shown only when the song is not download-blocked and has a song URL,
     * and the purchase entry only when it has a purchase URL. A hidden entry's separator is hidden
     * with it. Each remaining entry gets a click listener that runs its action.
     */
    private void setMenuItemListeners() {
        View downloadView = findViewById(R.id.downloadWrapper);
        View afterDownloadSeparator = findViewById(R.id.afterDownloadSeparator);
        if (downloadView != null) {
            if (!song.isDownloadBlock() && !Tools.isNullOrEmpty(song.getSongURL())) {
                downloadView.setVisibility(View.VISIBLE);
                afterDownloadSeparator.setVisibility(View.VISIBLE);
                downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressbar);
                if (downloadProgressBar != null) {
                    // Tints the spinner's indeterminate drawable with progressBarColor using
                    // multiply blending.
                    downloadProgressBar.getIndeterminateDrawable().setColorFilter(
                            ContextCompat.getColor(this, R.color.progressBarColor), PorterDuff.Mode.MULTIPLY);
                }
                downloadResultSuccess = findViewById(R.id.downloadResultSuccess);
                downloadResultError = findViewById(R.id.downloadResultError);
                downloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadSong();
                    }
                });
            }
            else {
                downloadView.setVisibility(View.GONE);
                afterDownloadSeparator.setVisibility(View.GONE);
            }
        }

        View purchaseView = findViewById(R.id.purchaseWrapper);
        View afterPurchaseSeparator = findViewById(R.id.afterPurchaseSeparator);
        if (purchaseView != null && afterPurchaseSeparator != null) {
            if (Tools.isNullOrEmpty(song.getItunesURL())) {
                purchaseView.setVisibility(View.GONE);
                afterPurchaseSeparator.setVisibility(View.GONE);
            } else {
                purchaseView.setVisibility(View.VISIBLE);
                afterPurchaseSeparator.setVisibility(View.VISIBLE);
                purchaseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        purchaseViewSong();
                    }
                });
            }
        }

        View commentView = findViewById(R.id.commentWrapper);
        if (commentView != null) {
            commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    commentSong(song,MoreSongOptionsActivity.this);
                }
            });
        }

        View statsView = findViewById(R.id.statsWrapper);
        if (statsView != null) {
            statsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stats, add-to-playlist and go-to-artist do not act here; they return a
                    // result code to the starting activity and finish so that activity can react.
                    setResult(Constants.SHOW_STATS_RESULT, null);
                    finish();
                }
            });
        }

        View addToPlaylistView = findViewById(R.id.addToPlaylistWrapper);
        if (addToPlaylistView != null) {
            addToPlaylistView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adding to a playlist requires a logged-in user; otherwise the registration
                    // screen opens and this popup stays open.
                    if (UserData.getInstance().isUserLoggedIn(MoreSongOptionsActivity.this)) {
                        setResult(Constants.ADD_TO_PLAYLIST_RESULT, null);
                        finish();
                    }
                    else {
                        Tools.startRegistrationActivity(MoreSongOptionsActivity.this);
                    }
                }
            });
        }

        View goToArtistView = findViewById(R.id.goToArtistWrapper);
        if (goToArtistView != null) {
            goToArtistView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToArtist();
                }
            });
        }

        View shareView = findViewById(R.id.shareWrapper);
        if (shareView != null) {
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareSong();
                }
            });
        }
    }

    private void goToArtist() {
        this.setResult(Constants.GO_TO_ARTIST_RESULT);
        this.finish();
    }

    /**
     * Opens the song's purchase URL, taken from getItunesURL, in PurchaseWebViewActivity under
     * URL_TAG.
     */
    private void purchaseViewSong() {
        Intent intent = new Intent(MoreSongOptionsActivity.this, PurchaseWebViewActivity.class);
        intent.putExtra(PurchaseWebViewActivity.URL_TAG, song.getItunesURL());
        startActivity(intent);
    }

    /**
     * When Tools.shouldAskPermission() is true, sharing waits for the permission result under the
     * share request code. Otherwise it shares at once with the song and the decoded bitmap, which
     * may be null.
     */
    private void shareSong() {
        if (Tools.shouldAskPermission()) {
            requestPermissions(Tools.WRITE_EXTERNAL_STORAGE_PERMISSION, MoreSongOptionsActivity.WRITE_STORAGE_REQUEST_CODE_SHARE);
        }
        else {
            Tools.shareCurrentSong(this, song, currentSongBitmap);
        }
    }

    /**
     * Static so other activities can open the comments for a song. A song with a parent mixtape
     * uses the mixtape's song URL as the comment thread id. Any other song uses the site's base
     * address joined to its view URL.
     */
    public static void commentSong(Song song, Activity activity) {
        Intent intent = new Intent(activity, SongCommentsActivity.class);
        String text;

        if (song.getParentMixtape() != null) {
            text = song.getParentMixtape().getSongURL();
        }
        else {
            text = "http://songhub.example" + song.getViewURL();
        }

        intent.putExtra(SongCommentsActivity.DISQUS_THREAD_ID, text);
        activity.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(final int permsRequestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Only the first grant result is checked, and an empty array counts as denied. For a
        // download, a grant starts it; a denial shows the result views for the current
        // downloadSuccess, which is false unless an earlier download succeeded, plus a toast. For
        // a share, a grant shares and a denial only shows the toast.
        switch (permsRequestCode) {
            case WRITE_STORAGE_REQUEST_CODE_DOWNLOAD:
                boolean writeAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (writeAccepted) {
                    startDownloadSong();
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDownloadImages();
                            Toast.makeText(MoreSongOptionsActivity.this, "Permissions for write in external storage are not granted!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case WRITE_STORAGE_REQUEST_CODE_SHARE:
                writeAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (writeAccepted) {
                    Tools.shareCurrentSong(MoreSongOptionsActivity.this, song, currentSongBitmap);
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MoreSongOptionsActivity.this, "Permissions for write in external storage are not granted!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Uses the same permission gate as shareSong but with the download request code, so a later
     * grant resumes in startDownloadSong.
     */
    private void downloadSong() {
        if (Tools.shouldAskPermission()) {
            requestPermissions(Tools.WRITE_EXTERNAL_STORAGE_PERMISSION, MoreSongOptionsActivity.WRITE_STORAGE_REQUEST_CODE_DOWNLOAD);
        }
        else {
            startDownloadSong();
        }
    }

    /**
     * Builds the fallback local name from artist and title, passed through
     * Tools.getStorageFileName; doInBackground uses it when the URL path yields no usable name.
     * For example, artist "A" and title "B" give "A-B.mp3" before that call.
     */
    private void startDownloadSong() {
        String fullSongName = song.getArtist() + "-" + song.getTitle();
        String localFileName = fullSongName + ".mp3";
        localFileName = Tools.getStorageFileName(localFileName);

        mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (song != null && !Tools.isNullOrEmpty(song.getSongURL())) {
            try {
                // The builder is created before the task starts so that onProgressUpdate and
                // onPostExecute can post progress and the final state to it; any exception while
                // starting is only logged.
                mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setContentTitle(fullSongName)
                        .setContentText("Download in progress")
                        .setSmallIcon(R.drawable.play_song_popup_icon_download);
                new DownloadFileAsync().execute(song.getSongURL(), localFileName);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Loads the thumbnail through UrlImageViewHelper after swapping the ?thumb? token for
     * ?thumb_url?; a null thumbnail URL is passed through unchanged. Title and artist then fill
     * their text views.
     */
    private void setSongFields() {
        ImageView thumbImagePlayerView = (ImageView) findViewById(R.id.thumbImagePlayerView);
        if (thumbImagePlayerView != null && song != null) {
            String url = song.getThumbURL();
            if (song.getThumbURL() != null) {
                url = song.getThumbURL().replace("?thumb?","?thumb_url?");
            }
            UrlImageViewHelper.setUrlDrawable(thumbImagePlayerView, url);
        }

        TextView titleTextViewPlayerView = (TextView) findViewById(R.id.titleTextViewPlayerView);
        if (titleTextViewPlayerView != null) {
            titleTextViewPlayerView.setText(song.getTitle());
            titleTextViewPlayerView.setSelected(true);
        }

        TextView artistTextViewPlayerView = (TextView) findViewById(R.id.artistTextViewPlayerView);
        if (artistTextViewPlayerView != null) {
            artistTextViewPlayerView.setText(song.getArtist());
            artistTextViewPlayerView.setSelected(true);
        }
    }

    /**
     * Hides the spinner and shows exactly one of the success and error views according to
     * downloadSuccess; views missing from the layout are skipped.
     */
    private void updateDownloadImages() {
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
        if (downloadResultSuccess != null) {
            downloadResultSuccess.setVisibility(downloadSuccess ? View.VISIBLE : View.GONE);
        }
        if (downloadResultError != null) {
            downloadResultError.setVisibility(downloadSuccess ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * The task takes the song URL and the fallback file name as arguments. Its result is always
     * null, so the outcome travels through downloadSuccess and downloadFolder instead.
     */
    private class DownloadFileAsync extends AsyncTask<String, String, String> {

        /**
         * A fixed id makes every progress and completion post replace the same notification.
         */
        private int NOTIFICATION_ID = 93857;
        /**
         * Set in doInBackground to the target file and used in onPostExecute to build the
         * notification's view intent.
         */
        private File wholeFileName;

        /**
         * Runs on the UI thread before the background work: it shows the spinner and clears the
         * previous outcome.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (downloadProgressBar != null) {
                downloadProgressBar.setVisibility(View.VISIBLE);
            }
            downloadSuccess = false;
        }

        /**
         * Runs logcat -c to clear the log buffer before each download. The process is started but
         * not waited for, and an IOException is only logged.
         */
        private void clearLog() {
            try {
                new ProcessBuilder()
                        .command("logcat", "-c")
                        .redirectErrorStream(true)
                        .start();
            } catch (IOException e) {
                Log.e(TAG, "IOException while redirecting error stream");
            }
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                clearLog();
                String uriStr = Uri.parse(aurl[0]).buildUpon().build().toString();

                Log.d(TAG, "aurl = " + aurl[0]);

                // Takes the last path segment as the file name, stopping at a following '?' if
                // there is one. For example, ".../tracks/My Song.mp3?x=1" gives "My Song.mp3", and
                // a URL ending in '/' gives "".
                int startIndex = uriStr.lastIndexOf('/');
                int endIndex = uriStr.indexOf('?', startIndex);
                if (endIndex == -1) {
                    endIndex = uriStr.length();
                }
                String fileName = "";
                if (startIndex + 1 < uriStr.length()) {
                    fileName = uriStr.substring(startIndex + 1, endIndex);
                }

                Log.d(TAG, "fileName11 = " + fileName);

                // The name is URL-encoded with spaces as %20 rather than +, and every occurrence
                // of the raw name in the URL is replaced. For example, "My Song.mp3" becomes
                // "My%20Song.mp3".
                if (fileName.length() > 0) {
                    String encFileName = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");
                    uriStr = uriStr.replace(fileName, encFileName);
                }

                Log.d(TAG, "uriStr = " + uriStr);

                URL url = new URL(uriStr);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the server reports no length; the percent
                // computation below handles that case.
                int lengthOfFile = connection.getContentLength();
                Log.d(TAG, "lengthOfFile = " + lengthOfFile);
                InputStream input = null;
                // If opening the stream throws ArrayIndexOutOfBoundsException, the task ends with
                // downloadSuccess still false.
                try {
                    input = new BufferedInputStream(url.openStream());
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e(TAG, "Wrong url, cannot be openned");
                    return null;
                }
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC + "/DigitalEldavel");
                File nomedia = new File(downloadDir, ".nomedia");

                Log.d(TAG, "downloaddir = " + downloadDir);

                // The name from the URL is replaced by the fallback when it is empty, "stream" or
                // "mp3"; the unencoded name is the one used for the local file.
                if (fileName.length() <= 0 || fileName.equals("stream") || fileName.equals("mp3")) {
                    fileName = aurl[1];
                }

                Log.d(TAG, "fileName2 = " + fileName);

                // mkdirs also returns false when the folder already exists, so a false result is
                // only logged and the download continues.
                if (!downloadDir.mkdirs()) {
                    Log.e(TAG, "cannot create the dowload directory");
                }

                Log.d(TAG, "nomedia.exists = " + nomedia.exists());
                // A .nomedia file hides a folder from media scanning, so removing it lets the
                // downloaded tracks show up in media apps.
                if (nomedia.exists()) {
                    if (!nomedia.delete()) {
                        Log.e(TAG, "cannot delete the nomedia directory");
                    }
                }

                wholeFileName = new File(downloadDir, fileName);

                Log.d(TAG, "wholeFileName = " + wholeFileName);
                // An existing file is deleted and written again. If it exists and cannot be
                // deleted, the else branch marks the download successful without writing and
                // leaves downloadFolder unchanged, so no folder toast appears.
                if (!wholeFileName.exists() || wholeFileName.delete()) {

                    Log.d(TAG, "beforeCreateNewFile");
                    if (!wholeFileName.createNewFile()) {
                        Log.e(TAG, "cannot create file for dowload");
                    }

                    Log.d(TAG, "afterCreateNewFile");

                    OutputStream output = new FileOutputStream(wholeFileName);
                    byte data[] = new byte[1024];
                    long total = 0;
                    int lastPercent = -1;
                    int count = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // A percent is published only when it is a multiple of 25 and differs from
                        // the last one published. With length 4000, total 1000 gives 25 and is
                        // published, while total 1024 also gives 25 and is skipped. With an
                        // unknown length, percent stays -1, which is never a multiple of 25, so no
                        // progress is posted.
                        int percent = lengthOfFile > 0 ? (int) ((total * 100) / lengthOfFile) : lastPercent;
                        if (percent%25 == 0) {
                            if(percent != lastPercent) {
                                publishProgress("" + percent);
                                lastPercent = percent;
                            }
                        }
                        output.write(data, 0, count);
                    }

                    Log.d(TAG, "beforeFlush");
                    output.flush();

                    Log.d(TAG, "beforeClose");
                    output.close();
                    // Success and the path for the toast are recorded only after the output has
                    // been flushed and closed.
                    downloadSuccess = true;
                    downloadFolder = wholeFileName.toString();
                }
                else {
                    downloadSuccess = true;
                }
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        private void grabAndsendLogs() {
            try {
                String[] command = {"logcat", "-d"};
                Process process = Runtime.getRuntime().exec(command);
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                StringBuilder log = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (!Tools.isNullOrEmpty(line)) {
                        if (line.contains(MoreSongOptionsActivity.processId)) {
                            log.append(line);
                        }
                    }
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"devteam@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "dd logs");
                emailIntent.putExtra(Intent.EXTRA_TEXT, log.toString());
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(MoreSongOptionsActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(MoreSongOptionsActivity.this, "Exception: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Runs on the UI thread for each publishProgress call; the string is parsed back to an int
         * and shown as a determinate bar out of 100.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);

            if (mBuilder != null && mNotifyManager != null) {
                mBuilder.setProgress(100, Integer.parseInt(progress[0]), false);
                mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }

        /**
         * Runs on the UI thread after doInBackground. It updates the result views and shows the
         * folder toast only when a file was written. The notification then shows a final complete
         * or failed text, and setProgress(0, 0, false) removes its bar.
         */
        @Override
        protected void onPostExecute(String unused) {
            updateDownloadImages();
            if (downloadSuccess && !Tools.isNullOrEmpty(downloadFolder)) {
                Toast.makeText(MoreSongOptionsActivity.this, "Download Folder: \n" + downloadFolder, Toast.LENGTH_LONG).show();
            }
            if (mBuilder != null && mNotifyManager != null) {
                mBuilder.setContentText(downloadSuccess ? "Download complete" : "Download failed").setProgress(0, 0, false);
                try {
                    if (downloadSuccess) {
                        // On success, tapping the notification opens the file with ACTION_VIEW.
                        // The MIME type comes from the file extension; for example, "mp3" maps to
                        // "audio/mpeg".
                        Uri path = Uri.fromFile(this.wholeFileName);
                        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(path.toString());
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        notificationIntent.setDataAndType(Uri.fromFile(this.wholeFileName), mimeType);
                        PendingIntent contentIntent = PendingIntent.getActivity(
                                MoreSongOptionsActivity.this, 0, notificationIntent, 0);
                        mBuilder.setContentIntent(contentIntent);
                    }
                    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                } catch (Exception e) {
                    Log.e(TAG, "Error during download complete");
                }
            }
        }
    }
}
