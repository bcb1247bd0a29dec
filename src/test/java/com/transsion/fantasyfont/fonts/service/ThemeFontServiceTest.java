/*
 * Drives ThemeFontService the way a host app would. It binds the service, wraps the binder as
 * IFontThemeService, hands over a window token, and then finds the store's window among
 * WindowManagerGlobal's views. Before each test, storage is granted, the cloud config and user
 * prefs are initialised, and a local FontServer is started that serves the catalogue; the server
 * is stopped afterwards. The helpers advance the main looper, gather the visible texts, find a
 * grid cell by font id, simulate a pull-down and check the intent a tap starts.
 */
package com.transsion.fantasyfont.fonts.service;

import com.transsion.fantasyfont.fonts.activity.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chanven.lib.cptr.PtrFrameLayout;
import com.transsion.fantasyfont.IFontThemeService;
import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontConfig;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.activity.FontActivity;
import com.transsion.fantasyfont.fonts.reflection.ItemHolder;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;
import com.transsion.fantasyfont.stubserver.FontServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The store shown in a host app's window, with this test doing the host's part. */
@RunWith(RobolectricTestRunner.class)
public class ThemeFontServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by attach and the later re-attach calls, so the same params object is passed each
     * time; attach gives it a new token.
     */
    private final WindowManager.LayoutParams hostWindow = new WindowManager.LayoutParams();
    private FontServer server;

    @Before
    public void startServer() throws Exception {
        Phone.storage(true);
        CloudFontConfig.initialize(app, "app-key");
        UserFontPrefs.getInstance(app);
        server = new FontServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Binds the service as a host does and hands the store a window token of the host's. */
    private IFontThemeService attach() throws Exception {
        // Stub.asInterface on the binder from onBind returns the in-process stub, so the calls
        // below reach the service's implementation directly.
        IFontThemeService store = IFontThemeService.Stub.asInterface(
                Robolectric.buildService(ThemeFontService.class).create().get().onBind(new Intent()));
        // A new Binder serves as the host's window token; the first test checks that the store's
        // window carries this very object.
        hostWindow.token = new Binder();
        store.onWindowAttach(hostWindow, "com.example.host");
        // Runs the posted work that adds the store's window before it is looked up.
        idle(0);
        return store;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs whatever falls due; 0 runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The store's view as the window manager holds it, or null when no window shows it. */
    private static View shown() {
        // Every window in the process is listed, so the store's window is recognised by the
        // fonts_show_container id it contains.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.findViewById(R.id.fonts_show_container) != null) {
                return v;
            }
        }
        return null;
    }

    private static void texts(View v, List<String> out) {
        // isShown excludes text in hidden views, so a font name counts only once it is actually
        // visible.
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        // Depth-first walk: the loop only runs for ViewGroups, and it recurses into each child in
        // order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Lets the main looper run until the window lists every served font. */
    private void waitForFonts(View window) throws Exception {
        List<String> out = new ArrayList<>();
        // Up to 100 rounds, each of 50 ms of real sleep for the network work plus 20 ms of looper
        // time to deliver results, which is about 7 s at most. It fails with the texts of the last
        // round.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            idle(20);
            out.clear();
            texts(window, out);
            boolean all = true;
            for (FontServer.Font f : server.catalogue()) {
                // Using &= means one missing catalogue name leaves all false for the round.
                all &= out.contains(f.fontName);
            }
            if (all) {
                return;
            }
        }
        throw new AssertionError("fonts not shown: " + out);
    }

    @Test
    public void aHostShowsTheStoreInItsWindowAndATapOpensTheFontForTheHost() throws Exception {
        IFontThemeService store = attach();
        View window = shown();
        assertSame(hostWindow.token, ((WindowManager.LayoutParams) window.getLayoutParams()).token);
        waitForFonts(window);
        // onResume is called only after the list is showing, as a host would call it.
        store.onResume();

        // A tap on a grid font and one on a hot font each open this app's detail screen in a new task.
        gridCell(window, "103").performClick();
        // assertOpened takes the next started activity, so each tap must be checked before the
        // next one is made.
        assertOpened("103");
        RecyclerView hot = window.findViewById(R.id.hot_fonts_show_container);
        // The first hot entry is expected to be font 102, according to the server's catalogue.
        hot.getChildAt(0).findViewById(R.id.ll_all).performClick();
        assertOpened("102");

        // Pull to refresh asks the server for the list again and then ends the refresh.
        int lists = server.received("font/list").size();
        PtrFrameLayout refresh = pull(window);
        assertTrue(refresh.isRefreshing());
        // 1500 ms of looper time is enough for the refresh to end, but the request itself reaches
        // the server on another thread.
        idle(1500);
        assertFalse(refresh.isRefreshing());
        // Polls for up to 100 × 50 ms until the server has logged the new request.
        for (int i = 0; i < 100 && server.received("font/list").size() == lists; i++) {
            Thread.sleep(50);
        }
        assertEquals(lists + 1, server.received("font/list").size());

        // A tap elsewhere in the host takes the store off its window; attaching again shows the same
        // view; the host's onDestroy removes it.
        store.onClickOtherAreas();
        idle(0);
        assertNull(shown());
        store.onWindowAttach(hostWindow, "com.example.host");
        idle(0);
        assertSame(window, shown());
        store.onDestroy();
        idle(0);
        assertNull(shown());
    }

    @Test
    public void aHostThatUnbindsTakesTheStoreOffItsWindowAndARebindShowsItOnce() throws Exception {
        // Keeping the ServiceController lets the test unbind and rebind through the service's
        // lifecycle rather than by calling the store.
        ServiceController<ThemeFontService> service = Robolectric.buildService(ThemeFontService.class).create();
        IFontThemeService store = IFontThemeService.Stub.asInterface(service.get().onBind(new Intent()));
        hostWindow.token = new Binder();
        store.onWindowAttach(hostWindow, "com.example.host");
        idle(0);
        service.unbind();
        idle(0);
        assertNull(shown());
        service.rebind();
        store.onWindowAttach(hostWindow, "com.example.host");
        idle(0);
        // Exactly one store window after rebind and re-attach, so the view is not added twice.
        assertEquals(1, WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(v -> v.findViewById(R.id.fonts_show_container) != null).count());
    }

    @Test
    public void offlineATapOnAFontNotDownloadedOpensNothingAndAPullWarns() throws Exception {
        // Every network the ConnectivityManager reports is marked disconnected before the store is
        // attached.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : cm.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        attach();
        View window = shown();
        waitForFonts(window);
        gridCell(window, "103").performClick();
        assertEquals(app.getString(R.string.no_network_massage), ShadowToast.getTextOfLatestToast());
        // The offline tap must show the no-network toast and start no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());

        pull(window);
        // One second of looper time lets the refresh reach its network check and show its toast.
        idle(1000);
        assertEquals(app.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Cells are found through the ItemHolder tag's file id, not by position. Only cells laid out
     * as children are searched; the method throws if the id has none.
     */
    private static View gridCell(View window, String fontId) {
        RecyclerView grid = window.findViewById(R.id.fonts_show_container);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            if (tag instanceof ItemHolder && fontId.equals(((ItemHolder) tag).file.getId())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("font " + fontId + " not in the grid");
    }

    /** Drags the list down from its top and lets go. */
    private static PtrFrameLayout pull(View window) {
        PtrFrameLayout refresh = window.findViewById(R.id.test_recycler_view_frame);
        long t = SystemClock.uptimeMillis();
        // Three events at x = 100: down at y = 10, a move to y = 400 and an up at 400. That is a
        // 390 px drag down, all stamped with the same time t.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}}) {
            // The arguments of obtain are downTime, eventTime, action, x, y and metaState.
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        return refresh;
    }

    private void assertOpened(String fontId) {
        Intent started = shadowOf(app).getNextStartedActivity();
        // flattenToString gives "package/class", so this checks that the detail screen is in this
        // app.
        assertEquals(app.getPackageName() + "/" + FontActivity.class.getName(),
                started.getComponent().flattenToString());
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, and here
        // the start comes from the service.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The host's package comes back as "frompack", the tapped CloudFontFile as "tag", and
        // local_type must be 1.
        assertEquals("com.example.host", started.getStringExtra("frompack"));
        assertEquals(fontId, ((CloudFontFile) started.getSerializableExtra("tag")).getId());
        assertEquals(1, started.getIntExtra("local_type", 0));
    }
}
