/*
 * Tests PermissionsActivity, the step other apps start to get storage access, under Robolectric.
 * Before each test storage is left ungranted, the activity is built, and its recorded request must
 * ask for write access first. answer delivers one result for every requested permission.
 * resultExtra checks that the activity finished with RESULT_OK and reads its boolean
 * permissions_extra, which is false when absent.
 */
package com.transsion.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The invisible storage-permission step other apps start for a result. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    private PermissionsActivity activity;
    /**
     * The request recorded at setup; its code and permissions are passed back as the system would
     * pass them.
     */
    private ShadowActivity.PermissionsRequest request;

    @Before
    public void asked() throws Exception {
        Phone.storage(false);
        activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }

    /** The system's permission dialog answers, after a while in which the app's heap was collected. */
    private void answer(int result) {
        // The collection runs before the answer, so the result path is exercised after a garbage
        // collection.
        System.gc();
        // The same length as the request, with every entry set to result.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private boolean resultExtra() {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBooleanExtra("permissions_extra", false);
    }

    @Test
    public void grantedItFinishesWithTrue() {
        // Also granted in the shadow, so any check the activity makes matches the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(resultExtra());
    }

    @Test
    public void deniedForGoodItOffersSettingsAndCancelFinishesWithFalse() {
        answer(PackageManager.PERMISSION_DENIED);
        // Denial brings up a dialog; btn_n cancels it, and the activity then finishes.
        ShadowDialog.getLatestDialog().findViewById(com.transsion.fantasyfont.R.id.btn_n).performClick();
        assertFalse(resultExtra());
    }

    @Test
    public void cancelledItIsNotReportedAsGranted() {
        // The system's dialog was dismissed: no permissions, no results.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        // Even with empty arrays the dialog is shown, and cancelling it reports false.
        ShadowDialog.getLatestDialog().findViewById(com.transsion.fantasyfont.R.id.btn_n).performClick();
        assertFalse(resultExtra());
    }
}
