/*
 * Receives the date picked in a DatePickerDialog and passes it to WindowsActivity to continue with
 * a time picker. Kind 0 goes to showShutdownTimePicker and other kinds go to showRebootTimePicker.
 * The same Calendar object given at construction is passed on each time, along with the picker and
 * the chosen year, month and day.
 */
package net.garnelia.windows;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

public final class WindowsDateSetListener implements DatePickerDialog.OnDateSetListener {
    public final int kind;
    public final WindowsActivity activity;
    public final Calendar calendar;

    public WindowsDateSetListener(WindowsActivity windowsActivity, Calendar calendar, int i) {
        this.kind = i;
        this.activity = windowsActivity;
        this.calendar = calendar;
    }

    @Override // android.app.DatePickerDialog.OnDateSetListener
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        switch (this.kind) {
            case 0:
                WindowsActivity.showShutdownTimePicker(this.activity, this.calendar, datePicker, year, month, dayOfMonth);
                return;
            default:
                WindowsActivity.showRebootTimePicker(this.activity, this.calendar, datePicker, year, month, dayOfMonth);
                return;
        }
    }
}
