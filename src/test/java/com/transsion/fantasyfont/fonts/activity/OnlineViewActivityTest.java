/*
 * Runs OnlineViewActivity as the launcher under Robolectric against a local FontServer, which each
 * test starts and the After method stops. The static helpers work together: launchAndLoad builds
 * the activity and waits for the font grid to fill, grid looks that grid up, and cell finds a
 * laid-out cell by font name and records the price or free label it shows. Tests prepare the phone
 * through Phone first. They then check listing, tapping, the offline refresh, pull-to-refresh, the
 * storage request and what a short pull leaves on the main looper.
 */
package com.transsion.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.stubserver.FontServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher: the online store, as a phone starts it. */
@RunWith(RobolectricTestRunner.class)
public class OnlineViewActivityTest {
    private FontServer server;
    /**
     * Used to read the expected strings, so the checks follow the app's resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new FontServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup runs create, start and resume; the grid may not exist yet, hence the null check, and
     * the wait lasts until it has more than one child.
     */
    static OnlineViewActivity launchAndLoad() throws InterruptedException {
        OnlineViewActivity activity = Robolectric.buildActivity(OnlineViewActivity.class).setup().get();
        Phone.waitFor(() -> grid(activity) != null && grid(activity).getChildCount() > 1);
        return activity;
    }

    static RecyclerView grid(OnlineViewActivity activity) {
        return activity.findViewById(R.id.fonts_show_container);
    }

    /** The grid's cell showing the named font, with the text its name, price or "Free" show. */
    static View cell(OnlineViewActivity activity, String fontName, StringBuilder shown) {
        // Only the children currently attached are searched, so a font scrolled out of view yields
        // null and nothing is appended.
        RecyclerView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView name = cell.findViewById(R.id.tv_font_name);
            // Children without a name view are skipped.
            if (name != null && fontName.equals(name.getText().toString())) {
                TextView free = cell.findViewById(R.id.tv_free);
                TextView price = cell.findViewById(R.id.tv_real_price);
                // The free label wins when it is visible; otherwise the real price is taken, as in
                // "0.99USD" for DejaVu Serif below.
                shown.append(free.getVisibility() == View.VISIBLE ? free.getText() : price.getText());
                return cell;
            }
        }
        return null;
    }

    @Test
    public void theLauncherListsTheServedFontsAndATapOpensOne() throws Exception {
        Phone.storage(true);
        OnlineViewActivity activity = launchAndLoad();
        StringBuilder paid = new StringBuilder();
        StringBuilder free = new StringBuilder();
        assertNotNull(cell(activity, "DejaVu Serif", paid));
        View freeCell = cell(activity, "DejaVu Sans Mono", free);
        assertEquals("0.99USD", paid.toString());
        assertEquals(app.getString(R.string.free), free.toString());
        // Scrolling to the end of the list says there is no more.
        String noMore = app.getString(R.string.no_more_data);
        // Checked first so the wait below cannot pass on a toast left over from earlier.
        assertTrue(!noMore.equals(ShadowToast.getTextOfLatestToast()));
        // The toast is awaited rather than read at once, because it arrives only after the scroll
        // is handled.
        grid(activity).scrollBy(0, 5000);
        Phone.waitFor(() -> noMore.equals(ShadowToast.getTextOfLatestToast()));

        // The cell was found before the scroll, and its click still opens the detail screen for
        // DejaVu Sans Mono.
        freeCell.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontActivity.class.getName(), started.getComponent().getClassName());
        // local_type 1 and the CloudFontFile under "tag" are what the detail screen receives for a
        // store font.
        assertEquals(1, started.getIntExtra("local_type", -1));
        assertEquals("DejaVuSansMono.ttf", ((CloudFontFile) started.getSerializableExtra("tag")).getFileName());
    }

    @Test
    public void offlineTheStoreShowsTheNoNetworkViewAndItsRefreshSaysSo() throws Exception {
        Phone.storage(true);
        // Every network reads as disconnected and the server is also stopped, so no request can
        // succeed.
        Phone.offline();
        server.stop();
        OnlineViewActivity activity = Robolectric.buildActivity(OnlineViewActivity.class).setup().get();
        // The view may not exist when polling begins, so it is null-checked on each poll.
        Phone.waitFor(() -> activity.findViewById(R.id.no_network_view) != null
                && activity.findViewById(R.id.no_network_view).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.click_refresh).performClick();
        // Refreshing while still offline gives the no-network toast.
        assertEquals(app.getString(R.string.no_network_massage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullingTheListDownLoadsItAgain() throws Exception {
        Phone.storage(true);
        OnlineViewActivity activity = launchAndLoad();
        // Requests for font/list already made by the first load; the pull must add at least one
        // more.
        int before = server.received("font/list").size();
        View frame = activity.findViewById(R.id.test_recycler_view_frame);
        long t = SystemClock.uptimeMillis();
        // A drag on the frame from y 100 down to y 900 in 50 px steps (sixteen moves), then a
        // release at 900.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 900; y += 50) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // The reload comes later, so the server's request count is polled.
        Phone.waitFor(() -> server.received("font/list").size() > before);
    }

    @Test
    public void withoutStorageAccessTheSplashAsksAndAGrantOpensTheStore() throws Exception {
        // Storage is not granted, so the splash asks for it instead of showing the store.
        Phone.storage(false);
        OnlineViewActivity activity = Robolectric.buildActivity(OnlineViewActivity.class).setup().get();
        assertEquals(null, grid(activity));
        // Two permissions are requested, and the second must be write access.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(asked.length == 2 && asked[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Granted before the answer is delivered, so any check the activity makes against the
        // granted permissions agrees with the answer.
        Phone.storage(true);
        // The recorded request code is passed back, as the system would pass it.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Phone.waitFor(() -> grid(activity) != null && grid(activity).getChildCount() > 1);
    }

    @Test
    public void aPullLetGoBeforeTheRefreshLeavesNothingWaitingOnTheMainThread() throws Exception {
        Phone.storage(true);
        OnlineViewActivity activity = launchAndLoad();
        View frame = activity.findViewById(R.id.test_recycler_view_frame);
        long t = SystemClock.uptimeMillis();
        // A 50 px pull released at once, far shorter than the drag in the test above.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 150, 0));
        // Three seconds of looper time let anything the pull scheduled run.
        Phone.idle(3000);
        // Nothing posted for later (the header's loop had gone on posting itself every second).
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        assertTrue(next + " > " + SystemClock.uptimeMillis(), next <= SystemClock.uptimeMillis());
    }
}
