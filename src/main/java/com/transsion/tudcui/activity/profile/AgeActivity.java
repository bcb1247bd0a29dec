/*
 * Shows a bottom-anchored, full-width date picker with year, month and day wheels, optionally
 * preset from a "birthdate" extra split on "-". Every finished scroll on any wheel rebuilds the
 * day wheel for the chosen month and pulls an out-of-range day back into it. It then rewrites a
 * zero-padded birthdate string, which is returned with RESULT_OK when the return view is clicked.
 */
package com.transsion.tudcui.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.byl.datepicker.NumericWheelAdapter;
import com.byl.datepicker.OnWheelScrollListener;
import com.byl.datepicker.WheelView;
import com.transsion.tudcui.R;
import com.transsion.tudcui.utils.DeviceUtils;

import java.util.Calendar;

public class AgeActivity extends Activity implements View.OnClickListener {

    LinearLayout container;
    private View backButton;
    private Intent resultIntent;
    private String birthdate;
    private LayoutInflater  inflater = null;

    /**
     * Used when no usable "birthdate" extra arrives, and overwritten from the extra otherwise.
     */
    private int     defaultYear  = 1990,
                    defaultMonth = 1,
                    defaultDay   = 1;
    private WheelView yearWheel,
                      monthWheel,
                      dayWheel;

    OnWheelScrollListener wheelListener = new OnWheelScrollListener(){
        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // The offset 1950 must match startYear in createPickerView, because wheel index 0 is
            // that year.
            int curYear = yearWheel.getCurrentItem() + 1950;
            int curMonth = monthWheel.getCurrentItem() +1;
            // Rebuilding the day adapter first gives the day wheel the right length before the
            // clamping below reads its index.
            updateDayAdapter(curYear, curMonth);
            Boolean isLeapYear = false;
            if (((curYear% 4 == 0) && (curYear% 100 != 0)) || (curYear% 400 == 0)) {
                isLeapYear = true;
            }

            // Keep the selected day within the length of the newly selected month
            if (dayWheel.getCurrentItem() == 30) {
                // Month index 1 is February. Day index 30 (the 31st) becomes index 27 (28th) in a
                // common year or 28 (29th) in a leap year. In April, June, September and November
                // (indices 3, 5, 8, 10) it becomes index 29 (30th).
                if (!isLeapYear && monthWheel.getCurrentItem() == 1)
                {
                    dayWheel.setCurrentItem(27);
                }
                else if( isLeapYear && monthWheel.getCurrentItem() == 1)
                {
                    dayWheel.setCurrentItem(28);
                }
                else if(monthWheel.getCurrentItem() == 3 ||
                        monthWheel.getCurrentItem() == 5 ||
                        monthWheel.getCurrentItem() == 8 ||
                        monthWheel.getCurrentItem() == 10)
                {
                    dayWheel.setCurrentItem(29);
                }
            }

            else if (dayWheel.getCurrentItem() == 29) {
                // Day index 29 (the 30th) is only invalid in February, so it drops to the 28th or
                // 29th depending on leap year.
                if (!isLeapYear && monthWheel.getCurrentItem() ==1 )
                {
                    dayWheel.setCurrentItem(27);
                }
                else if( isLeapYear && monthWheel.getCurrentItem() == 1)
                {
                    dayWheel.setCurrentItem(28);
                }
            }else if (dayWheel.getCurrentItem() == 28){
                // The 29th is invalid only in a common-year February.
                if (!isLeapYear && monthWheel.getCurrentItem() ==1 )
                {
                    dayWheel.setCurrentItem(27);
                }
            }
            // Months and days below 10 get a leading zero. Example: year index 40, month index 0,
            // day index 4 give "1990-01-05".
            birthdate= (yearWheel.getCurrentItem() + 1950) + "-" + (monthWheel.getCurrentItem() + 1<10 ? ("0"+(monthWheel.getCurrentItem() + 1)) : (monthWheel.getCurrentItem() + 1)) + "-" + (dayWheel.getCurrentItem() + 1<10 ? ("0"+(dayWheel.getCurrentItem() + 1)) : (dayWheel.getCurrentItem() + 1));

        }
    };

    @Override
    public void onClick(View v){
        // The return view is the only view wired to this listener, so leaving through it always
        // delivers the current birthdate.
        resultIntent = new Intent();
        resultIntent.putExtra("birthdate", birthdate);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.applyDialogTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.age_layout);

        Window wind = this.getWindow();
        // Bottom gravity with MATCH_PARENT width and WRAP_CONTENT height makes the window a
        // full-width sheet at the screen's bottom.
        wind.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = wind.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wind.setAttributes(wl);

        backButton = findViewById(R.id.age_return);
        backButton.setOnClickListener(this);

        inflater = (LayoutInflater) AgeActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        String birthdateExtra = getIntent().getStringExtra("birthdate");
        // The extra must have at least three numeric parts. Otherwise parseInt or the array index
        // throws here.
        if (birthdateExtra != null && birthdateExtra.contains("-")) {
            Log.e("AgeActivity","s is "+birthdateExtra);
            String[] birthday = birthdateExtra.split("-");
            defaultYear = Integer.parseInt(birthday[0]);
            defaultMonth = Integer.parseInt(birthday[1]);
            defaultDay = Integer.parseInt(birthday[2]);
        }

        container = findViewById(R.id.ll);
        container.addView(createPickerView());
        // The wheels' starting date is what a return without scrolling gives back.
        wheelListener.onScrollingFinished(dayWheel);

    }

    private void updateDayAdapter(int curYear,int curMonth)
    {
        Log.e("AgeActivity","init day ! ");
        int days = getDaysInMonth(curYear,curMonth);
        dayWheel.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
    }

    private View createPickerView() {
        // The year wheel runs from 1950 to the current year, inclusive.
        int endYear = Calendar.getInstance().get(Calendar.YEAR);
        int startYear = 1950;
        int setDefaultYear = defaultYear;
        int setDefaultMonth = defaultMonth;
        int setDefaultDay = defaultDay;

        View wheelMain = inflater.inflate(R.layout.time_picker, null);

        yearWheel = wheelMain.findViewById(R.id.year);
        yearWheel.setAdapter(new NumericWheelAdapter(startYear, endYear, "%04d"));

        yearWheel.addScrollingListener(wheelListener);
        monthWheel = wheelMain.findViewById(R.id.month);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        monthWheel.addScrollingListener(wheelListener);

        dayWheel = wheelMain.findViewById(R.id.day);

        // The day wheel is sized for the default month before its current item is set, so a preset
        // such as the 31st has a slot to land on.
        updateDayAdapter(setDefaultYear,setDefaultMonth);

        dayWheel.addScrollingListener(wheelListener);

        // A wheel index is the value minus its start. Example: year 1990 is index 40, and month 1
        // and day 1 are index 0.
        yearWheel.setCurrentItem(setDefaultYear-startYear);
        monthWheel.setCurrentItem(setDefaultMonth-1);
        dayWheel.setCurrentItem(setDefaultDay-1);

        return wheelMain;
    }
    private int getDaysInMonth(int year, int month) {
        // 30 is kept for April, June, September and November, which fall through to default.
        int day   = 30;

        // && binds tighter than ||, so a year is a leap year if divisible by 400, or by 4 but not
        // by 100. For example, 2000 is a leap year and 1900 is not.
        boolean leapYear = ((year % 400 == 0) || (year % 100 != 0) && (year % 4 == 0));

        switch(month)
        {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                day = 31;
                break;
            case 2:
                day = ( leapYear ? 29:28 );
                break;
            default:
                break;
        }

        return day;
    }

}
