package net.garnelia.utils;

import android.content.Context;
import android.util.AttributeSet;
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

        tv.setTextSize(maxTextSize);
        float textWidth = tv.getPaint().measureText(tv.getText().toString());
        int viewWidth = tv.getWidth(); // Get the width of the TextView container

        while (textWidth > viewWidth && maxTextSize > minTextSize) {
            maxTextSize -= 1f; // Reduce font size
            tv.setTextSize(maxTextSize);
            textWidth = tv.getPaint().measureText(tv.getText().toString());
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scaleFontToFit(this);
    }
}
