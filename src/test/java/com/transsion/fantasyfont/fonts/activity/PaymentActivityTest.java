/*
 * Checks the purchased-fonts entry on LocalViewActivity and the PaymentActivity list it opens,
 * under Robolectric with a local FontServer and the account test support. Before each test a new
 * phone number is registered and its open id is stored under sp_login_userid_key. The server then
 * marks font 102 as paid for that id, My fonts is built, and the test waits for its payment entry.
 * The signed-out tests log out and drive the sign-in dialog and screens on the same My fonts
 * instance held in myFonts. The After method destroys that instance before it stops the server.
 */
package com.transsion.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.reflection.ItemHolder;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.stubserver.FontServer;
import com.transsion.tudcui.AccountTestSupport;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.login.Login3rdActivity;
import com.transsion.tudcui.bean.Account;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Purchased fonts: offered on My fonts to a signed-in buyer, listed by PaymentActivity. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private FontServer server;
    private ActivityController<LocalViewActivity> myFonts;
    /**
     * The buyer's phone number, which the last test signs in with again.
     */
    private String phone;

    @Before
    public void signedInBuyer() throws Exception {
        Phone.storage(true);
        server = new FontServer();
        server.start();
        AccountTestSupport.start();
        // Registering leaves this account signed in, so its open id can be read next.
        phone = AccountTestSupport.newPhone();
        AccountTestSupport.register(phone, "secret1");
        // The user id the store's sign-in keeps, and the font this user bought there.
        String userId = String.valueOf(Account.getInstance().getOpenId());
        SharedPrefsUtil.putString(RuntimeEnvironment.getApplication(), "sp_login_userid_key", userId);
        // Only 102 is paid for this user, so the purchased list should hold that one font.
        server.markPaid(userId, "102");
        myFonts = Robolectric.buildActivity(LocalViewActivity.class).setup();
        // The entry shows only after background work, so tests begin once it appears.
        Phone.waitFor(() -> myFonts.get().findViewById(R.id.tv_payment).getVisibility() == View.VISIBLE);
    }

    @After
    public void stop() {
        if (myFonts != null) {
            myFonts.destroy();
        }
        server.stop();
    }

    @Test
    public void thePurchasedFontsAreListedAndOpen() throws Exception {
        TextView payment = myFonts.get().findViewById(R.id.tv_payment);
        assertEquals("Purchased", payment.getText().toString());
        // The click only records the intent; the activity is built from that intent below, so it
        // gets the same extras.
        payment.performClick();
        Intent intent = shadowOf(myFonts.get()).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
        PaymentActivity activity = controller.get();
        // One row: the single font paid for.
        Phone.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.fonts_show_container);
            return list != null && list.getChildCount() == 1;
        });
        assertEquals("Purchased", ((TextView) activity.findViewById(R.id.titlebar_content)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.fonts_show_container);
        // The row's tag is its ItemHolder; 102 is the font named DejaVu Serif on the server.
        assertEquals("DejaVu Serif", ((ItemHolder) list.getChildAt(0).getTag()).secondaryName.getText().toString());

        // A tap made of down and up events at the row's center, with no hold.
        Phone.touch(list, list.getChildAt(0), 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("102", ((CloudFontFile) detail.getSerializableExtra("tag")).getId());
        // The After method destroys only myFonts, so this screen is destroyed here.
        controller.destroy();
    }

    @Test
    public void signedOutTheEntryOffersSignInAndThenListsTheNewAccountsFonts() throws Exception {
        // Another account, owning only 104, signs in on the same screen.
        String other = AccountTestSupport.newPhone();
        AccountTestSupport.register(other, "secret2");
        // Registering signed the new account in, so this is its open id.
        String otherId = String.valueOf(Account.getInstance().getOpenId());
        server.markPaid(otherId, "104");
        // Signed out with no stored id, so the entry offers sign-in.
        TUDCInternal.logout();
        SharedPrefsUtil.putString(RuntimeEnvironment.getApplication(), "sp_login_userid_key", "");
        // Drains the intents already recorded, so the next one read is the sign-in screen.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the account set-up opened
        }
        myFonts.get().findViewById(R.id.tv_payment).performClick();
        // btn_p on the dialog goes on to sign in.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        Phone.idle(0);
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Login3rdActivity.class.getName(), signIn.getComponent().getClassName());

        AccountTestSupport.signIn(other, "secret2");
        // Signing in stores the new open id under the same key.
        assertEquals(otherId, SharedPrefsUtil.getString(RuntimeEnvironment.getApplication(), "sp_login_userid_key"));
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
        // The list My fonts keeps is read by reflection and must hold 104 alone, not the first
        // user's 102.
        Phone.waitFor(() -> {
            List<CloudFontFile> fonts = ReflectionHelpers.getField(myFonts.get(), "cloudFonts");
            return fonts.size() == 1 && "104".equals(fonts.get(0).getId());
        });
        myFonts.get().findViewById(R.id.tv_payment).performClick();
        // The entry now starts PaymentActivity with the list under font_payment.
        List<CloudFontFile> listed = (List<CloudFontFile>) shadowOf(myFonts.get()).getNextStartedActivity()
                .getSerializableExtra("font_payment");
        assertEquals(1, listed.size());
        assertEquals("104", listed.get(0).getId());
    }

    @Test
    public void signedOutEveryTapOnTheEntryKeepsOneSignInListener() throws Exception {
        View entry = myFonts.get().findViewById(R.id.tv_payment);
        // The toast count after each sign-in, one slot per round.
        int[] toasts = new int[2];
        for (int round = 0; round < 2; round++) {
            TUDCInternal.logout();
            entry.performClick();
            // btn_n closes the dialog without signing in; the sign-in that follows is done
            // directly.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_n).performClick();
            // Reset so that each count covers only that round's sign-in.
            ShadowToast.reset();
            AccountTestSupport.signIn(phone, "secret1");
            toasts[round] = ShadowToast.shownToastCount();
        }
        // The second tap adds no second "Signed in".
        assertEquals(toasts[0], toasts[1]);
    }
}
