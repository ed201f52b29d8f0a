/*
 * Holds a track's id, title and link, filled by Gson from the JSON keys Id, Title and Tlink, and
 * passed between Android components as a Parcelable.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Track implements Parcelable {

    @SerializedName("Id")
    int id;

    @SerializedName("Title")
    String title;

    @SerializedName("Tlink")
    String link;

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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    private void readFromParcel(Parcel in) {
        id = in.readInt();
        title = in.readString();
        link = in.readString();
    }

    /**
     * Rebuilds a Track from a parcel by creating an empty instance and reading the fields back;
     * the raw Creator type makes both overrides return Object and Object[].
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Track createTrack(Parcel in) {
            Track track = new Track();
            track.readFromParcel(in);
            return track;
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createTrack(source);
        }

        public Track[] createTrackArray(int size) {
            return new Track[size];
        }

        @Override
        public Object[] newArray(int size) {
            // Returns a null-filled array of the requested size for the platform to fill.
            return createTrackArray(size);
        }
    };

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Fields are written as id, title, link. Any reader must take them in that same order, as
     * readFromParcel does.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(link);
    }
}
