/*
 * Robolectric tests of the launcher's update checking, driven through the settings page,
 * UpdateManager and UpdateJobService. The feed is a latest.json file written under
 * target/stubs/www; @Before writes a valid release with version code 2, name 1.1.0 and minSdk 21,
 * and individual tests overwrite or delete it. Tests wait on worker threads with Ui.waitFor. They
 * then inspect dialogs, notifications, started intents, scheduled jobs and the cockpit_preferences
 * timestamps that decide whether an automatic check is due.
 */
package cn.evnotro.cockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Update checks against the stand-in download server that stubs/run starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class UpdateTest {
    private static final File FEED = new File("target/stubs/www/han-cockpit/latest.json");
    private static final String URL = "https://downloads.example/han-cockpit/han-cockpit-1.1.0.apk";

    @Before
    public void release() throws Exception {
        feed(release(2, "1.1.0", 21, URL).toString());
    }

    /**
     * Builds a feed in the shape the tests treat as valid. bytes, sha256 and releaseNotes are
     * fixed, so only the version code, name, minSdk and URL vary between cases.
     */
    private static JSONObject release(int code, String name, int minSdk, String url) throws Exception {
        return new JSONObject().put("package", "cn.evnotro.cockpit").put("versionCode", code)
                .put("versionName", name).put("minSdk", minSdk).put("bytes", 4096)
                .put("sha256", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef")
                .put("apkUrl", url).put("releaseNotes", "更快的应用列表");
    }

    private static void feed(String body) throws Exception {
        Files.write(FEED.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** Launches the settings page with the automatic check not due, so only the tapped check runs. */
    private static MainActivity settings() {
        // An attempt recorded just now makes the automatic check not due; the due test shows that
        // an attempt under an hour old blocks it. Only the tapped check therefore produces a
        // dialog.
        Ui.prefs().edit().putLong("update_last_attempt", System.currentTimeMillis()).commit();
        return Ui.launch("settings").get();
    }

    private static NotificationManager notices() {
        return (NotificationManager) Ui.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static JobScheduler jobs() {
        return (JobScheduler) Ui.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void manualCheckOffersNewVersionAndDownloadOpensBrowser() {
        MainActivity activity = settings();
        Ui.click(activity, "检查更新");
        AlertDialog dialog = Ui.waitForDialog("发现桌面新版本 1.1.0");
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("更快的应用列表"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        Intent browser = Ui.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(URL), browser.getData());

        // Advancing Robolectric's clock by 61 seconds runs main-looper work posted with a delay up
        // to that. Only then is the page checked for the new-version line.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertNotNull(Ui.find(activity, "发现新版本 1.1.0"));
    }

    @Test
    public void manualCheckReportsCurrentIncompatibleAndFailedFeeds() throws Exception {
        MainActivity activity = settings();
        // Each row pairs a feed body with the title prefix of the dialog it must produce. The rows
        // cover an older version code, a minSdk above the device's, truncated JSON, and no file at
        // all, for which the server answers 404.
        String[][] cases = {
                {release(1, "1.0.0", 21, "https://downloads.example/han-cockpit/han-cockpit-1.0.0.apk").toString(), "已是最新桌面版本"},
                {release(2, "1.1.0", 99, URL).toString(), "新版本暂不适配当前系统"},
                {"{\"package\": ", "暂时无法检查更新"},
                {null, "暂时无法检查更新"},
        };
        for (String[] item : cases) {
            // assertTrue fails the test if the file is already missing when the row runs.
            if (item[0] == null) assertTrue(FEED.delete());
            else feed(item[0]);
            Ui.click(activity, "检查更新");
            // Dismissing matters for the last two rows, which expect the same title: otherwise the
            // third row's dialog, still showing, would satisfy the fourth wait before the new
            // check finishes.
            Ui.waitForDialog(item[1]).dismiss();
        }
    }

    @Test
    public void reminderToggleCancelsAndSchedulesTheDailyJob() {
        MainActivity activity = settings();
        // Launching settings alone leaves one pending job, because reminders are on in fresh
        // preferences.
        assertEquals(1, jobs().getAllPendingJobs().size());
        // A posted notice lets the test confirm that switching reminders off also removes an
        // existing notification.
        UpdateManager.notifyAvailable(activity, new UpdateManager.Result(UpdateManager.Result.AVAILABLE, 2, "1.1.0", URL, ""));
        assertEquals(1, shadowOf(notices()).size());

        Ui.click(activity, "更新提醒");
        assertNotNull(Ui.find(activity, "更新提醒 · 已关闭"));
        assertTrue(jobs().getAllPendingJobs().isEmpty());
        assertEquals(0, shadowOf(notices()).size());
        // With reminders off, the current-version line must end with the note that automatic
        // checks are off.
        assertTrue(Ui.find(activity, "当前版本 1.0.0").getText().toString().endsWith("自动检查已关闭"));

        Ui.click(activity, "更新提醒");
        List<JobInfo> pending = jobs().getAllPendingJobs();
        assertEquals(1, pending.size());
        // Re-enabling schedules a job with the fixed id 7102 that repeats every 24 hours and
        // targets UpdateJobService.
        assertEquals(7102, pending.get(0).getId());
        assertTrue(pending.get(0).isPeriodic());
        assertEquals(TimeUnit.HOURS.toMillis(24), pending.get(0).getIntervalMillis());
        assertEquals(UpdateJobService.class.getName(), pending.get(0).getService().getClassName());
    }

    @Test
    public void jobNotifiesAndTheNoticeOpensTheCheck() throws Exception {
        UpdateJobService service = Robolectric.setupService(UpdateJobService.class);
        // true means the job goes on off the main thread; the shadow records the later jobFinished
        // call, which waitFor polls.
        assertTrue(service.onStartJob(null));
        Ui.waitFor(() -> shadowOf(service).getIsJobFinished());
        Notification notice = shadowOf(notices()).getAllNotifications().get(0);
        assertEquals("车机桌面有新版本 1.1.0", shadowOf(notice).getContentTitle());

        // send() fires the notice's PendingIntent, which Robolectric records as a started
        // activity. An activity built from that intent must show the home page's "导航应用" and also
        // open the update dialog.
        notice.contentIntent.send();
        Intent open = Ui.nextStarted();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertNotNull(Ui.find(activity, "导航应用"));
        Ui.waitForDialog("发现桌面新版本 1.1.0");
    }

    @Test
    public void checkIsDueAfterSixHoursOfSuccessAndAnHourSinceTheAttempt() {
        long now = System.currentTimeMillis(), hour = TimeUnit.HOURS.toMillis(1);
        // With no timestamps stored, a check is due.
        assertTrue(UpdateManager.due(Ui.app()));
        // Each row holds the age of the last success, the age of the last attempt and whether a
        // check is due. With 7h and 30min it is not due, and with 5h and 2h it is not due. With 7h
        // and 2h it is due. Both timestamps an hour in the future, as after the clock moves back,
        // also make it due.
        long[][] cases = {{7 * hour, hour / 2, 0}, {5 * hour, 2 * hour, 0}, {7 * hour, 2 * hour, 1},
                {-hour, -hour, 1}};
        for (long[] item : cases) {
            Ui.prefs().edit().putLong("update_last_success", now - item[0])
                    .putLong("update_last_attempt", now - item[1]).commit();
            assertEquals(item[1] + " " + item[0], item[2] == 1, UpdateManager.due(Ui.app()));
        }
    }

    @Test
    public void invalidFeedsAreRejected() throws Exception {
        // The loop stops once the length passes 32768 chars. The notes are thus just over 32 KiB
        // counted in chars, and about three times that in UTF-8 bytes.
        StringBuilder large = new StringBuilder();
        while (large.length() <= 32 * 1024) large.append("界面与兼容性改进。");
        // Each feed breaks one rule of the valid one: another package, a pre-release name, an APK
        // name without the version, or oversized notes.
        String[] feeds = {
                release(2, "1.1.0", 21, URL).put("package", "com.example.other").toString(),
                release(2, "1.1.0-beta", 21, "https://downloads.example/han-cockpit/han-cockpit-1.1.0-beta.apk").toString(),
                release(2, "1.1.0", 21, "https://downloads.example/han-cockpit/latest.apk").toString(),
                release(2, "1.1.0", 21, URL).put("releaseNotes", large).toString(),
        };
        for (String body : feeds) {
            feed(body);
            // Clearing the preferences keeps timestamps and remembered versions from the previous
            // body out of this check.
            Ui.prefs().edit().clear().commit();
            // The first 60 chars of the body name the failing case in the assertion message.
            assertEquals(body.substring(0, 60), UpdateManager.Result.ERROR, UpdateManager.backgroundCheck(Ui.app()).kind);
        }
        // The valid feed passing afterwards shows that each rejection came from the altered field,
        // not from the server or the clearing.
        feed(release(2, "1.1.0", 21, URL).toString());
        Ui.prefs().edit().clear().commit();
        assertEquals(UpdateManager.Result.AVAILABLE, UpdateManager.backgroundCheck(Ui.app()).kind);
    }

    @Test
    public void eachVersionIsAnnouncedOnce() {
        // Version 2 is announced once. Repeating it stays silent even after its notice is
        // cancelled, and a CURRENT result never notifies. Version 3 notifies, while version 4
        // stays silent because reminders are off.
        UpdateManager.notifyAvailable(Ui.app(), new UpdateManager.Result(UpdateManager.Result.AVAILABLE, 2, "1.1.0", URL, ""));
        notices().cancelAll();
        UpdateManager.notifyAvailable(Ui.app(), new UpdateManager.Result(UpdateManager.Result.AVAILABLE, 2, "1.1.0", URL, ""));
        assertEquals(0, shadowOf(notices()).size());
        UpdateManager.notifyAvailable(Ui.app(), new UpdateManager.Result(UpdateManager.Result.CURRENT, 3, "1.2.0", URL, ""));
        assertEquals(0, shadowOf(notices()).size());
        UpdateManager.notifyAvailable(Ui.app(), new UpdateManager.Result(UpdateManager.Result.AVAILABLE, 3, "1.2.0", URL, ""));
        assertEquals(1, shadowOf(notices()).size());
        notices().cancelAll();
        UpdateManager.setAutomaticEnabled(Ui.app(), false);
        UpdateManager.notifyAvailable(Ui.app(), new UpdateManager.Result(UpdateManager.Result.AVAILABLE, 4, "1.3.0", URL, ""));
        assertFalse(shadowOf(notices()).size() > 0);
    }
}
