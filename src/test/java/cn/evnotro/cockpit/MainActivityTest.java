/*
 * Checks MainActivity's pages and persisted settings under Robolectric. Each test launches at a
 * page id or at home, clicks views found by their text, and checks the intents started, the
 * dialogs shown and the SharedPreferences keys for dock bindings, text size and theme. Some tests
 * destroy the activity through its ActivityController and launch again, or restore from a saved
 * Bundle, to show that preferences and saved state bring back the same page and open picker. Apps
 * installed for a test fill the pickers and the app grid.
 */
package cn.evnotro.cockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MainActivityTest {

    @Test
    public void homeShowsClockCarAndOpensSystemHome() {
        MainActivity activity = Ui.launch(null).get();
        // The clock must show HH:mm and the date line must show month, day and a weekday, matched
        // by pattern rather than exact text so the test does not depend on the current time.
        assertNotNull(findMatching(activity.getWindow().getDecorView(), "[0-2][0-9]:[0-5][0-9]"));
        assertNotNull(findMatching(activity.getWindow().getDecorView(), "[0-9]+月[0-9]+日  星期."));
        ImageView car = findCar(activity.getWindow().getDecorView());
        // The car picture is the first ImageView holding a bitmap, 600 px wide at this mdpi
        // configuration.
        assertTrue(car.getDrawable() instanceof BitmapDrawable);
        assertEquals(600, ((BitmapDrawable) car.getDrawable()).getBitmap().getWidth());

        Ui.click(activity, "原车");
        // 原车 leaves for the system home screen through a MAIN intent with the HOME category.
        Intent home = Ui.nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void dockChangesPagesAndBackGoesHomeFirst() {
        MainActivity activity = Ui.launch(null).get();
        Ui.click(activity, "设置");
        assertNotNull(Ui.find(activity, "导航应用"));
        Ui.click(activity, "应用");
        assertNotNull(Ui.find(activity, "已安装应用"));

        // Back on a page returns to home without finishing; only a second Back at home finishes
        // the activity.
        activity.onBackPressed();
        assertNull(Ui.find(activity, "已安装应用"));
        assertNotNull(Ui.find(activity, "原车"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appsPageListsOtherAppsInOrderAndOpensOne() {
        Ui.installApp("com.example.music", "音乐");
        ComponentName map = Ui.installApp("com.example.map", "地图");
        Ui.installApp("com.example.browser", "Browser");
        MainActivity activity = Ui.launch("apps").get();
        Ui.waitFor(() -> Ui.find(activity, "地图") != null);

        // The grid is three parents above the 地图 label. The labels come back as Browser 地图 音乐, an
        // order that differs from the install order, and the leading space from labels() is
        // trimmed.
        View grid = (View) Ui.find(activity, "地图").getParent().getParent().getParent();
        assertEquals("Browser 地图 音乐", labels((ViewGroup) grid).trim());
        Ui.click(activity, "地图");
        assertEquals(map, Ui.nextStarted().getComponent());
    }

    @Test
    public void emptyAppListOffersRetry() {
        MainActivity activity = Ui.launch("apps").get();
        // With no other apps installed the page offers 重新读取; an app installed afterwards shows up
        // once it is clicked, so the list is read again on each retry.
        Ui.waitFor(() -> Ui.find(activity, "重新读取") != null);
        Ui.installApp("com.example.map", "地图");
        Ui.click(activity, "重新读取");
        Ui.waitFor(() -> Ui.find(activity, "地图") != null);
    }

    @Test
    public void settingsPickerBindsNavigationAndDockOpensIt() {
        ComponentName map = Ui.installApp("com.example.map", "地图");
        MainActivity activity = Ui.launch("settings").get();
        Ui.click(activity, "导航应用");
        Ui.waitForDialog("选择导航应用");
        Ui.waitFor(() -> shadowOf(Ui.dialog()).getAdapter() != null);
        // Choosing the first picker entry stores the flattened component under nav_component and
        // shows its label, and nothing is started from the settings page.
        shadowOf(Ui.dialog()).clickOnItem(0);
        Ui.idle();
        assertEquals(map.flattenToString(), Ui.prefs().getString("nav_component", ""));
        assertNotNull(Ui.find(activity, "地图"));
        assertNull(Ui.nextStarted());

        // Once bound, the dock's 导航 button launches that component directly.
        Ui.click(activity, "导航");
        assertEquals(map, Ui.nextStarted().getComponent());
    }

    @Test
    public void unboundDockButtonAsksThenLaunches() {
        ComponentName player = Ui.installApp("com.example.player", "播放器");
        MainActivity activity = Ui.launch(null).get();
        Ui.click(activity, "音乐");
        Ui.waitForDialog("选择音乐应用");
        Ui.waitFor(() -> shadowOf(Ui.dialog()).getAdapter() != null);
        // An unbound 音乐 button opens the picker first; the choice stores music_label and launches
        // the app at once.
        shadowOf(Ui.dialog()).clickOnItem(0);
        Ui.idle();
        assertEquals("播放器", Ui.prefs().getString("music_label", ""));
        assertEquals(player, Ui.nextStarted().getComponent());
    }

    @Test
    public void brokenBindingIsRemovedAndAskedAgain() {
        // With checkActivities on, starting an activity that cannot be resolved throws, so the
        // stored com.example.gone binding fails. Both nav keys are then removed and the picker is
        // shown again.
        shadowOf(Ui.app()).checkActivities(true);
        Ui.prefs().edit().putString("nav_component", "com.example.gone/.Main")
                .putString("nav_label", "旧导航").apply();
        MainActivity activity = Ui.launch(null).get();
        Ui.click(activity, "导航");
        assertFalse(Ui.prefs().contains("nav_component"));
        assertFalse(Ui.prefs().contains("nav_label"));
        Ui.waitForDialog("选择导航应用");
    }

    @Test
    public void largeTextAndThemePersistAcrossRebuildAndRestart() {
        ActivityController<MainActivity> controller = Ui.launch("settings");
        MainActivity activity = controller.get();
        float normal = Ui.find(activity, "导航应用").getTextSize();
        Ui.click(activity, "大字");
        assertTrue(Ui.prefs().getBoolean("large_text", false));
        // 大字 scales text by about 1.16, checked within half a pixel.
        assertEquals(normal * 1.16f, Ui.find(activity, "导航应用").getTextSize(), 0.5f);

        // The cards stand in theme order; the third, "mist", is light and chosen last.
        String[] ids = {"jade", "black", "sand", "ocean", "mist"};
        int[] cards = {0, 1, 3, 4, 2};
        java.util.Set<Integer> colors = new java.util.HashSet<>();
        for (int i = 0; i < ids.length; i++) {
            themeCards(activity.getWindow().getDecorView()).get(cards[i]).performClick();
            assertEquals(ids[i], Ui.prefs().getString("theme_id", ""));
            colors.add(Ui.find(activity, "导航应用").getCurrentTextColor());
        }
        // Each of the five themes must give the 导航应用 label its own text colour.
        assertEquals(5, colors.size());
        int light = Ui.find(activity, "导航应用").getCurrentTextColor();

        // After destroy, a new launch has to read text size and theme back from preferences. The
        // light theme also sets the navigation bar colour to #EDF0F2.
        controller.pause().stop().destroy();
        MainActivity restarted = Ui.launch("settings").get();
        assertEquals(normal * 1.16f, Ui.find(restarted, "导航应用").getTextSize(), 0.5f);
        assertEquals(light, Ui.find(restarted, "导航应用").getCurrentTextColor());
        assertEquals(android.graphics.Color.parseColor("#EDF0F2"), restarted.getWindow().getNavigationBarColor());
        Ui.click(restarted, "普通");
        assertEquals(normal, Ui.find(restarted, "导航应用").getTextSize(), 0.5f);
    }

    @Test
    public void deviceInfoIsShownAndCopiedHelpOpensExitFinishes() {
        MainActivity activity = Ui.launch("settings").get();
        // The version line reads 1.0.0 (1), and the copy button puts text starting with that line
        // on the clipboard.
        assertTrue(Ui.shows(activity.getWindow().getDecorView(), "应用版本：1.0.0 (1)\n"));
        Ui.click(activity, "复制设备信息");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("应用版本：1.0.0 (1)"));

        Ui.click(activity, "使用说明");
        assertTrue(Ui.waitForDialog("使用说明").isShowing());
        Ui.dialog().dismiss();
        Ui.click(activity, "退出应用");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageAndOpenPickerComeBackAfterRecreation() {
        Ui.installApp("com.example.map", "地图");
        ActivityController<MainActivity> controller = Ui.launch("settings");
        Ui.click(controller.get(), "音乐应用");
        Ui.waitForDialog("选择音乐应用");

        Bundle state = new Bundle();
        // The state is saved while the music picker is open. A plain launch ignores it, but
        // setup(state) restores the settings page and reopens the picker.
        controller.saveInstanceState(state).pause().stop().destroy();
        MainActivity again = Ui.launch(null).get();
        // A new launch without saved state starts at home.
        assertNull(Ui.find(again, "导航应用"));
        ActivityController<MainActivity> restored = org.robolectric.Robolectric
                .buildActivity(MainActivity.class).setup(state);
        assertNotNull(Ui.find(restored.get(), "导航应用"));
        Ui.waitForDialog("选择音乐应用");
    }

    @Test
    public void storedThemeIsMigratedOrNormalisedOnce() {
        // Each case is a key, a stored value and the expected theme_id. light_theme true becomes
        // mist and false becomes jade, an empty store gives ocean, the unknown id retired resets
        // to jade, and a known id stays as it is.
        String[][] cases = {{"light_theme", "true", "mist"}, {"light_theme", "false", "jade"},
                {null, null, "ocean"}, {"theme_id", "retired", "jade"}, {"theme_id", "sand", "sand"}};
        for (String[] item : cases) {
            Ui.prefs().edit().clear().commit();
            if ("light_theme".equals(item[0])) Ui.prefs().edit().putBoolean(item[0], Boolean.parseBoolean(item[1])).commit();
            if ("theme_id".equals(item[0])) Ui.prefs().edit().putString(item[0], item[1]).commit();
            // A full launch and teardown is enough for the stored theme to be migrated or set.
            Ui.launch(null).pause().stop().destroy();
            assertEquals(item[2], Ui.prefs().getString("theme_id", null));
        }
    }

    @Test
    public void unknownPageIdsAreIgnored() {
        // An unknown page id, whether passed at launch or saved under page, falls back to the home
        // page with its car picture.
        MainActivity activity = Ui.launch("nowhere").get();
        assertNotNull(Ui.find(activity, "原车"));
        assertNotNull(findCar(activity.getWindow().getDecorView()));

        Bundle state = new Bundle();
        state.putString("page", "secret");
        MainActivity restored = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertNotNull(findCar(restored.getWindow().getDecorView()));
    }

    private static TextView findMatching(View root, String pattern) {
        // The whole text must match, since String.matches anchors the pattern at both ends.
        return Ui.first(root, TextView.class, view -> view.getText().toString().matches(pattern));
    }

    private static ImageView findCar(View root) {
        return Ui.first(root, ImageView.class, view -> view.getDrawable() instanceof BitmapDrawable);
    }

    /** The labels of the app cards, each card described for accessibility. */
    private static String labels(ViewGroup grid) {
        StringBuilder text = new StringBuilder();
        for (TextView label : Ui.all(grid, TextView.class,
                view -> ((View) view.getParent()).getContentDescription() != null)) {
            text.append(' ').append(label.getText());
        }
        return text.toString();
    }

    private static java.util.List<ViewGroup> themeCards(View root) {
        // Theme cards are the ViewGroups whose first child has the class simple name ThemePreview,
        // returned in layout order.
        return Ui.all(root, ViewGroup.class, group -> group.getChildCount() > 0
                && group.getChildAt(0).getClass().getSimpleName().equals("ThemePreview"));
    }
}
