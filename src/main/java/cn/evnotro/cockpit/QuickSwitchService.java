/*
 * Keeps a small draggable handle on the left screen edge in an overlay window, run from a
 * foreground service, and swaps it on tap for a larger menu of split-screen, recent-tasks,
 * saved-shortcut and app-launch actions. The static helpers write an enabled flag and a last error
 * into shared preferences before starting or stopping the service. The running service re-checks
 * that flag and the overlay permission before each action and every 15 seconds. Every redraw goes
 * through showWindow, which removes the old view and attaches a fresh bubble or menu, and a
 * generation counter lets late app-list results for a replaced menu be dropped. Failures end in
 * failClosed or stopCleanly, which shut the service down once.
 */
package cn.evnotro.cockpit;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QuickSwitchService extends Service {
    /**
     * One preferences file is shared by the static helpers and the running service: ENABLED holds
     * whether the bar should run and ERROR the last failure message stored when it was turned off.
     */
    private static final String PREFS = "cockpit_preferences";
    private static final String ENABLED = "quick_switch_enabled";
    private static final String ERROR = "quick_switch_error";
    /**
     * CLOSE arrives from the notification's close button; PREPARE_SPLIT makes a running service
     * rebuild its window as the open menu instead of the bubble.
     */
    private static final String ACTION_CLOSE = "cn.evnotro.cockpit.CLOSE_QUICK_SWITCH";
    private static final String ACTION_PREPARE_SPLIT = "cn.evnotro.cockpit.PREPARE_SPLIT";
    private static final String CHANNEL = "cockpit_quick_switch";
    /**
     * The same id is passed to startForeground and cancelled by stop(), so both refer to this one
     * notification.
     */
    private static final int NOTIFICATION_ID = 17841;

    private static final int BG = Color.rgb(29, 34, 41);
    private static final int SURFACE = Color.rgb(48, 55, 64);
    private static final int TEXT = Color.rgb(246, 248, 251);
    private static final int MUTED = Color.rgb(183, 194, 205);
    private static final int ACCENT = Color.rgb(164, 204, 239);

    /**
     * All window changes run on the main looper, and the background app-list results are posted
     * back here; the single worker thread runs app-list queries one at a time and is shut down in
     * onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService appWorker = Executors.newSingleThreadExecutor();
    /**
     * Re-arms itself every 15 seconds only while the service is enabled and permitted, so the
     * chain ends by itself once it fails closed; onStartCommand removes any pending copy before
     * posting, so only one chain runs.
     */
    private final Runnable permissionCheck = new Runnable() {
        @Override public void run() {
            if (destroyed || stopping) return;
            if (!isEnabled(QuickSwitchService.this)) {
                failClosed("悬浮权限已关闭，快捷栏已停止");
            } else {
                handler.postDelayed(this, 15_000L);
            }
        }
    };

    private WindowManager manager;
    private SharedPreferences preferences;
    private View overlay;
    private WindowManager.LayoutParams params;
    private TextView actionStatus;
    /**
     * expanded is true while the menu is shown; attached is true only after addView succeeded and
     * is reset by removeWindow; foregroundReady is set only when startForeground worked; stopping
     * is set once by stopCleanly and destroyed by onDestroy.
     */
    private boolean expanded;
    private boolean attached;
    private boolean foregroundReady;
    private boolean stopping;
    private boolean destroyed;
    /**
     * Filled by readBounds at each showWindow; safeTop and safeBottom are pixel bands at the top
     * and bottom that the window is kept out of.
     */
    private int screenWidth;
    private int screenHeight;
    private int margin;
    private int safeTop;
    private int safeBottom;
    /**
     * Vertical position as a fraction of the free travel between the safe bands, so the handle
     * keeps its relative place across size or orientation changes; persisted under
     * "quick_switch_y".
     */
    private float relativeY = 0.45f;
    /**
     * Bumped by every showWindow and by stop and destroy; a menu captures its value so app-list
     * results meant for an older window can be recognised and ignored.
     */
    private int generation;
    /**
     * Last successfully loaded app list, reused for 60 seconds after appsCachedAt (elapsedRealtime
     * time base); set back to null when a launch fails.
     */
    private List<AppEntry> cachedApps;
    private long appsCachedAt;

    /**
     * On API 23 and later asks Settings.canDrawOverlays through Api23; earlier versions check the
     * permission grant directly. Any runtime exception counts as not allowed.
     */
    public static boolean isOverlayAllowed(Context context) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? Api23.isAllowed(context)
                    : context.checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean start(Context context) {
        return start(context, false);
    }

    public static boolean prepareSplit(Context context) {
        return start(context, true);
    }

    /**
     * The flag is set to true and the error cleared before the service is started, because
     * onStartCommand checks isEnabled and would shut straight down otherwise. A missing
     * permission, a null component or a thrown exception all reset the flag, store an error
     * message and return false.
     */
    private static boolean start(Context context, boolean preparing) {
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!isOverlayAllowed(app)) {
            preferences.edit()
                    .putBoolean(ENABLED, false)
                    .putString(ERROR, "请先允许显示在其他应用上层")
                    .apply();
            return false;
        }
        preferences.edit()
                .putBoolean(ENABLED, true)
                .remove(ERROR)
                .apply();
        try {
            Intent service = new Intent(app, QuickSwitchService.class);
            // With PREPARE_SPLIT an already attached bubble is replaced by the menu; without it a
            // running service keeps whatever window it has.
            if (preparing) service.setAction(ACTION_PREPARE_SPLIT);
            // On API 26 and later the service is started as a foreground service, which obliges it
            // to call startForeground soon; onCreate does that first.
            ComponentName started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? Api26.start(app, service)
                    : app.startService(service);
            if (started == null) throw new IllegalStateException("Service unavailable");
            return true;
        } catch (RuntimeException ignored) {
            preferences.edit()
                    .putBoolean(ENABLED, false)
                    .putString(ERROR, "系统未能开启悬浮快捷栏，请稍后重试")
                    .apply();
            return false;
        }
    }

    /**
     * Clears the flag first so any pending permission check or later onStartCommand sees the bar
     * as disabled; stop and cancel failures are ignored, and the notification is also cancelled by
     * its id.
     */
    public static void stop(Context context) {
        Context app = context.getApplicationContext();
        app.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean(ENABLED, false)
                .remove(ERROR)
                .apply();
        try {
            app.stopService(new Intent(app, QuickSwitchService.class));
        } catch (RuntimeException ignored) {
        }
        try {
            NotificationManager notifications = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
            if (notifications != null) notifications.cancel(NOTIFICATION_ID);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Both the stored flag and the live permission must hold; a revoked permission makes this
     * false even while the flag is still true.
     */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(ENABLED, false)
                && isOverlayAllowed(context);
    }

    /**
     * startForeground runs before anything else, as a foreground-started service requires. If it
     * fails or no WindowManager is available the service fails closed here, and the following
     * onStartCommand sees stopping and shows nothing.
     */
    @Override public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        try {
            startForeground(NOTIFICATION_ID, makeNotification());
            foregroundReady = true;
        } catch (RuntimeException ignored) {
            failClosed("系统未能开启悬浮快捷栏，请稍后重试");
            return;
        }
        manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (manager == null) {
            failClosed("系统暂不支持悬浮快捷栏");
            return;
        }
        // A stored position outside 0 to 1 is pulled into range, and a NaN becomes 0 through
        // clamp.
        relativeY = clamp(preferences.getFloat("quick_switch_y", 0.45f), 0f, 1f);
    }

    /**
     * The close action is handled before the enabled check, so the notification button works in
     * every state. A null message is passed when the permission is still granted, which stops the
     * service quietly because the flag alone is off.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CLOSE.equals(intent.getAction())) {
            closeByUser();
            return START_NOT_STICKY;
        }
        if (stopping || !foregroundReady || !isEnabled(this)) {
            failClosed(isOverlayAllowed(this) ? null : "悬浮权限已关闭，快捷栏已停止");
            return START_NOT_STICKY;
        }
        // PREPARE_SPLIT always rebuilds as the menu; a plain start only shows the bubble when
        // nothing is attached, so a repeated start does not collapse an open menu.
        if (intent != null && ACTION_PREPARE_SPLIT.equals(intent.getAction())) {
            showWindow(true);
        } else if (!attached) {
            showWindow(false);
        }
        // showWindow may have failed closed; in that case no permission check is scheduled and no
        // sticky restart is requested.
        if (stopping) return START_NOT_STICKY;
        handler.removeCallbacks(permissionCheck);
        handler.postDelayed(permissionCheck, 15_000L);
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    private Notification makeNotification() {
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no extra flag.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE
                : 0;
        Intent openIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("cockpit_page", "home");
        // The two PendingIntents use distinct request codes, and FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing one; the close intent comes back through onStartCommand as
        // ACTION_CLOSE.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                this,
                781,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutable);
        PendingIntent closeIntent = PendingIntent.getService(
                this,
                782,
                new Intent(this, QuickSwitchService.class).setAction(ACTION_CLOSE),
                PendingIntent.FLAG_UPDATE_CURRENT | immutable);
        // On API 26 and later the builder needs a channel, which Api26 creates first; a failure
        // there throws into the try in onCreate and fails the service closed.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Api26.notification(this)
                : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("车机桌面 · 快捷切换")
                .setContentText("悬浮快捷栏已开启 · 点按返回主页")
                .setContentIntent(openPendingIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_LOW)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        "关闭快捷栏", closeIntent)
                .build();
    }

    /**
     * Rebuilds the window as the bubble with fresh bounds, so an open menu collapses on rotation
     * while relativeY keeps the handle's proportional height.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!destroyed && !stopping && attached) showWindow(false);
    }

    /**
     * The generation bump and clearing all handler messages drop any posted app-list results and
     * the permission check; shutdownNow interrupts the worker, whose loop checks the interrupt
     * flag and returns without posting.
     */
    @Override public void onDestroy() {
        destroyed = true;
        generation++;
        handler.removeCallbacksAndMessages(null);
        removeWindow();
        appWorker.shutdownNow();
        try {
            stopForeground(true);
        } catch (RuntimeException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Used by the notification action and the menu's close button; it clears the flag and any
     * stored error and stops without a toast.
     */
    private void closeByUser() {
        if (preferences != null) {
            preferences.edit()
                    .putBoolean(ENABLED, false)
                    .remove(ERROR)
                    .apply();
        }
        stopCleanly();
    }

    private void failClosed(String message) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit().putBoolean(ENABLED, false);
            if (message != null) editor.putString(ERROR, message);
            else if (!stopping) editor.remove(ERROR);
            editor.apply();
        }
        // There is no toast once stopping, so failures that follow a stop do not add more toasts.
        // A null message stops the service quietly and clears the stored error, unless an earlier
        // failure already stopped it and stored its own.
        if (message != null && !stopping) toast(message);
        stopCleanly();
    }

    /**
     * Runs only once thanks to the stopping flag. Pending work is cancelled and the window removed
     * before stopSelf, and onDestroy later repeats the cleanup without harm because removeWindow
     * and removeCallbacks tolerate an empty state.
     */
    private void stopCleanly() {
        if (stopping) return;
        stopping = true;
        generation++;
        handler.removeCallbacksAndMessages(null);
        removeWindow();
        try {
            stopForeground(true);
        } catch (RuntimeException ignored) {
        }
        stopSelf();
    }

    /**
     * Gate before every user action: a stopped service refuses quietly, while a disabled flag or
     * revoked permission turns into failClosed with a message.
     */
    private boolean mayShow() {
        if (destroyed || stopping) return false;
        if (!isEnabled(this)) {
            failClosed("悬浮权限未开启，快捷栏已停止");
            return false;
        }
        return true;
    }

    /**
     * Example: a 1920 by 720 pixel display at density 2 is 360dp tall, under 400, so the insets
     * are 40 and 112 pixels, leaving 568 pixels, more than the 160-pixel minimum, so they stay. At
     * 200 pixels tall the same insets leave 48 pixels, so the fallback gives 20 top and 25 bottom.
     */
    private void readBounds() {
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = Math.max(1, metrics.widthPixels);
        screenHeight = Math.max(1, metrics.heightPixels);
        margin = Math.min(dp(8), screenWidth / 12);
        float heightDp = screenHeight / metrics.density;
        int topInset = dp(heightDp < 400f ? 20 : 40);
        int bottomInset = dp(heightDp < 400f ? 56 : 88);
        if (screenHeight - topInset - bottomInset < dp(80)) {
            topInset = Math.max(0, screenHeight / 10);
            bottomInset = Math.max(0, screenHeight / 8);
        }
        safeTop = topInset;
        safeBottom = bottomInset;
    }

    private void showWindow(boolean openMenu) {
        if (!mayShow()) return;
        // The new generation is captured before the menu is built so its app list can later check
        // that it still belongs to the current window.
        final int targetGeneration = ++generation;
        try {
            // Bounds are read fresh so sizes follow the current display, and the old view is
            // removed first so at most one overlay is attached at a time.
            readBounds();
            removeWindow();
            if (stopping || destroyed) return;
            expanded = openMenu;
            int usableWidth = Math.max(1, screenWidth - margin * 2);
            int usableHeight = Math.max(1, screenHeight - safeTop - safeBottom);
            // The bubble asks for 56 by 64 dp and the menu for 340 by 520 dp, each capped by the
            // usable area between margins and safe bands.
            int windowWidth = Math.min(dp(openMenu ? 340 : 56), usableWidth);
            int windowHeight = Math.min(dp(openMenu ? 520 : 64), usableHeight);
            // TYPE_APPLICATION_OVERLAY is used from API 26 and TYPE_PHONE before. Not focusable
            // keeps keys going to the app below, not touch modal lets outside touches pass
            // through, and watch-outside delivers ACTION_OUTSIDE so a tap elsewhere can collapse
            // the menu.
            params = new WindowManager.LayoutParams(
                    windowWidth,
                    windowHeight,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // The bubble sits flush at x 0 while the menu is inset by the margin. Example: usable
            // height 568 and a 128-pixel window leave 440 pixels of travel; relativeY 0.45 gives
            // 198, so y is 40 plus 198, 238.
            params.x = openMenu ? margin : 0;
            params.y = safeTop + Math.round(
                    relativeY * Math.max(0, usableHeight - windowHeight));
            overlay = openMenu ? makeMenu(targetGeneration) : makeBubble();
            // Returns false so normal click handling continues; only an outside touch while the
            // menu is expanded collapses it back to the bubble.
            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE && expanded) {
                        showWindow(false);
                    }
                    return false;
                }
            });
            manager.addView(overlay, params);
            attached = true;
        } catch (RuntimeException ignored) {
            failClosed("系统未能显示悬浮快捷栏，已关闭");
        }
    }

    /**
     * Fields are cleared before the removal call so the state reads as detached even if removal
     * throws; actionStatus belonged to the old menu and must not be written afterwards.
     * removeViewImmediate takes the view off before a replacement is added.
     */
    private void removeWindow() {
        View view = overlay;
        overlay = null;
        actionStatus = null;
        attached = false;
        if (view != null && manager != null) {
            try {
                manager.removeViewImmediate(view);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Returns false without side effects when nothing is attached; a failing layout update is
     * taken to mean the window is gone and the bar is closed.
     */
    private boolean updateWindow() {
        if (!attached || overlay == null || params == null || stopping || destroyed) return false;
        try {
            manager.updateViewLayout(overlay, params);
            return true;
        } catch (RuntimeException ignored) {
            failClosed("悬浮窗口已不可用，快捷栏已关闭");
            return false;
        }
    }

    /**
     * The handle opens the menu on a tap and moves the window vertically on a drag; clicks reach
     * the click listener only through performClick in the touch listener.
     */
    private View makeBubble() {
        LinearLayout root = new LinearLayout(this);
        root.setGravity(Gravity.CENTER);
        Bubble bubble = new Bubble();
        root.addView(bubble, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        bubble.setContentDescription("分屏与切换，点按打开；上下拖动调整左侧位置");
        bubble.setFocusable(true);
        bubble.setClickable(true);
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showWindow(true);
            }
        });
        // Every event is consumed, so this listener alone decides between drag and tap; slop is
        // the system touch slop in pixels.
        bubble.setOnTouchListener(new View.OnTouchListener() {
            private final int slop = ViewConfiguration.get(QuickSwitchService.this).getScaledTouchSlop();
            private float downX;
            private float downY;
            private int originY;
            private boolean dragging;

            @Override public boolean onTouch(View v, MotionEvent event) {
                // Events keep being consumed during shutdown so nothing reaches the click
                // listener.
                if (stopping || destroyed || params == null) return true;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are recorded because the window moves under the
                        // finger, which would shift view-relative coordinates during the drag.
                        if (!mayShow()) return true;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        originY = params.y;
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float moveX = event.getRawX() - downX;
                        float moveY = event.getRawY() - downY;
                        // Once past the slop in either axis the gesture stays a drag until the
                        // next down, even if the finger comes back.
                        if (Math.abs(moveX) > slop || Math.abs(moveY) > slop) dragging = true;
                        if (dragging) {
                            params.x = 0;
                            // bound keeps the window inside the safe band; horizontal movement is
                            // ignored and x is pinned to the edge.
                            params.y = bound(originY + Math.round(moveY), safeTop,
                                    screenHeight - safeBottom - params.height);
                            updateWindow();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            params.x = 0;
                            // Converts the final y back to a fraction. Example: safeTop 40, 440
                            // pixels available, y 260 gives 220 over 440, 0.5. With no free travel
                            // the position is stored as 0.
                            int available = screenHeight - safeTop - safeBottom - params.height;
                            relativeY = available > 0
                                    ? clamp((params.y - safeTop) / (float) available, 0f, 1f)
                                    : 0f;
                            preferences.edit().putFloat("quick_switch_y", relativeY).apply();
                            updateWindow();
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            v.performClick();
                        }
                        return true;
                    default:
                        return true;
                }
            }
        });
        return root;
    }

    /**
     * Builds a fixed title row with collapse and close, then a scroll area holding split actions,
     * status, shortcuts, page links and the app list, which loads asynchronously tagged with
     * popupGeneration.
     */
    private View makeMenu(final int popupGeneration) {
        LinearLayout menu = column();
        menu.setBackground(shape(BG, 20, Color.rgb(82, 96, 110)));
        menu.setPadding(dp(12), dp(6), dp(12), dp(10));

        LinearLayout title = row();
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleText = label("分屏与切换", 18, TEXT);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        title.addView(titleText, new LinearLayout.LayoutParams(0, dp(52), 1));
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(action("收起", new View.OnClickListener() {
            @Override public void onClick(View v) {
                showWindow(false);
            }
        }), new LinearLayout.LayoutParams(dp(58), dp(52)));
        title.addView(action("关闭", new View.OnClickListener() {
            @Override public void onClick(View v) {
                closeByUser();
            }
        }), new LinearLayout.LayoutParams(dp(58), dp(52)));
        menu.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(true);
        LinearLayout content = column();
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area take whatever height the fixed-size
        // window leaves below the title.
        menu.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout split = row();
        addPairButton(split, "分屏 / 退出", new View.OnClickListener() {
            @Override public void onClick(View v) {
                systemAction(false);
            }
        }, false);
        addPairButton(split, "最近任务", new View.OnClickListener() {
            @Override public void onClick(View v) {
                systemAction(true);
            }
        }, true);
        content.addView(split, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));

        TextView splitHint = label("先打开第一应用，再点分屏；在系统另一侧选择第二应用。",
                13, MUTED);
        splitHint.setPadding(dp(5), dp(8), dp(5), dp(13));
        content.addView(splitHint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Kept in a field so systemAction and openSplitSettings can write results here;
        // removeWindow nulls it, so writes after the menu is gone are skipped.
        actionStatus = label(SplitScreenService.getStatus(this), 13, ACCENT);
        actionStatus.setPadding(dp(5), 0, dp(5), dp(10));
        content.addView(actionStatus, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView splitSettings = action("分屏设置", v -> openSplitSettings());
        splitSettings.setBackground(shape(SURFACE, 12, SURFACE));
        LinearLayout.LayoutParams splitSettingsParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        splitSettingsParams.bottomMargin = dp(9);
        content.addView(splitSettings, splitSettingsParams);

        LinearLayout quick = row();
        addPairButton(quick, "导航", new View.OnClickListener() {
            @Override public void onClick(View v) {
                launchSaved("nav", "导航");
            }
        }, false);
        addPairButton(quick, "音乐", new View.OnClickListener() {
            @Override public void onClick(View v) {
                launchSaved("music", "音乐");
            }
        }, true);
        content.addView(quick, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));

        LinearLayout pages = row();
        addPairButton(pages, "应用", new View.OnClickListener() {
            @Override public void onClick(View v) {
                openPage("apps");
            }
        }, false);
        addPairButton(pages, "主页", new View.OnClickListener() {
            @Override public void onClick(View v) {
                openPage("home");
            }
        }, true);
        LinearLayout.LayoutParams pagesParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(58));
        pagesParams.topMargin = dp(7);
        content.addView(pages, pagesParams);

        TextView appsTitle = label("直接打开应用", 14, MUTED);
        appsTitle.setPadding(dp(5), dp(20), dp(5), dp(10));
        content.addView(appsTitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        final LinearLayout appsContainer = column();
        TextView loading = label("正在读取…", 15, MUTED);
        loading.setPadding(dp(10), dp(16), dp(10), dp(16));
        appsContainer.addView(loading, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.addView(appsContainer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        loadApps(appsContainer, popupGeneration);
        return menu;
    }

    /**
     * Any result other than REQUESTED keeps the menu open and shows the message from
     * SplitScreenService.resultMessage in the status line.
     */
    private void systemAction(boolean recents) {
        if (!mayShow()) return;
        int result = recents
                ? SplitScreenService.recentTasks(this)
                : SplitScreenService.requestToggle(this);
        // REQUESTED means the request was handed to the system
        if (result == SplitScreenService.REQUESTED) {
            // The menu collapses before the toast so it does not cover the system's split or
            // recents screen.
            showWindow(false);
            String notice = recents ? "已发送最近任务请求" : "已发送系统分屏请求";
            try {
                Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
            } catch (RuntimeException ignored) {
            }
        } else if (actionStatus != null) {
            actionStatus.setText(SplitScreenService.resultMessage(result));
        }
    }

    /**
     * Opens MainActivity on its settings page with the split-setup extra; the flags reuse an
     * existing instance on top of its task. If the start fails the menu stays open with a note in
     * the status line.
     */
    private void openSplitSettings() {
        if (!mayShow()) return;
        try {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("cockpit_page", "settings")
                    .putExtra("cockpit_split_setup", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP));
            showWindow(false);
        } catch (RuntimeException ignored) {
            if (actionStatus != null) actionStatus.setText("请返回桌面的设置页查看分屏状态");
        }
    }

    /**
     * Zero width with weight 1 splits a row evenly between its two buttons; the second one gets a
     * 7dp gap on its left.
     */
    private void addPairButton(LinearLayout parent, String textValue,
                               View.OnClickListener listener, boolean marginLeft) {
        TextView button = action(textValue, listener);
        button.setTextSize(18);
        button.setBackground(shape(SURFACE, 12, SURFACE));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        if (marginLeft) params.leftMargin = dp(7);
        parent.addView(button, params);
    }

    /**
     * A cache younger than 60 seconds is shown at once. Otherwise the worker lists launcher
     * activities, skips disabled, non-exported and own-package ones, removes duplicate components,
     * falls back to the package name when a label is empty, and sorts; the result is posted to the
     * main thread.
     */
    private void loadApps(final LinearLayout container, final int popupGeneration) {
        if (cachedApps != null && SystemClock.elapsedRealtime() - appsCachedAt < 60_000L) {
            displayApps(container, cachedApps, null, popupGeneration);
            return;
        }
        try {
            appWorker.execute(new Runnable() {
                @Override public void run() {
                    ArrayList<AppEntry> loaded = new ArrayList<>();
                    String error = "暂时无法读取应用，请收起后重试";
                    try {
                        PackageManager pm = getPackageManager();
                        List<ResolveInfo> resolved = pm.queryIntentActivities(
                                new Intent(Intent.ACTION_MAIN)
                                        .addCategory(Intent.CATEGORY_LAUNCHER), 0);
                        HashSet<String> seen = new HashSet<>();
                        if (resolved != null) {
                            for (ResolveInfo item : resolved) {
                                // An interrupt from shutdownNow ends the loop without posting
                                // anything back.
                                if (Thread.currentThread().isInterrupted()) return;
                                if (item.activityInfo == null ||
                                        !item.activityInfo.enabled ||
                                        !item.activityInfo.exported ||
                                        getPackageName().equals(item.activityInfo.packageName)) {
                                    continue;
                                }
                                ComponentName component = new ComponentName(
                                        item.activityInfo.packageName, item.activityInfo.name);
                                if (!seen.add(component.flattenToString())) continue;
                                String name = item.activityInfo.packageName;
                                try {
                                    CharSequence label = item.loadLabel(pm);
                                    if (label != null && label.length() > 0) name = label.toString();
                                } catch (RuntimeException ignored) {
                                }
                                loaded.add(new AppEntry(name, component));
                            }
                        }
                        // Labels are ordered with a Chinese-locale collator and ties broken by the
                        // flattened component, so equal labels keep a stable order.
                        final Collator collator = Collator.getInstance(Locale.CHINA);
                        Collections.sort(loaded, new Comparator<AppEntry>() {
                            @Override public int compare(AppEntry left, AppEntry right) {
                                int result = collator.compare(left.label, right.label);
                                return result != 0 ? result : left.component.flattenToString()
                                        .compareTo(right.component.flattenToString());
                            }
                        });
                        // The error stays set unless the whole query and sort finished; a partial
                        // list caused by an exception is still shown, but with the error text
                        // instead of its entries.
                        error = null;
                    } catch (RuntimeException ignored) {
                    }
                    final String problem = error;
                    handler.post(new Runnable() {
                        @Override public void run() {
                            // Results that arrive after a stop are neither cached nor shown; the
                            // cache is updated only on success.
                            if (destroyed || stopping) return;
                            if (problem == null) {
                                cachedApps = loaded;
                                appsCachedAt = SystemClock.elapsedRealtime();
                            }
                            displayApps(container, loaded, problem, popupGeneration);
                        }
                    });
                }
            });
        } catch (RuntimeException ignored) {
            if (!destroyed && !stopping) toast("暂时无法读取应用，请收起后重试");
        }
    }

    private void displayApps(LinearLayout container, List<AppEntry> apps,
                             String error, int popupGeneration) {
        // The container belongs to one menu. Example: a menu built at generation 5 is collapsed,
        // bumping it to 6, so its late result for 5 is ignored instead of filling a detached view.
        if (destroyed || stopping || !expanded || popupGeneration != generation) return;
        container.removeAllViews();
        // An error or an empty list replaces the loading label with one message line.
        if (error != null || apps.isEmpty()) {
            TextView empty = label(error == null ? "没有找到可打开的应用" : error, 15, MUTED);
            empty.setPadding(dp(8), dp(12), dp(8), dp(12));
            container.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        for (final AppEntry app : apps) {
            TextView item = action(app.label + "  ↗", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    launch(app.component);
                }
            });
            item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            item.setPadding(dp(14), dp(12), dp(14), dp(12));
            item.setSingleLine(true);
            item.setEllipsize(TextUtils.TruncateAt.END);
            item.setContentDescription("打开" + app.label);
            item.setBackground(shape(SURFACE, 10, SURFACE));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(56));
            params.bottomMargin = dp(6);
            container.addView(item, params);
        }
    }

    private void launchSaved(String role, String label) {
        if (!mayShow()) return;
        String value = preferences.getString(role + "_component", "");
        // The shortcut is stored as a flattened component under "<role>_component". An empty or
        // unparsable value counts as not set.
        ComponentName component = value.length() == 0 ? null : ComponentName.unflattenFromString(value);
        if (component == null) {
            toast("请先在主页设置" + label + "入口，也可直接点选下方应用");
            return;
        }
        // Any false from launch, including a component in this app's own package, removes the
        // saved component and label so the next tap asks for the shortcut to be set again.
        if (!launch(component)) {
            preferences.edit()
                    .remove(role + "_component")
                    .remove(role + "_label")
                    .apply();
        }
    }

    /**
     * Refuses null and own-package components. A successful start collapses the menu; a failure
     * clears the app cache so the next menu reloads the list without a disabled or removed app.
     */
    private boolean launch(ComponentName component) {
        if (!mayShow() || component == null || getPackageName().equals(component.getPackageName())) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(intent);
            showWindow(false);
            return true;
        } catch (RuntimeException ignored) {
            cachedApps = null;
            toast("该应用暂时无法打开，可能已停用或卸载");
            return false;
        }
    }

    /**
     * The page name travels as the "cockpit_page" extra, and the flags bring an existing
     * MainActivity to the top instead of stacking a new one.
     */
    private void openPage(String page) {
        if (!mayShow()) return;
        try {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("cockpit_page", page)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP));
            showWindow(false);
        } catch (RuntimeException ignored) {
            toast("暂时无法打开车机桌面");
        }
    }

    /**
     * A centred label with a 52dp minimum height so each action keeps a usable touch target.
     */
    private TextView action(String textValue, View.OnClickListener listener) {
        TextView button = label(textValue, 16, TEXT);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(52));
        button.setPadding(dp(5), dp(8), dp(5), dp(8));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * setTextSize with one argument uses scaled pixels, and font padding is turned off so sizes
     * follow the text itself.
     */
    private TextView label(String value, int size, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        return text;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Radius and the one-pixel-density stroke are given in dp and converted here.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel: 8dp at density 1.5 becomes 12 pixels.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * When the range is inverted the lower limit wins: bound(500, 40, 10) lifts the upper limit to
     * 40 and returns 40.
     */
    private static int bound(int value, int lower, int upper) {
        upper = Math.max(lower, upper);
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * A NaN would pass through Math.max and Math.min unchanged, so it is mapped to the lower limit
     * first.
     */
    private static float clamp(float value, float lower, float upper) {
        if (Float.isNaN(value)) return lower;
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * Exceptions from showing a toast are swallowed so a failed message never interrupts a stop or
     * launch path.
     */
    private void toast(String message) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } catch (RuntimeException ignored) {
        }
    }

    private static final class AppEntry {
        final String label;
        final ComponentName component;

        AppEntry(String label, ComponentName component) {
            this.label = label;
            this.component = component;
        }
    }

    /**
     * The newer call sits in its own class so it is only reached behind the version check.
     */
    private static final class Api23 {
        static boolean isAllowed(Context context) {
            return Settings.canDrawOverlays(context);
        }
    }

    /**
     * startForegroundService and notification channels exist only from API 26, so these calls are
     * kept behind the version checks in start and makeNotification.
     */
    private static final class Api26 {
        static ComponentName start(Context context, Intent intent) {
            return context.startForegroundService(intent);
        }

        static Notification.Builder notification(Context context) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (manager == null) throw new IllegalStateException("Notification service unavailable");
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "悬浮快捷切换", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("显示快捷入口，并提供随时关闭的按钮");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
            return new Notification.Builder(context, CHANNEL);
        }
    }

    /**
     * Draws a rounded handle that starts 12dp left of the view, so its left corners fall outside
     * and it looks attached to the edge, then four accent squares in a 2 by 2 grid. Each square is
     * 1.4 tiles wide, spanning from minus 1.75 to minus 0.35 and from 0.35 to 1.75 tiles around
     * the centre, leaving a symmetric 0.7-tile gap.
     */
    private final class Bubble extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Bubble() {
            super(QuickSwitchService.this);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float handleWidth = Math.min(dp(40), getWidth());
            float handleHeight = Math.min(dp(48), getHeight());
            float left = -dp(12);
            float top = (getHeight() - handleHeight) / 2f;
            float right = handleWidth;
            float bottom = top + handleHeight;
            float center = handleWidth / 2f;
            float middle = getHeight() / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(220, 29, 34, 41));
            canvas.drawRoundRect(left, top, right, bottom, dp(13), dp(13), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(Color.argb(200, 101, 123, 143));
            canvas.drawRoundRect(left, top, right, bottom, dp(13), dp(13), paint);
            paint.setColor(ACCENT);
            paint.setStrokeWidth(dp(1.8f));
            float tile = dp(6);
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    float startX = center + (col == 0 ? -1.75f : 0.35f) * tile;
                    float startY = middle + (row == 0 ? -1.75f : 0.35f) * tile;
                    float endX = startX + 1.4f * tile;
                    float endY = startY + 1.4f * tile;
                    canvas.drawRoundRect(startX, startY, endX, endY, dp(2), dp(2), paint);
                }
            }
        }

        /**
         * The super call fires the click listener that opens the menu; the touch listener calls
         * this only for a tap without a drag.
         */
        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
