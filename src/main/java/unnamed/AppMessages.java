package unnamed;

/**
 * Messages, preference keys and the app-wide ad and screen flags.
 */
public class AppMessages {

    public static final String NO_CONNECTION_MESSAGE = "No internet connection. Please connect and try again.";
    public static final String DOWNLOAD_BLOCKED_MESSAGE = "Downloads over the cellular network are turned off. Use Wi-Fi or allow cellular downloads in the download settings.";
    public static final String KEY_LAST_REGISTER = "LAST_REGISTER_TIME";

    public static String alertTitle = "Famous Children Audio Stories";

    /**
     * Set from the server's version/config document at start.
     */
    public static boolean BANNER_ENABLED;
    public static boolean INTERSTITIAL_ENABLED;
    public static boolean ADS_ENABLED;

    /**
     * Seconds between interstitials on the main screen, until the server gives its own.
     */
    public static int interstitialIntervalSeconds = 60;

    public static String defaultBannerId = "";
    public static String defaultInterstitialId = "";

    public static boolean isVideoScreenActive;

    public static String youtubeApiKey = "YOUR_YOUTUBE_API_KEY";
}
