package net.garnelia.utils;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class ScalingTextView extends AppCompatTextView {

    public ScalingTextView(Context context) {
        super(context);
    }

    public ScalingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void scaleFontToFit(TextView tv) {
        float maxTextSize = 18f;
        float minTextSize = 3f;

        // sizes are tried on a copy of the paint: the view's size is set once, and an unchanged size lays out nothing again
        TextPaint paint = new TextPaint(tv.getPaint());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxTextSize, tv.getResources().getDisplayMetrics()));
        float textWidth = paint.measureText(tv.getText().toString());
        int viewWidth = tv.getWidth(); // Get the width of the TextView container

        while (textWidth > viewWidth && maxTextSize > minTextSize) {
            maxTextSize -= 1f; // Reduce font size
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxTextSize, tv.getResources().getDisplayMetrics()));
            textWidth = paint.measureText(tv.getText().toString());
        }
        tv.setTextSize(maxTextSize);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scaleFontToFit(this);
    }
}
