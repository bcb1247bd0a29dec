/*
 * Checks the birthdate screen by opening it with a "birthdate" extra, sometimes turning its month
 * wheel, and reading back the "birthdate" extra of the result it sets when its return button is
 * clicked. The tests cover the untouched value and a day that the newly chosen month cannot hold,
 * which must drop to that month's last day.
 */
package com.transsion.tudcui.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.byl.datepicker.WheelView;
import com.transsion.tudcui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AgeActivityTest {

    /**
     * Passes the date as the "birthdate" extra and runs the activity through create, start and
     * resume, so the wheels are filled before a test reads or turns them.
     */
    private static AgeActivity open(String birthdate) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgeActivity.class).putExtra("birthdate", birthdate);
        return Robolectric.buildActivity(AgeActivity.class, intent).setup().get();
    }

    private static String returned(AgeActivity activity) {
        // The test clicks return before it reads the result, then reads the extra from the
        // shadow's result intent.
        activity.findViewById(R.id.age_return).performClick();
        return shadowOf(activity).getResultIntent().getStringExtra("birthdate");
    }

    /** Turns the wheel to the item and lets it settle, as a drag does. */
    private static void turn(AgeActivity activity, int wheelId, int item) {
        WheelView wheel = activity.findViewById(wheelId);
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp at (0, 0), so the wheel sees no movement; only the way
        // they bracket setCurrentItem matters.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        wheel.setCurrentItem(item);
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void returnsTheBirthdateItWasGivenWhenNotTurned() {
        assertEquals("2000-02-29", returned(open("2000-02-29")));
    }

    @Test
    public void aDayPastTheEndOfTheNewMonthMovesToItsLastDay() {
        AgeActivity january31 = open("2001-01-31");
        // Item 1 is February: 31 January 2001 is not in a leap year, so it becomes 28 February.
        turn(january31, R.id.month, 1);
        assertEquals("2001-02-28", returned(january31));

        AgeActivity march31 = open("2004-03-31");
        turn(march31, R.id.month, 1);
        // 2004 is a leap year, so 31 March drops to 29 February instead.
        assertEquals("2004-02-29", returned(march31));

        AgeActivity may31 = open("2004-05-31");
        // Item 5 is June, which has 30 days, so 31 May becomes 30 June.
        turn(may31, R.id.month, 5);
        assertEquals("2004-06-30", returned(may31));
    }
}
