package unnamed;

import com.brabelor.famouschildrenaudiostories.R;

/**
 * The app's R values for the resources the download manager (com.brabelor.dm) and
 * FileListAdapter use, which they name only through this class.
 */
public class ResourceIds {
    public static class LayoutIds {
        public static final int download_view = R.layout.download_view;
        public static final int dynamic_layout_design = R.layout.dynamic_layout_design;
        public static final int file_list_item = R.layout.file_list_item;
        public static final int folder_details = R.layout.folder_details;
        public static final int home_details = R.layout.home_details;
        public static final int settings_details = R.layout.settings_details;
        public static final int stats_details = R.layout.stats_details;
        public static final int tab_window = R.layout.tab_window;
    }

    public static class ViewIds {
        public static final int CircularProgressBarView = R.id.CircularProgressBarView;
        public static final int DragableParentView = R.id.DragableParentView;
        public static final int MainLayoutParentView = R.id.MainLayoutParentView;
        public static final int download_btn_close = R.id.download_btn_close;
        public static final int download_btn_pause = R.id.download_btn_pause;
        public static final int download_progressBar = R.id.download_progressBar;
        public static final int download_txt_CompletedSize = R.id.download_txt_CompletedSize;
        public static final int download_txt_Percentage = R.id.download_txt_Percentage;
        public static final int download_txt_status = R.id.download_txt_status;
        public static final int download_txt_title = R.id.download_txt_title;
        public static final int file_txt_date = R.id.file_txt_date;
        public static final int file_txt_name = R.id.file_txt_name;
        public static final int file_txt_size = R.id.file_txt_size;
        public static final int netstats_txt_current = R.id.netstats_txt_current;
        public static final int netstats_txt_currentspeed = R.id.netstats_txt_currentspeed;
        public static final int netstats_txt_speedvalue = R.id.netstats_txt_speedvalue;
        public static final int netstats_txt_totaldownload = R.id.netstats_txt_totaldownload;
        public static final int setting_chk_autostart = R.id.setting_chk_autostart;
        public static final int setting_chk_background = R.id.setting_chk_background;
        public static final int setting_chk_overcellular = R.id.setting_chk_overcellular;
        public static final int xbtnPauseResume = R.id.xbtnPauseResume;
        public static final int xbtn_minimise = R.id.xbtn_minimise;
        public static final int ximgvwFolder = R.id.ximgvwFolder;
        public static final int ximgvwHome = R.id.ximgvwHome;
        public static final int ximgvwSettings = R.id.ximgvwSettings;
        public static final int ximgvwStats = R.id.ximgvwStats;
        public static final int xlinlayDetails = R.id.xlinlayDetails;
        public static final int xlinlayFolders = R.id.xlinlayFolders;
        public static final int xlinlayHome = R.id.xlinlayHome;
        public static final int xlinlayScrollView = R.id.xlinlayScrollView;
        public static final int xlinlaySettings = R.id.xlinlaySettings;
        public static final int xlinlayStats = R.id.xlinlayStats;
        public static final int xlistFiles = R.id.xlistFiles;
        public static final int xrellayDMLayout = R.id.xrellayDMLayout;
        public static final int xtxtDownlodManagerNotification = R.id.xtxtDownlodManagerNotification;
        public static final int xtxtvwClearAllDownloads = R.id.xtxtvwClearAllDownloads;
    }

    public static class DrawableIds {
        public static final int folder = R.drawable.folder;
        public static final int folder_blue_hover = R.drawable.folder_blue_hover;
        public static final int home = R.drawable.home;
        public static final int home_blue_hover = R.drawable.home_blue_hover;
        public static final int pause_icon = R.drawable.pause_icon;
        public static final int resume_icon = R.drawable.resume_icon;
        public static final int setting_blue_hover = R.drawable.setting_blue_hover;
        public static final int settings = R.drawable.settings;
        public static final int stats = R.drawable.stats;
        public static final int stats_blue_hover = R.drawable.stats_blue_hover;
    }

    public static class StringIds {
        public static final int app_name = R.string.app_name;
    }

    public static class StyleableIds {
        public static final int[] CircularProgressBar = R.styleable.CircularProgressBar;
        public static final int CircularProgressBar_barcolor = R.styleable.CircularProgressBar_barcolor;
        public static final int CircularProgressBar_end_angle = R.styleable.CircularProgressBar_end_angle;
        public static final int CircularProgressBar_init_position = R.styleable.CircularProgressBar_init_position;
        public static final int CircularProgressBar_max = R.styleable.CircularProgressBar_max;
        public static final int CircularProgressBar_pointer_color = R.styleable.CircularProgressBar_pointer_color;
        public static final int CircularProgressBar_pointer_size = R.styleable.CircularProgressBar_pointer_size;
        public static final int CircularProgressBar_show_text = R.styleable.CircularProgressBar_show_text;
        public static final int CircularProgressBar_start_angle = R.styleable.CircularProgressBar_start_angle;
        public static final int CircularProgressBar_text_color = R.styleable.CircularProgressBar_text_color;
        public static final int CircularProgressBar_text_size = R.styleable.CircularProgressBar_text_size;
        public static final int CircularProgressBar_wheel_active_color = R.styleable.CircularProgressBar_wheel_active_color;
        public static final int CircularProgressBar_wheel_size = R.styleable.CircularProgressBar_wheel_size;
        public static final int CircularProgressBar_wheel_unactive_color = R.styleable.CircularProgressBar_wheel_unactive_color;
    }
}
