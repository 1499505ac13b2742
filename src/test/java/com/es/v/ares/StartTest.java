/*
 * Tests the first screen after launch (the search fragment, the title, the drawer's four entries
 * and no dialog), that Back closes an open drawer without leaving the activity, and that a rating
 * dialog appears on the third start but not before it.
 */
package com.es.v.ares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;

import java.time.Duration;

import com.es.v.ares.UI.SearchFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppHost {

    @Test
    public void startsOnTheSearchScreenWithTheDrawer() {
        start();
        assertTrue(activity.getCurrentFragment() instanceof SearchFragment);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        Menu drawerMenu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Search", drawerMenu.findItem(R.id.nav_search).getTitle().toString());
        assertEquals("Library", drawerMenu.findItem(R.id.nav_library).getTitle().toString());
        assertEquals("Downloads", drawerMenu.findItem(R.id.nav_downloads).getTitle().toString());
        assertEquals("Player", drawerMenu.findItem(R.id.nav_player).getTitle().toString());
        assertNull(ShadowDialog.getLatestDialog());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back is pressed while the drawer is open. After the looper is idled and the window
        // drawn, the drawer must be shut and the activity not finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void asksForARatingOnTheThirdStart() {
        start();
        start();
        // After two starts no dialog has been shown; after the third, one must exist and be
        // showing.
        assertNull(ShadowDialog.getLatestDialog());
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
