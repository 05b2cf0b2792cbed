/*
 * Builds a bottom-anchored popup holding three NumberPicker wheels, years 1990 to 2100, months 1
 * to 12 and days 1 to the length of the chosen month, and hands the picked date to a listener.
 * Year and month wheels share one change listener that calls updateDays, which recomputes the day
 * wheel's maximum from a Calendar and reapplies the cyclic flag kept in a field. setTime moves
 * year and month first, then refreshes the day range, and only then sets the day. Confirm builds a
 * cleared Calendar from the three values and reports its Date; every click ends by dismissing the
 * dialog.
 */
package view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;

import com.lx.triptogether.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A popup at the bottom of the screen with year, month and day wheels. Confirm reports the picked
 * date (at midnight) to the listener and closes; cancel only closes.
 */
public class TimePickerView implements View.OnClickListener {
    public enum Type {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private static final int START_YEAR = 1990;
    private static final int END_YEAR = 2100;

    private Dialog dialog;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    /**
     * False until setCyclic is called; kept so updateDays can reapply it to the day wheel.
     */
    private boolean cyclic;
    private OnTimeSelectListener timeSelectListener;

    /**
     * YEAR_MONTH_DAY, the only type, shows the three wheels.
     */
    public TimePickerView(Context context, Type type) {
        // Inflated with no parent, so the popup's width and height come from the window layout set
        // below.
        View view = LayoutInflater.from(context).inflate(R.layout.pickerview_time, null);
        yearPicker = (NumberPicker) view.findViewById(R.id.timepicker_year);
        monthPicker = (NumberPicker) view.findViewById(R.id.timepicker_month);
        dayPicker = (NumberPicker) view.findViewById(R.id.timepicker_day);
        yearPicker.setMinValue(START_YEAR);
        yearPicker.setMaxValue(END_YEAR);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Starts at 31; updateDays narrows it once year or month changes or setTime runs.
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        // The number of days follows the chosen year and month.
        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        // The day wheel gets no listener, since changing the day never alters the month's length.
        yearPicker.setOnValueChangedListener(changeListener);
        monthPicker.setOnValueChangedListener(changeListener);
        view.findViewById(R.id.timepicker_cancel).setOnClickListener(this);
        view.findViewById(R.id.timepicker_submit).setOnClickListener(this);

        dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView adds content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Bottom gravity with full width and wrapped height docks the popup along the lower edge.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Applies the default false to all three wheels.
        setCyclic(cyclic);
    }

    /**
     * The wheels start at this date.
     */
    public void setTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        // A null date leaves the calendar at the current moment.
        if (date != null) {
            calendar.setTime(date);
        }
        yearPicker.setValue(calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so March (2) becomes 3 on the wheel.
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        // Runs before the day is set, so a stale smaller range cannot cut it: wheels on February
        // 2021 (max 28), then setTime to 31 March 2021, raises the max to 31 first.
        updateDays();
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Whether the wheels loop past their ends.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        yearPicker.setWrapSelectorWheel(cyclic);
        monthPicker.setWrapSelectorWheel(cyclic);
        dayPicker.setWrapSelectorWheel(cyclic);
    }

    /**
     * Whether back or a tap outside the popup closes it.
     */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
        this.timeSelectListener = timeSelectListener;
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Cancel, or submit with no listener set, skips straight to dismissing.
        if (v.getId() == R.id.timepicker_submit && timeSelectListener != null) {
            Calendar calendar = Calendar.getInstance();
            // clear zeroes every field, so the reported Date is midnight of the chosen day in the
            // default time zone.
            calendar.clear();
            // The wheel month is 1-based and Calendar's is 0-based, hence the minus one.
            calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
            timeSelectListener.onTimeSelect(calendar.getTime());
        }
        dialog.dismiss();
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Day 1 of the chosen month gives getActualMaximum the right month: year 2024, month 2
        // yields 29; 2023 yields 28.
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Changing the range resets the wrapping on older platforms.
        dayPicker.setWrapSelectorWheel(cyclic);
    }
}
