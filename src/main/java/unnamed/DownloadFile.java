/*
 * A plain holder that DownloadDatabase.query fills from one table row, with nulls already turned
 * into "". The fields url and filePath are public because DownloadDatabase reads them directly.
 */
package unnamed;

/**
 * One row of the download table. Sizes are the stored strings; missing values read "".
 */
public class DownloadFile {
    public String url;
    public String filePath;
    String fileName;
    String totalSize;
    String downloadedSize;
    String status;
    String dateTime;

    /**
     * filePath comes last, after dateTime. All parameters are strings, so swapped arguments would
     * still compile and mix up fields.
     */
    public DownloadFile(String url, String fileName, String totalSize, String downloadedSize,
                        String status, String dateTime, String filePath) {
        this.url = url;
        this.fileName = fileName;
        this.totalSize = totalSize;
        this.downloadedSize = downloadedSize;
        this.status = status;
        this.dateTime = dateTime;
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * "1" when finished.
     */
    public String getStatus() {
        // Any value other than "1", including "", means the download has not finished.
        return status;
    }

    public String getDownloadedSize() {
        return downloadedSize;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public String getDateTime() {
        return dateTime;
    }
}
