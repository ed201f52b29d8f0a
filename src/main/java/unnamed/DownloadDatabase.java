package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabelor.dm.Downloader;

import java.util.ArrayList;

/**
 * The download manager's SQLite store: one row per download, keyed by url, with the
 * Downloader.KEY_* columns (all TEXT), and the three settings as "true"/"false". Every instance
 * shares one SQLiteOpenHelper per application, opened lazily, so instances made without open()
 * (Downloader, DownloadManager.getStatus) work too and all threads use the same connection.
 */
public class DownloadDatabase {

    static final String DATABASE_NAME = "downloads.db";
    static final String TABLE_DOWNLOADS = "Downloads";
    static final String TABLE_SETTINGS = "Settings";
    static final String KEY_NAME = "Name";
    static final String KEY_VALUE = "Value";
    static final String AUTO_START = "AutoStart";
    static final String DOWNLOAD_OVER_CELLULAR = "DownloadOverCellular";
    static final String BACKGROUND_DOWNLOAD = "BackgroundDownload";

    private static Helper sharedHelper;
    private final Helper helper;

    public DownloadDatabase(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (DownloadDatabase.class) {
            // A new application (a new Robolectric test, for example) gets its own helper.
            if (sharedHelper == null || sharedHelper.context != app) {
                sharedHelper = new Helper(app);
            }
            helper = sharedHelper;
        }
    }

    /**
     * Nothing to do: the database is opened on first use.
     */
    public DownloadDatabase open() {
        return this;
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * Insert-or-replace: Downloader calls this at every start and resume, resetting the row to
     * unfinished. DateTime is set to now; it is rewritten when the download completes.
     */
    public void insertDownload(String fileName, String url, String totalSize, String downloadedSize,
                               String status, String showInDownloadList, String sdCardPath) {
        ContentValues values = new ContentValues();
        values.put(Downloader.KEY_URL, url);
        values.put(Downloader.KEY_FILE_NAME, fileName);
        values.put(Downloader.KEY_TOTAL_SIZE, totalSize);
        values.put(Downloader.KEY_DOWNLOADED_SIZE, downloadedSize);
        values.put(Downloader.KEY_STATUS, status);
        values.put(Downloader.KEY_DATE_TIME, Downloader.getCurrentDateTime());
        values.put(Downloader.KEY_SDCARD_PATH, sdCardPath);
        values.put(Downloader.KEY_SHOW_IN_DOWNLOAD_LIST, showInDownloadList);
        db().insertWithOnConflict(TABLE_DOWNLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Sets one column (a Downloader.KEY_* name) of the url's row; no row, no change.
     */
    public void updateField(String column, String value, String url) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db().update(TABLE_DOWNLOADS, values, Downloader.KEY_URL + "=?", new String[] { url });
    }

    public void deleteDownload(String url) {
        db().delete(TABLE_DOWNLOADS, Downloader.KEY_URL + "=?", new String[] { url });
    }

    /**
     * The url's row, or null when there is none.
     */
    public DownloadFile getDownload(String url) {
        ArrayList<DownloadFile> files = query(Downloader.KEY_URL + "=?", new String[] { url });
        return files.isEmpty() ? null : files.get(0);
    }

    public ArrayList<DownloadFile> getAllFiles() {
        return query(null, null);
    }

    /**
     * Finished files still shown in the folders tab (Clear All sets ShowInDownloadList to "0").
     */
    public ArrayList<DownloadFile> getListedFiles() {
        return query(Downloader.KEY_STATUS + "=? AND " + Downloader.KEY_SHOW_IN_DOWNLOAD_LIST + "=?",
                new String[] { "1", "1" });
    }

    /**
     * Urls of unfinished downloads (Status not "1").
     */
    public ArrayList<String> getSavedUrls() {
        ArrayList<String> urls = new ArrayList<String>();
        for (DownloadFile file : query("IFNULL(" + Downloader.KEY_STATUS + ",'')<>?", new String[] { "1" })) {
            urls.add(file.url);
        }
        return urls;
    }

    /**
     * Urls of unfinished downloads, restored as downloads at the next start.
     */
    public String[] getPendingUrls() {
        ArrayList<String> urls = getSavedUrls();
        return urls.toArray(new String[urls.size()]);
    }

    /**
     * The download's state as DownloadManager reads it: "" when there is no row, "1" when the
     * download finished (Status "1"), "0" while it is unfinished. It is derived from Status, not
     * from the ShowInDownloadList column, so Clear All (which sets that column to "0") only hides
     * finished files from the folders list and does not make them read as in progress; a cancel
     * deletes the row, so the url reads "" again.
     */
    public String getDownloadState(String url) {
        DownloadFile file = getDownload(url);
        if (file == null) {
            return "";
        }
        return "1".equals(file.getStatus()) ? "1" : "0";
    }

    /**
     * The SDCardPath of the url's row, "" when there is none.
     */
    public String getFilePath(String url) {
        DownloadFile file = getDownload(url);
        return file == null ? "" : file.filePath;
    }

    public String getAutoStart() {
        return getSetting(AUTO_START);
    }

    public void setAutoStart(String value) {
        setSetting(AUTO_START, value);
    }

    public String getDownloadOverCellular() {
        return getSetting(DOWNLOAD_OVER_CELLULAR);
    }

    public void setDownloadOverCellular(String value) {
        setSetting(DOWNLOAD_OVER_CELLULAR, value);
    }

    public String getBackgroundDownload() {
        return getSetting(BACKGROUND_DOWNLOAD);
    }

    public void setBackgroundDownload(String value) {
        setSetting(BACKGROUND_DOWNLOAD, value);
    }

    /**
     * A setting never stored reads "true".
     */
    String getSetting(String name) {
        Cursor c = db().query(TABLE_SETTINGS, new String[] { KEY_VALUE }, KEY_NAME + "=?",
                new String[] { name }, null, null, null);
        try {
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "true";
        } finally {
            c.close();
        }
    }

    void setSetting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_VALUE, value);
        db().insertWithOnConflict(TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private ArrayList<DownloadFile> query(String selection, String[] args) {
        ArrayList<DownloadFile> files = new ArrayList<DownloadFile>();
        Cursor c = db().query(TABLE_DOWNLOADS, null, selection, args, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                files.add(new DownloadFile(text(c, Downloader.KEY_URL), text(c, Downloader.KEY_FILE_NAME),
                        text(c, Downloader.KEY_TOTAL_SIZE), text(c, Downloader.KEY_DOWNLOADED_SIZE),
                        text(c, Downloader.KEY_STATUS), text(c, Downloader.KEY_DATE_TIME),
                        text(c, Downloader.KEY_SDCARD_PATH)));
            }
        } finally {
            c.close();
        }
        return files;
    }

    private static String text(Cursor c, String column) {
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    static class Helper extends SQLiteOpenHelper {
        final Context context;

        Helper(Context context) {
            super(context, DATABASE_NAME, null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " (" + Downloader.KEY_URL + " TEXT PRIMARY KEY, "
                    + Downloader.KEY_FILE_NAME + " TEXT, " + Downloader.KEY_TOTAL_SIZE + " TEXT, "
                    + Downloader.KEY_DOWNLOADED_SIZE + " TEXT, " + Downloader.KEY_STATUS + " TEXT, "
                    + Downloader.KEY_DATE_TIME + " TEXT, " + Downloader.KEY_SDCARD_PATH + " TEXT, "
                    + Downloader.KEY_SHOW_IN_DOWNLOAD_LIST + " TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (" + KEY_NAME + " TEXT PRIMARY KEY, "
                    + KEY_VALUE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
