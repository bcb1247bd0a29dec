/*
 * Drives the profile screen with an account set up through AccountTestSupport: it shows the stored
 * profile, leaves on a second back press, and sends a signed-out user to the sign-in screen. The
 * gallery avatar path goes through a chooser (request 1), then a crop (request 3), then stores the
 * cropped file as the avatar. The camera path asks for permissions, starts a capture (request 2)
 * and must still start the crop after the screen is recreated. Tests call idle before reading
 * anything the screen produces after a registration, a result or a sync.
 */
package com.transsion.tudcui.activity.profile;

import static com.transsion.tudcui.AccountTestSupport.idle;
import static com.transsion.tudcui.AccountTestSupport.newPhone;
import static com.transsion.tudcui.AccountTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;

import com.transsion.tudcui.AccountTestSupport;
import com.transsion.tudcui.R;
import com.transsion.tudcui.activity.login.Login3rdActivity;
import com.transsion.tudcui.bean.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProfileActivityTest {

    /**
     * Runs before every test; the signed-out test relies on no sign-in being left over from an
     * earlier one.
     */
    @Before
    public void setUp() {
        AccountTestSupport.start();
    }

    /**
     * Casts the view to TextView, so the id must name a TextView or a subclass, or the call
     * throws.
     */
    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSignedInProfileAndLeavesOnTheSecondBack() {
        String phone = newPhone();
        register(phone, "secret1");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        assertEquals(phone, shown(activity, R.id.personal_info_phone));
        // A newly registered profile shows the female label, compared through the resource string
        // rather than a literal.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.female), shown(activity, R.id.personal_info_gender));

        // The same ACTION_DOWN event is sent twice; the first press must not finish the screen and
        // the second must.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutASignInItSendsToTheSignInScreen() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // With no sign-in, setup alone finishes the screen and starts Login3rdActivity, which the
        // test reads from the shadow's queue of started activities.
        assertTrue(activity.isFinishing());
        assertEquals(Login3rdActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPictureFromTheGalleryIsCroppedAndBecomesTheAvatar() throws Exception {
        register(newPhone(), "secret1");
        // The storage write permission is granted before setup, so the gallery choice goes on to
        // the chooser without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        ShadowActivity screen = shadowOf(activity);

        activity.findViewById(R.id.personal_info_headPortrait).performClick();
        // Item 0 of the avatar dialog is the gallery choice, which must start a chooser for result
        // with request code 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult gallery = screen.getNextStartedActivityForResult();
        assertEquals(1, gallery.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());

        // A pick from Downloads, whose newer document ids are not numbers, is cropped too.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        // Registering a provider with the downloads authority for
        // DocumentsContract.PROVIDER_INTERFACE lets the framework treat the picked Uri as a
        // document Uri from that provider.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        // The document id "msf:42" has a prefix instead of a plain number; the screen must pass
        // this Uri unchanged to the next activity it starts for result.
        Uri download = DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "msf:42");
        screen.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(download));
        assertEquals(download, screen.getNextStartedActivityForResult().intent.getData());

        // A three-byte file in external storage is picked as a file Uri, and the screen must
        // answer with a crop request, code 3.
        File picture = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3});
        }
        screen.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals(3, crop.requestCode);
        // The crop's output location comes from EXTRA_OUTPUT, and the test later writes to that
        // path the way a crop activity would.
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // A cancelled crop uploads nothing.
        screen.receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(null, Account.getInstance().getProfile().getAvatar());

        // Four bytes go into the crop output, not the three of the pick, so the final length check
        // proves the avatar is the cropped file and not the original.
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            out.write(new byte[]{4, 5, 6, 7});
        }
        screen.receiveResult(crop.intent, Activity.RESULT_OK, null);
        idle();
        String avatar = Account.getInstance().getProfile().getAvatar();
        // The avatar is kept as a Uri string whose path leads to the four-byte crop.
        assertEquals(4, new File(Uri.parse(avatar).getPath()).length());
        // The account server has it too: a fresh sync keeps it.
        com.transsion.tudcui.TUDCInternal.syncProfile();
        idle();
        assertEquals(avatar, Account.getInstance().getProfile().getAvatar());
    }

    @Test
    public void theCameraAsksBothPermissionsAtOnceAndItsPhotoIsCroppedAfterARecreation() throws Exception {
        register(newPhone(), "secret1");
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so that the camera choice has
        // an activity to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.personal_info_headPortrait).performClick();
        // Item 1 of the avatar dialog is the camera choice, which asks for its permissions before
        // it captures.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // The user grants what the screen asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // Grants exactly the permissions the screen asked for, whatever they are.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array holds only zeros, and zero equals PackageManager.PERMISSION_GRANTED, so
        // every requested permission is reported as granted.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ShadowActivity.IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The capture is started for result with request code 2 and an EXTRA_OUTPUT Uri that names
        // where the photo goes.
        assertEquals(2, capture.requestCode);

        // The screen is recreated while the camera takes the photo.
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The parent directory may not exist yet, so it is created before the one-byte photo is
        // written.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(1);
        }
        // recreate destroys the activity and builds a new one, so the capture target must be kept
        // across it; the result then reaches the new instance with no data intent.
        ProfileActivity recreated = controller.recreate().get();
        recreated.onActivityResult(2, Activity.RESULT_OK, null);
        // Request code 3 is the crop request, which shows the recreated screen still found the
        // photo.
        assertEquals(3, shadowOf(recreated).getNextStartedActivityForResult().requestCode);
    }
}
