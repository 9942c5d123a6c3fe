/*
 * Checks that Home shows the content served by the local hotel server for a logged-in member. The
 * test starts the server, stores a member login and the welcomed flag, builds MainActivity, and
 * then waits until Home is resumed with its contact block, its message-center dot and a bitmap
 * logo. Once those are in place, every label, tile and the slideshow are compared with the
 * server's data. Finally it rebuilds Home's view twice and counts the slideshow again, so that
 * rebuilding is shown not to add the images a second time.
 */
package com.seltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Home from the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void tearDown() {
        // Runs after each test, even one whose assertion failed, so the server started by the test
        // does not outlive it.
        AppRun.stopServer();
    }

    /**
     * Throws if the id is missing or is not a TextView, which makes a layout change fail loudly
     * here.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * isShown is true only when the view and every ancestor are visible and attached to a window,
     * so a visible view inside a hidden parent counts as not shown.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void homeShowsTheServersContent() throws Exception {
        AppRun.startServer();
        AppRun.logIn("anna.berg@example.com", "Sunset#2026");
        // Stored before the activity is built, so the flag is already in place when it starts.
        Utils.saveSharePersistentBoolean(RuntimeEnvironment.getApplication(), "welcomed", true);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The data loads asynchronously, so this polls for up to 30000 ms. A BitmapDrawable in the
        // logo shows that the image has been decoded, not just that a placeholder is set.
        assertTrue(AppRun.waitFor(() -> AppRun.screen(activity) instanceof HomeFragment
                && shown(activity, R.id.property_contact_holder) && shown(activity, R.id.title_message_center_dot)
                && ((ImageView) activity.findViewById(R.id.header_logo)).getDrawable() instanceof BitmapDrawable, 30000));

        // Tiles: the visible menu items in two columns (a half tile's label breaks at its first space).
        List<String> tiles = AppRun.texts(activity.findViewById(R.id.buttons_left));
        // Both columns go into one list, so the checks below test only presence, not column or
        // order.
        tiles.addAll(AppRun.texts(activity.findViewById(R.id.buttons_right)));
        for (String label : new String[]{"Book Now", "My Reservation", "Digital\nKey", "Call\nHotel", "Dining", "Hotel Info", "Explore the Area", "Spa\nMenu", "Events", "Message Center"}) {
            assertTrue(label + " in " + tiles, tiles.contains(label));
        }
        // A menu item the server sends but marks hidden must produce no tile.
        assertFalse(tiles.contains("Hidden Tile"));

        assertTrue(shown(activity, R.id.home_screen_slideshow));
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.home_screen_slideshow)).getChildCount());
        assertEquals("Harbor View Hotel", text(activity, R.id.hotel_name_label));
        // Price and currency sit in separate views, so the price text carries no currency sign.
        assertEquals("189", text(activity, R.id.property_price));
        assertEquals("USD", text(activity, R.id.property_price_currency));
        assertEquals("1284 reviews", text(activity, R.id.rating_text));
        assertTrue(shown(activity, R.id.home_screen_banner));
        assertEquals("Hello, Anna Berg", text(activity, R.id.hello_member_text));
        assertEquals("My Reservation", text(activity, R.id.home_screen_button1));
        assertEquals("Digital Key", text(activity, R.id.home_screen_button2));
        assertEquals("1 Harbor Way, Portside, CA 90001", text(activity, R.id.property_contact_directions_label));
        assertEquals("+1 555 0100", text(activity, R.id.property_contact_call_label));
        assertEquals("Harbor View Hotel", text(activity, R.id.title));
        assertTrue(shown(activity, R.id.title_message_center_button));

        // Its view built twice more before the data comes back (as on leaving Home and coming
        // back): the slideshow still has each image once.
        Fragment home = AppRun.screen(activity);
        for (int i = 0; i < 2; i++) {
            // Detach destroys the fragment's view and attach creates a new one, while the fragment
            // instance itself stays. commitNow applies each step at once, so both rebuilds happen
            // before any answer can come back.
            activity.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
            activity.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        }
        // The condition is never true, so this only lets 500 ms pass for late answers to arrive,
        // and its false result is not checked.
        AppRun.waitFor(() -> false, 500);
        // Four children, not eight or twelve: each rebuilt view that appended its images again
        // would push the count up.
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.home_screen_slideshow)).getChildCount());
    }
}
