package unnamed;

import android.content.Context;

import com.brabelor.famouschildrenaudiostories.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the content server's documents (the version/config document and the story list), keeps
 * the last copy of each in the app's files, and falls back to that copy, or for the story list to
 * the bundled asset, when the server can't be reached.
 */
public class ConfigLoader {

    static final String SONG_LIST_NAME = "SongList";

    Context context;
    String name;
    boolean fetchedFromServer;

    public ConfigLoader(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * The document at url, kept under the given name; the kept copy when the server fails, or
     * null when there is none.
     */
    public AdConfigResponse fetchRemote(String url, String name) {
        String json;
        try {
            json = download(url);
            write(name, json);
            fetchedFromServer = true;
        } catch (IOException e) {
            DebugLog.log(this.name, "server unavailable, using the kept " + name + ": " + e);
            fetchedFromServer = false;
            json = read(name);
        }
        return parse(json);
    }

    /**
     * True when the last fetchRemote got the document from the server, so a newer story list there
     * can be loaded; false again when loadSongList could not load that list.
     */
    public boolean isUpdateAllowed() {
        return fetchedFromServer;
    }

    /**
     * The story list from the server, kept for later runs; when the server fails or its list does
     * not parse, the kept list, else the bundled asset.
     */
    public AdConfigResponse loadSongList(String url, String assetName) {
        try {
            String json = download(url);
            AdConfigResponse songList = parse(json);
            write(SONG_LIST_NAME, json);
            return songList;
        } catch (IOException | JsonParseException e) {
            DebugLog.log(name, "story list unavailable: " + e);
            fetchedFromServer = false;
            String kept = read(SONG_LIST_NAME);
            return parse(kept != null ? kept : readAsset(assetName));
        }
    }

    /**
     * The story list kept from the server, else the bundled asset.
     */
    public AdConfigResponse loadLocal() {
        String kept = read(SONG_LIST_NAME);
        return parse(kept != null ? kept : readAsset(context.getString(R.string.Json_name_in_assets)));
    }

    AdConfigResponse parse(String json) {
        return json == null ? null : new Gson().fromJson(json, AdConfigResponse.class);
    }

    String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    File keptFile(String name) {
        return new File(context.getFilesDir(), name + ".json");
    }

    void write(String name, String json) throws IOException {
        FileOutputStream out = new FileOutputStream(keptFile(name));
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    String read(String name) {
        File file = keptFile(name);
        try {
            return file.exists() ? readAll(new FileInputStream(file)) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    String readAsset(String assetName) {
        try {
            return readAll(context.getAssets().open(assetName));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
