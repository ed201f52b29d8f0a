package unnamed;

import com.brabelor.famouschildrenaudiostories.parser.AndroidVersionCls;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The document the content server gives for both the version/config URL and the story list URL
 * (and the bundled asset): each carries the parts it needs.
 */
public class AdConfigResponse {

    @SerializedName("android")
    AndroidVersionCls androidVersion;

    @SerializedName("versions")
    ArrayList<ListVersion> versions;

    @SerializedName("banner")
    AdSlotConfig bannerSlot;

    @SerializedName("interstitial")
    AdSlotConfig interstitialSlot;

    @SerializedName("privacyurl")
    String privacyUrl;

    @SerializedName("songs")
    ArrayList<Song> songList;

    public AndroidVersionCls getAndroidVersion() {
        return androidVersion;
    }

    public ArrayList<ListVersion> getVersions() {
        return versions;
    }

    public AdSlotConfig getBannerSlot() {
        return bannerSlot;
    }

    public AdSlotConfig getInterstitialSlot() {
        return interstitialSlot;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public ArrayList<Song> getSongList() {
        return songList;
    }

    /**
     * The version of the story list; a higher one on the server means new stories.
     */
    public static class ListVersion {
        @SerializedName("version")
        float version;

        public float getVersion() {
            return version;
        }
    }
}
