package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * One ad slot of the version/config document: whether it is on ("true"/"false"), its ad unit id
 * and, for interstitials, the seconds between two of them.
 */
public class AdSlotConfig {

    @SerializedName("enabled")
    String enabled;

    @SerializedName("adid")
    String adId;

    @SerializedName("interval")
    int intervalSeconds;

    public String getEnabled() {
        return enabled;
    }

    public String getAdId() {
        return adId;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }
}
