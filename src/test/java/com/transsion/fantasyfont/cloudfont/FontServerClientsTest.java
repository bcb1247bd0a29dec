/*
 * Runs the app's cloud font clients against a FontServer that is started before each test and
 * stopped after it. These clients are list, detail, download, order, serial, payment status and
 * records. Setup stores an app key and a signed-in user id "u1", and the list request is shown to
 * send both. One test matches the list to the server catalogue and downloads a sample whose MD5 it
 * checks. The other follows a paid font's order through the status codes the clients return before
 * and after the server marks it paid.
 */
package com.transsion.fantasyfont.cloudfont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;
import com.transsion.fantasyfont.stubserver.FontServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The app's own cloud font clients against the font server replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FontServerClientsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private FontServer server;

    @Before
    public void startServer() throws Exception {
        CloudFontConfig.initialize(ctx, "app-key");
        UserFontPrefs.getInstance(ctx);
        // The clients find the signed-in user under this preference key, and the list request
        // later sends it as userId.
        SharedPrefsUtil.putString(ctx, "sp_login_userid_key", "u1");
        server = new FontServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Fetches a fresh list on each call, so the result reflects the server's current paid state;
     * an id the server does not list fails the test.
     */
    private CloudFontFile listed(String id) throws Exception {
        for (CloudFontFile f : new CloudFontApi().loadFontList(ctx, "current")) {
            if (id.equals(f.getId())) {
                return f;
            }
        }
        throw new AssertionError("font " + id + " not listed");
    }

    @Test
    public void theListNamesTheServedFontsAndEachDownloadsWithItsMd5() throws Exception {
        List<CloudFontFile> fonts = new CloudFontApi().loadFontList(ctx, "current");
        List<FontServer.Font> catalogue = server.catalogue();
        assertEquals(catalogue.size(), fonts.size());
        for (int i = 0; i < fonts.size(); i++) {
            FontServer.Font want = catalogue.get(i);
            CloudFontFile got = fonts.get(i);
            // Joining the fields gives one assertion per font. The trailing "0" expects getPaid to
            // report unpaid for every font in a fresh list, and isFree is compared as "1" or "0".
            assertEquals(want.id + want.fontName + want.md5 + want.size + (want.isFree() ? "1" : "0") + "0",
                    got.getId() + got.getName() + got.getMD5() + got.getSize() + got.getIsFree() + got.getPaid());
        }
        assertEquals("DejaVu Serif", listed("102").getName());
        Map<String, String> sent = server.received("font/list").get(0);
        // The list request carries the stored user id and the key passed to
        // CloudFontConfig.initialize.
        assertEquals("u1 app-key", sent.get("userId") + " " + sent.get("packagesecret"));

        // The detail names the same file; its sub URL (the sample) downloads through the app's queue.
        CloudFontFile detail = new FontDetailRequest().fetchFontDetail(ctx, "102");
        // Relies on font 102 being second in the served catalogue, which the loop above matched
        // index by index.
        assertEquals(fonts.get(1).getMD5(), detail.getMD5());
        // An id the server does not serve (it answers 404) fails as the declared IOException.
        assertThrows(IOException.class, () -> new FontDetailRequest().fetchFontDetail(ctx, "999"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is reported mounted and given block counts before the download is queued.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        CloudFontConfig.downloadFont(detail, null);
        File file = detail.getSubFile();
        // The download completes asynchronously, so this polls up to 100 times at 100 ms, about
        // ten seconds, for the sample file to appear.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // Formats the digest as 32 lowercase hex digits with leading zeros. Signum 1 keeps a first
        // byte of 0x80 or above from making the BigInteger negative.
        assertEquals(detail.getMD5(), String.format("%032x", new BigInteger(1, md5)));
    }

    @Test
    public void aPaidFontStaysUnpaidUntilTheTestMarksItPaid() throws Exception {
        CloudFontFile serif = listed("102");
        PaymentStatusClient check = new PaymentStatusClient();
        // Before any order, the status for this font and user is "10000".
        assertEquals("10000", check.checkPaymentStatus(ctx, serif, "u1"));

        // The server's order number is stored under "font_order", because the serial and status
        // updaters below are given only a context (and a serial), not the order.
        String orderNo = new OrderGenerator().generateOrderNo(ctx, serif);
        Map<String, String> order = server.orders().get(orderNo);
        assertEquals("u1 102 0.99 USD", order.get("userId") + " " + order.get("resourceId") + " "
                + order.get("price") + " " + order.get("currency"));
        SharedPrefsUtil.putString(ctx, "font_order", orderNo);
        assertEquals("1000", new OrderSerialUpdater().updateOrderSerial(ctx, "SN-1"));
        // Once a serial is recorded, the same check answers "10001". After the failure report
        // below it is "10000" again.
        assertEquals("10001", check.checkPaymentStatus(ctx, serif, "u1"));
        // The app reports a failed payment; the order closes unpaid.
        assertEquals("1000", new PaymentStatusUpdater().updatePaymentStatus(ctx));
        assertEquals("10000", check.checkPaymentStatus(ctx, serif, "u1"));
        // No record is listed while the only order closed unpaid.
        assertTrue(new PaymentRecordRequest().getPaymentRecords(ctx).isEmpty());

        // Payment is per user and font. After markPaid only u1 gets "0", u2 still gets "10000",
        // and the fresh list reports paid as "1".
        server.markPaid("u1", "102");
        assertEquals("0", check.checkPaymentStatus(ctx, serif, "u1"));
        assertEquals("10000", check.checkPaymentStatus(ctx, serif, "u2"));
        assertEquals("1", listed("102").getPaid());
        // After markPaid exactly one record is listed, naming the font.
        List<CloudFontFile> records = new PaymentRecordRequest().getPaymentRecords(ctx);
        assertEquals(1, records.size());
        assertEquals("102 DejaVu Serif", records.get(0).getId() + " " + records.get(0).getName());
    }
}
