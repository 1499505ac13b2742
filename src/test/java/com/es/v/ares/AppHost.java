/*
 * Base class for Robolectric tests of the app. Before each test the EventBus and AppRate
 * singletons are cleared, so no subscribers or sticky events carry over. start() creates
 * MusicService and registers its binder, so the activity's bindService connects to that instance.
 * The test environment queues started-service intents instead of delivering them, so forward()
 * hands each one to the matching service. settle() then runs the main looper, and waitFor repeats
 * that until a condition holds.
 */
package com.es.v.ares;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.ListView;

import com.es.v.ares.Download.DownloadService;
import com.es.v.ares.Player.MusicService;
import com.es.v.ares.UI.MainActivity;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the device for the tests: a fresh process for each test, the app's services started and
 * bound as the system would, and a main looper that runs while background work finishes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    protected Application app;
    protected MusicService music;
    protected DownloadService downloads;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // With the static instance null, the next EventBus.getDefault() builds a new bus.
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(AppRate.class, "singleton", null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a static field by reflection; a wrong name throws NoSuchFieldException and a
     * non-static field makes set fail.
     */
    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app as its launcher does, with MusicService bound to it. */
    protected MainActivity start() {
        music = Robolectric.buildService(MusicService.class).create().get();
        // Any bindService call for MusicService gets this binder, so the activity talks to the
        // same service object the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), music.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Delivers the service intents sent during setup and runs what setup posted.
        settle();
        return activity;
    }

    /** Hands each started service intent to the real service. */
    protected void forward() {
        Intent intent;
        // Each intent is taken off the queue; the loop ends only when none are left, including
        // intents started while handling earlier ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every intent not addressed to DownloadService goes to MusicService.
            Service service = music;
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                // Created on its first intent and reused for the rest of the test.
                if (downloads == null) downloads = Robolectric.buildService(DownloadService.class).create().get();
                service = downloads;
            }
            service.onStartCommand(intent, 0, 0);
        }
    }

    protected void settle() {
        forward();
        // Runs the tasks that are due now on the main looper, such as posts made by background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until the condition holds, for at most ten seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten thousand milliseconds of wall-clock time, checked after every settle.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives background threads time to post their results.
            Thread.sleep(10);
        }
    }

    protected void navigate(int id) {
        // Calls the activity's navigation listener directly with the item from the drawer menu, as
        // a tap in the drawer would.
        activity.onNavigationItemSelected(
                ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view))
                        .getMenu().findItem(id));
        settle();
    }

    protected void tapRow(ListView list, int position) {
        // Measuring and laying out at 1000 by 2000 pixels gives the list its children before the
        // click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens a row's popup menu and picks the item, as the popup hands it to the adapter. */
    protected void popup(ListView list, int position, int menu, int item) throws Exception {
        // The popup button is found on a laid-out child, so the row must exist before it is
        // tapped.
        waitFor(() -> list.getChildCount() > position);
        View button = list.getChildAt(position).findViewById(R.id.popup_menu);
        button.performClick();
        // A popup built here inflates the same menu. Its item is given to the adapter, which must
        // implement OnMenuItemClickListener or the cast fails.
        PopupMenu popup = new PopupMenu(activity, button);
        popup.inflate(menu);
        ((PopupMenu.OnMenuItemClickListener) list.getAdapter()).onMenuItemClick(popup.getMenu().findItem(item));
        settle();
    }

    protected View row(ListView list, int position) {
        // A newly built view for the row, not the view on screen.
        return list.getAdapter().getView(position, null, list);
    }
}
