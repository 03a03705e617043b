// Stands for FreeRDP's Java API (com.freerdp.freerdpcore.services.LibFreeRDP; no registry serves it): the calls that the
// app makes, backed by the JNI bridge stubs/native/libfreerdp (libfreerdp-jni) onto Debian's libfreerdp 2, which speaks
// RDP to the server. Each session runs on a native thread of its own, from which the bridge calls the On* methods below.
package com.freerdp.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Map;

import com.freerdp.freerdpcore.domain.BookmarkBase;

public class LibFreeRDP {
    public interface EventListener {
        void OnPreConnect(long instance);
        void OnConnectionSuccess(long instance);
        void OnConnectionFailure(long instance);
        void OnDisconnecting(long instance);
        void OnDisconnected(long instance);
    }

    public interface UIEventListener {
        void OnSettingsChanged(int width, int height, int bpp);
        boolean OnAuthenticate(StringBuilder username, StringBuilder domain, StringBuilder password);
        boolean OnGatewayAuthenticate(StringBuilder username, StringBuilder domain, StringBuilder password);
        void OnGraphicsUpdate(int x, int y, int width, int height);
        void OnGraphicsResize(int width, int height, int bpp);
    }

    private static EventListener listener;

    public static void setEventListener(EventListener l) {
        listener = l;
    }

    private static UIEventListener ui() {
        return listener instanceof UIEventListener ? (UIEventListener) listener : null;
    }

    public static long newInstance(Context context) {
        System.loadLibrary("freerdp-jni");
        return freerdpNew();
    }

    public static boolean setConnectionInfo(Context context, long inst, BookmarkBase bookmark) {
        boolean ok = true;
        for (Map.Entry<String, String> e : bookmark.settings().entrySet())
            if (e.getValue() != null) ok &= setSetting(inst, e.getKey(), e.getValue());
        return ok;
    }

    public static native boolean connect(long inst);

    public static native boolean disconnect(long inst);

    public static boolean updateGraphics(long inst, Bitmap bitmap, int x, int y, int width, int height) {
        x = Math.max(0, x);
        y = Math.max(0, y);
        width = Math.min(width, bitmap.getWidth() - x);
        height = Math.min(height, bitmap.getHeight() - y);
        if (width <= 0 || height <= 0) return false;
        int[] pixels = new int[width * height];
        if (!copyPixels(inst, pixels, x, y, width, height)) return false;
        bitmap.setPixels(pixels, 0, width, x, y, width, height);
        return true;
    }

    public static native boolean sendKeyEvent(long inst, int keycode, boolean down);

    public static native boolean sendUnicodeKeyEvent(long inst, int keycode);

    public static native boolean sendCursorEvent(long inst, int x, int y, int flags);

    private static native long freerdpNew();

    private static native boolean setSetting(long inst, String name, String value);

    private static native boolean copyPixels(long inst, int[] pixels, int x, int y, int width, int height);

    // called by the bridge, on the session's thread

    private static void OnPreConnect(long inst) {
        if (listener != null) listener.OnPreConnect(inst);
    }

    private static void OnConnectionSuccess(long inst) {
        if (listener != null) listener.OnConnectionSuccess(inst);
    }

    private static void OnConnectionFailure(long inst) {
        if (listener != null) listener.OnConnectionFailure(inst);
    }

    private static void OnDisconnecting(long inst) {
        if (listener != null) listener.OnDisconnecting(inst);
    }

    private static void OnDisconnected(long inst) {
        if (listener != null) listener.OnDisconnected(inst);
    }

    private static void OnSettingsChanged(long inst, int width, int height, int bpp) {
        if (ui() != null) ui().OnSettingsChanged(width, height, bpp);
    }

    private static void OnGraphicsResize(long inst, int width, int height, int bpp) {
        if (ui() != null) ui().OnGraphicsResize(width, height, bpp);
    }

    private static void OnGraphicsUpdate(long inst, int x, int y, int width, int height) {
        if (ui() != null) ui().OnGraphicsUpdate(x, y, width, height);
    }

    /** The user name, domain and password that the app gives when FreeRDP lacks them, or null. */
    private static String[] OnAuthenticate(long inst, String username, String domain, boolean gateway) {
        StringBuilder user = new StringBuilder(username), dom = new StringBuilder(domain), password = new StringBuilder();
        UIEventListener ui = ui();
        if (ui == null || !(gateway ? ui.OnGatewayAuthenticate(user, dom, password) : ui.OnAuthenticate(user, dom, password))) return null;
        return new String[] {user.toString(), dom.toString(), password.toString()};
    }
}
