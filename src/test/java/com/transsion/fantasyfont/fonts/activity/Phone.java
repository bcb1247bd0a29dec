package com.transsion.fantasyfont.fonts.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.transsion.fantasyfont.cloudfont.CloudFontConfig;
import com.transsion.fantasyfont.fonts.fontfiles.LocalFonts;
import com.transsion.fantasyfont.fonts.storage.StoragePaths;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The phone the screens of this package run on in tests, and a finger on it. */
public final class Phone {
    private Phone() {
    }

    /**
     * On Wi-Fi, the default font in use, storage granted or not. The app took its storage paths
     * when its classes loaded, perhaps in an earlier test: the storage mounted is the one its
     * scans use, and the public folders (where downloads go) are the ones its cloud fonts name.
     */
    public static void storage(boolean granted) throws IOException {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity()).setActiveNetworkInfo(wifi);
        Path sd = Paths.get(StoragePaths.externalRoot);
        String cloudFonts = ReflectionHelpers.getStaticField(CloudFontConfig.class, "fontsDir");
        Path publicRoot = Paths.get(cloudFonts).getParent().getParent().getParent();
        for (Path root : new Path[] {sd, publicRoot}) {
            // Empty, as a new phone's: no fonts or font lists left by an earlier test.
            for (String folder : new String[] {"MagicFonts", "CloudFont"}) {
                if (Files.exists(root.resolve(folder))) {
                    try (Stream<Path> files = Files.walk(root.resolve(folder))) {
                        files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                    }
                }
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(sd);
        ShadowEnvironment.setExternalStoragePublicDirectory(publicRoot);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(sd.toFile(), 100000, 100000, 100000);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        UserFontPrefs.getInstance(RuntimeEnvironment.getApplication()).setUserFontPath("Roboto-Regular.ttf");
        // The app's singletons outlive a test here (not a phone's restart): a scan an earlier test
        // left unfinished would otherwise keep every later one from starting.
        LocalFonts.getInstance().cancelLoading();
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /** No network at all: none active, and every one the phone has disconnected. */
    public static void offline() {
        for (NetworkInfo network : connectivity().getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    /** A font downloaded earlier: a real font file in the downloaded-fonts folder My fonts scans. */
    static File downloaded(String fontFile) throws Exception {
        File dir = new File(StoragePaths.externalRoot + "MagicFonts/download/fonts/latin");
        dir.mkdirs();
        File file = new File(dir, fontFile);
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu", fontFile), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background work (scans, requests) finish and its results reach the main thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A finger on the middle of child (a row of list), held for holdMillis. */
    static void touch(View list, View child, long holdMillis) {
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMillis);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }
}
