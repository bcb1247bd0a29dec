/*
 * Checks that parsing a font list keeps only entries that are well formed. A file name holding a
 * path segment is dropped, and so is an array item that is not an object. The good entry gets its
 * download and sample locations under external storage, and malformed JSON gives an empty list.
 */
package com.transsion.fantasyfont.cloudfont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.transsion.fantasyfont.fonts.util.UserFontPrefs;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudFontApiTest {

    @Test
    public void parseFontListDropsAnEntryWhoseFileNameIsAPathAndPlacesTheGoodOne() throws Exception {
        // The prefs are set up before parsing, because the later check reads the user font path
        // from them.
        UserFontPrefs.getInstance(RuntimeEnvironment.getApplication());
        String json = "{\"status\":\"1000\",\"data\":["
                + "{\"id\":\"1\",\"fontName\":\"Evil\",\"fileName\":\"../evil.ttf\",\"md5\":\"aa\",\"filePath\":\"https://h/evil.ttf\"},"
                + "\"not an object\","
                + "{\"id\":\"2\",\"fontName\":\"Good\",\"fileName\":\"Good.ttf\",\"md5\":\"bb\",\"size\":\"2048\","
                + "\"filePath\":\"https://h/Good.ttf\",\"price\":\"0.99\",\"currency\":\"USD\",\"isFree\":\"0\"}]}";

        List<CloudFontFile> fonts = new CloudFontApi().parseFontList(json);

        // Of the three array items only the "Good" object survives.
        assertEquals(1, fonts.size());
        CloudFontFile good = fonts.get(0);
        assertEquals("Good", good.getName());
        assertEquals("https://h/Good.ttf", good.getSubURL());
        File root = Environment.getExternalStorageDirectory();
        // The sample file is CloudFont/<md5>/sub/<fileName>, so md5 "bb" and "Good.ttf" give
        // CloudFont/bb/sub/Good.ttf.
        assertEquals(new File(root, "CloudFont/bb/sub/Good.ttf").getPath(), good.getSubFile().getPath());
        // Only the suffix is checked, because the locale folder comes from getLocale and not from
        // a fixed value.
        assertTrue(good.getFile().getPath().endsWith("MagicFonts/download/fonts/" + good.getLocale() + "/Good.ttf"));
        // With no font chosen yet the bundled default becomes the user's font.
        assertEquals("Roboto-Regular.ttf", UserFontPrefs.peekInstance().getUserFontPath());
        // Malformed JSON is an empty list, not an error.
        assertTrue(new CloudFontApi().parseFontList("{oops").isEmpty());
    }
}
