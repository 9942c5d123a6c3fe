/*
 * Opens explore screens and the message centre through MainActivity.navigate and checks what their
 * lists show. Each test starts from a fresh activity whose start has finished: the setup waits
 * until a screen is shown and both the device token and the listings disclaimer are saved. A
 * screen is reached by navigating to a MenuItem target, and open() then polls until the
 * explore_list holds the expected number of rows. Robolectric does no real layout on its own here,
 * so layout() measures the whole window at a phone's size before rows are read or touched.
 * Location is supplied by granting the permission and writing the activity's private location
 * field by reflection.
 */
package com.seltetor.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.seltetor.AppRun;
import com.seltetor.R;
import com.seltetor.adapters.ListingAdapter;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.plan.ItineraryBuilderFirstTimeFragment;
import com.seltetor.fragments.plan.ItineraryBuilderFragment;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Event;
import com.seltetor.models.ListingItem;
import com.seltetor.models.Message;
import com.seltetor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Explore and the message centre through MainActivity's routes against the hotel stand-in: the listing
 * screens (sorted by distance once location is allowed and known, the filter), events and
 * discounts with add to itinerary and the itinerary screens, the RSS feed, and the message centre
 * (touch marks read, swipe reveals delete). Play services are played by setting the activity's
 * location and calling the pending location listener, as its fused-location answer does.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreMessageTest {

    /**
     * The dining rows in the order the server sends them.
     */
    private static final String[] BY_SERVER = {"Lighthouse Grill", "Pier Oyster Bar", "Old Town Diner", "Marina Cafe"};
    /**
     * The same rows once sorted by distance from the point that grantLocation sets.
     */
    private static final String[] BY_DISTANCE = {"Lighthouse Grill", "Marina Cafe", "Pier Oyster Bar", "Old Town Diner"};
    /**
     * A new activity is built before each test, so no state carries over between tests through
     * this field.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        AppRun.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for both saved values keeps the test from racing the start's own requests; the
        // limit is 60 s because several requests must finish.
        assertTrue(AppRun.waitFor(() -> screen() != null && !Utils.getSharePersistent(activity, "DEVICE_TOKEN").isEmpty()
                && !Utils.getSharePersistent(activity, "LISTINGS_DISCLAIMER").isEmpty(), 60000));
    }

    @After
    public void stop() {
        AppRun.stopServer();
    }

    @Test
    public void diningSortsByDistanceOnceLocationIsAllowed() throws Exception {
        // Location is neither allowed nor known yet, so the list keeps the server's order.
        ListView list = open("/dining", 4);
        assertEquals(Arrays.asList(BY_SERVER), titles(list));
        assertTrue(AppRun.texts(activity.getWindow().getDecorView()).contains("Dining"));
        // The location dialog: accept asks for the permission, which the user grants.
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("location_request_alert").getView();
        // Accepting the dialog only asks for the permission; the grant comes separately below.
        dialog.findViewById(R.id.location_request_accept).performClick();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        grantLocation();
        // Robolectric records permission requests but never answers them, so the test calls the
        // result callback itself.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // This plays the fused-location answer: it runs the pending listener, which then reads the
        // location field set by grantLocation.
        activity.mLocationRequestListener.requestLocation();
        assertEquals(Arrays.asList(BY_DISTANCE), titles(list));
        List<String> texts = AppRun.texts(layout(list));
        // With a known location, the rows carry distances and the list is split under its two
        // headings.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("DINING RECOMMENDATIONS", "OTHER AREA DINING", "0.3 miles", "1.0 miles")));
    }

    @Test
    public void diningAlreadyAllowedIsSortedAtOnce() throws Exception {
        // Because the permission and location are in place before the screen opens, the first list
        // is already sorted and no request dialog is added.
        grantLocation();
        ListView list = open("/dining", 4);
        assertEquals(Arrays.asList(BY_DISTANCE), titles(list));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("location_request_alert"));
    }

    @Test
    public void diningDeniedKeepsServerOrderFiltersAndAsksNoMore() throws Exception {
        // Location is not allowed here, so the request dialog is shown.
        ListView list = open("/dining", 4);
        activity.getSupportFragmentManager().findFragmentByTag("location_request_alert").getView()
                .findViewById(R.id.location_request_accept).performClick();
        // A denied result leaves the list in the server's order.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(BY_SERVER), titles(list));
        View root = screen().getView();
        // The disclaimer saved during the start is shown on the listing screen.
        assertTrue(AppRun.texts(root).contains("Listings are provided for your convenience; please check opening hours before you go."));
        ((RatingBar) root.findViewById(R.id.filter_star_rating)).setRating(3);
        // With a minimum of 3 stars, two of the four listings remain, still in the server's order.
        root.findViewById(R.id.filter_apply).performClick();
        assertEquals(Arrays.asList("Old Town Diner", "Marina Cafe"), titles(list));
        // Once denied, the next listing screen does not ask again.
        activity.onBackPressed();
        // The later screen must not add the dialog again, because the earlier denial is
        // remembered.
        open("/dining", 4);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("location_request_alert"));
    }

    @Test
    public void diningWithoutLocationShowsNoDistance() throws Exception {
        ListView list = open("/dining", 4);
        // Without a location, no row text may end in "miles".
        for (String text : AppRun.texts(layout(list))) {
            assertFalse(text, text.endsWith("miles"));
        }
    }

    @Test
    public void aReusedListingRowShowsItsOwnListing() throws Exception {
        ListView list = open("/dining", 4);
        // The adapter is taken directly, so items can be added to it and rows bound by hand.
        ListingAdapter adapter = (ListingAdapter) layout(list).getAdapter();
        // The image URL is built from ApiBaseUrl by replacing "api/" with the image path; for
        // example, a base ending in "/api/" gives one ending in "/images/harbor-view-info.png".
        String image = Utils.getProperties().getProperty("ApiBaseUrl").replace("api/", "images/harbor-view-info.png");
        // Gson's fromJson on a string reads leniently, which accepts the unquoted names and single
        // quotes used here; the two items become positions 4 and 5 after the four server rows.
        adapter.addItems(Arrays.asList(new Gson().fromJson("{Name:'Harbor Boat Tours',Address:'2 Quay St',Phone:'+1 555 0170',"
                + "Website:'http://localhost/tours',WebsiteLabel:'Book a Tour',ImageLink:'" + image + "',Price:30,ShowAddToItinerary:true}", ListingItem.class),
                new Gson().fromJson("{Name:'Quay Kiosk',Website:'http://localhost/kiosk',Price:0,ShowAddToItinerary:false}", ListingItem.class)));
        // This adds the first listing to the itinerary.
        list.getChildAt(0).findViewById(R.id.add_to_itinerary).performClick();
        // The second row, bound to the first listing (in the itinerary), adds nothing more.
        View row = list.getChildAt(1);
        // The second row's view is bound again to position 0, whose listing is already in the
        // itinerary, so a second click must add nothing.
        adapter.getView(0, row, list).findViewById(R.id.add_to_itinerary).performClick();
        // Bound back to position 1, the same view must show that listing's own button text, not
        // the state left by position 0.
        assertEquals("Add to Itinerary", ((TextView) adapter.getView(1, row, list).findViewById(R.id.add_to_itinerary)).getText().toString());
        // Position 4 sets the image, the itinerary button, the address and the call views;
        // position 5 has no image, no label and ShowAddToItinerary false, so it must hide them.
        adapter.getView(4, row, list);
        adapter.getView(5, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.shopping_item_image).getVisibility());
        // With no WebsiteLabel given, the link falls back to the text "Website".
        assertEquals("Website", ((TextView) row.findViewById(R.id.website)).getText().toString());
        // Binding position 4 again must make visible every view that position 5 hid, because a
        // recycled row keeps whatever the last listing set.
        adapter.getView(4, row, list);
        for (int id : new int[]{R.id.shopping_item_image, R.id.add_to_itinerary_holder, R.id.address_icon, R.id.call_group}) {
            assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
        }
    }

    @Test
    public void eventsAddedToItineraryAreShownThere() throws Exception {
        // On the first visit, with an empty itinerary, the first-time screen is shown.
        navigate("/my-itinerary");
        assertTrue(AppRun.waitFor(() -> screen() instanceof ItineraryBuilderFirstTimeFragment, 10000));
        // Two events come from the server.
        ListView list = open("/events", 2);
        List<String> texts = AppRun.texts(layout(list));
        // A multi-day event shows a date range and a time range; a single-day one shows one date
        // and a start time.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Harbor Lights Festival", "Fri, Jul 16, 2027 - Sun, Jul 18, 2027",
                "6:00 PM - 10:00 PM", "Festival Site", "Saturday Farmers Market", "Sat, Jul 17, 2027", "8:00 AM")));
        TextView add = list.getChildAt(0).findViewById(R.id.add_to_itinerary);
        add.performClick();
        // The button's text changes at once to show that the event was added.
        assertEquals("In Itinerary", add.getText().toString());
        navigate("/my-itinerary");
        // The builder screen, rather than the first-time one, appears once the itinerary holds an
        // item.
        assertTrue(AppRun.waitFor(() -> screen() instanceof ItineraryBuilderFragment, 10000));
        texts = AppRun.texts(layout(screen().getView()));
        // Inside the itinerary, dates are shown as year-month-day; only the added event appears.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Harbor Lights Festival", "2027-07-16 - 2027-07-18")));
        assertFalse(texts.contains("Saturday Farmers Market"));
    }

    @Test
    public void discountsShowInEventRows() throws Exception {
        // The discounts route uses the same list with one row.
        ListView list = open("/discounts", 1);
        // more_or_less expands the row, which brings out the description, the offer link and the
        // "View Less Details" text.
        layout(list).getChildAt(0).findViewById(R.id.more_or_less).performClick();
        List<String> texts = AppRun.texts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Spa Winter Special", "Tue, Jun 01, 2027 - Tue, Aug 31, 2027",
                "20% off all massages for hotel guests.", "See Offer", "Add to Itinerary", "View Less Details")));
        // An event sent without a date list shows its description.
        assertEquals("Evening sail.", new Gson().fromJson("{Description:'Evening sail.'}", Event.class).getDiscountContent(activity));
    }

    @Test
    public void rssFeedListsItsItemsAndOpensOne() throws Exception {
        // A custom-content MenuItem of type Feed opens the RSS list for content id 104.
        MenuItem feed = new Gson().fromJson("{Label:'Harbor News',IsCustomContent:true,CustomContentType:'Feed',CustomContentId:104}", MenuItem.class);
        activity.navigate(feed);
        // The list is null until the screen and its view exist, so the wait checks each step
        // before counting.
        assertTrue(AppRun.waitFor(() -> screen() != null && list() != null && list().getCount() == 2, 20000));
        List<String> texts = AppRun.texts(layout(list()));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Marina reopens after renovation", "Thu, 10 Dec 2026 09:00:00 GMT",
                "Winter concert series announced")));
        // Clicking a feed item opens that item in a CustomPageLinkFragment.
        list().performItemClick(list().getChildAt(1), 1, 1);
        assertTrue(AppRun.waitFor(() -> screen() instanceof CustomPageLinkFragment, 10000));
    }

    @Test
    public void messageCentreMarksReadAndSwipeRevealsDelete() throws Exception {
        // Messages are fetched into MessageManager first, so the message centre has all three to
        // show.
        activity.getMessages("HomeFragment");
        assertTrue(AppRun.waitFor(() -> MessageManager.getManager().getMessages().size() == 3, 10000));
        ListView list = open("/message-center", 3);
        // Rows have no positions until the window is laid out, and the touch coordinates below
        // depend on them.
        layout(list);
        // A touch below the last row, where no message lies, does nothing.
        float below = list.getChildAt(2).getBottom() + 50;
        // A touch 50 px below the third row falls where no message lies, and it must not mark or
        // change anything.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, below, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 600, below, 0));
        View row = list.getChildAt(0);
        // With the same x at down and up, this is a tap, which marks the message as read.
        touch(list, row, 600, 600);
        // The row's background changes to the read colour once the server has taken the change.
        assertTrue(AppRun.waitFor(() -> background(list.getChildAt(0)) == 0xFFCDCDCD, 10000));
        // The server keeps it read: a fresh list has the first message read, the others not.
        activity.getMessages("HomeFragment");
        assertTrue(AppRun.waitFor(() -> MessageManager.getManager().getMessages().get(0).getIsRead(), 10000));
        assertFalse(MessageManager.getManager().getMessages().get(2).getIsRead());
        // A swipe to the left reveals delete, one to the right hides it again.
        View second = list.getChildAt(1);
        // A left move of 500 px scrolls the row 400 px, which uncovers the delete button.
        touch(list, second, 600, 100);
        assertEquals(400, second.getScrollX());
        // A right move of the same length scrolls it back to 0.
        touch(list, second, 100, 600);
        assertEquals(0, second.getScrollX());
        // The row is swiped open again so the delete button can be clicked.
        touch(list, second, 600, 100);
        second.findViewById(R.id.click_remove).performClick();
        List<String> texts = AppRun.texts(layout(list));
        assertFalse(texts.contains("Happy hour today at the pool bar, 5-7 PM."));
        assertTrue(texts.contains("Your room has been cleaned. Enjoy your evening!"));
        // The deleted message is gone from the manager's list, not just from the screen.
        assertEquals(2, MessageManager.getManager().getMessages().size());
    }

    @Test
    public void deletedMessageStaysGone() throws Exception {
        activity.getMessages("HomeFragment");
        assertTrue(AppRun.waitFor(() -> MessageManager.getManager().getMessages().size() == 3, 10000));
        // The second message is deleted, leaving two.
        layout(open("/message-center", 3)).getChildAt(1).findViewById(R.id.click_remove).performClick();
        // A reference to the current list is kept, so the wait below can tell when a new fetch has
        // replaced it.
        List<Message> kept = MessageManager.getManager().getMessages();
        activity.getMessages("HomeFragment");
        // Comparing by identity detects the replacement even when both lists hold the same number
        // of messages.
        assertTrue(AppRun.waitFor(() -> MessageManager.getManager().getMessages() != kept, 10000));
        activity.onBackPressed();
        // After a new fetch, the list must still have two rows and no deleted message, so the
        // deletion has to last across fetches.
        assertFalse(AppRun.texts(layout(open("/message-center", 2))).contains("Happy hour today at the pool bar, 5-7 PM."));
        // Reloading the manager from what the app saved must also give two messages.
        MessageManager.getManager().loadData(activity);
        assertEquals(2, MessageManager.getManager().getMessages().size());
    }

    private void navigate(String target) {
        // Only /dining gets a label, which the dining test reads back as "Dining"; every other
        // target is given a null label.
        activity.navigate(new MenuItem("", target.equals("/dining") ? "Dining" : null, target));
    }

    private ListView open(String target, int rows) throws InterruptedException {
        navigate(target);
        // The target is the assertion message, so a timeout names the route that never filled its
        // list.
        assertTrue(target, AppRun.waitFor(() -> list() != null && list().getCount() == rows, 30000));
        return list();
    }

    private ListView list() {
        Fragment screen = screen();
        // Returns null while there is no screen or its view is not created yet, so the polling
        // waits go on instead of throwing.
        return screen == null || screen.getView() == null ? null : screen.getView().findViewById(R.id.explore_list);
    }

    private Fragment screen() {
        return AppRun.screen(activity);
    }

    /** Lays the window out at a phone's size, so the list has its rows. */
    private <V extends View> V layout(V view) {
        // The decor view is measured and laid out at 1080 by 1920, so the list creates and
        // positions its child rows.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return view;
    }

    private List<String> titles(ListView list) {
        layout(list);
        List<String> titles = new ArrayList<>();
        // Only rows that exist as children after layout are read; all the rows used in these tests
        // fit within the window.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.shopping_title)).getText().toString());
        }
        return titles;
    }

    private void grantLocation() throws Exception {
        // The permission is granted on the application, so the activity's own permission checks
        // see it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("");
        here.setLatitude(34.0101);
        here.setLongitude(-118.4901);
        // The activity has no setter for its location, so the private field is written by
        // reflection; the test breaks if the field is renamed.
        Field location = MainActivity.class.getDeclaredField("location");
        location.setAccessible(true);
        location.set(activity, here);
    }

    private static void touch(ListView list, View row, float fromX, float toX) {
        // The touch runs along the row's vertical middle, so it lands on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        // Only down and up events are sent, 10 ms apart with no move events between them; the list
        // reads the gesture from the change in x alone.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static int background(View row) {
        // The row's background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) row.findViewById(R.id.message_item_linear_layout).getBackground()).getColor();
    }
}
