package unnamed;

/**
 * Screen and download-panel sizes in pixels, set by DownloadManager.initScreenSize.
 */
public class ScreenMetrics {
    public static int screenWidth, screenHeight, popupWidth, popupHeight;
}
