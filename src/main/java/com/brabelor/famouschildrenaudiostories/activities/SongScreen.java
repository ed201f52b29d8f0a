/*
 * Plays downloaded children's audio stories one at a time and shows each story's lyrics as a page
 * in a ViewPager. The launching intent supplies the story list and a starting index. Page
 * selection, the next and previous buttons and story completion all change currentIndex through
 * nextIndex or previousIndex, which skip stories the shared download manager does not report as
 * complete. Each path then either moves the pager or calls playCurrent. playCurrent prepares a
 * MediaPlayer asynchronously, and onPrepared starts it. From then on, updateProgress reposts a
 * handler message every second to refresh the seek bar and elapsed time while audio plays. The
 * player, the index and the current title sit in static fields shared across instances of this
 * screen.
 */
package com.brabelor.famouschildrenaudiostories.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brabelor.dm.DownloadManager;
import com.brabelor.famouschildrenaudiostories.R;
import com.brabelor.rateus.AnalyticsHelper;

import java.io.IOException;
import java.util.ArrayList;

import unnamed.Song;
import unnamed.DebugLog;
import unnamed.AppHelper;

/**
 * The activity is its own listener for player preparation, completion and errors, for pager page
 * changes, for button clicks and for seek bar drags.
 */
public class SongScreen extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, ViewPager.OnPageChangeListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * The one player in use. playCurrent releases and replaces it, and resetPlayer returns it to
     * idle.
     */
    public static MediaPlayer mediaPlayer;
    public static boolean isActive;
    /**
     * Index into songs of the story being played or selected. It stays -1 until onCreate sets it
     * from the intent.
     */
    public static int currentIndex = -1;
    public static boolean goingHome;
    /**
     * Index requested by the launching intent. onNewIntent updates it, and onPageSelected reads it
     * when savedState is set.
     */
    static int startIndex;
    static String currentSource = "";
    public static ImageView playPauseButton;
    /**
     * Title of the last story handled by playCurrent. playCurrent compares it with the selected
     * story to decide whether an already playing player can be kept.
     */
    public static String currentTitle;
    private static int sessionCounter;
    ImageView playButton;
    ImageView stopButton;
    ImageView nextButton;
    ImageView previousButton;
    ImageView repeatButton;
    ImageView shareButton;
    ImageView aboutButton;
    /**
     * Length of the loaded story in milliseconds. It is also the seek bar maximum, so seek bar
     * progress is in milliseconds.
     */
    int duration = 0;
    TextView startTimeText;
    TextView endTimeText;
    String currentTimeText = "00 : 00";
    String labelText = "";
    int tabSelected = 0;
    /**
     * Replaced by the "AUDIO" extra when the intent has one; otherwise the list stays empty.
     */
    ArrayList<Song> songs = new ArrayList<Song>();
    String songListAction = "com.brabelor.5050NurseryRhymesStories.SONG_LIST";
    String appTitle = "Famous Children Audio Stories";
    ImageView placeHolderImage;
    ImageView spareImage;
    TextView titleText;
    SeekBar seekBar;
    IntentFilter intentfilter = null;
    Context context;
    String suffix = ".a";
    String statusText = "";
    String pathText = "";
    ViewPager pager;

    int pageWidth, pageHeight;
    Intent launchIntent;
    Bundle savedState;
    int textSize;

    Typeface typeface;

    Boolean autoPlay = false;
    Boolean repeatEnabled = false;
    /**
     * True from onPrepared until resetPlayer or onCompletion clears it. While it is true, the play
     * button resumes the paused player instead of preparing the story again.
     */
    Boolean prepared = false;
    /**
     * Set by the stop button and cleared when play is pressed. It makes the next play press
     * prepare the story from the start.
     */
    Boolean stoppedByUser = false;

    /**
     * Last playback position read from the player, in milliseconds.
     */
    int currentPosition = 0;
    int savedPosition = 0;


    /**
     * updateProgress posts message 0 one second ahead. This handler calls updateProgress again
     * only while the player is playing, so the once-a-second refresh ends by itself when playback
     * pauses or stops.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    updateProgress();
                }
            }
        }
    };
    AppHelper appHelper;
    /**
     * True when the index came from a page change. playCurrent then discards a playing player even
     * if the title matches.
     */
    boolean pageChanging = false;
    private int unusedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_play);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        isActive = true;

        intentfilter = new IntentFilter();
        intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        appHelper = new AppHelper(this);

        if (getIntent().hasExtra("AUDIO")) {
            songs = getIntent().getParcelableArrayListExtra("AUDIO");
        }
        // The requested index becomes both the start index and the current index. Without the
        // extra, both are 0.
        if (getIntent().hasExtra("index")) {
            int index = getIntent().getExtras().getInt("index");
            startIndex = index;
            currentIndex = index;
        } else {
            startIndex = 0;
            currentIndex = startIndex;
        }
        // setupViews also starts playback of currentIndex, so the views must be found before any
        // player callback can touch them.
        setupViews();
        setupAdBanner();

    }

    /**
     * Puts a smart banner into the adviewVMax layout. The ad unit ID is read from appHelper's
     * stored "ADMOB_BANNER_ID", with the string resource as the default. The listener shows the
     * layout once an ad loads, hides it on failure, and reports each ad event to analytics.
     */
    private void setupAdBanner() {
        final AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(appHelper.getString("ADMOB_BANNER_ID", getString(R.string.admob_banner)));
        Log.d("AdMob Banner", "Loading Banner " + appHelper.getString("ADMOB_BANNER_ID", ""));

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adviewVMax);
        adLayout.removeAllViews();
        adLayout.addView(adView);

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        AdRequest adRequest = builder
                .tagForChildDirectedTreatment(true)
                .build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
                adLayout.setVisibility(View.VISIBLE);
                trackEvent("Home Screen Banner Ad Shown", "Home Screen Banner Ad Shown", "Home Screen Banner Ad Shown", null);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                trackEvent("Home Screen Banner Ad Opened", "Home Screen Banner Ad Opened", "Home Screen Banner Ad Opened", null);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                trackEvent("Home Screen Banner Ad Closed", "Home Screen Banner Ad Closed", "Home Screen Banner Ad Closed", null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
                adLayout.setVisibility(View.GONE);
                trackEvent("Home Screen Banner Ad FailedToLoad", "Home Screen Banner Ad FailedToLoad", "Home Screen Banner Ad FailedToLoad", null);
            }

        });
        adView.loadAd(adRequest);
    }

    /**
     * Finds the views and attaches listeners, then builds the pager and plays the current story.
     * Any exception from the pager setup or from playCurrent is printed and swallowed, which
     * leaves the screen without playback.
     */
    private void setupViews() {
        // getDimension returns pixels. The value is truncated to an int.
        textSize = (int) getResources().getDimension(R.dimen.text_size);
        // Loaded once from assets and applied to the title and to every lyrics page.
        typeface = Typeface.createFromAsset(getAssets(), "corbel.ttf");
        seekBar = (SeekBar) findViewById(R.id.seekBar1);

        nextButton = (ImageView) findViewById(R.id.nextsong);
        previousButton = (ImageView) findViewById(R.id.previousong);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        startTimeText = (TextView) findViewById(R.id.xstarttimer);
        endTimeText = (TextView) findViewById(R.id.xendtimer);
        titleText = (TextView) findViewById(R.id.xrhymesheadeing);
        repeatButton = (ImageView) findViewById(R.id.xbtnrepet);

        repeatButton.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(this);
        playPauseButton = (ImageView) findViewById(R.id.imgbtnplypause);

        playPauseButton.setOnClickListener(this);

        stopButton = (ImageView) findViewById(R.id.imgbtnstop);
        stopButton.setOnClickListener(this);

        aboutButton = (ImageView) findViewById(R.id.about_us);

        // Opens the About screen on top of this one.
        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SongScreen.this, About_us.class);
                startActivity(i);
                trackEvent("About Us", "On Click", "About Us clicked", null);
            }
        });

        shareButton = (ImageView) findViewById(R.id.shareimg);

        // Sets goingHome and finishes this screen, the same as the back key.
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SongScreen.this, SplachActivity.MainActivity.class);
                goingHome = true;
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                SongScreen.this.finish();
                trackEvent("Home button", "On Click", "Home button Clicked", null);
            }
        });

        try {
            pager = (ViewPager) findViewById(R.id.view_pager);
            SongPagerAdapter pagerAdapter = new SongPagerAdapter();
            pager.setAdapter(pagerAdapter);
            pager.setOnPageChangeListener(this);

            // Keeps one page on each side of the current one. At most three lyric pages exist at a
            // time, and the rest are built and destroyed through the adapter as the user swipes.
            pager.setOffscreenPageLimit(1);
            // Moving to startIndex can fire onPageSelected before playCurrent runs below.
            pager.setCurrentItem(startIndex);

            playCurrent();

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first downloaded song after position, wrapping past the last song to 0; with 5 songs,
     * position 4 gives 0 when song 0 is downloaded. Gives position itself when no other song is
     * downloaded. The caller moves the pager.
     */
    public int nextIndex(int position) {
        // Worked case with 5 songs, position 2, songs 3 and 4 not downloaded and song 0
        // downloaded: the index steps 3, then 4, then wraps to 0 and returns 0.
        int index = position + 1;
        if (index == songs.size())
            index = 0;
        // The loop stops when it comes back to position. It therefore ends even when nothing is
        // downloaded, and position itself is never tested.
        while (!isDownloaded(index) && index != position) {
            index++;
            if (index == songs.size())
                index = 0;
        }
        return index;
    }

    /**
     * The first downloaded song before position, wrapping below 0 to the last song; with 5 songs,
     * position 0 gives 4 when song 4 is downloaded. Gives position itself when no other song is
     * downloaded. The caller moves the pager.
     */
    public int previousIndex(int position) {
        int index = position - 1;
        if (index < 0)
            index = songs.size() - 1;
        // Same stopping rule as nextIndex, going downward. With 5 songs, position 1 and song 0 not
        // downloaded, the index steps 0, then wraps to 4.
        while (!isDownloaded(index) && index != position) {
            index--;
            if (index < 0)
                index = songs.size() - 1;
        }
        return index;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        setIntent(newIntent);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The index extra is an int, as in onCreate; without it the index is 0. Only startIndex
            // changes, not currentIndex.
            startIndex = bundle.getInt("index");
        }
        // The new intent is stored first, so later getIntent calls return it.
        super.onNewIntent(newIntent);
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen by setting goingHome and finishing, as the share button does.
        Intent i = new Intent(SongScreen.this, SplachActivity.MainActivity.class);
        goingHome = true;
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        SongScreen.this.finish();
    }

    public boolean isDownloaded(int position) {
        // Looks up the story by its Slink in the download manager held by MainActivity. Only
        // COMPLETE counts as downloaded. An out-of-range position throws from ArrayList.get.
        return SplachActivity.MainActivity.downloadManager.getStatus(songs.get(position).getSlink()) == DownloadManager.Status.COMPLETE;
    }

    public void onClick(View v) {
        // Buttons are told apart by identity against the stored views.
        if (v.equals(previousButton)) {
            trackEvent("Next song", "Button Click", "Next story Clicked", null);

            DebugLog.log("Previous", "playing Position : " + currentIndex);
            // The old story is stopped before the index moves. playCurrent resets and replaces
            // this player before the next story plays.
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.stop();
            // Steps back, wrapping to the end, to a downloaded story, or stays when there is none.
            currentIndex = previousIndex(currentIndex);
            DebugLog.log("Previous", "playing Position : " + currentIndex);
            // Jumps without animation. The resulting page selection is what starts playback of the
            // chosen story; landing on the page already shown selects none, so it is played here.
            if (pager.getCurrentItem() == currentIndex)
                playCurrent();
            else
                pager.setCurrentItem(currentIndex, false);
            // Shows pause right away, before the new story has finished preparing.
            playPauseButton.setImageResource(R.drawable.pause_btn);
        } else if (v.equals(nextButton)) {
            trackEvent("Next song", "Button Click", "Next story Clicked", null);
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.stop();
            // Steps on, wrapping to 0, to a downloaded story, or stays when there is none.
            currentIndex = nextIndex(currentIndex);

            DebugLog.log("Next", "Playing Position : " + currentIndex);
            if (pager.getCurrentItem() == currentIndex)
                playCurrent();
            else
                pager.setCurrentItem(currentIndex, false);
            playPauseButton.setImageResource(R.drawable.pause_btn);
        } else if (v.equals(repeatButton)) {
            trackEvent("Repeat button", "Button Click", "Repeat button Clicked", null);
            // Repeat only changes what onCompletion does: with it on, a finished story is prepared
            // and played again.
            if (repeatEnabled) {
                repeatEnabled = false;
                previousButton.setEnabled(true);
                previousButton.setClickable(true);
                nextButton.setEnabled(true);
                nextButton.setClickable(true);
                repeatButton.setImageResource(R.drawable.repeat_btn);
                Toast.makeText(context, "Repeat : OFF", Toast.LENGTH_SHORT).show();

            } else {
                repeatEnabled = true;
                repeatButton.setImageResource(R.drawable.repeat_btn_selected);
                repeatButton.refreshDrawableState();
                Toast.makeText(context, "Repeat : ON", Toast.LENGTH_SHORT).show();
            }

        } else if (v.equals(playPauseButton)) {

            // Refuses to play a story that is not downloaded and keeps the play icon.
            if (SplachActivity.MainActivity.downloadManager.getStatus(songs.get(currentIndex).getSlink()) != DownloadManager.Status.COMPLETE) {
                appHelper.showToast("Story not available. Please Download.", this);
                playPauseButton.setImageResource(R.drawable.play_btn);
                return;
            }

            if (mediaPlayer != null) {

                // The branches run in this order. A playing story pauses. A prepared but paused
                // story resumes where it stopped and restarts the progress refresh. A story
                // stopped by the user is prepared from the start. Any other state moves the pager
                // and prepares the story.
                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.play_btn);
                    mediaPlayer.pause();
                } else if (!mediaPlayer.isPlaying()) {
                    // prepared is still true after a pause, because pause does not reset the
                    // player.
                    if (prepared) {
                        playPauseButton.setImageResource(R.drawable.pause_btn);
                        mediaPlayer.start();
                        updateProgress();
                        stoppedByUser = false;
                    } else if (stoppedByUser) {
                        playPauseButton.setImageResource(R.drawable.pause_btn);
                        playCurrent();
                        updateProgress();
                        stoppedByUser = false;
                    } else {
                        // Reached when the player is neither prepared nor stopped by the user, for
                        // example while it is still preparing.
                        pager.setCurrentItem(currentIndex, false);
                        playCurrent();
                    }

                }

            }

        } else if (v.equals(stopButton)) {
            playPauseButton.setImageResource(R.drawable.play_btn);
            stoppedByUser = true;
            // Clears the progress display and returns the player to idle. Because prepared is now
            // false, the next play press takes the stoppedByUser branch.
            resetPlayer(true);
            trackEvent("Stop Button", "Button Click", "Stop Button  Clicked", null);

        }

    }

    private void playCurrent() {
        try {
            boolean downloadRequired = false;

            // A player that is already playing is kept only when the page did not change and it
            // plays this story. Its duration and position are reread for the UI. Every other case
            // discards the player and prepares the selected story afresh.
            if (mediaPlayer != null && mediaPlayer.isPlaying() && !pageChanging
                    && songs.get(currentIndex).getTitle().equals(currentTitle)) {
                seekBar.setProgress(0);
                startTimeText.setText("00 : 00");
                endTimeText.setText("00 : 00");
                duration = mediaPlayer.getDuration();
                seekBar.setMax(duration);
                endTimeText.setText(formatTime(toSeconds(duration)));
                updateProgress();
            } else {
                downloadRequired = true;
            }

            if (downloadRequired) {

                // The old player is reset, then released and replaced with a new one. prepareAsync
                // returns at once, and onPrepared starts the audio later.
                resetPlayer(true);

                if (currentIndex < songs.size()) {
                    String songId = songs.get(currentIndex).getSlink();
                    if (SplachActivity.MainActivity.downloadManager.getStatus(songId) == DownloadManager.Status.COMPLETE) {
                        // Local file path of the finished download, passed to the player as a Uri.
                        currentSource = SplachActivity.MainActivity.downloadManager.getFilePath(songId);

                        if (mediaPlayer != null)
                            mediaPlayer.release();
                        mediaPlayer = new MediaPlayer();
                        try {

                            if (currentSource != null) {

                                mediaPlayer.setDataSource(SongScreen.this, Uri.parse(currentSource));
                            }
                            mediaPlayer.setOnPreparedListener(this);

                            // onPrepared is called later on the main thread.
                            mediaPlayer.prepareAsync();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else {
                        appHelper.showToast("Story not available. Please Download.", this);
                        playPauseButton.setImageResource(R.drawable.play_btn);
                    }

                    // The error listener goes on whichever player is current, including the old
                    // one when the story is not downloaded.
                    if (mediaPlayer != null) {
                        mediaPlayer.setOnErrorListener(this);
                    }
                }

            }

            // The title is updated even when the story could not be played, so the header always
            // names the selected page.
            if (songs != null && currentIndex < songs.size()) {
                currentTitle = songs.get(currentIndex).getTitle();
                titleText.setText(currentTitle);
                titleText.setTypeface(typeface);
                trackEvent("Playing Song", "Song Playing - " + currentTitle, "Playing Song", null);
                Log.d("iIndex", currentIndex + "");
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the player position and shows it as text and on the seek bar, then schedules the next
     * refresh in one second. For example, a position of 75,400 ms becomes 75 s, shown as "01:15".
     */
    private void updateProgress() {
        if (mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        currentTimeText = formatTime(toSeconds(currentPosition));
        startTimeText.setText(currentTimeText);
        seekBar.setProgress(currentPosition);
        progressHandler.sendEmptyMessageDelayed(0, 1000);
        playPauseButton.setImageResource(R.drawable.pause_btn);
    }

    /**
     * Turns seconds into "mm:ss", or into "hh:mm:ss" once an hour is reached, padding each part to
     * two digits. For example, 3725 gives 1 h, 2 min and 5 s, shown as "01:02:05".
     */
    private String formatTime(int time) {
        int hrs = time / 3600;
        int mins = (time % 3600) / 60;
        int secs = time % 60;
        if (hrs == 0) {
            return (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
        } else {
            return (hrs < 10 ? "0" : "") + hrs + ":" + (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
        }
    }

    /**
     * Integer division drops the remainder, so 1999 ms becomes 1 s.
     */
    private int toSeconds(int time) {
        return time / 1000;
    }

    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Only logs the scroll.
     */
    public void onPageScrolled(int pageSelected, float positionOffset, int positionOffsetPixel) {
        Log.e("onPageScrolled", "pageSelected" + pageSelected + ",positionOffset:" + positionOffset + ",positionOffsetPixel:" + positionOffsetPixel);
    }

    // Pages whose story is not downloaded are skipped in the swipe direction.
    public void onPageSelected(int pageSelected) {
        // An undownloaded target is skipped, in the swipe direction, to the nearest downloaded page
        // that nextIndex or previousIndex finds. Moving the pager there fires this method again
        // with currentIndex already set, which plays it; the page already shown is played here.
        if (pageSelected < songs.size()) {
            if (currentIndex != pageSelected) {
                pageChanging = true;
                if (!isDownloaded(pageSelected)) {
                    // A target above the current index counts as a forward swipe, so the search
                    // moves up. A target below it counts as a backward swipe, so the search moves
                    // down.
                    if (pageSelected > currentIndex) {
                        currentIndex = nextIndex(pageSelected);
                    } else if (pageSelected < currentIndex) {
                        currentIndex = previousIndex(pageSelected);
                    }
                } else {
                    currentIndex = pageSelected;
                }
                if (pager.getCurrentItem() == currentIndex)
                    playCurrent();
                else
                    pager.setCurrentItem(currentIndex);
            } else {
                // When savedState is set, the story at startIndex is played. If the current index
                // already equals startIndex, pageChanging is false, so a player already playing
                // that title is kept.
                if (savedState != null) {
                    if (currentIndex == startIndex) {
                        pageChanging = false;
                        playCurrent();
                    } else {
                        currentIndex = startIndex;
                        pageChanging = true;
                        playCurrent();
                    }
                    // Cleared so that this branch runs only once.
                    savedState = null;
                } else {
                    // Reselecting the page already current prepares its story afresh, or the
                    // nearest downloaded one when it is not downloaded.
                    pageChanging = true;
                    if (!isDownloaded(pageSelected)) {
                        if (pageSelected > currentIndex) {
                            currentIndex = nextIndex(pageSelected);
                        } else if (pageSelected < currentIndex) {
                            currentIndex = previousIndex(pageSelected);
                        }
                    } else {
                        currentIndex = pageSelected;
                    }
                    playCurrent();
                }
            }
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the player. updateProgress sets progress with fromUser false, so
        // the refresh never feeds back into a seek.
        if (fromUser && mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(progress);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {

            prepared = true;
            seekBar.setProgress(0);
            startTimeText.setText("00 : 00");
            endTimeText.setText("00 : 00");
            duration = mp.getDuration();
            seekBar.setMax(duration);
            endTimeText.setText(formatTime(toSeconds(duration)));
            mp.start();
            // The completion listener is attached only once the player is prepared.
            mediaPlayer.setOnCompletionListener(this);
            updateProgress();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public boolean isHelpShown() {
        // Defaults to false when the "HelpScreen" preference has never been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("HelpScreen", false);
    }

    /**
     * With repeat on, the same story is prepared again. Otherwise the index advances, with
     * wrap-around, to the next downloaded story. The page change then starts it; when that is the
     * page already shown, it is started here.
     */
    public void onCompletion(MediaPlayer mp) {
        prepared = false;
        // The finished player is reset before the next story is chosen, so playCurrent always
        // prepares the next story from scratch.
        resetPlayer(true);

        if (repeatEnabled) {
            playCurrent();
        } else {
            // When no other story is downloaded, nextIndex returns the same index. The pager then
            // already shows it, so the same story is played again.
            currentIndex = nextIndex(currentIndex);
            if (pager.getCurrentItem() == currentIndex)
                playCurrent();
            else
                pager.setCurrentItem(currentIndex, false);
        }

    }

    /**
     * With resetMediaPlayer false only the UI and the prepared flag are cleared. With true the
     * player is reset to idle and needs a new data source before it can play.
     */
    private void resetPlayer(boolean resetMediaPlayer) {
        try {

            seekBar.setProgress(0);
            startTimeText.setText("00:00");
            endTimeText.setText("00:00");
            if (resetMediaPlayer && mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.start();
                // reset puts the player in the idle state, which clears its data source.
                mediaPlayer.reset();
            }
            // Cleared in both modes, so the play button will not try to resume this player.
            prepared = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Provides one page per story: a ScrollView holding a centred TextView with the story's
     * lyrics.
     */
    class SongPagerAdapter extends PagerAdapter {

        private SongPagerAdapter() {
        }

        /**
         * Reports 0 pages when songs is null.
         */
        public int getCount() {
            if (songs != null)
                return songs.size();
            return 0;
        }

        public boolean isViewFromObject(View view, Object object) {
            // The ScrollView created in instantiateItem serves as both the page view and the page
            // key.
            return view == ((ScrollView) object);
        }

        public Object instantiateItem(ViewGroup container, int position) {
            Log.d("Current Position", "pos :" + position);

            // Sends an analytics event each time a page is built, including neighbouring pages
            // built off screen.
            trackEvent("View pager", "On Click", songs.get(position).getTitle() + " Read", null);
            ScrollView scrollView = new ScrollView(SongScreen.this);
            TextView textView = new TextView(SongScreen.this);
            textView.setPadding(10, 5, 10, 5);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getApplicationContext().getResources().getColor(R.color.black));
            // Lyrics are stored as HTML and rendered through Html.fromHtml.
            textView.setText(Html.fromHtml(songs.get(position).getLyrics()));
            textView.setTypeface(typeface);
            textView.setTextSize(16.0f);
            scrollView.addView(textView);
            ((ViewPager) container).addView(scrollView, 0);
            return scrollView;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ScrollView) object);
        }

        public Parcelable saveState() {
            // Returning null means the adapter saves no state of its own.
            return null;
        }

    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so it calls the completion
     * listener if one is set, and onCompletion then moves on.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Forwards the event to the analytics singleton. value may be null.
     */
    private void trackEvent(String category, String action, String label, Long value) {
        AnalyticsHelper.getInstance(this).TrackEvent(category, action, label, value);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.getInstance(this).onStop("Song Screen");

    }

    public void reportScreenView(String screenName) {
        AnalyticsHelper.getInstance(this).onStop("Song Screen");


    }

    /**
     * Reports "Song Screen" to the analytics helper before the activity stops.
     */
    @Override
    public void onStop() {

        AnalyticsHelper.getInstance(this).onStop("Song Screen");
        super.onStop();
    }

}
