/*
 * Displays a list handed in at construction without reloading it. getView reuses recycled rows,
 * parses the stored total-size string into a long and formats it with DownloadManager.formatBytes
 * next to the file name and stored date.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabelor.dm.DownloadManager;
import com.brabelor.dm.R;

import java.util.ArrayList;

/**
 * Rows of the folders tab: one file_list_item per finished file with its name, size and date.
 */
public class FileListAdapter extends BaseAdapter {
    Context context;
    ArrayList<DownloadFile> files;

    public FileListAdapter(Context context, ArrayList<DownloadFile> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        // A null list reads as empty, so the list view never calls getItem or getView.
        return files == null ? 0 : files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when there is no recycled row. attachToRoot is false, so the layout params
        // come from parent and the list view attaches the row itself.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.file_list_item, parent, false);
        }
        DownloadFile file = files.get(position);
        long size = 0;
        try {
            // Sizes are stored as text, so a row without TotalSize ("") throws here and size stays
            // 0.
            size = Long.parseLong(file.getTotalSize());
        } catch (NumberFormatException e) {
            // unknown size shows as 0 KB
        }
        ((TextView) row.findViewById(R.id.file_txt_name)).setText(file.getFileName());
        ((TextView) row.findViewById(R.id.file_txt_size)).setText(DownloadManager.formatBytes(size));
        ((TextView) row.findViewById(R.id.file_txt_date)).setText(file.getDateTime());
        return row;
    }
}
