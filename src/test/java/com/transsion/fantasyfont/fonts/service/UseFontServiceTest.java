/*
 * Tests UseFontService, which is started with an action intent and applies fonts through the OS
 * font service. Before each test, storage is granted and Robolectric is told to answer a bind to
 * the OS service's component with FontManagerService.get(). The service under test therefore talks
 * to that object, whose default path the tests then read. Font files are copied from the machine's
 * DejaVu set into the app's download folder. Outcomes are checked through the OS default path,
 * UserFontPrefs and the broadcasts sent.
 */
package com.transsion.fantasyfont.fonts.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.transsion.fantasyfont.fonts.activity.Phone;
import com.transsion.fantasyfont.fonts.util.Sha256Util;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;
import com.transsion.os.typeface.FontManagerService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service other parts of the OS start to apply a font through the OS font service. */
@RunWith(RobolectricTestRunner.class)
public class UseFontServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void osFontService() throws Exception {
        Phone.storage(true);
        ComponentName osService = new ComponentName("com.transsion.os.typeface", "com.transsion.os.typeface.FontManagerService");
        // The bind is matched by component, so any intent naming
        // com.transsion.os.typeface/.FontManagerService is answered with the same singleton.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(osService), osService, FontManagerService.get());
    }

    private File font(String name) throws Exception {
        // The file is placed under external storage in MagicFonts/download/fonts/en, and missing
        // parent folders are created first.
        File font = new File(Environment.getExternalStorageDirectory(), "MagicFonts/download/fonts/en/" + name);
        font.getParentFile().mkdirs();
        // Needs the DejaVu fonts at that path on the machine running the tests; REPLACE_EXISTING
        // lets a test copy the same file again.
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/" + name), font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return font;
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast with the action, or null when none was sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    @Test
    public void startedWithAFontItBindsTheOsServiceSetsTheFontAndAnnouncesIt() throws Exception {
        // The phone still shows its default font (Roboto-Regular.ttf).
        File font = font("DejaVuSerif-Italic.ttf");
        // The font path travels in the "use_font" extra; startCommand(0, 1) delivers it with flags
        // 0 and startId 1.
        Robolectric.buildService(UseFontService.class,
                new Intent("con.transsion.magicfont.USE_FONT_NEW_OS").putExtra("use_font", font.getPath()))
                .create().startCommand(0, 1);
        // Waiting for the success broadcast first means both the OS path and the saved user path
        // are checked only after the apply has finished.
        Phone.waitFor(() -> broadcast("com.transsion.magicfont.AppiedFontSuccess") != null);
        assertEquals(font.getPath(), FontManagerService.get().getCurrentDefaultTypefacePath());
        assertEquals(font.getPath(), UserFontPrefs.peekInstance().getUserFontPath());
    }

    @Test
    public void theBindActionOnlyBinds() throws Exception {
        // The OS shows a font set outside the app; the app's own font is still the default.
        String before = font("DejaVuSans.ttf").getPath();
        // Sets the OS default together with the file's SHA-256, as the OS service would hold it
        // for a font set outside the app.
        FontManagerService.get().setDefaultTypeface(before, Sha256Util.computeFileSha256(before));
        Robolectric.buildService(UseFontService.class, new Intent("con.transsion.magicfont.BIND_OS"))
                .create().startCommand(0, 1);
        // BIND_OS must leave exactly one bound connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Three seconds of looper time let any delayed work run before the test checks that
        // nothing was applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(before, FontManagerService.get().getCurrentDefaultTypefacePath());
        // That font's hash is not taken for the system Roboto being in use.
        assertNull(broadcast("com.transsion.magicfont.AppiedFontSuccess"));
        assertEquals("Roboto-Regular.ttf", UserFontPrefs.peekInstance().getUserFontPath());
    }

    @Test
    public void aFontTheOsServiceRefusesIsNotAnnounced() throws Exception {
        // The user's font is set to an existing file, and then the intent names a file that does
        // not exist under external storage.
        UserFontPrefs.getInstance(app).setUserFontPath(font("DejaVuSans.ttf").getPath());
        String before = FontManagerService.get().getCurrentDefaultTypefacePath();
        Robolectric.buildService(UseFontService.class, new Intent("con.transsion.magicfont.USE_FONT_NEW_OS")
                .putExtra("use_font", new File(Environment.getExternalStorageDirectory(), "gone.ttf").getPath()))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The OS path is unchanged and no success broadcast is sent.
        assertEquals(before, FontManagerService.get().getCurrentDefaultTypefacePath());
        assertNull(broadcast("com.transsion.magicfont.AppiedFontSuccess"));
    }
}
