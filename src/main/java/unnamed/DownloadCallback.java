/*
 * Five hooks through which a Downloader reports its status, percent progress by url, each finished
 * chunk, speed updates and being added.
 */
package unnamed;

import com.brabelor.dm.Downloader;

/**
 * What a Downloader reports to its manager.
 */
public interface DownloadCallback {

    void onStatusChanged(Downloader.DownloadStatus status, Downloader downloader);

    void onProgressChanged(int percent, String url);

    void onChunkDownloaded(Downloader downloader);

    void onSpeedUpdated();

    void onDownloadAdded(Downloader downloader);
}
