/*
 * Checks a JSON release feed over HTTPS for a newer build of this app, either when the user asks
 * from an activity or automatically through a daily periodic job and throttled foreground checks.
 * fetch validates the feed, stores what it learned in shared preferences and returns a Result.
 * Manual checks then show a dialog, while automatic ones post at most one notification per release
 * code. The static BUSY flag is shared by instance checks and backgroundCheck, so only one fetch
 * runs per process at a time. Last-attempt and last-success timestamps gate automatic checks
 * through due, and each instance must be released with destroy.
 */
package cn.evnotro.cockpit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Manual and background desktop update checker. */
public final class UpdateManager {
    /**
     * Identifies the periodic job; schedule looks for it among pending jobs, and disabling cancels
     * it by this id.
     */
    static final int JOB_ID = 7102;
    private static final String CHANNEL = "desktop_updates";
    private static final int NOTIFICATION_ID = 7103;
    /**
     * Minimum gap since the last successful fetch before an automatic check runs again.
     */
    private static final long FOREGROUND_INTERVAL = 6L * 60 * 60 * 1000;
    /**
     * Minimum gap since the last attempt of any outcome, so failed fetches are retried at most
     * hourly.
     */
    private static final long RETRY_INTERVAL = 60L * 60 * 1000;
    private static final String FEED = "https://downloads.example/han-cockpit/latest.json";
    /**
     * Process-wide guard claimed with compareAndSet and cleared in finally blocks, shared by
     * foreground and background checks.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);
    /**
     * kind is one of the four constants; code is the feed's versionCode, or 0 on error; name is
     * the new version name when newer, otherwise the installed name.
     */
    static final class Result {
        static final int AVAILABLE = 1, CURRENT = 2, INCOMPATIBLE = 3, ERROR = 4;
        final int kind; final int code; final String name; final String url; final String notes;
        Result(int kind, int code, String name, String url, String notes) {
            this.kind = kind; this.code = code; this.name = name; this.url = url; this.notes = notes;
        }
    }

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * dialog holds the dialog currently shown so a later result can dismiss it; destroyed stops
     * new checks and suppresses results that arrive after destroy.
     */
    private AlertDialog dialog; private boolean destroyed;

    public UpdateManager(Activity activity) { this.activity = activity; }
    /**
     * Every key this class reads or writes lives in this one private preferences file.
     */
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("cockpit_preferences", Context.MODE_PRIVATE); }
    public static boolean isAutomaticEnabled(Context context) {
        // An unset preference counts as enabled.
        return prefs(context).getBoolean("update_automatic", true);
    }
    public static void setAutomaticEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("update_automatic", enabled).apply();
        // Enabling schedules the job; disabling cancels both the job and any posted update
        // notification, ignoring runtime failures from system services.
        if (enabled) schedule(context);
        else try {
                JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (js != null) js.cancel(JOB_ID);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(NOTIFICATION_ID);
            } catch (RuntimeException ignored) { }
    }
    static void schedule(Context context) {
        // Does nothing while automatic checks are off.
        if (!isAutomaticEnabled(context)) return;
        try {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Returns early if the job is already pending, so repeated calls do not reset its
            // period.
            for (JobInfo job : js.getAllPendingJobs()) if (job.getId() == JOB_ID) return;
            ComponentName component = new ComponentName(context, UpdateJobService.class);
            js.schedule(new JobInfo.Builder(JOB_ID, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(24L * 60 * 60 * 1000).build());
        } catch (RuntimeException ignored) { }
    }

    /**
     * Manual checks skip the setting and the due test; automatic checks also make sure the
     * periodic job exists before testing whether a check is due.
     */
    public void check(boolean manual) {
        if (destroyed) return;
        final Context app = activity.getApplicationContext();
        if (!manual) {
            if (!isAutomaticEnabled(app)) return;
            schedule(app);
            if (!due(app)) return;
        }
        // If any fetch is already running, including a background one, a manual request gets a
        // toast and an automatic one returns silently.
        if (!BUSY.compareAndSet(false, true)) {
            if (manual) toast("正在检查，请稍候");
            return;
        }
        if (manual) toast("正在检查桌面新版本…");
        worker.execute(new Runnable() { @Override public void run() {
            final Result result;
            // BUSY is cleared in finally so the flag cannot stay claimed if fetch throws.
            try { result = fetch(app); }
            finally { BUSY.set(false); }
            // Runs on the worker thread, and rereads the setting because the user may have turned
            // checks off during the fetch.
            if (!manual && isAutomaticEnabled(app)) notifyAvailable(app, result);
            main.post(new Runnable() { @Override public void run() {
                // Runs on the main thread; only manual checks on a live activity show a dialog.
                if (!destroyed && !activity.isFinishing() && manual) showResult(result);
            }});
        }});
    }

    /**
     * Missing timestamps default to 0, so the first check is due; a negative gap means the clock
     * moved back and also counts as due. Example: success 7 hours ago and attempt 30 minutes ago
     * gives a success gap of at least 6 hours but an attempt gap under 1 hour, so it is not due.
     */
    static boolean due(Context context) {
        SharedPreferences p = prefs(context); long now = System.currentTimeMillis();
        long success = now - p.getLong("update_last_success", 0L);
        long attempt = now - p.getLong("update_last_attempt", 0L);
        return (success < 0L || success >= FOREGROUND_INTERVAL) && (attempt < 0L || attempt >= RETRY_INTERVAL);
    }
    static Result backgroundCheck(Context context) {
        // Returns null when disabled, not due or busy, which notifyAvailable treats as nothing to
        // post.
        if (!isAutomaticEnabled(context) || !due(context) || !BUSY.compareAndSet(false, true)) return null;
        try { return fetch(context); }
        finally { BUSY.set(false); }
    }

    /**
     * -1 marks an unreadable installed version; fetch turns it into ERROR and getStatus skips the
     * update message.
     */
    private static int installedCode(Context context) {
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; }
        catch (Exception error) { return -1; }
    }

    /**
     * Reads only stored values and makes no network call. Example: installed code 5, stored code
     * 7, stored minSdk 26 on SDK 25 gives the not-supported text; a stored code of 0 or an
     * installed code of 7 falls through to the current-version text.
     */
    public static String getStatus(Context context) {
        SharedPreferences p = prefs(context); int local = installedCode(context); String localName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            localName = info.versionName;
        } catch (Exception ignored) { }
        int remote = p.getInt("update_available_code", 0);
        if (local >= 0 && remote > local) {
            int minSdk = p.getInt("update_min_sdk", 21);
            return minSdk <= Build.VERSION.SDK_INT
                    ? "发现新版本 " + p.getString("update_available_name", "")
                    : "有新版本，当前系统暂不适配";
        }
        return "当前版本 " + localName + (isAutomaticEnabled(context) ? " · 自动检查已开启" : " · 自动检查已关闭");
    }

    private static Result fetch(Context context) {
        HttpsURLConnection c = null;
        // The attempt is recorded before any network work, so failures are throttled by
        // RETRY_INTERVAL too.
        prefs(context).edit().putLong("update_last_attempt", System.currentTimeMillis()).apply();
        try {
            c = (HttpsURLConnection) new URL(FEED).openConnection();
            // With redirects off, a 3xx response fails the 200 check below.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setUseCaches(false); c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cache-Control", "no-cache");
            if (c.getResponseCode() != 200) throw new IllegalStateException("Unavailable feed");
            // A declared length over 32 KiB is rejected up front; an unknown length of -1 passes
            // and is bounded by the read loop.
            if (c.getContentLength() > 32 * 1024) throw new IllegalStateException("Oversize feed");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[2048]; int n;
                while ((n = in.read(buf)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    // The cap is enforced per chunk: 31 KiB already read plus a 2048-byte chunk
                    // exceeds 32768 and aborts.
                    if (out.size() + n > 32 * 1024) throw new IllegalStateException("Oversize feed");
                    out.write(buf, 0, n);
                }
            }
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            // The feed must name this app's own package.
            if (!context.getPackageName().equals(json.getString("package"))) throw new IllegalStateException("Wrong package");
            int code = json.getInt("versionCode"), minSdk = json.getInt("minSdk");
            String name = json.getString("versionName"), sha = json.getString("sha256");
            String url = json.getString("apkUrl"); long bytes = json.getLong("bytes");
            // The version name needs two to four numeric parts such as 1.2.3, sha256 must be 64
            // hex digits, bytes must be between 1 KiB and 100 MiB, and the APK URL must equal the
            // fixed pattern built from that name.
            if (code < 1 || minSdk < 21 || minSdk > 100 || !name.matches("[0-9]+(?:\\.[0-9]+){1,3}")
                    || !sha.matches("[a-fA-F0-9]{64}") || bytes < 1024 || bytes > 100L * 1024 * 1024
                    || !url.equals("https://downloads.example/han-cockpit/han-cockpit-" + name + ".apk"))
                throw new IllegalStateException("Invalid release");
            int local = installedCode(context); if (local < 0) throw new IllegalStateException("Unknown local version");
            String notes = json.optString("releaseNotes", "界面与兼容性改进。");
            // Notes default when absent and are cut to 800 characters.
            if (notes.length() > 800) notes = notes.substring(0, 800);
            boolean newer = code > local;
            // The available code is stored only when newer, otherwise 0, which getStatus reads as
            // no pending update.
            prefs(context).edit().putLong("update_last_success", System.currentTimeMillis())
                    .putInt("update_available_code", newer ? code : 0)
                    .putString("update_available_name", name)
                    .putInt("update_min_sdk", minSdk).putString("update_url", url)
                    .putString("update_notes", notes).apply();
            String shownName = newer ? name : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // Example: feed code 12, installed 10, minSdk 26 on SDK 24 gives INCOMPATIBLE; the
            // same feed on SDK 26 gives AVAILABLE; feed code 10 gives CURRENT.
            return new Result(newer ? (minSdk <= Build.VERSION.SDK_INT ? Result.AVAILABLE : Result.INCOMPATIBLE)
                    : Result.CURRENT, code, shownName, url, notes);
        } catch (Exception error) { return new Result(Result.ERROR, 0, "", "", ""); }
        finally { if (c != null) c.disconnect(); }
    }

    static void notifyAvailable(Context context, Result result) {
        if (result == null || result.kind != Result.AVAILABLE || !isAutomaticEnabled(context)) return;
        SharedPreferences p = prefs(context);
        // Each release code is notified once: with 12 recorded, a result of 12 is skipped and 13
        // is posted.
        if (p.getInt("update_notified_code", 0) >= result.code) return;
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Skips posting when the user has turned off this app's notifications, which can be
            // checked from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Api24.notificationsEnabled(nm)) return;
            // Tapping reopens the main activity with extras naming the settings page and
            // requesting an update check.
            Intent open = new Intent(context, MainActivity.class)
                    .putExtra("cockpit_page", "settings").putExtra("cockpit_check_update", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is added only where the platform has it, from API 23.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? Api23.immutable() : 0);
            PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, open, flags);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Api26.builder(context, nm)
                    : new Notification.Builder(context);
            // The channel is created by the builder before this check; if the user blocked it,
            // nothing is posted and the code is not recorded, so later checks can try again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Api26.channelEnabled(nm)) return;
            b.setSmallIcon(R.drawable.ic_launcher).setContentTitle("车机桌面有新版本 " + result.name)
                    .setContentText("点按查看更新内容，确认后下载覆盖安装")
                    .setContentIntent(pending).setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_LOW).setOnlyAlertOnce(true);
            nm.notify(NOTIFICATION_ID, b.build());
            // Recorded only after notify returns, so a failed post does not mark the release as
            // seen.
            p.edit().putInt("update_notified_code", result.code).apply();
        } catch (RuntimeException ignored) { }
    }

    private void showResult(final Result result) {
        // Dismisses the previous dialog so repeated manual checks do not stack dialogs.
        if (dialog != null) dialog.dismiss();
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        if (result.kind == Result.AVAILABLE) {
            b.setTitle("发现桌面新版本 " + result.name).setMessage(result.notes
                    + "\n\n通过浏览器下载后，选择覆盖安装。保留现有设置，无需卸载旧版。")
                    .setPositiveButton("下载更新", (d, w) -> openUrl(result.url))
                    .setNegativeButton("稍后", null);
        } else if (result.kind == Result.CURRENT) {
            b.setTitle("已是最新桌面版本").setMessage("当前版本 " + result.name
                    + "\n这里更新车机桌面；原车固件请在比亚迪系统设置中升级。")
                    .setPositiveButton("知道了", null);
        } else if (result.kind == Result.INCOMPATIBLE) {
            b.setTitle("新版本暂不适配当前系统").setMessage("继续使用当前版本即可。原车固件请使用比亚迪系统升级入口。")
                    .setPositiveButton("知道了", null);
        } else {
            // ERROR, and any unknown kind, lands here and offers the download page instead of an
            // APK link.
            b.setTitle("暂时无法检查更新").setMessage("请确认车机已联网，稍后重试；也可以打开下载页查看。")
                    .setPositiveButton("打开下载页", (d, w) -> openUrl("https://downloads.example/han-cockpit/"))
                    .setNegativeButton("稍后", null);
        }
        // The dialog is kept in the field even when not shown, so destroy can still dismiss it.
        dialog = b.create(); if (!activity.isFinishing()) dialog.show();
    }
    private void openUrl(String url) {
        // A runtime failure such as no activity handling the view intent falls back to a toast.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (RuntimeException e) { toast("没有可用浏览器，请手动访问 downloads.example"); }
    }
    private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }
    public void destroy() {
        // Removes pending main-thread posts so a late result never reaches this activity; shutdown
        // lets a running fetch finish, and check returns early on destroyed before it could submit
        // to the shut-down executor.
        destroyed = true; main.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss(); dialog = null; worker.shutdown();
    }
    /**
     * These holders keep newer-API calls in classes that are reached only behind the matching SDK
     * checks.
     */
    private static final class Api23 {
        static int immutable() { return PendingIntent.FLAG_IMMUTABLE; }
    }
    private static final class Api24 {
        static boolean notificationsEnabled(NotificationManager nm) { return nm.areNotificationsEnabled(); }
    }
    private static final class Api26 {
        static Notification.Builder builder(Context context, NotificationManager nm) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "桌面更新", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("检查到桌面新版本时提示，不自动下载安装");
            // Creating a channel whose id already exists keeps the user's changes to it, so this
            // is repeated on every post.
            nm.createNotificationChannel(channel);
            return new Notification.Builder(context, CHANNEL);
        }
        static boolean channelEnabled(NotificationManager nm) {
            NotificationChannel c = nm.getNotificationChannel(CHANNEL);
            // A missing channel or one set to IMPORTANCE_NONE counts as blocked.
            return c != null && c.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
    }
}
