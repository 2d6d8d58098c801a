/*
 * Test helpers that drive MainActivity as a user would. They launch it from a launcher intent,
 * find views by their visible text with a depth-first walk, tap them, and pump the main looper so
 * posted work runs. waitFor polls the looper against the wall clock until a condition holds or 15
 * seconds pass, and waitForDialog builds on it to catch the latest AlertDialog. Other helpers
 * reach shared application state: the cockpit_preferences store, the shadow package manager for
 * adding launchable apps, and the record of started activities.
 */
package cn.evnotro.cockpit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** What a person does with the screen, for the tests. */
final class Ui {
    private Ui() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("cockpit_preferences", Context.MODE_PRIVATE);
    }

    /** MainActivity as Android's launcher starts it, optionally on a page. */
    static ActivityController<MainActivity> launch(String page) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        // A null page adds no cockpit_page extra at all, rather than an empty or null one.
        if (page != null) intent.putExtra("cockpit_page", page);
        // setup() creates, starts and resumes the activity and makes it visible, so its views are
        // laid out before tests search them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The visible views of the type that pass the test, depth first. */
    static <T extends View> List<T> all(View view, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        // A view that is invisible or gone hides its whole subtree, so a text behind it is never
        // found, even if that text is itself VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(view) && test.test(type.cast(view))) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type, test));
            }
        }
        return found;
    }

    static <T extends View> T first(View view, Class<T> type, Predicate<T> test) {
        List<T> found = all(view, type, test);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first visible TextView showing the text, alone or before a space, or null. */
    static TextView find(View root, String text) {
        // Matching the text alone or followed by a space keeps a label from matching a longer word
        // that merely starts with it; for example, find(root, "更新提醒") matches "更新提醒 · 已关闭".
        return first(root, TextView.class, view -> view.getText().toString().equals(text)
                || view.getText().toString().startsWith(text + " "));
    }

    /** Whether a visible TextView's text holds the text anywhere. */
    static boolean shows(View root, String text) {
        return first(root, TextView.class, view -> view.getText().toString().contains(text)) != null;
    }

    static TextView find(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Taps the text, as the clickable view that holds it receives the tap. */
    static void click(View root, String text) {
        View view = find(root, text);
        // fail throws AssertionError, so a null view never reaches the loop below.
        if (view == null) fail("no \"" + text + "\" on screen");
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Runs whatever the click posted to the main looper, so the caller sees the screen after
        // the tap has been handled.
        idle();
    }

    static void click(android.app.Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper while worker threads finish, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Uses the wall clock rather than Robolectric's paused clock, because the awaited work
        // runs on real threads; the 20 ms sleep lets those threads progress between looper passes.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("condition not reached");
    }

    /**
     * Robolectric keeps the last AlertDialog shown even after it is dismissed, which is why
     * waitForDialog also checks isShowing.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Waits for a shown dialog with this title. */
    static AlertDialog waitForDialog(String title) {
        // Only the most recent dialog is examined, so a matching dialog covered by a newer one is
        // never found; startsWith lets the title carry more text after the given prefix.
        waitFor(() -> dialog() != null && dialog().isShowing() && title(dialog()).startsWith(title));
        return dialog();
    }

    /** Installs an app with one launchable activity. */
    static ComponentName installApp(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        // Returns the existing ActivityInfo if the component is already registered, so a second
        // call with the same package relabels the same entry.
        ActivityInfo info = packages.addActivityIfNotPresent(component);
        // Exported, enabled and a MAIN/LAUNCHER filter are what a package-manager query for
        // launchable activities needs in order to return this component.
        info.exported = true;
        info.enabled = true;
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    /**
     * Each call removes and returns the oldest recorded activity start, or null once none remain,
     * so calls consume the starts in order.
     */
    static Intent nextStarted() { return shadowOf(app()).getNextStartedActivity(); }
}
