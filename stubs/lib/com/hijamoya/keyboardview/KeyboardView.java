// Stands for com.hijamoya:keyboardview's KeyboardView (not on Maven Central): the framework's keyboard view, which that library copies, does the work.
package com.hijamoya.keyboardview;

import android.content.Context;
import android.util.AttributeSet;

public class KeyboardView extends android.inputmethodservice.KeyboardView {
    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
