/*
 * Tests the floating quick-switch bar, QuickSwitchService, and the split-screen accessibility
 * service under Robolectric. The app only asks Android to start QuickSwitchService, so
 * startRequested takes that queued intent, then builds and starts the service by hand. overlay()
 * then finds the bar by its TYPE_APPLICATION_OVERLAY window, and touch() taps or drags the bubble.
 * connectSplitService builds SplitScreenService with two system actions and reports it connected;
 * it keeps the controller in split so the @After method destroys it. The tests cover the
 * permission flow, the bubble place stored as a fraction under quick_switch_y, the menu targets,
 * the ways the bar stops, and the split setup dialog.
 */
package cn.evnotro.cockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating quick-switch bar and the split-screen service, as the app and the system start them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class QuickSwitchTest {
    private ServiceController<SplitScreenService> split;

    @After
    public void disconnect() {
        if (split != null) split.destroy();
    }

    /** The service the app asked Android to start, started as Android starts it. */
    private static QuickSwitchService startRequested() {
        // Fails unless the app's next started service is QuickSwitchService. create() does not
        // deliver a start, so onStartCommand is called by hand with start id 1.
        Intent intent = shadowOf(Ui.app()).getNextStartedService();
        assertEquals(QuickSwitchService.class.getName(), intent.getComponent().getClassName());
        QuickSwitchService service = Robolectric.buildService(QuickSwitchService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private static View overlay() {
        WindowManager manager = (WindowManager) Ui.app().getSystemService(Context.WINDOW_SERVICE);
        View found = null;
        // Of all views the window manager holds, the last one with the overlay window type is
        // returned, or null when there is none.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) found = view;
        }
        return found;
    }

    /**
     * The y of the overlay window's layout params, in pixels, is where the bubble sits on screen.
     */
    private static int bubbleY() { return ((WindowManager.LayoutParams) overlay().getLayoutParams()).y; }

    private static void touch(int... ys) {
        View bubble = ((ViewGroup) overlay()).getChildAt(0);
        for (int i = 0; i < ys.length; i++) {
            // The first y gets ACTION_DOWN, the last gets ACTION_UP, and any in between get
            // ACTION_MOVE, all at x 0 with event times 0, 1, 2 and so on. Two values make a tap;
            // three make a drag through the middle value.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : (i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, i, action, 0, ys[i], 0));
        }
        Ui.idle();
    }

    /** Android binds the enabled accessibility service and reports it connected. */
    private void connectSplitService() {
        // Only create() runs. The split toggle and recents are then set as the system actions
        // before onServiceConnected is called, as Android would call it.
        split = Robolectric.buildService(SplitScreenService.class).create();
        shadowOf(split.get()).setSystemActions(Arrays.asList(
                new AccessibilityAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN, "split"),
                new AccessibilityAction(AccessibilityService.GLOBAL_ACTION_RECENTS, "recents")));
        split.get().onServiceConnected();
    }

    @Test
    public void enablingAsksForOverlayPermissionThenStartsTheBar() {
        ActivityController<MainActivity> controller = Ui.launch("settings");
        MainActivity activity = controller.get();
        Ui.click(activity, "悬浮快捷栏");
        AlertDialog dialog = Ui.waitForDialog("悬浮快捷栏");
        // Without overlay permission the positive button reads 去授权 and opens the system overlay
        // settings for this package.
        assertEquals("去授权", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        Intent permission = Ui.nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:cn.evnotro.cockpit", permission.getDataString());

        // Granting the permission and then pausing and resuming the activity is enough for it to
        // start the bar, which runs in the foreground under notification id 17841.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertNotNull(Ui.find(activity, "悬浮快捷栏已开启"));
        QuickSwitchService service = startRequested();
        assertEquals(17841, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(overlay());

        // Tapped again it turns off; with the permission held, 开启 starts it at once.
        Ui.click(activity, "悬浮快捷栏");
        assertFalse(QuickSwitchService.isEnabled(activity));
        Ui.click(activity, "悬浮快捷栏");
        Ui.waitForDialog("悬浮快捷栏").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(QuickSwitchService.isEnabled(activity));
        // Only the request is checked here, not the started service.
        assertNotNull(shadowOf(Ui.app()).getNextStartedService());
    }

    @Test
    public void bubbleIsDraggedAndItsMenuOpensAppsAndPages() {
        ShadowSettings.setCanDrawOverlays(true);
        ComponentName map = Ui.installApp("com.example.map", "地图");
        ComponentName player = Ui.installApp("com.example.player", "播放器");
        // Binding navigation and music gives the 导航 and 音乐 menu entries their targets.
        Ui.prefs().edit().putString("nav_component", map.flattenToString())
                .putString("music_component", player.flattenToString()).commit();
        assertTrue(QuickSwitchService.start(Ui.app()));
        QuickSwitchService service = startRequested();
        int start = bubbleY();
        // A drag of 100 px down moves the bubble by 100. After destroy and restart it comes back
        // at the same y, so its place is persisted.
        touch(start, start + 100, start + 100);
        assertEquals(start + 100, bubbleY());
        service.onDestroy();
        assertTrue(QuickSwitchService.start(Ui.app()));
        service = startRequested();
        assertEquals(start + 100, bubbleY());

        // Each pair is a button text and its expected target: a flattened component for apps, or
        // the cockpit_page extra for pages. The last entry, 地图  ↗, starts the map component as
        // well.
        String[][] buttons = {{"导航", map.flattenToString()}, {"音乐", player.flattenToString()},
                {"应用", "apps"}, {"主页", "home"}, {"地图  ↗", map.flattenToString()}};
        for (String[] button : buttons) {
            // A tap at y 0 opens the menu. After each choice the 分屏与切换 heading is gone, so picking
            // an entry closes the menu.
            touch(0, 0);
            Ui.waitFor(() -> Ui.find(overlay(), button[0]) != null);
            Ui.click(overlay(), button[0]);
            Intent started = Ui.nextStarted();
            assertEquals(button[1], button[1].contains("/") ? started.getComponent().flattenToString()
                    : started.getStringExtra("cockpit_page"));
            assertNull(Ui.find(overlay(), "分屏与切换"));
        }
        touch(0, 0);
        Ui.click(overlay(), "分屏设置");
        // 分屏设置 starts MainActivity, which is set up from that intent and must show the 分屏设置
        // dialog.
        Robolectric.buildActivity(MainActivity.class, Ui.nextStarted()).setup();
        Ui.waitForDialog("分屏设置");

        touch(0, 0);
        // 关闭 stops the service from within and clears the enabled flag.
        Ui.click(overlay(), "关闭");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(QuickSwitchService.isEnabled(Ui.app()));
    }

    @Test
    public void noticeCloseLostPermissionAndFailedStartStopTheBar() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        QuickSwitchService.start(Ui.app());
        QuickSwitchService service = startRequested();
        Notification notice = shadowOf(service).getLastForegroundNotification();
        // The notification's first action queues a close intent for the service, which is handled
        // here with start id 2.
        notice.actions[0].actionIntent.send();
        Intent close = shadowOf(Ui.app()).getNextStartedService();
        service.onStartCommand(close, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(QuickSwitchService.isEnabled(Ui.app()));

        QuickSwitchService.start(Ui.app());
        QuickSwitchService again = startRequested();
        ShadowSettings.setCanDrawOverlays(false);
        // Once the permission is withdrawn, the service stops on its own within 15 s of
        // main-looper time and shows a toast.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(shadowOf(again).isStoppedBySelf());
        assertEquals("悬浮权限已关闭，快捷栏已停止", ShadowToast.getTextOfLatestToast());

        // A service that cannot go foreground stops and keeps its reason past the queued start.
        ShadowSettings.setCanDrawOverlays(true);
        QuickSwitchService.start(Ui.app());
        // The queued start is taken first, so the failing service is built from the app's own
        // request.
        Intent intent = shadowOf(Ui.app()).getNextStartedService();
        ServiceController<QuickSwitchService> failing = Robolectric.buildService(QuickSwitchService.class, intent);
        shadowOf(failing.get()).setThrowInStartForeground(new IllegalStateException());
        failing.create().get().onStartCommand(intent, 0, 1);
        assertTrue(shadowOf(failing.get()).isStoppedBySelf());
        assertEquals("系统未能开启悬浮快捷栏，请稍后重试", Ui.prefs().getString("quick_switch_error", null));
    }

    @Test
    public void bubblePlaceIsBoundedToTheSafeArea() {
        ShadowSettings.setCanDrawOverlays(true);
        // 720 px high at density 1: 40 px kept free at the top, 88 at the bottom, a 64 px bubble.
        Object[][] cases = {{Float.NaN, 40}, {2f, 568}, {-1f, 40}, {0.5f, 304}};
        for (Object[] item : cases) {
            // A stored fraction maps onto 40..568, a range of 528 px. NaN and -1 go to the top, 2
            // goes to the bottom, and 0.5 gives 40 + 0.5 × 528 = 304.
            Ui.prefs().edit().putFloat("quick_switch_y", (Float) item[0]).commit();
            QuickSwitchService.start(Ui.app());
            QuickSwitchService service = startRequested();
            assertEquals(item[1], bubbleY());
            service.onDestroy();
        }
        QuickSwitchService.start(Ui.app());
        startRequested();
        // A drag far past either edge stops at the bound and stores the clamped fraction, 1 at the
        // bottom and 0 at the top.
        touch(304, 1304, 1304);
        assertEquals(568, bubbleY());
        assertEquals(1f, Ui.prefs().getFloat("quick_switch_y", 0f), 0f);
        touch(568, -1000, -1000);
        assertEquals(40, bubbleY());
        assertEquals(0f, Ui.prefs().getFloat("quick_switch_y", 1f), 0f);
    }

    @Test
    public void splitStartsTheFirstAppAndTheMenuSendsGlobalActions() throws Exception {
        // The system finds the accessibility service under the name the app's texts give.
        android.content.pm.ResolveInfo declared = Ui.app().getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), android.content.pm.PackageManager.GET_META_DATA).get(0);
        android.accessibilityservice.AccessibilityServiceInfo info =
                new android.accessibilityservice.AccessibilityServiceInfo(declared, Ui.app());
        assertEquals("车机桌面·分屏按钮", declared.loadLabel(Ui.app().getPackageManager()).toString());
        // Only holders of BIND_ACCESSIBILITY_SERVICE may bind the service.
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.serviceInfo.permission);
        assertTrue(info.loadDescription(Ui.app().getPackageManager()).contains("分屏"));

        ShadowSettings.setCanDrawOverlays(true);
        connectSplitService();
        // Browser stays unbound, while the zmap and player packages are bound as navigation and
        // music.
        Ui.installApp("com.example.browser", "Browser");
        ComponentName player = Ui.installApp("com.example.player", "播放器");
        ComponentName map = Ui.installApp("com.example.zmap", "导航地图");
        Ui.prefs().edit().putString("nav_component", map.flattenToString())
                .putString("music_component", player.flattenToString()).commit();
        MainActivity activity = Ui.launch(null).get();
        Ui.click(activity, "分屏");
        Ui.waitForDialog("选择第一个应用");
        Ui.waitFor(() -> shadowOf(Ui.dialog()).getAdapter() != null);
        // The bound navigation and music apps come first.
        android.widget.Adapter apps = shadowOf(Ui.dialog()).getAdapter();
        assertTrue(Ui.shows(apps.getView(0, null, null), map.getPackageName()));
        assertTrue(Ui.shows(apps.getView(1, null, null), player.getPackageName()));
        shadowOf(Ui.dialog()).clickOnItem(0);
        Ui.idle();
        // Picking the first entry starts the navigation app and requests the bar.
        assertEquals(map, Ui.nextStarted().getComponent());

        QuickSwitchService service = startRequested();
        // 分屏 / 退出 sends the split-screen toggle global action through the connected service and
        // confirms it with a toast.
        Ui.click(overlay(), "分屏 / 退出");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN),
                shadowOf(split.get()).getGlobalActionsPerformed());
        assertEquals("已发送系统分屏请求", ShadowToast.getTextOfLatestToast());
        touch(0, 0);
        Ui.click(overlay(), "分屏 / 退出");
        // A second press straight after is refused with a wait notice. After 1 s of main-looper
        // time, 最近任务 goes through and adds RECENTS to the actions performed.
        assertNotNull(Ui.find(overlay(), "请稍候再点，避免重复操作"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Ui.click(overlay(), "最近任务");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN,
                AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(split.get()).getGlobalActionsPerformed());

        Ui.click(activity, "设置");
        // The settings page reports the last system request sent.
        assertTrue(Ui.shows(activity.getWindow().getDecorView(), "上次系统请求：最近任务"));
    }

    @Test
    public void setupDialogNamesTheFirstMissingPiece() {
        // The flattened name is written into ENABLED_ACCESSIBILITY_SERVICES to mark the service as
        // enabled.
        String service = "cn.evnotro.cockpit/cn.evnotro.cockpit.SplitScreenService";
        // overlay allowed, service enabled in settings, service connected -> title, positive button
        Object[][] cases = {
                {false, false, false, "分屏设置", "设置悬浮权限"},
                {false, true, false, "分屏服务尚未连接", "重新检测"},
                {true, false, false, "分屏设置", "开启分屏服务"},
                {true, true, false, "分屏服务尚未连接", "重新检测"},
                {false, true, true, "分屏设置", "设置悬浮权限"},
        };
        MainActivity activity = Ui.launch(null).get();
        // By these cases, an enabled but unconnected service is named first, even without overlay
        // permission. After that a missing overlay permission is named, and only then a disabled
        // service. Only the last case connects, and split keeps that service for teardown.
        for (Object[] item : cases) {
            ShadowSettings.setCanDrawOverlays((Boolean) item[0]);
            Settings.Secure.putString(activity.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, (Boolean) item[1] ? service : "");
            if ((Boolean) item[2]) connectSplitService();
            Ui.click(activity, "分屏");
            AlertDialog dialog = Ui.waitForDialog((String) item[3]);
            assertEquals(item[4], dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            dialog.dismiss();
        }
        // With every piece in place the first-app picker opens directly.
        ShadowSettings.setCanDrawOverlays(true);
        Ui.click(activity, "分屏");
        Ui.waitForDialog("选择第一个应用");
    }
}
