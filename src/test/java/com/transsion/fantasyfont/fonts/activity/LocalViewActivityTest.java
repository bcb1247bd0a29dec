/*
 * Tests the My fonts grid. Files placed by Phone.downloaded show as cards beside
 * Roboto-Regular.ttf. Phone.touch with 0 opens a card's detail, and with 1000 selects it for
 * deletion. The helpers open the screen and wait until every named card is laid out, and they find
 * a card through the CloudFontFile in its view's ItemHolder tag. The tests cover deleting one
 * font, keeping the font in use and the system font out of a selection, and an empty font file not
 * stopping the rest of the list.
 */
package com.transsion.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.reflection.ItemHolder;
import com.transsion.fantasyfont.fonts.storage.StoragePaths;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My fonts, entered as another app enters it (the manifest exports it). */
@RunWith(RobolectricTestRunner.class)
public class LocalViewActivityTest {
    private ActivityController<LocalViewActivity> controller;
    private LocalViewActivity activity;
    private RecyclerView grid;

    @Before
    public void phone() throws Exception {
        Phone.storage(true);
    }

    @After
    public void close() {
        // The controller stays null when a test never reached open, so there is nothing to
        // destroy.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Opens My fonts and waits until the grid shows every font file named. */
    private void open(String... fileNames) throws Exception {
        controller = Robolectric.buildActivity(LocalViewActivity.class).setup();
        activity = controller.get();
        // The grid fills after loading, so this polls until the grid exists, is visible and has a
        // card for every named file. The view is looked up again on each poll because it may not
        // exist yet.
        Phone.waitFor(() -> {
            grid = activity.findViewById(R.id.fonts_show_container);
            if (grid == null || grid.getVisibility() != View.VISIBLE) {
                return false;
            }
            for (String name : fileNames) {
                if (card(name) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    private View card(String fileName) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each child's tag is an ItemHolder holding that card's font, and a null file is
            // skipped. Only attached RecyclerView children are searched, so a card that is not
            // laid out reads as absent.
            CloudFontFile file = ((ItemHolder) grid.getChildAt(i).getTag()).file;
            if (file != null && fileName.equals(file.getFileName())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.titlebar_content)).getText().toString();
    }

    @Test
    public void aDownloadedFontOpensAndIsDeleted() throws Exception {
        File sans = Phone.downloaded("DejaVuSans.ttf");
        File serif = Phone.downloaded("DejaVuSerif.ttf");
        // Roboto-Regular.ttf is listed even though no file was downloaded for it.
        open("Roboto-Regular.ttf", "DejaVuSans.ttf", "DejaVuSerif.ttf");
        assertEquals("My fonts", title());

        Phone.touch(grid, card("DejaVuSerif.ttf"), 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontActivity.class.getName(), detail.getComponent().getClassName());
        // A local font reaches the detail as local_type 0, with its CloudFontFile as the "tag"
        // extra.
        assertEquals(0, detail.getIntExtra("local_type", -1));
        assertEquals(serif, ((CloudFontFile) detail.getSerializableExtra("tag")).getFile());

        Phone.touch(grid, card("DejaVuSans.ttf"), 1000);
        assertEquals("1 selected", title());
        activity.findViewById(R.id.delete_btn).performClick();
        // Confirming the delete dialog removes only the selected file and its card, and the title
        // goes back from "1 selected" to "My fonts".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertFalse(sans.exists());
        assertTrue(serif.exists());
        assertNull(card("DejaVuSans.ttf"));
        assertNotNull(card("DejaVuSerif.ttf"));
        assertEquals("My fonts", title());

        // Back leaves edit mode first, then the screen.
        Phone.touch(grid, card("DejaVuSerif.ttf"), 1000);
        assertEquals("1 selected", title());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Phone.idle(0);
        assertEquals("My fonts", title());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.titlebar_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFontInUseAndTheSystemFontsAreNeverSelected() throws Exception {
        Phone.downloaded("DejaVuSans.ttf");
        File inUse = Phone.downloaded("DejaVuSerif.ttf");
        Phone.downloaded("DejaVuSansMono.ttf");
        // Making the serif file the user's font means a selection attempt on its card shows the
        // Font in use dialog instead of selecting it.
        UserFontPrefs.peekInstance().setUserFontPath(inUse.getAbsolutePath());
        open("Roboto-Regular.ttf", "DejaVuSans.ttf", "DejaVuSerif.ttf", "DejaVuSansMono.ttf");

        Phone.touch(grid, card("DejaVuSerif.ttf"), 1000);
        Dialog usedFont = ShadowDialog.getLatestDialog();
        assertEquals("Font in use", ((TextView) usedFont.findViewById(R.id.dialog_title)).getText().toString());
        usedFont.findViewById(R.id.dialog_button).performClick();
        Phone.idle(0);
        assertFalse(usedFont.isShowing());
        assertEquals("My fonts", title());

        Phone.touch(grid, card("DejaVuSans.ttf"), 1000);
        assertEquals("1 selected", title());
        // The Roboto card cannot join a selection: touching it shows the system font warning and
        // the count stays at 1.
        Phone.touch(grid, card("Roboto-Regular.ttf"), 0);
        assertEquals(activity.getString(R.string.system_font_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("1 selected", title());

        // The content view opens a popup whose view is the Select all item. Selecting all gives 2
        // of the four cards, because the font in use and the system font are left out.
        activity.findViewById(R.id.content_view).performClick();
        View selectAll = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Select all", ((TextView) selectAll).getText().toString());
        selectAll.performClick();
        assertEquals("2 selected", title());
    }

    @Test
    public void aFontFileCutShortLeavesTheOtherFontsListed() throws Exception {
        Phone.downloaded("DejaVuSans.ttf");
        // An empty .ttf is created in another folder under the fonts directory; the test passes
        // once the grid lists the other fonts, so the empty file must not stop loading.
        File cut = new File(StoragePaths.externalRoot + "MagicFonts/download/fonts/latin1047/Cut.ttf");
        cut.getParentFile().mkdirs();
        assertTrue(cut.createNewFile());
        open("Roboto-Regular.ttf", "DejaVuSans.ttf");
    }
}
