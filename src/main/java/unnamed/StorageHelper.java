package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded stories are saved.
 */
public class StorageHelper {
    Context context;

    public StorageHelper(Context context) {
        this.context = context;
    }

    /**
     * The "stories" folder under the app's external files folder (its internal files folder when
     * there is no external storage), created if missing. The path has no trailing separator.
     */
    public String getDownloadPath() {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, "stories");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }
}
