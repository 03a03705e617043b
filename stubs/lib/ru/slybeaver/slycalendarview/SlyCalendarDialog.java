// Stands for SlyCalendarDialog of com.github.psinetron:slycalendarview (JitPack only): a date or date-range picker dialog.
package ru.slybeaver.slycalendarview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class SlyCalendarDialog extends DialogFragment {
    public interface Callback {
        void onCancelled();

        void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes);
    }

    private boolean single = true;
    private Integer headerColor;
    private Callback callback;

    public SlyCalendarDialog setSingle(boolean single) {
        this.single = single;
        return this;
    }

    public SlyCalendarDialog setHeaderColor(int color) {
        this.headerColor = color;
        return this;
    }

    public SlyCalendarDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker first = addPicker(layout, single ? "Date" : "From");
        final DatePicker second = single ? null : addPicker(layout, "To");
        return new AlertDialog.Builder(getContext())
                .setView(layout)
                .setPositiveButton("OK", (DialogInterface dialog, int which) -> {
                    if (callback == null)
                        return;
                    Calendar start = toCalendar(first);
                    Calendar end = second == null ? null : toCalendar(second);
                    // The end day is included whole, up to its last millisecond.
                    if (end != null) {
                        end.set(Calendar.HOUR_OF_DAY, 23);
                        end.set(Calendar.MINUTE, 59);
                        end.set(Calendar.SECOND, 59);
                        end.set(Calendar.MILLISECOND, 999);
                        if (end.before(start)) {
                            Calendar swap = start;
                            start = end;
                            end = swap;
                        }
                    }
                    callback.onDataSelected(start, end, 0, 0);
                })
                .setNegativeButton("CANCEL", (DialogInterface dialog, int which) -> {
                    if (callback != null)
                        callback.onCancelled();
                })
                .create();
    }

    private DatePicker addPicker(LinearLayout layout, String title) {
        TextView label = new TextView(getContext());
        label.setText(title);
        if (headerColor != null)
            label.setTextColor(headerColor);
        layout.addView(label);
        DatePicker picker = new DatePicker(getContext());
        picker.setMaxDate(System.currentTimeMillis());
        layout.addView(picker);
        return picker;
    }

    private static Calendar toCalendar(DatePicker picker) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), 0, 0, 0);
        return calendar;
    }
}
