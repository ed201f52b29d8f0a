/*
 * Maps a favourite song to the TopBollywoodCovers table through ORMLite, each annotated field
 * stored in the column named by its matching constant. The adapters build one by copying a
 * displayed song's fields through the setters and hand it to FavouriteDao to create or delete;
 * ORMLite uses the implicit no-argument constructor when it reads rows back.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TopBollywoodCovers")
public class FavouriteSong {

    /**
     * Column names the annotations refer to; they are the stored names, so changing one points its
     * field at a different column.
     */
    public static final String COLUMN_ID = "Id";
    public static final String COLUMN_TITLE = "Title";
    public static final String COLUMN_ALBUM = "Album";
    public static final String COLUMN_TLINK = "Tlink";
    public static final String COLUMN_ARTIST = "Artist";
    public static final String COLUMN_COMPOSER = "Composer";
    public static final String COLUMN_SLINK = "SLink";
    public static final String COLUMN_DURA = "Dura";
    public static final String COLUMN_LYRICS = "Lyrics";

    @DatabaseField(columnName = COLUMN_ID)
    int id;

    @DatabaseField(columnName = COLUMN_ALBUM)
    String album;

    @DatabaseField(columnName = COLUMN_TITLE)
    String title;

    @DatabaseField(columnName = COLUMN_ARTIST)
    String artist;

    /**
     * The thumbnail link is kept in the Tlink column, and the adapters load it as the row image.
     */
    @DatabaseField(columnName = COLUMN_TLINK)
    String link;

    @DatabaseField(columnName = COLUMN_COMPOSER)
    String composer;

    /**
     * The slink value is the key the adapters use for favourite lookups, download status and
     * progress.
     */
    @DatabaseField(columnName = COLUMN_SLINK)
    String slink;

    @DatabaseField(columnName = COLUMN_DURA)
    String duration;

    /**
     * Lyrics are copied by the adapters when a favourite is made, unlike composer and duration.
     */
    @DatabaseField(columnName = COLUMN_LYRICS)
    String lyrics;

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getComposer() {
        return composer;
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

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
}
