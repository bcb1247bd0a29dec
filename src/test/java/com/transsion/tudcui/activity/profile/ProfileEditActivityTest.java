/*
 * Walks the edit screen, opened from the profile, through each of its pickers: a gender dialog, a
 * birthday screen and a country list started for result, and a typed region. It then saves and
 * reopens the profile to check the values shown. Results are handed back by building the child
 * activity from the started intent, driving it, and passing its result intent to receiveResult on
 * the edit screen's shadow. A second test saves only a gender change and checks that the country
 * code survives both the save and a later profile sync.
 */
package com.transsion.tudcui.activity.profile;

import static com.transsion.tudcui.AccountTestSupport.idle;
import static com.transsion.tudcui.AccountTestSupport.newPhone;
import static com.transsion.tudcui.AccountTestSupport.register;
import static com.transsion.tudcui.AccountTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.transsion.tudcui.AccountTestSupport;
import com.transsion.tudcui.R;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.bean.Account;
import com.transsion.tudcui.activity.login.phonesel.PinnedSectionListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProfileEditActivityTest {

    @Before
    public void setUp() {
        AccountTestSupport.start();
    }

    @Test
    public void editedGenderBirthdayCountryAndRegionAreSavedAndShownOnTheProfile() {
        register(newPhone(), "secret1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        profile.findViewById(R.id.personal_info_modify).performClick();
        // The intent started by the modify button is reused, so the edit screen gets whatever
        // extras the profile passed.
        Intent open = shadowOf(profile).getNextStartedActivity();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, open).setup().get();
        ShadowActivity screen = shadowOf(edit);

        edit.findViewById(R.id.layout_gender).performClick();
        Dialog genders = ShadowDialog.getLatestDialog();
        genders.findViewById(R.id.rb_male).performClick();
        // Picking a gender closes the dialog at once, with no separate confirm step.
        assertTrue(shadowOf(genders).hasBeenDismissed());

        edit.findViewById(R.id.layout_birthday).performClick();
        ShadowActivity.IntentForResult birthday = screen.getNextStartedActivityForResult();
        // Returning without turning a wheel sends back the date the edit screen passed in, and the
        // final check expects 1990-01-01.
        AgeActivity age = Robolectric.buildActivity(AgeActivity.class, birthday.intent).setup().get();
        age.findViewById(R.id.age_return).performClick();
        screen.receiveResult(birthday.intent, Activity.RESULT_OK, shadowOf(age).getResultIntent());

        edit.findViewById(R.id.layout_country).performClick();
        ShadowActivity.IntentForResult country = screen.getNextStartedActivityForResult();
        PinnedSectionListActivity picker = Robolectric.buildActivity(PinnedSectionListActivity.class, country.intent).setup().get();
        ListView list = picker.findViewById(R.id.country_list);
        // Position 0 is the section header "A", not a country, so the list mixes headers and
        // entries.
        assertEquals("A", list.getItemAtPosition(0).toString());
        // Kenya's position is found by scanning the list rather than fixed; if Kenya were missing,
        // the loop would run past the end and throw.
        int kenya = 0;
        while (!"Kenya".equals(list.getItemAtPosition(kenya).toString())) {
            kenya++;
        }
        list.performItemClick(null, kenya, kenya);
        // The picker returns the dialing code "254" under countryCode.
        assertEquals("254", shadowOf(picker).getResultIntent().getStringExtra("countryCode"));
        screen.receiveResult(country.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        type(edit, R.id.edit_personal_info_region, "Nairobi");
        // onComplete is called directly with the save RippleView, in place of a click and its
        // ripple.
        edit.onComplete((RippleView) edit.findViewById(R.id.edit_personal_info_save));
        idle();
        assertTrue(edit.isFinishing());

        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        // "Male" is compared as a literal, so this check depends on the English strings.
        assertEquals("Male", ((TextView) again.findViewById(R.id.personal_info_gender)).getText().toString());
        assertEquals("1990-01-01", ((TextView) again.findViewById(R.id.personal_info_birthday)).getText().toString());
        assertEquals("Kenya", ((TextView) again.findViewById(R.id.personal_info_country)).getText().toString());
        assertEquals("Nairobi", ((TextView) again.findViewById(R.id.personal_info_region)).getText().toString());
    }

    @Test
    public void savingOnlyTheGenderKeepsTheCountryCode() {
        register(newPhone(), "secret1");
        idle();
        // Registration alone must give the profile a country code; the null check keeps the later
        // equality from passing on two nulls.
        String cc = Account.getInstance().getProfile().getCc();
        assertNotNull(cc);
        // The edit screen is built here with no intent, unlike in the first test.
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        edit.findViewById(R.id.layout_gender).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_male).performClick();
        edit.onComplete((RippleView) edit.findViewById(R.id.edit_personal_info_save));
        idle();
        assertEquals(cc, Account.getInstance().getProfile().getCc());
        // The same check after syncProfile and idle shows the code is not lost when the profile is
        // synced again.
        TUDCInternal.syncProfile();
        idle();
        assertEquals(cc, Account.getInstance().getProfile().getCc());
    }
}
