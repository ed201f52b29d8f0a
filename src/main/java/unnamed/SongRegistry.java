/*
 * Holds the song and track lists in static fields shared process-wide; the singleton instance
 * carries no state. Getters return the stored list itself, so changes are seen by every caller,
 * and setters replace it.
 */
package unnamed;

import java.util.ArrayList;

public class SongRegistry {
    private static SongRegistry instance = new SongRegistry();

    public static SongRegistry getInstance() {
        return instance;
    }

    private SongRegistry() {
    }

    private static ArrayList<Song> songs = new ArrayList<>();

    public static ArrayList<Song> getSongs() {
        return songs;
    }

    public static void setSongs(ArrayList<Song> songs) {
        SongRegistry.songs = songs;
    }

    private static ArrayList<Track> tracks = new ArrayList<>();

    public static ArrayList<Track> getTracks() {
        return tracks;
    }

    public static void setTracks(ArrayList<Track> tracks) {
        SongRegistry.tracks = tracks;
    }


}
