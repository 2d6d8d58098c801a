/*
 * Builds a full-screen in-car launcher activity entirely from framework widgets created in code,
 * with three pages (home, an installed-app grid and settings) that buildScreen tears down and
 * rebuilds whenever the page, theme or text size changes. User choices live in one
 * SharedPreferences file: the navigation and music app bindings, the theme id and the large-text
 * flag. The current page and any open app picker survive recreation through the instance-state
 * bundle. Installed apps and their icons are read on one background worker and posted back through
 * the main handler. There, the pageGeneration and pickerGeneration counters discard results that
 * arrive after the screen or picker they were meant for has been replaced. Dialogs go through two
 * single slots, one for the app picker and one shared by the others, so opening a new dialog
 * dismisses the one already in its slot.
 */
package cn.evnotro.cockpit;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Primary cockpit interface, built from the framework widgets.
 */
public final class MainActivity extends Activity {

    /**
     * Page and role keys. HOME, APPS and SETTINGS are the only values accepted for currentPage
     * from saved state or intents. NAV, MUSIC and SPLIT name picker roles and also serve as
     * preference-key prefixes, as in nav_component. The same strings double as LineIcon kinds, so
     * the dock icon for a page is chosen by the page name itself.
     */
    private static final String HOME = "home";
    private static final String APPS = "apps";
    private static final String SETTINGS = "settings";
    private static final String NAV = "nav";
    private static final String MUSIC = "music";
    private static final String SPLIT = "split";

    /**
     * Immutable palette for one theme. The constructor parses every hex string once with
     * Color.parseColor, so a malformed entry in THEMES throws while the class initializes rather
     * than when that theme is picked. The light flag selects the light Material dialog style and a
     * stronger home-scene glow.
     */
    private static final class ThemeSpec {
        final String id;
        final String name;
        final boolean light;
        final int bg;
        final int panel;
        final int panelLight;
        final int line;
        final int text;
        final int muted;
        final int mint;
        final int ink;
        final int accent;

        ThemeSpec(String id, String name, boolean light, String bg, String panel,
                  String panelLight, String line, String text, String muted,
                  String mint, String ink, String accent) {
            this.id = id;
            this.name = name;
            this.light = light;
            this.bg = Color.parseColor(bg);
            this.panel = Color.parseColor(panel);
            this.panelLight = Color.parseColor(panelLight);
            this.line = Color.parseColor(line);
            this.text = Color.parseColor(text);
            this.muted = Color.parseColor(muted);
            this.mint = Color.parseColor(mint);
            this.ink = Color.parseColor(ink);
            this.accent = Color.parseColor(accent);
        }
    }

    /**
     * Fixed theme table. Its order is the order of the settings grid and the theme list dialog.
     * The first entry is what themeFor returns for an unknown or null id. Ids are persisted under
     * theme_id, so changing an id here makes stored choices fall back to the first entry.
     */
    private static final ThemeSpec[] THEMES = new ThemeSpec[] {
        new ThemeSpec("jade", "\u7389\u9752\u591c\u8272", false,
            "#101719", "#1B2628", "#223031", "#344443", "#F0F7F3",
            "#A1B6B1", "#9DE3CC", "#14322B", "#9DE3CC"),
        new ThemeSpec("black", "\u6781\u7b80\u66dc\u9ed1", false,
            "#121416", "#1E2124", "#2B2F33", "#42484E", "#F3F5F7",
            "#ACB5BD", "#E9EDF0", "#252B30", "#E9EDF0"),
        new ThemeSpec("mist", "\u5317\u6b27\u96fe\u767d", true,
            "#EDF0F2", "#FAFBFC", "#E0E7EB", "#CFD8DE", "#22343E",
            "#4E6572", "#CDDCE3", "#233D4A", "#365F73"),
        new ThemeSpec("sand", "\u6696\u7802\u7c73\u8272", true,
            "#F3EFE7", "#FCFAF4", "#EBE4D6", "#D8CEBC", "#443A28",
            "#6C5C45", "#E8D6AE", "#4C3C20", "#79591F"),
        new ThemeSpec("ocean", "\u6df1\u6d77\u84dd", false,
            "#0D1724", "#172A3D", "#233B52", "#36526B", "#EDF5FC",
            "#A7BED0", "#A6CBEB", "#173D5C", "#A6CBEB")
    };

    private SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so app-list reads and icon loads run strictly one after another in
     * submission order. onDestroy calls shutdownNow, which interrupts the running task;
     * readApplications and loadAppIconAsync both check the interrupt flag.
     */
    private final ExecutorService appWorker = Executors.newSingleThreadExecutor();
    /**
     * Set just before the overlay permission screen is opened. onResume consumes it once on
     * return, and it is saved in the instance state so the follow-up survives recreation while the
     * user is away.
     */
    private boolean pendingOverlayPermission;
    /**
     * Requests parsed from the launching intent by readPageIntent. They are served only after
     * buildScreen has laid out the page, in onCreate or onNewIntent, and each is cleared before it
     * is acted on so it runs once.
     */
    private boolean pendingSplitSetup;
    private boolean pendingManualUpdate;
    private UpdateManager updateManager;
    /**
     * Recomputed on every buildScreen. wide means landscape and at least 600 dp wide. compact
     * additionally needs a height under 600 dp and large text off, and it only shrinks the home
     * clock.
     */
    private boolean wide;
    private boolean compact;
    private boolean lightTheme;
    /**
     * Incremented on every buildScreen and in onDestroy. Background work captures the value and
     * drops its result if it has changed. The field is volatile because icon tasks read it on the
     * worker thread.
     */
    private volatile int pageGeneration;
    /**
     * Counter for the app picker. It is bumped when a picker opens, when the picker's current
     * dialog is dismissed, and in onDestroy, so a list read that finishes for an older or
     * cancelled picker is ignored.
     */
    private int pickerGeneration;
    /**
     * Role and launch flag of the open picker; the role is null when no picker is open. Both are
     * saved in onSaveInstanceState so onCreate can reopen the same picker after recreation.
     */
    private String pickerRole;
    private boolean pickerLaunch;
    /**
     * Set first in onDestroy. It is volatile because worker tasks read it before doing any work.
     */
    private volatile boolean destroyed;
    private String currentPage = HOME;
    /**
     * Decoded once in onCreate. It is null when decoding failed, and the home scene then shows an
     * empty ImageView.
     */
    private Bitmap carBitmap;
    /**
     * Persisted under large_text. It scales every size passed to text() by 1.16 and raises button
     * and dialog text sizes.
     */
    private boolean largeText;
    private String themeId = "ocean";

    /**
     * References into the current view tree, replaced by each buildScreen. The status views below
     * are nulled there and set again only by the settings page, so updateClock writes to them only
     * while that page is built.
     */
    private TextView clockView;
    private TextView dateView;
    private TextView quickSwitchStatus;
    private View quickSwitchAccessibleTarget;
    private TextView updateStatus;
    private TextView splitStatus;
    private Button splitOverlayButton;
    private Button splitSettingsButton;
    private AlertDialog pickerDialog;
    private AlertDialog managedDialog;
    private LinearLayout content;

    /**
     * Live palette read by every view helper when it creates a view. These initial values matter
     * only until applyPalette first runs inside buildScreen, for example for the navigation bar
     * colour set early in onCreate.
     */
    private int BG = Color.rgb(16, 23, 25);
    private int PANEL = Color.rgb(27, 38, 40);
    private int PANEL_LIGHT = Color.rgb(34, 48, 49);
    private int LINE = Color.rgb(52, 68, 67);
    private int TEXT = Color.rgb(240, 247, 243);
    private int MUTED = Color.rgb(161, 182, 177);
    private int MINT = Color.rgb(157, 227, 204);
    private int INK = Color.rgb(20, 50, 43);
    private int ACCENT = MINT;

    /**
     * Clock tick that reschedules itself after each run, so one post keeps it going until onPause
     * or onDestroy removes it.
     */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            updateClock();
            long now = System.currentTimeMillis();
            // Delays until just past the next minute boundary. Example: at 12:00:45.000, now %
            // 60000 is 45000, so the delay is 60000 - 45000 + 50 = 15050 ms and the tick lands at
            // 12:01:00.050. The 50 ms margin keeps the tick from landing before the minute has
            // changed.
            mainHandler.postDelayed(this, 60_000L - now % 60_000L + 50L);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen window, so the header clock is the only time shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(BG);
        preferences = getSharedPreferences("cockpit_preferences", MODE_PRIVATE);
        largeText = preferences.getBoolean("large_text", false);
        // Migrates the older boolean light_theme preference when no theme_id exists: a stored true
        // maps to mist and false to jade. A fresh install with neither key gets ocean.
        String storedTheme = preferences.getString("theme_id", null);
        if (storedTheme == null) {
            storedTheme = preferences.contains("light_theme")
                ? (preferences.getBoolean("light_theme", false) ? "mist" : "jade")
                : "ocean";
        }
        // themeFor turns an unknown stored id into the first theme's id, and writing it back makes
        // that normalised id the stored one.
        themeId = themeFor(storedTheme).id;
        preferences.edit().putString("theme_id", themeId).apply();
        if (savedInstanceState != null) {
            pendingOverlayPermission = savedInstanceState.getBoolean("pending_overlay", false);
            String savedPage = savedInstanceState.getString("page", HOME);
            // Only the three page names are restored; any other saved value leaves currentPage at
            // HOME.
            if (HOME.equals(savedPage) || APPS.equals(savedPage) || SETTINGS.equals(savedPage)) {
                currentPage = savedPage;
            }
        }
        // Intent extras are read after the saved state, so a page extra in the launching intent
        // overrides the restored page.
        readPageIntent(getIntent());
        updateManager = new UpdateManager(this);
        // inSampleSize 2 decodes at half width and half height, a quarter of the pixels, which
        // keeps the decorative image's memory small.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        try {
            // Both runtime errors and OutOfMemoryError are caught, so a failed decode only loses
            // the picture.
            carBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cockpit_car, options);
        } catch (RuntimeException | OutOfMemoryError ex) {
            // Leave the image optional; the rest of the home page still works.
            carBitmap = null;
        }
        // The split-setup and update requests from readPageIntent are served only after the screen
        // exists, so any dialog they open sits over the finished page.
        buildScreen();
        if (pendingSplitSetup) {
            pendingSplitSetup = false;
            showSplitSetup();
        }
        if (pendingManualUpdate) {
            pendingManualUpdate = false;
            updateManager.check(true);
        }
        // The picker is reopened through a post, so it runs after onCreate has finished. Only the
        // three known roles are accepted from the bundle.
        if (savedInstanceState != null) {
            final String role = savedInstanceState.getString("picker_role");
            if (NAV.equals(role) || MUSIC.equals(role) || SPLIT.equals(role)) {
                final boolean launch = savedInstanceState.getBoolean("picker_launch", false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAppPicker(role, launch);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes any queued tick first so only one self-rescheduling chain exists, then runs a
        // tick immediately to show the current time.
        mainHandler.removeCallbacks(clockTick);
        clockTick.run();
        // Refreshes the clock and the settings status texts once more 500 ms after resuming,
        // unless the activity has been destroyed by then.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) updateClock();
            }
        }, 500L);
        // Consumes the overlay flag once. On return from the permission screen, the bar is started
        // if the permission is now granted; otherwise a toast is shown. Then the screen is rebuilt
        // so the settings labels reflect the new state.
        if (pendingOverlayPermission) {
            pendingOverlayPermission = false;
            if (QuickSwitchService.isOverlayAllowed(this)) {
                if (!QuickSwitchService.start(this)) {
                    toast("\u5feb\u6377\u680f\u6682\u65f6\u65e0\u6cd5\u5f00\u542f\uff0c\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u91cd\u8bd5");
                }
            } else {
                toast("\u672a\u5f00\u542f\u60ac\u6d6e\u6743\u9650\uff0c\u684c\u9762\u4ecd\u53ef\u6b63\u5e38\u4f7f\u7528");
            }
            buildScreen();
        }
        // Passes false here, whereas the update checks the user triggers pass true.
        if (updateManager != null) updateManager.check(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a re-delivered intent while the activity is alive. setIntent keeps getIntent
        // current, the extras are parsed, the page is rebuilt, and then any split-setup or update
        // request raised by the extras is served once.
        super.onNewIntent(intent);
        setIntent(intent);
        readPageIntent(intent);
        buildScreen();
        if (pendingSplitSetup) {
            pendingSplitSetup = false;
            showSplitSetup();
        }
        if (pendingManualUpdate && updateManager != null) {
            pendingManualUpdate = false;
            updateManager.check(true);
        }
    }

    /**
     * Reads three optional extras and removes each one it acts on, so the same intent seen again
     * after recreation does not repeat the page jump, the update check or the split setup.
     */
    private void readPageIntent(Intent intent) {
        if (intent == null) return;
        String page = intent.getStringExtra("cockpit_page");
        if (HOME.equals(page) || APPS.equals(page) || SETTINGS.equals(page)) {
            currentPage = page;
            intent.removeExtra("cockpit_page");
        }
        if (intent.getBooleanExtra("cockpit_check_update", false)) {
            pendingManualUpdate = true;
            intent.removeExtra("cockpit_check_update");
        }
        // Read last, so the split-setup extra forces SETTINGS even when cockpit_page named another
        // page.
        if (intent.getBooleanExtra("cockpit_split_setup", false)) {
            currentPage = SETTINGS;
            pendingSplitSetup = true;
            intent.removeExtra("cockpit_split_setup");
        }
    }

    @Override
    protected void onPause() {
        // Stops the minute tick while the activity is hidden; onResume restarts it.
        mainHandler.removeCallbacks(clockTick);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys onCreate reads back. The picker role and launch flag are written
        // only while a picker is open, so a closed picker is not reopened.
        outState.putString("page", currentPage);
        outState.putBoolean("pending_overlay", pendingOverlayPermission);
        if (pickerRole != null) {
            outState.putString("picker_role", pickerRole);
            outState.putBoolean("picker_launch", pickerLaunch);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Order matters. destroyed and both generation counters change first, so any worker or
        // posted result still in flight sees a mismatch and returns. After that, queued handler
        // work is dropped, both dialog slots are dismissed, and shutdownNow interrupts the worker.
        destroyed = true;
        pickerGeneration++;
        pageGeneration++;
        mainHandler.removeCallbacksAndMessages(null);
        if (pickerDialog != null) pickerDialog.dismiss();
        pickerDialog = null;
        if (managedDialog != null) managedDialog.dismiss();
        managedDialog = null;
        if (updateManager != null) updateManager.destroy();
        carBitmap = null;
        appWorker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from apps or settings returns to home; only on home does back fall through to the
        // default handling.
        if (!HOME.equals(currentPage)) {
            changePage(HOME);
        } else {
            super.onBackPressed();
        }
    }

    // ------------------------------------------------------------------
    // Shell construction
    // ------------------------------------------------------------------

    private void buildScreen() {
        // Rebuilds the whole view tree from nothing, and does nothing after destroy. applyPalette
        // runs first because every helper below reads the palette fields while creating views. The
        // generation bump invalidates pending list and icon work for the old tree. The
        // settings-only status fields are nulled so updateClock never writes to detached views.
        if (destroyed) return;
        applyPalette();
        pageGeneration++;
        quickSwitchStatus = null;
        quickSwitchAccessibleTarget = null;
        updateStatus = null;
        splitStatus = null;
        splitOverlayButton = null;
        splitSettingsButton = null;
        // Example: a 960 x 540 dp landscape screen is wide, and because 540 is under 600 it is
        // also compact unless large text is on. A 600 x 960 dp portrait screen is not wide,
        // because width must exceed height.
        int width = getResources().getConfiguration().screenWidthDp;
        wide = width >= 600 && width > getResources().getConfiguration().screenHeightDp;
        compact = wide && getResources().getConfiguration().screenHeightDp < 600 && !largeText;
        LinearLayout root = vertical();
        root.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, new int[] {BG, PANEL_LIGHT, BG}));
        // The horizontal root padding (24 dp per side when wide, 8 dp otherwise) is also
        // subtracted when the dock width is computed.
        root.setPadding(dp(wide ? 24 : 8), dp(12), dp(wide ? 24 : 8), dp(8));

        content = vertical();
        // On HOME the header floats over the scene inside a FrameLayout; other pages stack the
        // header above a ScrollView.
        if (HOME.equals(currentPage)) {
            // On home, the header is added after content, so it draws on top of the scene at the
            // top edge.
            FrameLayout sceneFrame = new FrameLayout(this);
            sceneFrame.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            sceneFrame.addView(createHeader(), new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
            root.addView(sceneFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        } else {
            root.addView(createHeader(), lp(MATCH_PARENT, WRAP_CONTENT));
            ScrollView scroller = new ScrollView(this);
            // fillViewport stretches content to at least the visible height when the page is
            // shorter than the screen.
            scroller.setFillViewport(true);
            scroller.setClipToPadding(false);
            scroller.setVerticalScrollBarEnabled(false);
            scroller.setPadding(0, dp(12), 0, dp(12));
            scroller.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            root.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        }
        // The dock sits below the weighted page area, so it stays visible on every page.
        root.addView(createDock(), lp(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);

        // The page body is filled after setContentView; updateClock then fills the newly created
        // clock and date views.
        if (APPS.equals(currentPage)) renderApplications();
        else if (SETTINGS.equals(currentPage)) renderSettings();
        else renderHome();
        updateClock();
    }

    /**
     * Header row: the clock and date take all spare width on the left, and a fixed 56 x 48 dp
     * button on the right opens the system home. The clock is sized 40 or 48 sp on home (40 when
     * compact) and 26 sp elsewhere, before any large-text scaling.
     */
    private View createHeader() {
        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Home gets a taller header, and the voice button's top margin in renderHome is sized to
        // clear it.
        header.setMinimumHeight(dp(HOME.equals(currentPage) ? 72 : 56));

        LinearLayout timeBlock = vertical();
        timeBlock.setGravity(Gravity.LEFT);
        clockView = text("", HOME.equals(currentPage) ? (compact ? 40 : 48) : 26,
            TEXT, false);
        clockView.setGravity(Gravity.LEFT);
        timeBlock.addView(clockView, lp(MATCH_PARENT, WRAP_CONTENT));

        dateView = text("", 12, MUTED, false);
        dateView.setGravity(Gravity.LEFT);
        dateView.setPadding(0, dp(3), 0, 0);
        timeBlock.addView(dateView, lp(MATCH_PARENT, WRAP_CONTENT));
        header.addView(timeBlock, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        Button returnOriginal = actionButton("\u539f\u8f66", PANEL_LIGHT, TEXT);
        returnOriginal.setTextSize(largeText ? 16 : 14);
        returnOriginal.setMinHeight(dp(48));
        returnOriginal.setMinimumHeight(dp(48));
        returnOriginal.setPadding(dp(6), dp(8), dp(6), dp(8));
        returnOriginal.setContentDescription("\u8fd4\u56de\u539f\u8f66\u684c\u9762\uff0c\u6253\u5f00\u7cfb\u7edf\u9ed8\u8ba4\u684c\u9762");
        returnOriginal.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { returnToOriginal(); }
        });
        LinearLayout.LayoutParams params = lp(dp(56), dp(48));
        params.leftMargin = dp(12);
        header.addView(returnOriginal, params);
        return header;
    }

    /**
     * Refreshes time and date with China-locale formats, then whichever settings status views are
     * currently attached. Those fields are non-null only while the settings page is built, so on
     * other pages only the clock changes. Because this runs on every minute tick, settings status
     * texts follow changes made elsewhere within a minute.
     */
    private void updateClock() {
        if (clockView == null || dateView == null || destroyed) return;
        Date now = new Date();
        clockView.setText(new SimpleDateFormat("HH:mm", Locale.CHINA).format(now));
        dateView.setText(new SimpleDateFormat("M\u6708d\u65e5  EEEE", Locale.CHINA).format(now));
        if (quickSwitchStatus != null) {
            quickSwitchStatus.setText(quickSwitchSummary());
        }
        // This target is only set by renderSettings, so the description is rebuilt here with the
        // current quick-switch summary.
        if (quickSwitchAccessibleTarget != null) {
            quickSwitchAccessibleTarget.setContentDescription(
                (HOME.equals(currentPage) ? "\u5206\u5c4f\u4e0e\u5207\u6362\uff0c" : "\u60ac\u6d6e\u5feb\u6377\u680f\uff0c")
                    + quickSwitchSummary());
        }
        if (updateStatus != null) updateStatus.setText(UpdateManager.getStatus(this));
        if (splitStatus != null) splitStatus.setText(SplitScreenService.getStatus(this));
        if (splitOverlayButton != null) {
            // Disabled while the bar is enabled, so this card can only switch it on; turning it
            // off goes through the quick-switch settings row.
            boolean overlayOn = QuickSwitchService.isEnabled(this);
            splitOverlayButton.setText(overlayOn ? "1. \u60ac\u6d6e\u680f\u5df2\u5f00\u542f" : "1. \u5f00\u542f\u60ac\u6d6e\u680f");
            splitOverlayButton.setEnabled(!overlayOn);
        }
        if (splitSettingsButton != null) {
            // Three-state label: a connected service is checked first, then a service enabled in
            // system settings but not connected, then one not enabled.
            splitSettingsButton.setText(SplitScreenService.isConnected()
                ? "\u5206\u5c4f\u8bbe\u7f6e \u00b7 \u670d\u52a1\u5df2\u8fde\u63a5"
                : (SplitScreenService.isEnabledInSettings(this)
                    ? "\u5206\u5c4f\u8bbe\u7f6e \u00b7 \u670d\u52a1\u5c1a\u672a\u8fde\u63a5"
                    : "\u5206\u5c4f\u8bbe\u7f6e \u00b7 \u5f00\u542f\u670d\u52a1"));
        }
    }

    // ------------------------------------------------------------------
    // Pages
    // ------------------------------------------------------------------

    private void renderHome() {
        // The home body is one FrameLayout layered back to front: a radial glow, the car image, a
        // voice button pinned top-right, and a caption at the bottom. Through weight 1 it takes
        // all the height left between the header and the dock.
        content.removeAllViews();

        FrameLayout scene = new FrameLayout(this);
        scene.addView(new SceneGlowView(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        ImageView car = new ImageView(this);
        if (carBitmap != null) car.setImageBitmap(carBitmap);
        car.setScaleType(ImageView.ScaleType.FIT_CENTER);
        car.setContentDescription("\u9ed1\u8272\u8f7f\u8f66\u88c5\u9970\u63d2\u56fe\uff0c\u4e0d\u4ee3\u8868\u5b9e\u65f6\u8f66\u8f86\u72b6\u6001");
        car.setPadding(0, dp(12), 0, dp(16));
        scene.addView(car, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout voice = vertical();
        voice.setGravity(Gravity.CENTER);
        // The ripple tint is the accent colour at alpha 30 of 255, over a rounded shape filled and
        // outlined in the panel colour.
        voice.setBackground(new RippleDrawable(
            ColorStateList.valueOf(Color.argb(30,
                Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT))),
            shape(PANEL, 13, PANEL), null));
        voice.addView(new LineIcon("voice", TEXT), lp(dp(24), dp(24)));
        makeAccessibleButton(voice, "\u8bed\u97f3\u5bf9\u8bdd");
        voice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { AiAssistant.show(MainActivity.this); }
        });
        FrameLayout.LayoutParams voiceParams = new FrameLayout.LayoutParams(
            dp(56), dp(48), Gravity.TOP | Gravity.RIGHT);
        // The top margin keeps the button below the floating header, whose minimum height on home
        // is 72 dp; large text adds 16 dp more.
        voiceParams.topMargin = dp(largeText ? 112 : 96);
        scene.addView(voice, voiceParams);

        TextView label = text("\u8f66\u8f86\u793a\u610f", 11, MUTED, false);
        label.setGravity(Gravity.CENTER);
        scene.addView(label, new FrameLayout.LayoutParams(MATCH_PARENT, dp(24), Gravity.BOTTOM));
        content.addView(scene, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    }

    /**
     * Lists the themes in THEMES order and marks the current one. The chosen index goes straight
     * back into THEMES, so labels and themes stay aligned.
     */
    private void showThemePicker() {
        String[] labels = new String[THEMES.length];
        for (int i = 0; i < THEMES.length; i++) {
            labels[i] = THEMES[i].name
                + (THEMES[i].id.equals(themeId) ? " \u00b7 \u5df2\u9009" : "");
        }
        showManagedDialog(dialogBuilder()
            .setTitle("\u4e3b\u9898\u914d\u8272")
            .setItems(labels, (dialog, which) -> setThemeId(THEMES[which].id))
            .setNegativeButton("\u53d6\u6d88", null)
            .create());
    }

    /**
     * Six equal-weight dock items. Only home, apps and settings can appear selected. Nav and music
     * launch their bound app or open the picker, and split starts the split flow without changing
     * the page.
     */
    private View createDock() {
        LinearLayout dock = horizontal();
        dock.setGravity(Gravity.CENTER_VERTICAL);
        dock.setBackground(shape(PANEL, 20, PANEL));
        dock.setPadding(dp(4), dp(4), dp(4), dp(4));

        dock.addView(dockButton("\u4e3b\u9875", "home", HOME.equals(currentPage),
            new View.OnClickListener() {
                @Override public void onClick(View view) { changePage(HOME); }
            }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        dock.addView(dockButton("\u5bfc\u822a", "nav", false,
            new View.OnClickListener() {
                @Override public void onClick(View view) { launchSaved(NAV); }
            }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        dock.addView(dockButton("\u97f3\u4e50", "music", false,
            new View.OnClickListener() {
                @Override public void onClick(View view) { launchSaved(MUSIC); }
            }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        dock.addView(dockButton("\u5e94\u7528", "apps", APPS.equals(currentPage),
            new View.OnClickListener() {
                @Override public void onClick(View view) { changePage(APPS); }
            }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        dock.addView(dockButton("\u5206\u5c4f", "split", false,
            new View.OnClickListener() {
                @Override public void onClick(View view) { showSplitStart(); }
            }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        dock.addView(dockButton("\u8bbe\u7f6e", "settings", SETTINGS.equals(currentPage),
            new View.OnClickListener() {
                @Override public void onClick(View view) { changePage(SETTINGS); }
            }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        FrameLayout wrap = new FrameLayout(this);
        // The dock width is capped at 560 dp; below that it is the screen width minus the root's
        // horizontal padding (48 dp wide, 16 dp narrow). Example: a 360 dp phone gets min(560,
        // 344) = 344 dp, while a 1280 dp screen gets 560 dp centred.
        int maxDockWidth = dp(Math.min(560, getResources().getConfiguration().screenWidthDp
            - (wide ? 48 : 16)));
        wrap.addView(dock, new FrameLayout.LayoutParams(
            maxDockWidth, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        return wrap;
    }

    /**
     * Vertical item with the icon above the label, on a ripple over a rounded background. Selected
     * items use the lighter panel and full text colour, and others use muted colours. The
     * accessibility description gets an extra suffix when the item is selected.
     */
    private View dockButton(String label, String icon, boolean selected,
                            View.OnClickListener listener) {
        LinearLayout item = vertical();
        item.setGravity(Gravity.CENTER);
        item.setMinimumHeight(dp(56));
        item.setMinimumWidth(dp(48));
        item.setPadding(dp(2), dp(5), dp(2), dp(5));
        int color = selected ? TEXT : MUTED;
        item.setBackground(new RippleDrawable(
            ColorStateList.valueOf(Color.argb(28,
                Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT))),
            shape(selected ? PANEL_LIGHT : PANEL, 16, selected ? PANEL_LIGHT : PANEL), null));
        item.addView(new LineIcon(icon, color), lp(dp(23), dp(23)));

        TextView text = text(label, 11, color, selected);
        text.setPadding(0, dp(4), 0, 0);
        text.setGravity(Gravity.CENTER);
        item.addView(text, lp(MATCH_PARENT, WRAP_CONTENT));
        // The children are not individually focusable, so accessibility treats the whole item as
        // one button with this description.
        makeAccessibleButton(item, label + (selected ? "\uff0c\u5f53\u524d\u9875\u9762" : ""));
        item.setSelected(selected);
        item.setOnClickListener(listener);
        return item;
    }

    private void changePage(String page) {
        // Every page switch is a full rebuild; no page views are kept between pages.
        currentPage = page;
        buildScreen();
    }

    private void renderApplications() {
        // Captures the generation set by the buildScreen that called this. If the page is rebuilt
        // before the list arrives, the posted result finds a different pageGeneration and is
        // dropped.
        final int token = pageGeneration;
        content.removeAllViews();
        addPageTitle("\u5e94\u7528", "\u5df2\u5b89\u88c5\u5e94\u7528");
        final TextView loading = text("\u6b63\u5728\u8bfb\u53d6\u5e94\u7528\u2026", 17, MUTED, false);
        loading.setPadding(dp(8), dp(30), dp(8), dp(30));
        content.addView(loading, lp(MATCH_PARENT, WRAP_CONTENT));

        // readApplications runs on the worker. Only the view work runs on the main thread, after
        // re-checking destroyed, the generation and that APPS is still the page.
        appWorker.execute(() -> {
            final AppResult result = readApplications();
            mainHandler.post(() -> {
                if (destroyed || token != pageGeneration || !APPS.equals(currentPage)) return;
                content.removeView(loading);
                // An error and an empty list share one path with a retry button. Retry is a full
                // changePage to APPS, which bumps the generation and starts a fresh read.
                if (result.error != null || result.apps.isEmpty()) {
                    content.addView(text(result.error != null ? result.error
                        : "\u672a\u627e\u5230\u53ef\u6253\u5f00\u7684\u5e94\u7528", 17, MUTED, false),
                        lp(MATCH_PARENT, WRAP_CONTENT));
                    spacer(content, 16);
                    Button retry = actionButton("\u91cd\u65b0\u8bfb\u53d6", PANEL_LIGHT, TEXT);
                    retry.setOnClickListener(v -> changePage(APPS));
                    content.addView(retry, lp(MATCH_PARENT, WRAP_CONTENT));
                    return;
                }

                // Column count by width. Wide screens get 6 columns at 1100 dp or more, 5 from 850
                // dp, and 4 otherwise. Narrow screens get 4 from 600 dp and 3 otherwise. Example:
                // a 1024 x 600 dp landscape screen gets 5.
                int width = getResources().getConfiguration().screenWidthDp;
                final int columns = wide
                    ? (width >= 1100 ? 6 : (width >= 850 ? 5 : 4))
                    : (width >= 600 ? 4 : 3);
                // Builds rows of equal-weight cells. A final partial row is padded with blank
                // Views so its cards keep the same width as the rows above. Example: 10 apps in 4
                // columns give rows of 4, 4 and 2, plus two blank cells.
                for (int i = 0; i < result.apps.size(); i += columns) {
                    LinearLayout row = horizontal();
                    for (int j = 0; j < columns; j++) {
                        LinearLayout.LayoutParams cardParams =
                            new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
                        // The margin goes only between cells, never before the first one.
                        if (j > 0) cardParams.leftMargin = dp(8);
                        final int index = i + j;
                        if (index >= result.apps.size()) {
                            row.addView(new View(this), cardParams);
                            continue;
                        }
                        final AppEntry entry = result.apps.get(index);
                        LinearLayout card = vertical();
                        card.setGravity(Gravity.CENTER_HORIZONTAL);
                        card.setPadding(dp(6), dp(14), dp(6), dp(14));
                        card.setMinimumHeight(dp(116));
                        card.setBackground(new RippleDrawable(
                            ColorStateList.valueOf(Color.argb(30,
                                Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT))),
                            shape(Color.TRANSPARENT, 18, Color.TRANSPARENT), null));

                        ImageView icon = new ImageView(this);
                        // Starts with the default system icon; loadAppIconAsync swaps in the real
                        // one later if it loads while this same generation is showing.
                        icon.setImageResource(android.R.drawable.sym_def_app_icon);
                        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        card.addView(icon, lp(dp(48), dp(48)));
                        // Passing the page token lets the icon task skip the work entirely once
                        // the grid has been rebuilt or the page left.
                        loadAppIconAsync(icon, entry.component, token);

                        TextView label = text(entry.label, 15, TEXT, false);
                        label.setGravity(Gravity.CENTER);
                        label.setMaxLines(2);
                        label.setEllipsize(TextUtils.TruncateAt.END);
                        label.setPadding(0, dp(10), 0, 0);
                        card.addView(label, lp(MATCH_PARENT, WRAP_CONTENT));
                        makeAccessibleButton(card, "\u6253\u5f00" + entry.label);
                        // When the launch fails, a toast is shown and the page is rebuilt, which
                        // rereads the list so an app that has gone disappears.
                        card.setOnClickListener(v -> {
                            if (!launchComponent(entry.component)) {
                                toast("\u65e0\u6cd5\u6253\u5f00\u300c" + entry.label
                                    + "\u300d\uff0c\u5e94\u7528\u53ef\u80fd\u5df2\u505c\u7528\u6216\u5378\u8f7d");
                                changePage(APPS);
                            }
                        });
                        row.addView(card, cardParams);
                    }
                    content.addView(row, lp(MATCH_PARENT, WRAP_CONTENT));
                    spacer(content, 10);
                }
            });
        });
    }

    /**
     * Builds the settings page top to bottom: app bindings, the quick-switch row, the split card,
     * text size, themes, updates, device info, and three closing rows. The status views captured
     * here are the ones updateClock refreshes each minute.
     */
    private void renderSettings() {
        content.removeAllViews();
        addPageTitle("\u8bbe\u7f6e", "\u6309\u81ea\u5df1\u7684\u4e60\u60ef\uff0c\u5b89\u6392\u5e38\u7528\u5165\u53e3");
        addSettingButton("\u5bfc\u822a\u5e94\u7528", selectionLabel(NAV, "\u5c1a\u672a\u9009\u62e9"),
            new View.OnClickListener() { @Override public void onClick(View view) { showAppPicker(NAV, false); } });
        addSettingButton("\u97f3\u4e50\u5e94\u7528", selectionLabel(MUSIC, "\u5c1a\u672a\u9009\u62e9"),
            new View.OnClickListener() { @Override public void onClick(View view) { showAppPicker(MUSIC, false); } });
        LinearLayout quick = addSettingButton("\u60ac\u6d6e\u5feb\u6377\u680f", quickSwitchSummary(),
            v -> requestQuickSwitch());
        // getChildAt(1) relies on addSettingButton adding the title first and the summary second.
        quickSwitchStatus = (TextView) quick.getChildAt(1);
        quickSwitchAccessibleTarget = quick;
        addSplitSetupCard();

        LinearLayout textSize = card(PANEL, true);
        textSize.addView(text("\u754c\u9762\u5b57\u53f7", 18, TEXT, true), lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(textSize, 10);
        LinearLayout row = horizontal();
        // The selected size button uses the mint fill with ink text and the other uses the light
        // panel; only the selected one's label gets the suffix.
        Button normal = actionButton("\u666e\u901a" + (largeText ? "" : " \u00b7 \u5df2\u9009"),
            largeText ? PANEL_LIGHT : MINT, largeText ? TEXT : INK);
        normal.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { setLargeText(false); } });
        Button large = actionButton("\u5927\u5b57" + (largeText ? " \u00b7 \u5df2\u9009" : ""),
            largeText ? MINT : PANEL_LIGHT, largeText ? INK : TEXT);
        large.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { setLargeText(true); } });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        rp.rightMargin = dp(10);
        row.addView(normal, rp);
        row.addView(large, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        textSize.addView(row, lp(MATCH_PARENT, WRAP_CONTENT));
        content.addView(textSize, lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(content, 12);

        LinearLayout theme = card(PANEL, true);
        theme.addView(text("\u4e3b\u9898\u914d\u8272", 18, TEXT, true), lp(MATCH_PARENT, WRAP_CONTENT));
        TextView themeHint = text("\u4e94\u5957\u539f\u521b\u914d\u8272\uff0c\u540c\u6837\u6e05\u6670\u7684\u5e03\u5c40", 13, MUTED, false);
        themeHint.setPadding(0, dp(6), 0, dp(12));
        theme.addView(themeHint, lp(MATCH_PARENT, WRAP_CONTENT));
        // Theme grid with 3 columns when wide, else 2. With five themes this gives rows of 3 and
        // 2+blank, or 2, 2 and 1+blank. A spacer goes only between rows, never after the last one.
        int columns = wide ? 3 : 2;
        for (int i = 0; i < THEMES.length; i += columns) {
            LinearLayout themeRow = horizontal();
            for (int j = 0; j < columns; j++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
                if (j > 0) params.leftMargin = dp(10);
                if (i + j < THEMES.length) {
                    themeRow.addView(themeChoice(THEMES[i + j]), params);
                } else {
                    themeRow.addView(new View(this), params);
                }
            }
            theme.addView(themeRow, lp(MATCH_PARENT, WRAP_CONTENT));
            if (i + columns < THEMES.length) spacer(theme, 10);
        }
        content.addView(theme, lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(content, 12);

        LinearLayout updates = card(PANEL, true);
        updates.addView(text("\u684c\u9762\u66f4\u65b0", 18, TEXT, true), lp(MATCH_PARENT, WRAP_CONTENT));
        updateStatus = text(UpdateManager.getStatus(this), 13, MUTED, false);
        updateStatus.setPadding(0, dp(8), 0, dp(12));
        updates.addView(updateStatus, lp(MATCH_PARENT, WRAP_CONTENT));
        Button check = actionButton("\u68c0\u67e5\u66f4\u65b0", PANEL_LIGHT, TEXT);
        check.setOnClickListener(v -> {
            if (updateManager != null) updateManager.check(true);
        });
        updates.addView(check, lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(updates, 10);
        // The label shows the current reminder state. Tapping flips the stored flag and rebuilds
        // the page so the label follows.
        Button autoUpdate = actionButton(UpdateManager.isAutomaticEnabled(this)
            ? "\u66f4\u65b0\u63d0\u9192 \u00b7 \u5df2\u5f00\u542f"
            : "\u66f4\u65b0\u63d0\u9192 \u00b7 \u5df2\u5173\u95ed", PANEL_LIGHT, TEXT);
        autoUpdate.setOnClickListener(v -> {
            UpdateManager.setAutomaticEnabled(this, !UpdateManager.isAutomaticEnabled(this));
            buildScreen();
        });
        updates.addView(autoUpdate, lp(MATCH_PARENT, WRAP_CONTENT));
        TextView updateHint = text("\u65b0\u7248\u672c\u901a\u8fc7\u7cfb\u7edf\u901a\u77e5\u63d0\u9192\uff1b\u53ea\u66f4\u65b0\u672c\u684c\u9762\uff0c\u4e0d\u66f4\u65b0\u539f\u8f66\u56fa\u4ef6\u3002", 12, MUTED, false);
        updateHint.setPadding(0, dp(10), 0, 0);
        updates.addView(updateHint, lp(MATCH_PARENT, WRAP_CONTENT));
        content.addView(updates, lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(content, 12);

        LinearLayout info = card(PANEL, true);
        info.addView(text("\u8bbe\u5907\u4e0e\u5b89\u88c5\u4fe1\u606f", 18, TEXT, true), lp(MATCH_PARENT, WRAP_CONTENT));
        TextView details = text(deviceInfo(), 14, MUTED, false);
        details.setLineSpacing(dp(5), 1f);
        // Selectable text gives a way to copy the information by long-press when the clipboard
        // path fails.
        details.setTextIsSelectable(true);
        details.setPadding(0, dp(10), 0, 0);
        info.addView(details, lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(info, 12);
        Button copy = actionButton("\u590d\u5236\u8bbe\u5907\u4fe1\u606f", PANEL_LIGHT, TEXT);
        copy.setOnClickListener(v -> {
            // A clipboard that is missing or throws ends in a toast instead of a crash.
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    toast("\u7cfb\u7edf\u526a\u8d34\u677f\u6682\u4e0d\u53ef\u7528");
                    return;
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("\u8bbe\u5907\u4fe1\u606f", deviceInfo()));
                toast("\u8bbe\u5907\u4fe1\u606f\u5df2\u590d\u5236\uff0c\u53ef\u7c98\u8d34\u53d1\u9001");
            } catch (RuntimeException ex) {
                toast("\u590d\u5236\u672a\u6210\u529f\uff0c\u53ef\u76f4\u63a5\u957f\u6309\u9009\u4e2d\u8bbe\u5907\u4fe1\u606f");
            }
        });
        info.addView(copy, lp(MATCH_PARENT, WRAP_CONTENT));
        content.addView(info, lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(content, 12);

        addSettingButton("\u4f7f\u7528\u8bf4\u660e", "\u5b89\u88c5\u540e\u5148\u7ed1\u5b9a\u5bfc\u822a\u4e0e\u97f3\u4e50",
            new View.OnClickListener() { @Override public void onClick(View view) { showHelp(); } });
        addSettingButton("\u8fd4\u56de\u539f\u8f66", "\u6253\u5f00\u7cfb\u7edf\u9ed8\u8ba4\u684c\u9762",
            new View.OnClickListener() { @Override public void onClick(View view) { returnToOriginal(); } });
        addSettingButton("\u9000\u51fa\u5e94\u7528", "\u5173\u95ed\u5f53\u524d\u754c\u9762",
            new View.OnClickListener() { @Override public void onClick(View view) { finish(); } });
    }

    private void addPageTitle(String title, String subtitle) {
        content.addView(text(title, 26, TEXT, true), lp(MATCH_PARENT, WRAP_CONTENT));
        TextView hint = text(subtitle, 14, MUTED, false);
        hint.setPadding(0, dp(7), 0, dp(18));
        content.addView(hint, lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Adds a tappable card whose children 0 and 1 are a bold title with a chevron and a muted
     * summary, followed by a 12 dp spacer. It returns the card so callers can reach the summary
     * view.
     */
    private LinearLayout addSettingButton(String title, String summary,
                                          View.OnClickListener listener) {
        LinearLayout button = card(PANEL, true);
        button.setMinimumHeight(dp(82));
        button.addView(text(title + "  ›", 18, TEXT, true), lp(MATCH_PARENT, WRAP_CONTENT));
        TextView value = text(summary, 13, MUTED, false);
        value.setPadding(0, dp(6), 0, 0);
        button.addView(value, lp(MATCH_PARENT, WRAP_CONTENT));
        // The description joins title and summary, so accessibility reads both as one button.
        makeAccessibleButton(button, title + "，" + summary);
        button.setOnClickListener(listener);
        content.addView(button, lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(content, 12);
        return button;
    }

    /**
     * Persists and rebuilds. Every size comes from text(), actionButton and styleDialog at build
     * time, so a rebuild is what applies the change.
     */
    private void setLargeText(boolean enabled) {
        largeText = enabled;
        preferences.edit().putBoolean("large_text", enabled).apply();
        buildScreen();
    }

    /**
     * Card for one theme, drawn in the current palette with a 2 dp accent stroke when selected and
     * a 1 dp line stroke otherwise. The preview inside is drawn in that theme's own colours.
     */
    private View themeChoice(ThemeSpec theme) {
        boolean selected = theme.id.equals(themeId);
        LinearLayout item = vertical();
        item.setMinimumHeight(dp(140));
        item.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable shape = shape(PANEL_LIGHT, 14, selected ? ACCENT : LINE);
        // shape() already set a 1 dp stroke; this call replaces it with the width chosen here.
        shape.setStroke(dp(selected ? 2 : 1), selected ? ACCENT : LINE);
        item.setBackground(new RippleDrawable(
            ColorStateList.valueOf(Color.argb(42, 128, 170, 151)),
            shape, null));
        item.addView(new ThemePreview(theme), lp(MATCH_PARENT, dp(64)));

        TextView name = text(theme.name, 16, TEXT, true);
        name.setPadding(0, dp(10), 0, 0);
        item.addView(name, lp(MATCH_PARENT, WRAP_CONTENT));

        TextView note = text(selected ? "\u5df2\u9009" : "\u70b9\u6309\u5e94\u7528", 12,
            selected ? ACCENT : MUTED, selected);
        note.setPadding(0, dp(5), 0, 0);
        item.addView(note, lp(MATCH_PARENT, WRAP_CONTENT));
        makeAccessibleButton(item, "\u4e3b\u9898\uff1a" + theme.name
            + (selected ? "\uff0c\u5df2\u9009" : "\uff0c\u70b9\u6309\u5e94\u7528"));
        item.setSelected(selected);
        item.setOnClickListener(v -> setThemeId(theme.id));
        return item;
    }

    /**
     * Records the scroll offset, applies and stores the theme (themeFor normalises the id), and
     * rebuilds. It then restores the offset in a post, but only if settings is still the page and
     * content still sits in a ScrollView.
     */
    private void setThemeId(String id) {
        int scrollY = content.getParent() instanceof ScrollView
            ? ((ScrollView) content.getParent()).getScrollY() : 0;
        themeId = themeFor(id).id;
        preferences.edit().putString("theme_id", themeId).apply();
        buildScreen();
        mainHandler.post(() -> {
            if (!destroyed && SETTINGS.equals(currentPage)
                    && content.getParent() instanceof ScrollView) {
                ((ScrollView) content.getParent()).scrollTo(0, scrollY);
            }
        });
    }

    /**
     * Copies the theme into the mutable palette fields that every view helper reads, and repairs
     * an unknown themeId to the first theme. It also recolours the navigation bar, which the new
     * views do not cover.
     */
    private void applyPalette() {
        ThemeSpec theme = themeFor(themeId);
        themeId = theme.id;
        lightTheme = theme.light;
        BG = theme.bg;
        PANEL = theme.panel;
        PANEL_LIGHT = theme.panelLight;
        LINE = theme.line;
        TEXT = theme.text;
        MUTED = theme.muted;
        MINT = theme.mint;
        INK = theme.ink;
        ACCENT = theme.accent;
        getWindow().setNavigationBarColor(BG);
    }

    private void showHelp() {
        if (destroyed || isFinishing()) return;
        // Shares the managed slot, so any theme, quick-switch or split dialog already in it is
        // dismissed.
        if (managedDialog != null) managedDialog.dismiss();
        final AlertDialog dialog = dialogBuilder()
            .setTitle("\u4f7f\u7528\u8bf4\u660e")
            .setMessage("1. 在停车时完成首次设置。点「导航」或「音乐」，选择车机里已安装的对应应用。\n\n"
                + "2. 此后点按入口，即可打开所选应用。在设置中可以更换绑定。\n\n"
                + "3. 「返回原车」打开系统默认桌面。系统返回键会先回到主页，再按一次退出。\n\n"
                + "4. 本应用可以离线启动。导航和音乐能否联网、登录或播放，由所选应用决定。\n\n"
                + "5. 本应用不显示车辆实时数据，也不接管空调、倒车影像或其他车辆控制。原车功能的切换行为由车辆系统决定。\n\n"
                + "6. 可开启悬浮快捷栏，从导航、音乐或其他应用上方打开应用列表。按钮左侧贴边，上下拖动。悬浮栏需要您主动授权。\n\n"
                + "7. 点底部「分屏」，就绪后直接选择第一个应用；打开应用后，点展开的左侧菜单「分屏 / 退出」，再在系统另一侧选择第二个应用。分屏设置另在设置页保留。调用的是系统双窗；能否生效取决于 DiLink。当前不提供三窗。\n\n分屏服务仅响应您的按键，不读取屏幕内容、不自动点击、不需要 root。\n\n8. 主题配色可随时切换。车辆插图仅为装饰，桌面更新与原车固件更新相互独立。")
            .setPositiveButton("知道了", null)
            .create();
        managedDialog = dialog;
        // Clears the slot only if it still holds this dialog, so a late dismissal of an older
        // dialog never clears a newer one.
        dialog.setOnDismissListener(d -> {
            if (managedDialog == dialog) managedDialog = null;
        });
        dialog.show();
        styleDialog(dialog);
    }

    /**
     * Status text from QuickSwitchService.isEnabled; it is shown in the settings row and refreshed
     * each minute.
     */
    private String quickSwitchSummary() {
        return QuickSwitchService.isEnabled(this) ? "悬浮快捷栏已开启" : "悬浮快捷栏未开启";
    }

    /**
     * Goes straight to the first-app picker only when three checks pass: a supported version,
     * overlay allowed, and the split service connected. Otherwise it shows the setup dialog for
     * whatever is missing. The shared dialog is dismissed first so the picker is not stacked over
     * it.
     */
    private void showSplitStart() {
        if (SplitScreenService.isSupportedVersion()
                && QuickSwitchService.isOverlayAllowed(this)
                && SplitScreenService.isConnected()) {
            if (managedDialog != null) managedDialog.dismiss();
            showAppPicker(SPLIT, true);
        } else {
            showSplitSetup();
        }
    }

    /**
     * Re-checks the connection and the overlay permission after the user picks, and falls back to
     * showSplitStart if either no longer holds. After a successful launch, the toast depends on
     * whether QuickSwitchService.prepareSplit succeeded.
     */
    private void launchSplitFirstApp(final AppEntry entry) {
        if (!SplitScreenService.isConnected() || !QuickSwitchService.isOverlayAllowed(this)) {
            showSplitStart();
            return;
        }
        if (launchComponent(entry.component)) {
            if (QuickSwitchService.prepareSplit(this)) {
                toast("已打开「" + entry.label + "」。点左侧菜单「分屏 / 退出」，再选第二个应用");
            } else {
                toast("应用已打开，但悬浮菜单未能准备好；请返回桌面查看分屏设置");
            }
        } else {
            toast("无法打开「" + entry.label + "」，请重新选择第一个应用");
            // A failed launch reopens the split flow in a post, so it runs after the picker's
            // click handling has finished.
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    if (!destroyed) showSplitStart();
                }
            });
        }
    }

    /**
     * Acts as a toggle. When the bar is enabled, it is stopped at once without a dialog. Otherwise
     * a dialog explains the bar, and confirming either starts it (overlay already allowed) or
     * leads to the permission screen.
     */
    private void requestQuickSwitch() {
        if (QuickSwitchService.isEnabled(this)) {
            pendingOverlayPermission = false;
            QuickSwitchService.stop(this);
            buildScreen();
            return;
        }
        boolean allowed = QuickSwitchService.isOverlayAllowed(this);
        // Both the message and the positive button text depend on whether the overlay permission
        // is granted when the dialog opens.
        showManagedDialog(dialogBuilder()
            .setTitle("悬浮快捷栏")
            .setMessage("开启后，在其他应用上方保留小型切换入口，可回到桌面或打开应用列表。按钮左侧贴边，上下拖动。\n\n"
                + "您可切换已安装应用；配置系统分屏服务后，还可在第一应用上方点「分屏」请求系统双窗。当前不提供三窗。\n\n"
                + (allowed ? "当前系统已允许显示悬浮窗。" : "需要在系统页面允许本应用显示在其他应用上层；不授权也能正常使用桌面。"))
            .setPositiveButton(allowed ? "开启" : "去授权", (d, which) -> {
                // Re-checks the permission when the button is pressed, since it can change while
                // the dialog is open.
                if (QuickSwitchService.isOverlayAllowed(this)) {
                    if (!QuickSwitchService.start(this)) toast("快捷栏未能启动，请稍后重试");
                    buildScreen();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Set before startActivity so the flag is already true when onResume runs on
                    // return. It is cleared again only if neither permission screen could be
                    // opened.
                    pendingOverlayPermission = true;
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                    } catch (RuntimeException first) {
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                            toast("请在系统列表中选择本应用并允许悬浮显示");
                        } catch (RuntimeException second) {
                            pendingOverlayPermission = false;
                            toast("系统未提供悬浮窗授权页面，可继续使用桌面内应用列表");
                        }
                    }
                } else {
                    toast("当前系统未允许开启悬浮快捷栏");
                }
            })
            .setNegativeButton("取消", null)
            .create());
    }

    /**
     * Split card on the settings page. It keeps its status text and two buttons in fields so
     * updateClock can refresh them every minute.
     */
    private void addSplitSetupCard() {
        LinearLayout card = card(PANEL, true);
        card.addView(text("\u7cfb\u7edf\u5206\u5c4f", 18, TEXT, true), lp(MATCH_PARENT, WRAP_CONTENT));
        splitStatus = text(SplitScreenService.getStatus(this), 13, MUTED, false);
        splitStatus.setPadding(0, dp(8), 0, dp(10));
        card.addView(splitStatus, lp(MATCH_PARENT, WRAP_CONTENT));

        Button start = actionButton("\u5f00\u59cb\u5206\u5c4f \u00b7 \u9009\u62e9\u7b2c\u4e00\u4e2a\u5e94\u7528", MINT, INK);
        start.setOnClickListener(v -> showSplitStart());
        card.addView(start, lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(card, 10);
        TextView flow = text("选择第一个应用 → 点左侧菜单「分屏 / 退出」 → 在系统另一侧选择第二个应用", 14, TEXT, false);
        flow.setLineSpacing(dp(4), 1f);
        card.addView(flow, lp(MATCH_PARENT, WRAP_CONTENT));

        spacer(card, 12);
        splitOverlayButton = actionButton(QuickSwitchService.isEnabled(this)
            ? "1. 悬浮栏已开启" : "1. 开启悬浮栏", PANEL_LIGHT, TEXT);
        splitOverlayButton.setEnabled(!QuickSwitchService.isEnabled(this));
        splitOverlayButton.setOnClickListener(v -> requestQuickSwitch());
        card.addView(splitOverlayButton, lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(card, 10);
        splitSettingsButton = actionButton("分屏设置", PANEL_LIGHT, TEXT);
        splitSettingsButton.setOnClickListener(v -> showSplitSetup());
        card.addView(splitSettingsButton, lp(MATCH_PARENT, WRAP_CONTENT));

        TextView note = text("调用系统双窗，实际支持由 DiLink 决定；当前不提供三窗。不会读取屏幕内容或自动点击，不需要 root。", 12, MUTED, false);
        note.setPadding(0, dp(10), 0, 0);
        card.addView(note, lp(MATCH_PARENT, WRAP_CONTENT));
        content.addView(card, lp(MATCH_PARENT, WRAP_CONTENT));
        spacer(content, 12);
    }

    /**
     * Chooses one message and button set by checking in order: unsupported version, service
     * enabled but not connected, overlay not allowed, service not connected, and all ready. This
     * order lets the enabled-but-unconnected case win over a missing overlay permission. An
     * unsupported version gets only the close button.
     */
    private void showSplitSetup() {
        boolean supported = SplitScreenService.isSupportedVersion();
        boolean overlayOn = QuickSwitchService.isOverlayAllowed(this);
        boolean ready = SplitScreenService.isConnected();
        boolean enabled = SplitScreenService.isEnabledInSettings(this);
        // The current status text leads every message, followed by two line breaks.
        final String status = SplitScreenService.getStatus(this) + "\n\n";
        AlertDialog.Builder builder = dialogBuilder()
            .setNegativeButton("关闭", null);
        String title = "分屏设置";
        final String message;
        if (!supported) {
            message = status + "当前 Android 版本没有本应用使用的标准分屏接口。继续开启权限不会改变这一点，请使用原车入口。";
        } else if (enabled && !ready) {
            message = status + "系统已记录启用「车机桌面·分屏按钮」，但服务尚未与应用连接。这与未授权不同，无需反复开启其它权限。\n\n可先点「重新检测」。仍未连接时，在系统设置中将该服务关闭再开启一次，然后返回检测。\n\n此时不会打开应用或发出分屏请求。设备信息中会保留连接状态与上次请求结果。";
            title = "分屏服务尚未连接";
            builder.setPositiveButton("重新检测", (d, which) -> showSplitStart());
            builder.setNeutralButton("系统设置", (d, which) -> openSplitSettings());
        } else if (!overlayOn) {
            message = status + "先允许显示在其他应用上层，才能在导航等应用上方保留左侧分屏按钮。授权后再点底部「分屏」选择第一个应用。";
            title = "分屏设置";
            builder.setPositiveButton("设置悬浮权限", (d, which) -> requestQuickSwitch());
        } else if (!ready) {
            message = status + "在系统无障碍设置中手动开启「车机桌面·分屏按钮」。返回后点底部「分屏」，会直接选择第一个应用。";
            title = "分屏设置";
            builder.setPositiveButton("开启分屏服务", (d, which) -> openSplitSettings());
        } else {
            message = status + "已可开始操作，无需重复授权。\n\n点「开始分屏」选择第一个应用；打开后，左侧菜单会展开。点「分屏 / 退出」，再在系统另一侧选择第二个应用。";
            title = "分屏设置";
            builder.setPositiveButton("开始分屏", (d, which) -> showSplitStart());
            builder.setNeutralButton("管理服务", (d, which) -> openSplitSettings());
        }
        // Every branch's message gets the same fixed closing paragraph appended.
        builder.setTitle(title)
            .setMessage(message + "\n\n调用系统双窗，实际支持由 DiLink 决定；当前不提供三窗。不读取屏幕内容、不自动点击、不需要 root。");
        showManagedDialog(builder.create());
    }

    private void openSplitSettings() {
        if (!SplitScreenService.openSettings(this)) {
            toast("当前车机未提供可打开的无障碍设置页面");
        }
    }

    /**
     * One slot (managedDialog) is shared by the help, theme, quick-switch and split dialogs; the app
     * picker keeps its own slot.
     */
    private void showManagedDialog(AlertDialog dialog) {
        // Ignored once the activity is finishing or destroyed. Styling runs after show(), because
        // the dialog's buttons and message view exist only once it has been shown.
        if (destroyed || isFinishing()) return;
        if (managedDialog != null) managedDialog.dismiss();
        managedDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (managedDialog == dialog) managedDialog = null;
        });
        dialog.show();
        styleDialog(dialog);
    }

    /**
     * Plain-text diagnostics, shown selectable on the settings page and copied to the clipboard by
     * the copy button. The version falls back to a fixed text when the package lookup fails.
     * getRealMetrics reports the full display size, including areas taken by system bars.
     */
    private String deviceInfo() {
        String version = "未知";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        String abi = TextUtils.join(", ", Build.SUPPORTED_ABIS);
        return "应用版本：" + version + "\n"
            + "Android：" + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT + "\n"
            + "设备：" + Build.MANUFACTURER + " " + Build.MODEL + "\n"
            + "屏幕：" + metrics.widthPixels + " × " + metrics.heightPixels + " px\n"
            + "显示密度：" + metrics.densityDpi + " dpi\n"
            + "界面宽度：" + getResources().getConfiguration().screenWidthDp + " dp\n"
            + "处理器 ABI：" + abi + "\n"
            + "当前主题：" + themeFor(themeId).name + "\n"
            + "系统分屏：" + SplitScreenService.getStatus(this) + "\n"
            + "分屏服务开关：" + (SplitScreenService.isEnabledInSettings(this) ? "系统已启用" : "系统未记录启用") + "\n"
            + "分屏服务连接：" + (SplitScreenService.isConnected() ? "已连接" : "未连接") + "\n"
            + "悬浮权限：" + (QuickSwitchService.isOverlayAllowed(this) ? "已允许" : "未允许") + "\n"
            + splitRequestInfo() + "\n"
            + "适配方式：纯 Java / 无本地处理器库\n"
            + "更新对象：本桌面应用，不是原车固件";
    }

    /**
     * Reads the last split request stored under split_last_request_time, split_last_operation and
     * split_last_result. A time of 0 means none was stored, and that case returns a fixed line.
     */
    private String splitRequestInfo() {
        long time = preferences.getLong("split_last_request_time", 0L);
        if (time == 0L) return "分屏诊断：尚未发出系统请求";
        int result = preferences.getInt("split_last_result", 0);
        // Only the exact value recents selects the first label; an empty or any other operation
        // gets the second.
        String action = "recents".equals(preferences.getString("split_last_operation", ""))
            ? "最近任务" : "分屏切换";
        // REQUESTED is worded separately; every other code goes to
        // SplitScreenService.resultMessage.
        String meaning = result == SplitScreenService.REQUESTED
            ? "请求已发送，不代表分屏已生效"
            : SplitScreenService.resultMessage(result);
        return "上次系统请求：" + action + " / "
            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time))
            + "\n请求结果：" + meaning + " (" + result + ")";
    }

    /**
     * Returns the stored label only when both the component and the label are non-empty, so a
     * half-written binding shows the fallback.
     */
    private String selectionLabel(String role, String fallback) {
        String label = preferences.getString(role + "_label", "");
        String component = preferences.getString(role + "_component", "");
        return component.length() > 0 && label.length() > 0 ? label : fallback;
    }

    /**
     * Opens the app bound to a role. With no binding, or one that unflattenFromString cannot
     * parse, it opens the picker in launch-after-save mode.
     */
    private void launchSaved(String role) {
        String value = preferences.getString(role + "_component", "");
        ComponentName component = value.length() > 0 ? ComponentName.unflattenFromString(value) : null;
        if (component == null) {
            showAppPicker(role, true);
            return;
        }
        // When the stored component fails to launch, the binding is removed and the screen rebuilt
        // to show it unbound, then the picker opens again.
        if (!launchComponent(component)) {
            preferences.edit().remove(role + "_component").remove(role + "_label").apply();
            toast("所选应用已不可用，请重新选择");
            buildScreen();
            showAppPicker(role, true);
        }
    }

    private boolean launchComponent(ComponentName component) {
        // Refuses null and any component in this app's own package, so a binding can never
        // relaunch the launcher itself.
        if (component == null || getPackageName().equals(component.getPackageName())) return false;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(component);
        // NEW_TASK is needed to start another app's task; RESET_TASK_IF_NEEDED brings an existing
        // task back to its root state as a launcher would.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(intent);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Asks the system for the HOME category. If no activity can take it, a toast is shown and this
     * activity finishes instead.
     */
    private void returnToOriginal() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(home);
        } catch (RuntimeException ex) {
            toast("系统桌面无法直接打开，已退出当前界面");
            finish();
        }
    }

    // ------------------------------------------------------------------
    // Launcher selection and safe icon loading
    // ------------------------------------------------------------------

    private static final class AppEntry {
        /**
         * One launchable activity. The component is what gets stored and launched; the label is
         * only displayed and used for sorting.
         */
        final String label;
        final ComponentName component;
        AppEntry(String label, ComponentName component) {
            this.label = label;
            this.component = component;
        }
    }

    private static final class AppResult {
        /**
         * Result of one read. error is non-null only when the package query threw, and apps then
         * holds whatever was collected before the failure.
         */
        final List<AppEntry> apps;
        final String error;
        AppResult(List<AppEntry> apps, String error) {
            this.apps = apps;
            this.error = error;
        }
    }

    /**
     * Shows a loading dialog at once, reads apps on the worker, then replaces the loading dialog
     * with the list. The generation taken here is compared when the result arrives. Opening
     * another picker, dismissing the loading dialog or destroying the activity all bump
     * pickerGeneration, so a stale result is dropped.
     */
    private void showAppPicker(final String role, final boolean launchAfterSave) {
        if (destroyed || isFinishing()) return;
        if (pickerDialog != null) {
            // The listener is removed before dismissing, because the old dialog's listener would
            // otherwise clear pickerRole for the picker about to open.
            pickerDialog.setOnDismissListener(null);
            pickerDialog.dismiss();
        }
        final int generation = ++pickerGeneration;
        pickerRole = role;
        pickerLaunch = launchAfterSave;
        final String title = SPLIT.equals(role) ? "选择第一个应用"
            : (NAV.equals(role) ? "选择导航应用" : "选择音乐应用");
        final AlertDialog loading = dialogBuilder()
            .setTitle(title)
            .setMessage("正在读取已安装的应用…")
            .setNegativeButton("取消", null)
            .create();
        pickerDialog = loading;
        // Cancelling the loading dialog clears the slot and bumps the generation, so the read
        // still running is ignored when it finishes.
        loading.setOnDismissListener(d -> {
            if (pickerDialog == loading) {
                pickerDialog = null;
                pickerRole = null;
                pickerGeneration++;
            }
        });
        loading.show();
        styleDialog(loading);

        appWorker.execute(new Runnable() {
            @Override
            public void run() {
                final AppResult result = readApplications();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isFinishing is checked as well as destroyed, because finish() may
                        // already have been called while the read ran.
                        if (destroyed || isFinishing() || generation != pickerGeneration) return;
                        // Dismissed without its listener, since that listener would clear
                        // pickerRole and bump the generation for a picker that is being replaced,
                        // not cancelled.
                        loading.setOnDismissListener(null);
                        loading.dismiss();
                        AlertDialog.Builder builder = dialogBuilder()
                            .setTitle(title)
                            .setNegativeButton("取消", null);
                        if (result.error != null || result.apps.isEmpty()) {
                            builder.setMessage(result.error != null ? result.error
                                : "没有找到可启动的应用。请先安装导航或音乐应用，再来选择。");
                        } else {
                            if (SPLIT.equals(role)) {
                                // For split, bound music and nav apps are moved to the front, and
                                // an extra button leads to split setup.
                                prioritizeSplitApps(result.apps);
                                builder.setNeutralButton("分屏设置",
                                    (dialog, which) -> showSplitSetup());
                            }
                            builder.setAdapter(new AppChoiceAdapter(result.apps),
                                (dialog, which) -> {
                                    // Guards the index against the list the adapter shows; both
                                    // refer to the same list object.
                                    if (which < 0 || which >= result.apps.size()) return;
                                    AppEntry entry = result.apps.get(which);
                                    if (SPLIT.equals(role)) {
                                        launchSplitFirstApp(entry);
                                        return;
                                    }
                                    // The binding is saved and the screen rebuilt before
                                    // launching, so the settings row already shows the new choice.
                                    preferences.edit()
                                        .putString(role + "_component",
                                            entry.component.flattenToString())
                                        .putString(role + "_label", entry.label)
                                        .apply();
                                    buildScreen();
                                    if (launchAfterSave) {
                                        // When the launch fails, the binding just saved is removed
                                        // again and the picker reopens in a post, after this click
                                        // has finished.
                                        if (!launchComponent(entry.component)) {
                                            preferences.edit()
                                                .remove(role + "_component")
                                                .remove(role + "_label").apply();
                                            toast("无法启动该应用，请重新选择");
                                            buildScreen();
                                            mainHandler.post(new Runnable() {
                                                @Override public void run() {
                                                    showAppPicker(role, true);
                                                }
                                            });
                                        }
                                    } else {
                                        toast("已选择「" + entry.label + "」");
                                    }
                                });
                        }
                        AlertDialog picker = builder.create();
                        pickerDialog = picker;
                        // Same slot rule as the loading dialog: only the dialog still held in
                        // pickerDialog clears the role and bumps the generation.
                        picker.setOnDismissListener(d -> {
                            if (pickerDialog == picker) {
                                pickerDialog = null;
                                pickerRole = null;
                                pickerGeneration++;
                            }
                        });
                        picker.show();
                        styleDialog(picker);
                    }
                });
            }
        });
    }

    /**
     * Moves the bound music app and then the bound nav app to the front, so nav ends first and
     * music second when both are bound. Example: [A, Nav, B, Music] becomes [Music, A, Nav, B]
     * after the first pass and [Nav, Music, A, B] after the second. An empty or missing binding
     * matches no flattened component and leaves the order unchanged.
     */
    private void prioritizeSplitApps(List<AppEntry> apps) {
        String[] roles = new String[] {MUSIC, NAV};
        for (int role = 0; role < roles.length; role++) {
            String component = preferences.getString(roles[role] + "_component", "");
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).component.flattenToString().equals(component)) {
                    apps.add(0, apps.remove(i));
                    break;
                }
            }
        }
    }

    /**
     * Runs on the worker. It queries launcher activities and keeps only enabled, exported ones
     * from other packages, skipping duplicate components. Each label comes from the system, or is
     * the package name when the label is empty or throws. The result is sorted by label with a
     * China-locale Collator.
     */
    private AppResult readApplications() {
        final List<AppEntry> apps = new ArrayList<>();
        try {
            PackageManager manager = getPackageManager();
            Intent query = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> activities =
                manager.queryIntentActivities(query, 0);
            // Track flattened ComponentName values rather than package names:
            // one package can expose several launchable activities.
            Set<String> seen = new HashSet<>();
            if (activities != null) {
                for (ResolveInfo item : activities) {
                    // An interrupt from shutdownNow ends the loop early with the partial list and
                    // no error; the posted result is then dropped by its destroyed check.
                    if (Thread.currentThread().isInterrupted()) return new AppResult(apps, null);
                    if (item.activityInfo == null || !item.activityInfo.enabled
                            || !item.activityInfo.exported) continue;
                    String packageName = item.activityInfo.packageName;
                    if (getPackageName().equals(packageName)) continue;
                    ComponentName component =
                        new ComponentName(packageName, item.activityInfo.name);
                    // HashSet.add returns false for a component already seen, which skips a
                    // duplicate resolve entry.
                    if (!seen.add(component.flattenToString())) continue;
                    String label = null;
                    try {
                        CharSequence raw = item.loadLabel(manager);
                        label = raw != null && raw.length() > 0
                            ? raw.toString() : packageName;
                    } catch (RuntimeException ex) {
                        label = packageName;
                    }
                    apps.add(new AppEntry(label, component));
                }
            }
            final Collator collator =
                Collator.getInstance(Locale.CHINA);
            Collections.sort(apps, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry left, AppEntry right) {
                    // Ties between equal labels are broken by the flattened component, so two apps
                    // with the same name always sort in the same order.
                    int cmp = collator.compare(left.label, right.label);
                    return cmp != 0 ? cmp
                        : left.component.flattenToString().compareTo(
                            right.component.flattenToString());
                }
            });
            return new AppResult(apps, null);
        } catch (RuntimeException ex) {
            return new AppResult(apps, "系统暂时无法提供应用列表，请稍后重试");
        }
    }

    /**
     * Queued on the same single worker behind the list read, and checks first that its page still
     * exists. It renders the activity icon into a square bitmap of 48 dp capped at 128 px.
     * Example: density 2.0 gives min(128, 96) = 96 px, and density 3.0 gives 128 px. The bitmap is
     * posted to the ImageView only if the generation and page still match. Any failure, including
     * running out of memory, leaves the placeholder icon.
     */
    private void loadAppIconAsync(final ImageView target,
                                  final ComponentName component,
                                  final int token) {
        appWorker.execute(() -> {
            if (destroyed || token != pageGeneration || Thread.currentThread().isInterrupted()) return;
            try {
                Drawable drawable = getPackageManager().getActivityIcon(component);
                // The size is computed once and used for both the bitmap and the drawable bounds,
                // so the icon fills the bitmap exactly.
                int size = Math.min(128, dp(48));
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, size, size);
                drawable.draw(canvas);
                mainHandler.post(() -> {
                    if (!destroyed && token == pageGeneration && APPS.equals(currentPage)) {
                        target.setImageBitmap(bitmap);
                    }
                });
            } catch (PackageManager.NameNotFoundException | RuntimeException
                    | OutOfMemoryError ignored) {
                // Keep the lightweight placeholder icon.
            }
        });
    }

    /**
     * Runs after show(), because getButton and findViewById return null until the dialog has built
     * its views, and each lookup here is null-checked. The title is found through the platform's
     * alertTitle id, looked up by name; a result of 0 means no such id.
     */
    private void styleDialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(shape(PANEL, 18, LINE));
        }
        int[] buttons = new int[] {
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL
        };
        for (int button : buttons) {
            Button item = dialog.getButton(button);
            if (item != null) {
                item.setTextColor(ACCENT);
                item.setMinHeight(dp(64));
                item.setTextSize(largeText ? 20 : 17);
            }
        }
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(TEXT);
            message.setTextSize(largeText ? 19 : 16);
        }
        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
        if (titleId != 0) {
            View title = dialog.findViewById(titleId);
            if (title instanceof TextView) ((TextView) title).setTextColor(TEXT);
        }
    }

    /**
     * Chooses the light or dark Material alert style from the current theme's light flag.
     */
    private AlertDialog.Builder dialogBuilder() {
        return new AlertDialog.Builder(this, lightTheme
            ? android.R.style.Theme_Material_Light_Dialog_Alert
            : android.R.style.Theme_Material_Dialog_Alert);
    }

    /**
     * Linear search. A null or unknown id matches nothing and gets the first theme.
     */
    private static ThemeSpec themeFor(String id) {
        for (ThemeSpec theme : THEMES) {
            if (theme.id.equals(id)) return theme;
        }
        return THEMES[0];
    }

    // ------------------------------------------------------------------
    // View helpers
    // ------------------------------------------------------------------

    private void makeAccessibleButton(View view, String description) {
        // Makes a container clickable and focusable with a spoken description, so it acts as one
        // button for touch and accessibility.
        view.setClickable(true);
        view.setFocusable(true);
        view.setContentDescription(description);
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * When outlined, the stroke uses LINE; otherwise the stroke matches the fill and does not
     * show.
     */
    private LinearLayout card(int color, boolean outlined) {
        LinearLayout layout = vertical();
        layout.setBackground(shape(color, 20, outlined ? LINE : color));
        int pad = wide ? 20 : 18;
        layout.setPadding(dp(pad), dp(18), dp(pad), dp(18));
        return layout;
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        // Example: 18 sp becomes 20.88 sp with large text on.
        view.setTextSize(sizeSp * (largeText ? 1.16f : 1f));
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // Without font padding, the text's box fits the glyphs, so the explicit padding set by
        // callers controls spacing.
        view.setIncludeFontPadding(false);
        return view;
    }

    private Button actionButton(String value, int background, int color) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextColor(color);
        button.setTextSize(largeText ? 20 : 17);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setAllCaps(false);
        button.setMinHeight(dp(64));
        button.setMinimumHeight(dp(64));
        // Clears the framework's default minimum width so buttons can shrink to their weighted
        // share of a row.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(14), dp(12), dp(14));
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(Color.argb(42, 128, 170, 151)),
            shape(background, 13, background), null));
        // Removing the state list animator drops the default press elevation; only the ripple
        // shows feedback.
        button.setStateListAnimator(null);
        return button;
    }

    /**
     * Always adds a 1 dp stroke; passing the fill colour as the stroke gives an invisible border.
     */
    private GradientDrawable shape(int fill, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private void spacer(LinearLayout parent, int heightDp) {
        parent.addView(new View(this), lp(MATCH_PARENT, dp(heightDp)));
    }

    private LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Rounds to the nearest pixel. Example: 48 dp at density 1.5 is 72 px, and 23 dp at 1.5 is
     * 34.5, which rounds to 35 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    // ------------------------------------------------------------------
    // Compound views
    // ------------------------------------------------------------------

    private final class SceneGlowView extends View {
        /**
         * The radial shader is built in onSizeChanged for the view's current size, so onDraw only
         * fills the rect.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SceneGlowView() {
            super(MainActivity.this);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (width <= 0 || height <= 0) return;
            // The glow centre is MINT at alpha 120 on light themes and 50 on dark ones. It fades
            // to transparent at 55% of the larger side, from a point slightly below the centre.
            // Example: a 1000 x 600 px view centres at (500, 324) with radius 550.
            int center = Color.argb(lightTheme ? 120 : 50, Color.red(MINT), Color.green(MINT), Color.blue(MINT));
            paint.setShader(new RadialGradient(width * 0.5f, height * 0.54f,
                Math.max(width, height) * 0.55f, center, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    /**
     * Draws one of several stroke icons on a 24-unit grid scaled to the view's size. The kind
     * string selects the shape, and any unrecognised kind draws the final fallback shape.
     */
    private final class LineIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final String kind;
        private final int color;

        LineIcon(String kind, int color) {
            super(MainActivity.this);
            this.kind = kind;
            this.color = color;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Example: a 23 dp view at density 2 is 46 px, so the scale is 46/24, about 1.92, and
            // the 1.6-unit stroke becomes about 3 px.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            paint.setColor(color);
            paint.setStrokeWidth(1.6f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The shared Path is reset on every draw, because the branches below append to it.
            path.reset();

            if (HOME.equals(kind)) {
                path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10);
                path.moveTo(5, 9); path.lineTo(5, 21); path.lineTo(10, 21);
                path.lineTo(10, 14); path.lineTo(14, 14); path.lineTo(14, 21);
                path.lineTo(19, 21); path.lineTo(19, 9);
                canvas.drawPath(path, paint);
            } else if (NAV.equals(kind)) {
                path.moveTo(20, 3); path.lineTo(13, 21); path.lineTo(10, 13);
                path.lineTo(3, 10); path.close();
                canvas.drawPath(path, paint);
            } else if (MUSIC.equals(kind)) {
                path.moveTo(9, 17); path.lineTo(9, 5); path.lineTo(20, 3); path.lineTo(20, 15);
                canvas.drawPath(path, paint);
                canvas.drawOval(3, 15, 9, 20, paint);
                canvas.drawOval(14, 13, 20, 18, paint);
            } else if (APPS.equals(kind)) {
                canvas.drawRoundRect(3, 3, 10, 10, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(14, 3, 21, 10, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(3, 14, 10, 21, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(14, 14, 21, 21, 1.5f, 1.5f, paint);
            } else if (SPLIT.equals(kind)) {
                canvas.drawRoundRect(2, 4, 22, 20, 2, 2, paint);
                canvas.drawLine(12, 4, 12, 20, paint);
            } else if ("voice".equals(kind)) {
                canvas.drawRoundRect(8, 2, 16, 15, 4, 4, paint);
                canvas.drawArc(5, 7, 19, 19, 0, 180, false, paint);
                canvas.drawLine(5, 9, 5, 13, paint); canvas.drawLine(19, 9, 19, 13, paint);
                canvas.drawLine(12, 19, 12, 22, paint); canvas.drawLine(8, 22, 16, 22, paint);
            } else if ("settings".equals(kind)) {
                canvas.drawCircle(12, 12, 7, paint);
                canvas.drawCircle(12, 12, 2.6f, paint);
                // Eight ticks, one every 45 degrees, each running from radius 7 to 10 around the
                // centre.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    canvas.drawLine(12 + (float) Math.cos(a) * 7, 12 + (float) Math.sin(a) * 7,
                        12 + (float) Math.cos(a) * 10, 12 + (float) Math.sin(a) * 10, paint);
                }
            } else if ("record".equals(kind)) {
                canvas.drawCircle(12, 12, 10, paint);
                canvas.drawCircle(12, 12, 6, paint);
                canvas.drawCircle(12, 12, 1.5f, paint);
                canvas.drawArc(5, 5, 19, 19, -70, 60, false, paint);
            } else {
                canvas.drawRoundRect(2, 4, 22, 18, 2, 2, paint);
                canvas.drawLine(8, 22, 16, 22, paint);
                canvas.drawLine(12, 18, 12, 22, paint);
                path.moveTo(14, 8); path.lineTo(10, 11); path.lineTo(14, 14);
                canvas.drawPath(path, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Draws on fractions of its own width and height. Faint grid lines come first, in INK at alpha
     * 45, then a thicker INK route with two rounded bends between filled end dots. The far end is
     * marked with a MINT centre.
     */
    private final class RoadView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        RoadView() { super(MainActivity.this); }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            // Stroke widths go through dp here, unlike LineIcon, because this canvas is not
            // scaled.
            paint.setStrokeWidth(dp(2));
            paint.setColor(Color.argb(45, Color.red(INK), Color.green(INK), Color.blue(INK)));
            canvas.drawLine(width * 0.02f, height * 0.70f, width * 0.95f, height * 0.70f, paint);
            canvas.drawLine(width * 0.18f, height * 0.20f, width * 0.18f, height * 0.94f, paint);
            canvas.drawLine(width * 0.61f, height * 0.13f, width * 0.61f, height * 0.90f, paint);

            paint.setStrokeWidth(dp(5));
            paint.setColor(INK);
            path.reset();
            path.moveTo(width * 0.07f, height * 0.55f);
            path.lineTo(width * 0.37f, height * 0.55f);
            path.quadTo(width * 0.44f, height * 0.55f, width * 0.44f, height * 0.34f);
            path.quadTo(width * 0.44f, height * 0.20f, width * 0.50f, height * 0.20f);
            path.lineTo(width * 0.86f, height * 0.20f);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(width * 0.07f, height * 0.55f, dp(7), paint);
            canvas.drawCircle(width * 0.86f, height * 0.20f, dp(7), paint);
            paint.setColor(MINT);
            canvas.drawCircle(width * 0.86f, height * 0.20f, dp(3), paint);
        }
    }

    /**
     * Miniature layout in the given theme's colours rather than the current palette: a background,
     * a bottom bar, a large mint block on the left, two stacked panels on the right, and sample
     * text in ink.
     */
    private final class ThemePreview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ThemeSpec theme;

        ThemePreview(ThemeSpec theme) {
            super(MainActivity.this);
            this.theme = theme;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float pad = dp(6);
            float gap = dp(5);
            float bottomHeight = dp(15);
            // The left block takes 62% of the width left after padding and the gap. Example: a 200
            // px view at density 2 has pad 12 and gap 10, so leftWidth = 12 + (200 - 24 - 10) *
            // 0.62, about 114.9 px.
            float leftWidth = pad + (width - pad * 2 - gap) * 0.62f;

            paint.setColor(theme.bg);
            canvas.drawRoundRect(0, 0, width, height, dp(8), dp(8), paint);
            paint.setColor(theme.panel);
            canvas.drawRoundRect(pad, height - bottomHeight, width - pad,
                height - pad, dp(3), dp(3), paint);

            paint.setColor(theme.mint);
            canvas.drawRoundRect(pad, pad, leftWidth,
                height - bottomHeight - gap, dp(4), dp(4), paint);
            paint.setColor(theme.panel);
            canvas.drawRoundRect(leftWidth + gap, pad, width - pad,
                height / 2f - gap / 2f, dp(3), dp(3), paint);
            canvas.drawRoundRect(leftWidth + gap, height / 2f + gap / 2f,
                width - pad, height - bottomHeight - gap, dp(3), dp(3), paint);

            paint.setColor(theme.ink);
            paint.setTextSize(dp(15));
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            canvas.drawText("Aa", pad + dp(6), height / 2f + dp(5), paint);
        }
    }

    private final class AppChoiceAdapter extends BaseAdapter {
        /**
         * Holds the same list object the picker's click handler indexes, so a tapped position maps
         * to the right entry.
         */
        private final List<AppEntry> apps;

        AppChoiceAdapter(List<AppEntry> apps) {
            this.apps = apps;
        }

        @Override public int getCount() { return apps.size(); }
        @Override public AppEntry getItem(int position) { return apps.get(position); }
        @Override public long getItemId(int position) { return position; }

        /**
         * Reuses convertView when it is a LinearLayout built by this method, relying on children 0
         * and 1 being the label and package TextViews. A new item is built in the current palette,
         * while a reused one keeps the colours it was created with.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout item;
            if (convertView instanceof LinearLayout) {
                item = (LinearLayout) convertView;
            } else {
                item = vertical();
                item.setPadding(dp(22), dp(14), dp(22), dp(14));
                item.setMinimumHeight(dp(76));
                item.addView(text("", 18, TEXT, true), lp(MATCH_PARENT, WRAP_CONTENT));
                TextView detail = text("", 12, MUTED, false);
                detail.setSingleLine(true);
                detail.setEllipsize(TextUtils.TruncateAt.END);
                detail.setPadding(0, dp(5), 0, 0);
                item.addView(detail, lp(MATCH_PARENT, WRAP_CONTENT));
            }
            AppEntry app = apps.get(position);
            ((TextView) item.getChildAt(0)).setText(app.label);
            ((TextView) item.getChildAt(1)).setText(
                app.component.getPackageName());
            return item;
        }
    }
}
