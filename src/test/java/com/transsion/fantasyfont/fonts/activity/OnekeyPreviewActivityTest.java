/*
 * Drives OnekeyPreviewActivity under Robolectric against a local FontServer, with the phone
 * prepared by Phone.storage before the server starts. Each test builds the activity into the
 * shared controller field and waits through Phone.waitFor until the all-fonts layout is visible
 * (two tests also wait until the small list holds five cards). It then scrolls to cards and clicks
 * them through the cards and card helpers. Which font was applied is read back from the
 * FontManagerService singleton's current default typeface path. The After method destroys the
 * activity before it stops the server.
 */
package com.transsion.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.reflection.OneKeyPreviewAdapter;
import com.transsion.fantasyfont.stubserver.FontServer;
import com.transsion.os.typeface.FontManagerService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The one-key preview, entered as another app enters it (the manifest exports it). */
@RunWith(RobolectricTestRunner.class)
public class OnekeyPreviewActivityTest {
    /**
     * A new server is started before each test and stopped after it, so every test gets a fresh
     * server.
     */
    private FontServer server;
    /**
     * Stays null if a test fails before building the activity, which is why stop checks it.
     */
    private ActivityController<OnekeyPreviewActivity> controller;

    @Before
    public void phone() throws Exception {
        // Clears the MagicFonts and CloudFont folders, reports Wi-Fi, grants storage and sets
        // Roboto-Regular.ttf as the font in use, all before the activity's first scan.
        Phone.storage(true);
        server = new FontServer();
        server.start();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    /** Scrolls the small list (as a finger would) to each card; what it holds, in order. */
    private static List<CloudFontFile> cards(RecyclerView list) {
        List<CloudFontFile> files = new ArrayList<>();
        // The count is read on each pass; with five cards, p runs from 0 to 4.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            // scrollToPosition only asks for a layout; running the main looper lays the list out
            // so the holder for p exists before it is looked up.
            Phone.idle(0);
            files.add(((OneKeyPreviewAdapter.PreviewHolder) list.findViewHolderForAdapterPosition(p)).file);
        }
        return files;
    }

    private static View card(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Phone.idle(0);
        // Uses the same scroll-and-idle step as cards and returns the view that a click goes to.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void useAppliesTheSelectedFontAndACloudFontAfterItsDownload() throws Exception {
        // Copied before the activity starts, so the scan at setup finds it in the downloaded-fonts
        // folder.
        File font = Phone.downloaded("DejaVuSans.ttf");
        controller = Robolectric.buildActivity(OnekeyPreviewActivity.class).setup();
        OnekeyPreviewActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.preview_recycler_view_small);
        // Polls up to 300 times, with a 30 ms sleep and 50 ms of looper time each, and fails with
        // "timed out"; five is the card count the assertion below expects.
        Phone.waitFor(() -> activity.findViewById(R.id.ll_all).getVisibility() == View.VISIBLE
                && list.getAdapter().getItemCount() == 5);
        // The fonts on the phone, then free cloud fonts not downloaded (101, 103, 105; 102 and 104
        // are paid) up to five.
        StringBuilder shown = new StringBuilder();
        for (CloudFontFile file : cards(list)) {
            // A card whose file is on the phone shows its bare name, and any other shows its id in
            // parentheses: DejaVuSans.ttf appears twice, once as the copy made above and once as
            // cloud font 101.
            shown.append(file.getFileName()).append(file.exists() ? " " : "(" + file.getId() + ") ");
        }
        assertEquals("Roboto-Regular.ttf(123456) DejaVuSans.ttf DejaVuSans.ttf(101) DejaVuSansMono.ttf(103) "
                + "DejaVuSerif-Italic.ttf(105) ", shown.toString());

        // Position 1 is the downloaded DejaVuSans.ttf, in the order just asserted.
        card(list, 1).performClick();
        // The preview is ready once its background becomes a bitmap, and only then is the use
        // button checked.
        Phone.waitFor(() -> activity.findViewById(R.id.rl_preview_bg).getBackground() instanceof BitmapDrawable);
        Button use = activity.findViewById(R.id.use_onekey_preview);
        assertEquals(View.VISIBLE, use.getVisibility());
        use.performClick();
        Phone.idle(0);
        // The applied path is the absolute path of the file copied at the start.
        assertEquals(font.getAbsolutePath(), FontManagerService.get().getCurrentDefaultTypefacePath());
        assertEquals("In use", use.getText().toString());
        assertEquals("Font applied", ShadowToast.getTextOfLatestToast());

        // A cloud font not yet on the phone downloads first, then applies.
        card(list, 3).performClick();
        // Position 3 is DejaVuSansMono.ttf (103), which is not on the phone, so the download
        // layout shows instead of the font being applied.
        Phone.idle(0);
        View download = activity.findViewById(R.id.download_layout);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.findViewById(R.id.download).performClick();
        Phone.idle(0);
        // The download finishes later, so the test polls until the applied path names the
        // downloaded file.
        Phone.waitFor(() -> FontManagerService.get().getCurrentDefaultTypefacePath().endsWith("DejaVuSansMono.ttf"));

        activity.findViewById(R.id.ll_more).performClick();
        // Robolectric records the started intent instead of launching it; only its target class is
        // checked.
        assertEquals(OnlineViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void belowAndroid10TheFirstFontUsedIsAppliedThroughTheOsFontService() throws Exception {
        // The phone shows its default font; the app binds the OS font service only when a font is used.
        ComponentName os = new ComponentName("com.transsion.os.typeface", "com.transsion.os.typeface.FontManagerService");
        // Answers a bind to the OS font service's component with the FontManagerService singleton,
        // so the app's bind reaches the same object the assertion reads.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(os), os, FontManagerService.get());
        File font = Phone.downloaded("DejaVuSerif-Italic.ttf");
        controller = Robolectric.buildActivity(OnekeyPreviewActivity.class).setup();
        OnekeyPreviewActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.preview_recycler_view_small);
        Phone.waitFor(() -> activity.findViewById(R.id.ll_all).getVisibility() == View.VISIBLE
                && list.getAdapter().getItemCount() == 5);
        card(list, 1).performClick();
        Button use = activity.findViewById(R.id.use_onekey_preview);
        Phone.waitFor(() -> activity.findViewById(R.id.rl_preview_bg).getBackground() instanceof BitmapDrawable);
        // The real SDK level is saved so it can be put back once the click is made.
        int sdk = Build.VERSION.SDK_INT;
        // Only the click runs as Android 9, so setup and the waits before it take the normal path;
        // the finally block restores the level even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            use.performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Binding and applying finish later on the looper, so the label is polled rather than read
        // once.
        Phone.waitFor(() -> "In use".equals(use.getText().toString()));
        assertEquals(font.getAbsolutePath(), FontManagerService.get().getCurrentDefaultTypefacePath());
    }

    @Test
    public void theSystemFontCardShowsItsNameInTheDefaultTypefaceInAViewAnotherCardHad() throws Exception {
        // Six fonts are copied before setup, so the first scan lists them after the system font.
        for (String font : new String[] {"DejaVuSans.ttf", "DejaVuSans-Oblique.ttf", "DejaVuSansMono-Bold.ttf",
                "DejaVuSerif-Bold.ttf", "DejaVuSerifCondensed.ttf", "DejaVuSansCondensed.ttf"}) {
            Phone.downloaded(font);
        }
        controller = Robolectric.buildActivity(OnekeyPreviewActivity.class).setup();
        OnekeyPreviewActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.preview_recycler_view_small);
        // Unlike the other tests, this one awaits no card count; cards walks whatever count the
        // adapter reports.
        Phone.waitFor(() -> activity.findViewById(R.id.ll_all).getVisibility() == View.VISIBLE);
        // To the last card and back: the first (the system font, with no sample file on the phone)
        // is bound again in a view that showed a downloaded font.
        cards(list);
        // The item view's tag holds its PreviewHolder, read after card has scrolled position 0
        // back into view.
        OneKeyPreviewAdapter.PreviewHolder first = (OneKeyPreviewAdapter.PreviewHolder) card(list, 0).getTag();
        // Typeface.DEFAULT is the typeface expected on a card that has no sample file.
        assertEquals(Typeface.DEFAULT, first.nameBgText.getTypeface());
    }
}
