/*
 * Drives the font detail screen the way a user reaches it from the store. Each test starts a local
 * FontServer and mounted storage, opens the store, taps a font cell and builds FontActivity from
 * the intent the tap started. The tests cover four cases: downloading and applying through the OS
 * font service; closing on the home key; applying through a launcher's fontprotocol activity when
 * no font service is set; and keeping a paused download recorded under an older database. Phone
 * and OnlineViewActivityTest supply the shared waiting and cell lookup helpers.
 */
package com.transsion.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.download.DownloadInfo;
import com.transsion.fantasyfont.fonts.download.DownloadManager;
import com.transsion.fantasyfont.fonts.download.DownloadState;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;
import com.transsion.fantasyfont.stubserver.FontServer;
import com.transsion.os.typeface.FontManagerService;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.db.DbManagerImpl;
import org.xutils.x;

/** The font detail, opened from the launcher: preview, download, apply. */
@RunWith(RobolectricTestRunner.class)
public class FontActivityTest {
    private FontServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new FontServer();
        server.start();
        Phone.storage(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private OnlineViewActivity store;

    /**
     * Launches the store and waits for its list, then clicks the named font's cell and returns the
     * activity that click started, the detail intent. The store stays in a field so a test can
     * check it afterwards.
     */
    Intent tap(String fontName) throws InterruptedException {
        store = OnlineViewActivityTest.launchAndLoad();
        OnlineViewActivityTest.cell(store, fontName, new StringBuilder()).performClick();
        return shadowOf(store).getNextStartedActivity();
    }

    /** Presses the positive button of the dialog on screen. */
    static void confirm() {
        // Takes whichever dialog was shown last, so it must come right after the click that opened
        // the confirmation.
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_p).performClick();
    }

    @Test
    public void aServedFontOpensDownloadsAndApplies() throws Exception {
        FontActivity detail = Robolectric.buildActivity(FontActivity.class, tap("DejaVu Sans Mono")).setup().get();
        assertEquals("DejaVu Sans Mono", ((TextView) detail.findViewById(R.id.chuanyin_font_title)).getText().toString());
        Button download = detail.findViewById(R.id.download);
        // The detail fills in asynchronously, so size and version are read only after the download
        // button becomes visible.
        Phone.waitFor(() -> download.getVisibility() == View.VISIBLE);
        // 0.33MB agrees with the 343140-byte file below counted in units of 1,048,576 bytes
        // (0.327, rounded to two places).
        assertEquals("Size: 0.33MB", ((TextView) detail.findViewById(R.id.size)).getText().toString());
        assertEquals("Version: v2.37", ((TextView) detail.findViewById(R.id.version)).getText().toString());

        download.performClick();
        Button use = detail.findViewById(R.id.use);
        Phone.waitFor(() -> use.isShown());
        // The finished file sits in the public MagicFonts/download/fonts/en folder under the
        // font's file name.
        File font = detail.getFontFile().getFile();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory("MagicFonts/download/fonts/en"),
                "DejaVuSansMono.ttf"), font);
        // The length equals the served file's size, so the whole file was written.
        assertEquals(343140, font.length());
        // The server records a confirmDownload request naming the font once the download finishes.
        assertEquals("DejaVu Sans Mono", server.received("confirmDownload").get(0).get("fontName"));

        use.performClick();
        confirm();
        // The button's text turning to the useing string marks the apply as finished; the toast
        // and both stored paths are checked only after it.
        Phone.waitFor(() -> app.getString(R.string.useing).equals(use.getText().toString()));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.used_success)));
        // Applying stores the same path in the OS font service and in UserFontPrefs.
        assertEquals(font.getPath(), FontManagerService.get().getCurrentDefaultTypefacePath());
        assertEquals(font.getPath(), UserFontPrefs.peekInstance().getUserFontPath());
        // The store behind hears of it and marks the font in use.
        Phone.waitFor(() -> OnlineViewActivityTest.cell(store, "DejaVu Sans Mono", new StringBuilder())
                .findViewById(R.id.local).isSelected());
        // No ad fills, so back leaves the detail at once.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void homeWhileTheDetailIsOpenClosesIt() throws Exception {
        FontActivity detail = Robolectric.buildActivity(FontActivity.class, tap("DejaVu Sans Mono")).setup().get();
        // The broadcast Android sends when home is pressed; the detail finishes on its own without
        // any further call.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Phone.waitFor(detail::isFinishing);
    }

    @Test
    public void withoutTheOsFontServiceTheLauncherAppliesAndTheStoreShowsTheFont() throws Exception {
        // A phone without the OS font service, whose home launcher takes the font protocol.
        MagicFontApp.typefaceManager = null;
        // The launcher is registered with both a VIEW filter for the fontprotocol scheme and a
        // HOME filter, so it resolves as the protocol handler and as the home app.
        ComponentName launcher = new ComponentName("com.transsion.XOSLauncher", "com.transsion.XOSLauncher.FontApply");
        IntentFilter protocol = new IntentFilter(Intent.ACTION_VIEW);
        protocol.addCategory(Intent.CATEGORY_DEFAULT);
        protocol.addDataScheme("fontprotocol");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, protocol);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);

        FontActivity detail = Robolectric.buildActivity(FontActivity.class, tap("DejaVu Sans Mono")).setup().get();
        Button download = detail.findViewById(R.id.download);
        Phone.waitFor(() -> download.getVisibility() == View.VISIBLE);
        download.performClick();
        Button use = detail.findViewById(R.id.use);
        Phone.waitFor(() -> use.isShown());
        String font = detail.getFontFile().getFile().getAbsolutePath();
        use.performClick();
        confirm();
        Intent apply = shadowOf(detail).getNextStartedActivity();
        assertEquals("fontprotocol://font_apply_activity?fontPath=" + font, apply.getDataString());
        assertEquals(launcher.getPackageName(), apply.getPackage());
        Phone.waitFor(detail::isFinishing);

        // A newly launched store draws its title in the applied font, and the typeface's family
        // name reads back as the font file name.
        OnlineViewActivity again = OnlineViewActivityTest.launchAndLoad();
        TextView title = again.findViewById(R.id.titlebar_content);
        assertEquals("DejaVuSansMono.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void aDownloadPausedUnderAnOlderDatabaseIsKeptAfterTheUpdate() throws Exception {
        // The older version's database holds a paused download; the updated app starts as a new process.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(DbManagerImpl.class, "DAO_MAP").clear();
        String path = new File(Environment.getExternalStoragePublicDirectory("MagicFonts/download/fonts/en"),
                "DejaVuSansMono.ttf").getAbsolutePath();
        x.app().deleteDatabase("magicfons"); // where xUtils, set up by the first test's app, keeps it
        // The database is rebuilt with the older fontlist schema, which has only these six
        // columns.
        SQLiteDatabase old = x.app().openOrCreateDatabase("magicfons", 0, null);
        old.execSQL("CREATE TABLE fontlist (id INTEGER PRIMARY KEY AUTOINCREMENT, font_name TEXT,"
                + " file_name TEXT, font_path TEXT, state INTEGER, progress INTEGER)");
        old.execSQL("INSERT INTO fontlist (font_name, file_name, font_path, state, progress) VALUES"
                + " ('DejaVu Sans Mono', 'DejaVuSansMono.ttf', ?, 3, 40)", new Object[] {path});
        // Version 2 marks the file as the older database the updated app finds on disk.
        old.setVersion(2);
        old.close();

        // Only opening the detail is needed; the assertion reads what the download manager loaded
        // from the updated database.
        Robolectric.buildActivity(FontActivity.class, tap("DejaVu Sans Mono")).setup();
        DownloadInfo paused = DownloadManager.getInstance().getDownloadInfo(path);
        // The row survives the update as STOPPED with its progress of 40 intact.
        assertEquals(DownloadState.STOPPED + " 40", paused.getState() + " " + paused.getProgress());
        DownloadManager.getInstance().removeDownload(paused); // none left to the next test
    }
}
