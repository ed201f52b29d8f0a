/*
 * Holds one story's fields as Gson fills them from the JSON keys named in the annotations, and
 * carries them between screens as a Parcel. Writing and reading are two halves of one format:
 * writeToParcel puts out id as an int and then eight strings, and the Parcel constructor takes
 * them back in the same sequence. CREATOR is how the platform rebuilds a Song, or an array of
 * them, from that Parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A story of the list, read by Gson with the same keys as FavouriteSong's columns. Parcelable, so
 * SongScreen receives the downloaded stories as an ArrayList extra.
 */
public class Song implements Parcelable {

    @SerializedName("Id")
    int id;

    @SerializedName("Title")
    String title;

    @SerializedName("Album")
    String album;

    @SerializedName("Tlink")
    String link;

    @SerializedName("Artist")
    String artist;

    @SerializedName("Composer")
    String composer;

    /**
     * The audio file's address, and the key its download is kept under.
     */
    @SerializedName("SLink")
    String slink;

    @SerializedName("Dura")
    String duration;

    /**
     * The story's text, shown as HTML on the story screen.
     */
    @SerializedName("Lyrics")
    String lyrics;

    /**
     * Gson calls a no-argument constructor when one exists, so any key missing from the JSON
     * leaves its field at the Java default: id 0, strings null.
     */
    public Song() {
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    public Song(Parcel in) {
        // id is the only int in the format; reading it with readString, or in another position,
        // would shift every field after it.
        id = in.readInt();
        title = in.readString();
        album = in.readString();
        link = in.readString();
        artist = in.readString();
        composer = in.readString();
        slink = in.readString();
        duration = in.readString();
        lyrics = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getSlink() {
        return slink;
    }

    public void setSlink(String slink) {
        this.slink = slink;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    /**
     * The platform looks up a public static field named CREATOR on the class, so the name and
     * modifiers must stay as they are.
     */
    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written here and read in the constructor at the same position, or
        // every later field comes back shifted.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(link);
        dest.writeString(artist);
        dest.writeString(composer);
        dest.writeString(slink);
        dest.writeString(duration);
        dest.writeString(lyrics);
    }
}
