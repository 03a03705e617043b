package net.garnelia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image shown over the whole screen (a VM's screenshot): the picture is fitted inside the view,
 * keeping its proportions.
 */
public class CustomImageView extends AppCompatImageView {
	public CustomImageView(Context context) {
		this(context, null);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
}
