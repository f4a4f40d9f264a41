// Stand-in for AndroidPicker's DatePicker: year, month and day wheels (months 1-based) limited to
// the range start..end, the day wheel following the month's length; 确定 reports the date as
// strings, month and day with two digits ("1990", "01", "05").
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Year, month and day wheels keep the date inside start..end, and each turn of the year or month
 * wheel recomputes the ranges of the wheels after it through update. The wheels here are platform
 * NumberPickers with a two-digit formatter, while AndroidPicker's DatePicker draws its own
 * WheelView.
 */
public class DatePicker extends ConfirmPicker {

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    private int[] start;
    private int[] end;
    private int[] selected;
    private boolean resetWhileWheel = true;
    private OnYearMonthDayPickListener listener;
    private NumberPicker yearWheel;
    private NumberPicker monthWheel;
    private NumberPicker dayWheel;

    public DatePicker(Activity activity) {
        super(activity);
        Calendar today = Calendar.getInstance();
        end = new int[]{today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)};
        start = new int[]{end[0] - 100, 1, 1};
        selected = end.clone();
    }

    public void setRangeStart(int year, int month, int day) {
        start = new int[]{year, month, day};
    }

    public void setRangeEnd(int year, int month, int day) {
        end = new int[]{year, month, day};
    }

    public void setSelectedItem(int year, int month, int day) {
        selected = new int[]{year, month, day};
    }

    /** True: turning the year (or month) wheel puts the wheels after it back to their first value. */
    public void setResetWhileWheel(boolean resetWhileWheel) {
        this.resetWhileWheel = resetWhileWheel;
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.listener = listener;
    }

    @Override
    protected View[] makeWheels() {
        NumberPicker.Formatter twoDigits = value -> String.format(Locale.US, "%02d", value);
        yearWheel = numberWheel();
        monthWheel = numberWheel();
        monthWheel.setFormatter(twoDigits);
        dayWheel = numberWheel();
        dayWheel.setFormatter(twoDigits);
        yearWheel.setMinValue(start[0]);
        yearWheel.setMaxValue(Math.max(start[0], end[0]));
        yearWheel.setValue(selected[0]);
        update(selected[1], selected[2]);
        yearWheel.setOnValueChangedListener((picker, oldVal, newVal) ->
                update(resetWhileWheel ? 0 : monthWheel.getValue(), resetWhileWheel ? 0 : dayWheel.getValue()));
        monthWheel.setOnValueChangedListener((picker, oldVal, newVal) ->
                update(newVal, resetWhileWheel ? 0 : dayWheel.getValue()));
        return new View[]{yearWheel, monthWheel, dayWheel};
    }

    /** Sets the month and day wheels' ranges for the chosen year (and month) and their values, kept inside. */
    private void update(int month, int day) {
        int year = yearWheel.getValue();
        monthWheel.setMinValue(year == start[0] ? start[1] : 1);
        monthWheel.setMaxValue(year == end[0] ? end[1] : 12);
        monthWheel.setValue(Math.max(monthWheel.getMinValue(), Math.min(monthWheel.getMaxValue(), month)));
        month = monthWheel.getValue();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int length = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayWheel.setMinValue(year == start[0] && month == start[1] ? start[2] : 1);
        dayWheel.setMaxValue(year == end[0] && month == end[1] ? Math.min(end[2], length) : length);
        dayWheel.setValue(Math.max(dayWheel.getMinValue(), Math.min(dayWheel.getMaxValue(), day)));
    }

    @Override
    protected void onSubmit() {
        update(monthWheel.getValue(), dayWheel.getValue());
        if (listener != null) {
            listener.onDatePicked(String.valueOf(yearWheel.getValue()),
                    String.format(Locale.US, "%02d", monthWheel.getValue()),
                    String.format(Locale.US, "%02d", dayWheel.getValue()));
        }
    }
}
