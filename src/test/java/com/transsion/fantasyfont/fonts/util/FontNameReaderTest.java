/*
 * Checks FontNameReader against a real TrueType file from the machine's DejaVu set, against 64
 * zero bytes and against a missing path.
 */
package com.transsion.fantasyfont.fonts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FontNameReaderTest {
    /**
     * Both tests depend on this DejaVu file being present on the machine that runs them.
     */
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsFullNameAndVersionOfARealFont() throws Exception {
        FontNameReader reader = new FontNameReader();
        reader.load(DEJAVU);
        assertEquals("DejaVu Sans", reader.getFullName());
        // The word "Version" is stripped from name id 5, leaving the number.
        assertTrue(reader.getVersion(), reader.getVersion().matches("\\d+\\.\\d+"));
    }

    @Test
    public void aFileThatIsNoFontLeavesNoNameAndAMissingOneThrows() throws Exception {
        File bogus = tmp.newFile("bogus.ttf");
        try (FileOutputStream out = new FileOutputStream(bogus)) {
            // 64 zero bytes make a file that load reads without throwing but that yields no full
            // name.
            out.write(new byte[64]);
        }
        FontNameReader reader = new FontNameReader();
        reader.load(bogus.getPath());
        assertNull(reader.getFullName());
        try {
            // A missing file must throw IOException; reaching the AssertionError means load
            // returned normally.
            reader.load(new File(tmp.getRoot(), "absent.ttf").getPath());
            throw new AssertionError("no IOException");
        } catch (java.io.IOException expected) {
        }
    }
}
