/*
 * Draws the remote frame scaled by one factor with a cursor overlay on top. One-finger drags move
 * the cursor by their offset, like a touchpad, and are sent to the RemoteSession as mouse events.
 * The view measures itself as the remote size times scale, so the enclosing ScrollView2D scrolls
 * across it, and keepCursorVisible scrolls to follow the cursor. Two-finger touches set isPinching
 * and go to the scale detector, and every event also goes to TouchGestureListener. The activity
 * must set activity, scrollView and connection before touch events arrive.
 */
package com.lorlara.garnelia.remotedesktop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.freerdp.freerdpcore.presentation.ScrollView2D;
import com.lorlara.garnelia.R;

public class RemoteDesktopScreenView extends View {

	public RemoteSession connection;
	private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener(this));
	private GestureDetector touchDetector = new GestureDetector(getContext(), new TouchGestureListener(this));
	public RemoteDesktopActivity activity;
	public ScrollView2D scrollView;
	
	public int remoteWidth;
	public int remoteHeight;
	public Bitmap frameBitmap;
	public boolean isPinching = false;
	
	/**
	 * Cursor position in remote pixels, kept between 0 and remoteWidth or remoteHeight;
	 * multiplying by scale gives view pixels.
	 */
	public int cursorX;
	public int cursorY;
	public int legacyWidth;
	public Bitmap cursorBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.cursor_win);
	public float scale = 1;
	
	public Bitmap ringBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.ring_arrows);
	public boolean dragging = false;
	public float lastTouchX;
	public float lastTouchY;
	public long lastClickTime = 0;
	public long lastTouchTime = System.currentTimeMillis();
	
	/**
	 * Distance in view pixels that the cursor may come to the visible edge before the view
	 * scrolls.
	 */
	public int edgeMargin = 32;
	
	public RemoteDesktopScreenView(Context context) {
		
		super(context);
		if (scrollView != null)
			scrollView.setScrollEnabled(false);
		this.gestureListener = new SimpleGestureListener();
		this.simpleDetector = new GestureDetector(context, gestureListener); 
		
		 
	}
	
	public RemoteDesktopScreenView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);

		this.gestureListener = new SimpleGestureListener();
		this.simpleDetector = new GestureDetector(context, gestureListener); 
		
	}
	
	public RemoteDesktopScreenView(Context context, AttributeSet attrs) {
		
		super(context, attrs);

		this.gestureListener = new SimpleGestureListener();
		this.simpleDetector = new GestureDetector(context, gestureListener); 
		
	}
	
	private GestureDetector simpleDetector;
	
	private SimpleGestureListener gestureListener;
	
	//Ignore generic motion events
	private final class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
	}
	
	/**
	 * Touchpad motion events go to a detector whose listener does nothing, so they are consumed
	 * and do not reach default handling.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		
		// Check that the event came from a touchpad.
		if ((event.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) {
			simpleDetector.onTouchEvent(event);
			return true;
		}
		return super.onGenericMotionEvent(event);
	}
	
	/**
	 * Clicks at the cursor with button 1 for left or 3 for right: press, a 100 ms sleep on the
	 * calling thread, then release. A right click is one-shot: afterwards the button goes back to
	 * left and the key icon is refreshed. lastClickTime starts the ripple drawn in onDraw.
	 */
	final void tapCursor() {
		
		if (activity.mouseUnavailable) {
			activity.showMessage((Object)"The mouse is available in Remote Desktop session when integration services are installed on the guest operating system.");
			return;
		}
		lastClickTime = System.currentTimeMillis();
		invalidate();
		connection.sendMouseDown(cursorX, cursorY, activity.leftButton ? 1 : 3);
		try { Thread.sleep(100); } catch (Exception e) { }
		connection.sendMouseUp(cursorX, cursorY, activity.leftButton ? 1 : 3);
		if (!activity.leftButton) {
			activity.leftButton = true;
			activity.updateModifierKeys();
		}
	}
	
	/**
	 * For example, with scale 2, cursorX 300 (view x 600), scrollX 0 and width 500: 600 is more
	 * than 468, so the target is 600 - 500 + 32 = 132.
	 */
	public void keepCursorVisible() {
		
		int targetScrollX = scrollView.getScrollX();
		int targetScrollY = scrollView.getScrollY();
		
		int cursorPosX = (int)(cursorX * scale);
		if (cursorPosX < targetScrollX + edgeMargin)
			targetScrollX = Math.max(cursorPosX - edgeMargin, 0);
		else if (cursorPosX > targetScrollX + scrollView.getWidth() - edgeMargin)
			targetScrollX = cursorPosX - scrollView.getWidth() + edgeMargin;
		
		int cursorPosY = (int)(cursorY * scale);
		if (cursorPosY < targetScrollY + edgeMargin)
			targetScrollY = Math.max(cursorPosY - edgeMargin, 0);
		else if (cursorPosY > targetScrollY + scrollView.getHeight() - edgeMargin)
			targetScrollY = cursorPosY - scrollView.getHeight() + edgeMargin;
		
		int relativeScrollX = scrollView.getScrollX() - targetScrollX;
		int relativeScrollY = scrollView.getScrollY() - targetScrollY;
		
		if (relativeScrollX != 0 || relativeScrollY != 0) {
			
			scrollView.scrollTo(targetScrollX, targetScrollY);
			
			// Scrolling moves this view under the finger, so lastTouchX is shifted by the distance
			// actually scrolled (here +132). Otherwise the scroll would be read as finger movement
			// on the next MOVE event.
			if (scrollView.getScrollX() == targetScrollX)
				lastTouchX -= relativeScrollX;
			
			if (scrollView.getScrollY() == targetScrollY)
				lastTouchY -= relativeScrollY;
		}
	}
	
	/**
	 * For example, a 1920x1080 remote shown in 960x720 gives scaleX 0.5 and scaleY 0.667; the
	 * smaller value, 0.5, makes the whole frame fit. requestLayout makes onMeasure apply the new
	 * size.
	 */
	public void fitToScreen() {
		
		float scaleX = (float) scrollView.getWidth() / (float) remoteWidth;
		float scaleY = (float) scrollView.getHeight() / (float) remoteHeight;
		scale = Math.min(scaleX, scaleY);
		requestLayout();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		canvas.concat(matrix);
		if (frameBitmap != null)
			canvas.drawBitmap(frameBitmap, 0, 0, new Paint());
		canvas.restore();
		
		// The cursor bitmap is drawn at normal size at the scaled position, offset by (5, 4) times
		// scale.
		int scaledCursorX = (int)((float)cursorX * (float)scale);
		int scaledCursorY = (int)((float)cursorY * (float)scale);
		canvas.drawBitmap(cursorBitmap, scaledCursorX - 5 * scale, scaledCursorY - scale * 4, new Paint());
		Paint brush = new Paint();
		if (dragging)
			canvas.drawBitmap(ringBitmap, scaledCursorX - ringBitmap.getWidth() / 2, scaledCursorY - ringBitmap.getHeight() / 2, brush);
		// For 500 ms after a click, a ring shrinks from radius 200 to 0; at 250 ms the radius is
		// 100. invalidate keeps redrawing until the ring reaches zero.
		long effectTime = System.currentTimeMillis() - lastClickTime; //Time between click and now
		if (effectTime < 500) {
			brush = new Paint();
			brush.setStrokeWidth(20);
			brush.setColor(0x4C000000);
			brush.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(scaledCursorX, scaledCursorY, 200 * (500-effectTime) / 500, brush);
			this.invalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
	                         int heightMeasureSpec) {
		// Ignores the parent's measure specs and sizes the view to the scaled remote frame.
		setMeasuredDimension((int)(remoteWidth * scale), (int)(remoteHeight * scale));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// A pinch lasts until the next ACTION_DOWN, so moves left over after two fingers are
		// ignored until a new touch begins.
		lastTouchTime = System.currentTimeMillis();
		
		if (ev.getPointerCount() == 2) {
			isPinching = true;
			scrollView.setScrollEnabled(false);
		}
		else {
			
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				
				lastTouchX = ev.getX();
				lastTouchY = ev.getY();
				isPinching = false;
			}
			
			if (ev.getAction() == MotionEvent.ACTION_UP && !isPinching) {
				
				if (dragging) {
					dragging = false;
					connection.sendMouseUp(cursorX, cursorY, activity.leftButton ? 1 : 3);
					invalidate();
				}
			}
			
			if (ev.getAction() == MotionEvent.ACTION_MOVE && !isPinching) {
				
				// The finger offset in view pixels is added to the cursor without scaling, and the
				// int fields truncate it. A 10 px drag moves the cursor 10 remote pixels at any
				// scale.
				float diffX = ev.getX() - lastTouchX;
				float diffY = ev.getY() - lastTouchY;
				cursorX += diffX;
				cursorY += diffY;
				
				lastTouchX = ev.getX();
				lastTouchY = ev.getY();
					
				cursorX = Math.max(0, cursorX);
				cursorX = Math.min(cursorX, remoteWidth);
				cursorY = Math.max(0, cursorY);
				cursorY = Math.min(cursorY,remoteHeight);
				invalidate();
				// A move while dragging is sent as mouse-down so the button stays held on the
				// remote side; otherwise it is sent as mouse-up, a plain pointer move.
				if (dragging) //Move mouse while button down
					connection.sendMouseDown(cursorX, cursorY, activity.leftButton ? 1 : 3);
				else
					connection.sendMouseUp(cursorX, cursorY, activity.leftButton ? 1 : 3);
				keepCursorVisible();
			}
		}
		
		boolean retVal = scaleDetector.onTouchEvent(ev);
		// The non-short-circuit | makes sure the gesture detector sees every event even when the
		// scale detector already handled it.
		retVal = retVal | touchDetector.onTouchEvent(ev);
		return retVal;
	}
	
}
