/*
 * Accessibility service that lets app code ask the system to toggle split screen or open recent
 * tasks through global actions. The static connected field holds the live instance from
 * onServiceConnected until onUnbind or onDestroy. The static request methods use that instance,
 * and when there is none they read secure settings to explain why. Each outcome is returned as an
 * int code, and every code except TOO_SOON is also stored in shared preferences with the operation
 * name and a wall-clock time. resultMessage turns a code into user text, and a request within one
 * second of the previous attempt on the same instance is refused.
 */
package cn.evnotro.cockpit;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

public final class SplitScreenService extends AccessibilityService {
    /**
     * Result codes returned by the request methods and persisted under split_last_result.
     */
    public static final int REQUESTED = 1;
    public static final int NEEDS_ENABLE = 2;
    public static final int UNSUPPORTED = 3;
    public static final int REJECTED = 4;
    public static final int UNAVAILABLE = 5;
    public static final int TOO_SOON = 6;
    public static final int ENABLED_NOT_CONNECTED = 7;
    public static final int STATUS_UNKNOWN = 8;
    private static volatile SplitScreenService connected;
    /**
     * Starts at -2000 so the first request passes the one-second gap even when elapsedRealtime is
     * small: with now=500, 500-(-2000)=2500, which is at least 1000.
     */
    private long lastActionAt = -2000L;

    public static boolean isConnected() {
        return connected != null;
    }

    public static boolean isSupportedVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isEnabledInSettings(Context context) {
        // A connected instance counts as enabled even if settings cannot be read.
        return connected != null || enabledState(context) == 1;
    }

    // 1 = enabled in settings, 0 = not enabled, -1 = settings could not be read
    private static int enabledState(Context context) {
        try {
            String enabled = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled == null || enabled.length() == 0) return 0;
            ComponentName component = new ComponentName(context, SplitScreenService.class);
            // The setting is a colon-separated list of flattened component names; a malformed
            // entry unflattens to null, and equals returns false for it.
            for (String value : enabled.split(":")) {
                ComponentName enabledComponent = ComponentName.unflattenFromString(value);
                if (component.equals(enabledComponent)) return 1;
            }
            return 0;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    public static String getStatus(Context context) {
        if (!isSupportedVersion()) return "当前安卓版本没有标准分屏接口";
        SplitScreenService service = connected;
        if (service == null) {
            int state = enabledState(context);
            if (state == 1) return "已开启，但系统尚未连接分屏服务";
            if (state < 0) return "系统未连接服务，暂时无法读取授权状态";
            return "未开启 · 需要手动启用分屏按钮";
        }
        // On API 30 and later, getSystemActions can confirm that the action is offered; older
        // versions skip this check and assume it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                if (!Api30.hasAction(service, GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN)) return "系统未提供标准分屏动作";
            } catch (RuntimeException ignored) {
                return "暂时无法查询系统分屏动作";
            }
        }
        return "服务已连接 · 可从当前应用上方请求分屏";
    }

    public static boolean openSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static int requestToggle(Context context) {
        // Below Android N the call is recorded as UNSUPPORTED without checking the connection;
        // recentTasks has no such version check.
        if (!isSupportedVersion()) {
            return remember(context, UNSUPPORTED, "split");
        }
        return request(context, GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN, "split");
    }

    public static int recentTasks(Context context) {
        return request(context, GLOBAL_ACTION_RECENTS, "recents");
    }

    private static int request(Context context, int action, String operation) {
        SplitScreenService service = connected;
        if (service == null) {
            int state = enabledState(context);
            // Maps the settings state: 1 gives ENABLED_NOT_CONNECTED, -1 gives STATUS_UNKNOWN, and
            // 0 gives NEEDS_ENABLE.
            return remember(context, state == 1 ? ENABLED_NOT_CONNECTED
                    : (state < 0 ? STATUS_UNKNOWN : NEEDS_ENABLE), operation);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                if (!Api30.hasAction(service, action)) {
                    return remember(context, UNAVAILABLE, operation);
                }
            } catch (RuntimeException ignored) {
                // A failing action query is recorded as REJECTED rather than UNAVAILABLE.
                return remember(context, REJECTED, operation);
            }
        }
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic. With the last attempt at 10000 and now 10800, the gap of
        // 800 is under 1000, so TOO_SOON is returned without being stored and the stamp is left
        // unchanged.
        if (now - service.lastActionAt < 1000L) return TOO_SOON;
        // The stamp is updated before the action runs, so a rejected or throwing attempt also
        // starts the one-second window.
        service.lastActionAt = now;
        try {
            int result = service.performGlobalAction(action) ? REQUESTED : REJECTED;
            return remember(context, result, operation);
        } catch (RuntimeException ignored) {
            return remember(context, REJECTED, operation);
        }
    }

    private static int remember(Context context, int result, String operation) {
        // apply writes asynchronously; the result is returned unchanged so callers can return it
        // directly.
        context.getSharedPreferences("cockpit_preferences", Context.MODE_PRIVATE)
                .edit()
                .putInt("split_last_result", result)
                .putString("split_last_operation", operation)
                .putLong("split_last_request_time", System.currentTimeMillis())
                .apply();
        return result;
    }

    public static String resultMessage(int result) {
        if (result == REQUESTED) {
            return "已请求系统切换分屏，请在另一侧选择应用；已分屏时再次点击会退出";
        }
        if (result == NEEDS_ENABLE) return "请先在系统无障碍设置中开启「车机桌面·分屏按钮」";
        if (result == ENABLED_NOT_CONNECTED) {
            return "权限已开启，但系统尚未连接分屏服务；可在分屏设置中重新检测";
        }
        if (result == STATUS_UNKNOWN) return "分屏服务未连接，暂时无法读取授权状态；请查看分屏设置";
        if (result == UNSUPPORTED) return "标准分屏需要安卓 7 或以上，请使用原车分屏入口";
        if (result == UNAVAILABLE) return "系统未提供此操作，可尝试原车最近任务中的分屏入口";
        if (result == TOO_SOON) return "请稍候再点，避免重复操作";
        // REJECTED, and any value not matched above, gets this message.
        return "系统没有接受请求，请检查当前应用是否支持分屏，或使用原车入口";
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info == null) info = new AccessibilityServiceInfo();
            // Clearing event types and flags means the service receives no accessibility events;
            // it only performs global actions.
            info.eventTypes = 0;
            info.flags = 0;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            setServiceInfo(info);
        } catch (RuntimeException ignored) {
        }
        // Set last, and even when configuration throws, so static callers only see an instance
        // whose connection callback has run.
        connected = this;
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared only if this instance is still the published one, so a newer connected instance
        // is kept.
        if (connected == this) connected = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (connected == this) connected = null;
        super.onDestroy();
    }

    private static final class Api30 {
        /**
         * Kept in a nested class and called only after an SDK check, so getSystemActions is used
         * only on API 30 and later; a null list counts as not offered.
         */
        static boolean hasAction(AccessibilityService service, int action) {
            List<AccessibilityNodeInfo.AccessibilityAction> actions =
                    service.getSystemActions();
            if (actions == null) return false;
            for (AccessibilityNodeInfo.AccessibilityAction item : actions) {
                if (item != null && item.getId() == action) return true;
            }
            return false;
        }
    }
}
