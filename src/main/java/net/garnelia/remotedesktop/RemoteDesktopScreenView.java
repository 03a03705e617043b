/*
 * Shows a remote desktop frame bitmap scaled by a zoom factor inside a two-dimensional scroll
 * view, draws a local cursor image over it, and turns touch input into mouse events sent through
 * the connection. A local setting read once at init picks the touch mode: direct mode puts the
 * cursor under the finger, while relative mode moves it by finger deltas like a touchpad. Pinch
 * zoom updates scaleFactor and the shared scaleMatrix, and onMeasure sizes the view to the scaled
 * desktop so the scroll view can scroll across it. Taps, double taps and long-press drags become
 * button down and up events, with the button chosen from activity.leftMouse. The public activity,
 * connection, scrollView, width and height fields are read by touch, zoom and layout code, so they
 * need to be assigned first.
 */
package net.garnelia.remotedesktop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.freerdp.freerdpcore.presentation.ScrollView2D;

import net.garnelia.R;
import net.garnelia.utils.LocalSettings;

public class RemoteDesktopScreenView extends View {

    /**
     * Length of the click ring animation in milliseconds; over this time the ring radius shrinks
     * from 200 to 0.
     */
    private static final float CLICK_ANIMATE_LENGTH = 500;
    public RemoteDesktopActivity activity;
    public RemoteDesktopConnection connection;
    public ScrollView2D scrollView;
    public Bitmap bitmapBuffer;
    /**
     * Cursor position in desktop pixels, unscaled; drawing and scrolling multiply it by
     * scaleFactor.
     */
    public int cursor_x;
    public int cursor_y;
    /**
     * Last touch point in view coordinates; relative mode builds deltas from it, and
     * scrollCursorVisible shifts it whenever the view scrolls under the finger.
     */
    public float last_x;
    public float last_y;
    public boolean scaling = false;
    public Bitmap cursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_win);
    /**
     * View pixels per desktop pixel; onScale keeps it between the fit-to-screen zoom and 4.
     */
    public float scaleFactor = 1.f;
    public int width;
    public int height;
    public byte[] buffer;

    private final Matrix scaleMatrix = new Matrix();
    private final Paint paint = new Paint();
    private final Paint animateCirclePaint = new Paint();
    private final Bitmap ring_drag = BitmapFactory.decodeResource(getResources(), R.drawable.ring_arrows);
    private final int ring_drag_half_width = ring_drag.getWidth() / 2;
    private final int ring_drag_half_height = ring_drag.getHeight() / 2;
    public boolean dragging = false;
    private boolean directCursor = false;
    /**
     * Start time of the click ring; the initial 0 lies far more than 500 ms in the past, so no
     * ring is drawn until a click.
     */
    public long lastClickTime = 0;
    /**
     * Margin in view pixels that scrollCursorVisible keeps between the cursor and the visible
     * edges.
     */
    public int scrollPadding = 32;

    private final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener(){
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
        public boolean onScale(ScaleGestureDetector detector) {

            scaleFactor *= detector.getScaleFactor();
            if (scaleFactor > 4) {
                scaleFactor = 4;
            }
            // Zoom at which the whole desktop fits the scroll view. Because this max is applied
            // after the cap of 4, the fit zoom wins if it is larger.
            float minZoom = Math.min((float) scrollView.getHeight() / (float) height, (float) scrollView.getWidth() / (float) width);
            scaleFactor = Math.max(minZoom, scaleFactor);

            scaleMatrix.setScale(scaleFactor, scaleFactor);
            // keep the pinch focus point in place while zooming
            float new_sx = scrollView.getScrollX() * detector.getScaleFactor();
            float new_sy = scrollView.getScrollY() * detector.getScaleFactor();
            float new_x = (detector.getFocusX()+scrollView.getScrollX()) * detector.getScaleFactor();
            float new_y = (detector.getFocusY()+scrollView.getScrollY()) * detector.getScaleFactor();
            // difx works out to focusX times the step factor, so the scroll moves by
            // focusX*(step-1); with focus 200 and a step of 1.1 it scrolls 20 pixels.
            float difx = new_x-new_sx; float dify = new_y-new_sy;
            scrollView.scrollBy((int)(difx - detector.getFocusX()),(int)(dify - detector.getFocusY()));
            scrollCursorVisible();
            // The measured size depends on scaleFactor, so a new layout lets the scroll view see
            // the new content size.
            requestLayout();
            return true;
        }
    });
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        public boolean onSingleTapUp(MotionEvent event) {
            System.out.println("SingleTapUp");
            sendClick();
            return true;
        }
        // Sends two down/up pairs 50 ms apart; the sleeps block the calling thread for about 150
        // ms.
        public boolean onDoubleTap(MotionEvent event) {
            System.out.println("DoubleTap");
            lastClickTime = System.currentTimeMillis();
            invalidate();
            try {
                connection.sendMouseDown(cursor_x, cursor_y, activity.leftMouse ? 1 : 3);
                Thread.sleep(50);
                connection.sendMouseUp(cursor_x, cursor_y, activity.leftMouse ? 1 : 3);
                Thread.sleep(50);
                connection.sendMouseDown(cursor_x, cursor_y, activity.leftMouse ? 1 : 3);
                Thread.sleep(50);
                connection.sendMouseUp(cursor_x, cursor_y, activity.leftMouse ? 1 : 3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The right button is one-shot: after a double tap the mode goes back to left and the
            // modifier display is refreshed.
            if (!activity.leftMouse) { activity.leftMouse = true; activity.updateModifierKeys(); }
            return true;
        }
        public void onLongPress(MotionEvent e) {
            dragging = true; invalidate();
            // In direct mode the finger drags the cursor, so the scroll view must not take the moves.
            if (directCursor) scrollView.setScrollEnabled(false);
            super.onLongPress(e);
        }
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    });

    /**
     * A single click: down, a 100 ms pause, then up at the current cursor, which also starts the
     * ring animation. When disableHyperVMouse is set it only shows a message.
     */
    private void sendClick() {
        if (activity.disableHyperVMouse) {
            activity.showMessage("The mouse is available in Remote Desktop session when integration services are installed on the guest operating system.");
            return;
        }
        lastClickTime = System.currentTimeMillis();
        invalidate();
        connection.sendMouseDown(cursor_x, cursor_y, activity.leftMouse ? 1 : 3);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        connection.sendMouseUp(cursor_x, cursor_y, activity.leftMouse ? 1 : 3);
        if (!activity.leftMouse) {
            activity.leftMouse = true;
            activity.updateModifierKeys();
        }
    }
    public RemoteDesktopScreenView(Context context) {
        super(context);
        init();
    }
    public RemoteDesktopScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public RemoteDesktopScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The ring is a semi-transparent black stroke 20 pixels wide. directCursor is read only here,
     * so a changed setting takes effect only in a new view.
     */
    private void init() {
        animateCirclePaint.setStrokeWidth(20);
        animateCirclePaint.setColor(0x4c000000);
        animateCirclePaint.setStyle(Paint.Style.STROKE);
        directCursor = LocalSettings.getBoolean("cursorMovement", false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The desktop is drawn through the scale matrix, but the cursor and overlays are drawn
        // afterwards without it, so they keep their native size at scaled positions.
        canvas.save();
        canvas.concat(scaleMatrix);
        if (bitmapBuffer != null) {
            canvas.drawBitmap(bitmapBuffer, 0, 0, paint);
        }
        canvas.restore();

        int draw_x = (int)(cursor_x * scaleFactor);
        int draw_y = (int)(cursor_y * scaleFactor);
        if (directCursor ) {
            canvas.drawBitmap(cursor, draw_x, draw_y, paint);
        } else {
            // In relative mode the image is shifted by 5 and 4 scaled pixels, so the shift grows
            // with zoom.
            canvas.drawBitmap(cursor, draw_x - 5 * scaleFactor, draw_y - 4 * scaleFactor, paint);
        }

        if (dragging) {
            canvas.drawBitmap(ring_drag, draw_x-ring_drag_half_width,draw_y-ring_drag_half_height, paint);
        }
        float clickAnimationMS = System.currentTimeMillis() - lastClickTime;
        if (clickAnimationMS < CLICK_ANIMATE_LENGTH) {
            // The radius shrinks linearly: 100 ms after a click it is (500-100)*200/500 = 160. The
            // invalidate keeps frames coming until the animation ends.
            canvas.drawCircle(draw_x,draw_y, (float) (CLICK_ANIMATE_LENGTH - clickAnimationMS) * 200.f/CLICK_ANIMATE_LENGTH, animateCirclePaint);
            invalidate();
        }
    }

    /**
     * Ignores the measure specs; a 1920x1080 desktop at scale 0.5 measures 960x540.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int)(width*scaleFactor), (int)(height*scaleFactor));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("X: " + event.getX());
        System.out.println("Y: " + event.getY());
        System.out.println("Scale: " + scaleFactor);

        // Two pointers mean a pinch, so the scroll view must stop scrolling and the cursor must
        // not move.
        if (event.getPointerCount() == 2) {
            // Stays set until a later ACTION_DOWN clears it.
            scaling = true;
            scrollView.setScrollEnabled(false);
        } else if (directCursor) {
            last_x = event.getX();
            last_y = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Touch coordinates are in the scaled view, so dividing by scaleFactor gives
                // desktop pixels: x 300 at scale 1.5 gives 200.
                cursor_x = (int) (event.getX() / scaleFactor);
                cursor_y = (int) (event.getY() / scaleFactor);
                scrollView.setScrollEnabled(true);
                scaling = false;
            }
            // A long-press drag ends on lift; performClick sends the button up.
            if (event.getAction() == MotionEvent.ACTION_UP && dragging) {
                dragging=false;
                performClick();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE && !scaling) {
                // While dragging the cursor follows the finger; otherwise it stays where
                // ACTION_DOWN put it. Moves send button down while dragging and button up otherwise.
                if (dragging) {
                    cursor_x = (int) (event.getX() / scaleFactor);
                    cursor_y = (int) (event.getY() / scaleFactor);
                    invalidate();
                    connection.sendMouseDown(cursor_x, cursor_y,
                            activity.leftMouse ? 1 : 3);
                } else {
                    connection.sendMouseUp(cursor_x, cursor_y,
                            activity.leftMouse ? 1 : 3);
                }
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                last_x = event.getX(); last_y = event.getY();
                scaling = false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && !scaling) {
                if (dragging) {
                    dragging = false;
                    performClick();
                }
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE && !scaling) {
                float diff_x = event.getX() - last_x;
                float diff_y = event.getY() - last_y;
                // The delta is in view pixels and is not divided by scaleFactor, so at scale 2 a
                // 10-pixel swipe moves the on-screen cursor 20 pixels. The compound assignment
                // truncates into the int, so a 0.7-pixel delta leaves the cursor unchanged while
                // last_x still moves on.
                cursor_x += diff_x;
                cursor_y += diff_y;
                last_x = event.getX(); last_y = event.getY();
                // Clamps the cursor to 0..width and 0..height inclusive.
                cursor_x = Math.max(0,cursor_x);
                cursor_y = Math.max(0,cursor_y);
                cursor_x = Math.min(cursor_x, width);
                cursor_y = Math.min(cursor_y, height);
                invalidate();
                if (dragging) {
                    connection.sendMouseDown(cursor_x, cursor_y, activity.leftMouse ? 1 : 3);
                } else {
                    connection.sendMouseUp(cursor_x, cursor_y, activity.leftMouse ? 1 : 3);
                }
                scrollCursorVisible();
            }
        }
        // Both detectors get every event; the scale detector runs first, and either one handling
        // it marks the event handled.
        boolean scaleHandled = scaleGestureDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) | scaleHandled;
    }
    /**
     * Sends the button up at the cursor, which ends a drag whose moves sent button down.
     */
    public boolean performClick() {
        connection.sendMouseUp(cursor_x, cursor_y, activity.leftMouse ? 1 : 3);
        invalidate();
        return super.performClick();
    }

    /**
     * Scrolls just far enough that the scaled cursor stays scrollPadding inside each edge. With
     * scroll 0, a view width of 1000, padding 32 and draw_x 990, which is past 968, the new scroll
     * x is 990-1000+32 = 22.
     */
    public void scrollCursorVisible() {
        int new_scroll_x = scrollView.getScrollX();
        int new_scroll_y = scrollView.getScrollY();
        int draw_x = (int)(cursor_x * scaleFactor);
        if (draw_x < new_scroll_x+scrollPadding) {
            new_scroll_x = Math.max(draw_x-scrollPadding,0);
        } else if (draw_x > new_scroll_x+scrollView.getWidth()-scrollPadding) {
            new_scroll_x = draw_x-scrollView.getWidth()+scrollPadding;
        }
        int draw_y = (int)(cursor_y * scaleFactor);
        if (draw_y < new_scroll_y+scrollPadding) {
            new_scroll_y = Math.max(draw_y-scrollPadding,0);
        } else if (draw_y > new_scroll_y+scrollView.getHeight()-scrollPadding) {
            new_scroll_y = draw_y-scrollView.getHeight()+scrollPadding;
        }
        int dif_x = scrollView.getScrollX()-new_scroll_x;
        int dif_y = scrollView.getScrollY()-new_scroll_y;
        if (dif_x != 0 || dif_y != 0) {
            scrollView.scrollTo(new_scroll_x, new_scroll_y);
            // Touch coordinates are relative to the scrolled content, so after a scroll the same
            // finger position reads differently; shifting last_x by the scroll amount keeps the
            // scroll from counting as finger motion. The shift is applied only when the scroll
            // view reached the requested offset.
            if (scrollView.getScrollX() == new_scroll_x) last_x -= (float) dif_x;
            if (scrollView.getScrollY() == new_scroll_y) last_y -= (float) dif_y;
        }
    }

    /**
     * Sets the fit-to-screen zoom directly, without the cap of 4 and without adjusting the scroll
     * position.
     */
    public void zoomFit() {
        float minZoom = Math.min((float) scrollView.getHeight() / (float) height, (float) scrollView.getWidth() / (float) width);
        scaleFactor = minZoom;
        scaleMatrix.setScale(scaleFactor, scaleFactor);
        requestLayout();
    }
}
