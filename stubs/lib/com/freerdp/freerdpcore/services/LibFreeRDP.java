// Stands for FreeRDP's Java API (com.freerdp.freerdpcore, a native library no registry serves): each session is a desktop of its own
// that draws what it is sent (keys as marks along the top, clicks as dots); the RDP protocol itself is not spoken.
package com.freerdp.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import com.freerdp.freerdpcore.domain.BookmarkBase;
import com.freerdp.freerdpcore.domain.ManualBookmark;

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
        int OnVerifiyCertificate(String commonName, String subject, String issuer, String fingerprint, boolean hostNameMismatch);
        int OnVerifyChangedCertificate(String commonName, String subject, String issuer, String fingerprint, String oldSubject, String oldIssuer, String oldFingerprint);
        void OnGraphicsUpdate(int x, int y, int width, int height);
        void OnGraphicsResize(int width, int height, int bpp);
        void OnRemoteClipboardChanged(String data);
    }

    private static final int PTRFLAGS_DOWN = 0x8000;
    private static final int DESKTOP = 0xFF1E5A96, TASKBAR = 0xFF202020, MARK = 8;

    private static class Session {
        BookmarkBase bookmark;
        boolean connected;
        int width, height, keys;
        int[] pixels;
    }

    private static EventListener listener;
    private static final Map<Long, Session> sessions = new HashMap<>();
    private static long nextInstance = 1;

    public static void setEventListener(EventListener l) {
        listener = l;
    }

    private static UIEventListener ui() {
        return listener instanceof UIEventListener ? (UIEventListener) listener : null;
    }

    public static synchronized long newInstance(Context context) {
        long inst = nextInstance++;
        sessions.put(inst, new Session());
        return inst;
    }

    private static synchronized Session session(long inst) {
        return sessions.get(inst);
    }

    public static boolean setConnectionInfo(Context context, long inst, BookmarkBase bookmark) {
        Session s = session(inst);
        if (s == null) return false;
        s.bookmark = bookmark;
        return true;
    }

    public static boolean connect(long inst) {
        Session s = session(inst);
        if (s == null || s.bookmark == null) return false;
        BookmarkBase b = s.bookmark;
        String hostname = b instanceof ManualBookmark ? ((ManualBookmark) b).getHostname() : null;
        if (listener != null) listener.OnPreConnect(inst);

        if (isEmpty(b.getUsername()) || isEmpty(b.getPassword())) {
            StringBuilder user = new StringBuilder(b.getUsername() == null ? "" : b.getUsername());
            StringBuilder domain = new StringBuilder(b.getDomain() == null ? "" : b.getDomain());
            StringBuilder password = new StringBuilder();
            if (ui() != null && ui().OnAuthenticate(user, domain, password)) {
                b.setUsername(user.toString());
                b.setDomain(domain.toString());
                b.setPassword(password.toString());
            }
        }
        if (isEmpty(b.getUsername()) || isEmpty(b.getPassword()) || isEmpty(hostname)) {
            if (listener != null) listener.OnConnectionFailure(inst);
            return false;
        }

        synchronized (s) {
            s.width = b.getScreenSettings().getWidth() > 0 ? b.getScreenSettings().getWidth() : 1024;
            s.height = b.getScreenSettings().getHeight() > 0 ? b.getScreenSettings().getHeight() : 768;
            s.pixels = new int[s.width * s.height];
            int bar = Math.min(s.height, 24);
            for (int i = 0; i < s.pixels.length; i++)
                s.pixels[i] = i >= (s.height - bar) * s.width ? TASKBAR : DESKTOP;
            s.connected = true;
        }
        if (ui() != null) ui().OnSettingsChanged(s.width, s.height, b.getScreenSettings().getColors() > 16 ? 32 : 16);
        if (listener != null) listener.OnConnectionSuccess(inst);
        if (ui() != null) ui().OnGraphicsUpdate(0, 0, s.width, s.height);
        return true;
    }

    public static boolean disconnect(long inst) {
        Session s = session(inst);
        if (s == null || !s.connected) return false;
        if (listener != null) listener.OnDisconnecting(inst);
        s.connected = false;
        synchronized (LibFreeRDP.class) {
            sessions.remove(inst);
        }
        if (listener != null) listener.OnDisconnected(inst);
        return true;
    }

    public static boolean updateGraphics(long inst, Bitmap bitmap, int x, int y, int width, int height) {
        Session s = session(inst);
        if (s == null || s.pixels == null || bitmap == null) return false;
        synchronized (s) {
            x = Math.max(0, x);
            y = Math.max(0, y);
            width = Math.min(width, Math.min(s.width, bitmap.getWidth()) - x);
            height = Math.min(height, Math.min(s.height, bitmap.getHeight()) - y);
            if (width <= 0 || height <= 0) return false;
            bitmap.setPixels(s.pixels, y * s.width + x, s.width, x, y, width, height);
        }
        return true;
    }

    public static boolean sendKeyEvent(long inst, int keycode, boolean down) {
        if (down) markKey(inst, keycode);
        return session(inst) != null;
    }

    public static boolean sendUnicodeKeyEvent(long inst, int keycode) {
        markKey(inst, keycode);
        return session(inst) != null;
    }

    public static boolean sendCursorEvent(long inst, int x, int y, int flags) {
        Session s = session(inst);
        if (s == null || !s.connected) return false;
        if ((flags & PTRFLAGS_DOWN) != 0) fill(inst, s, x - 2, y - 2, 5, 5, 0xFFFFFFFF);
        return true;
    }

    /** Each key pressed leaves a mark along the top of the desktop, coloured by its code. */
    private static void markKey(long inst, int keycode) {
        Session s = session(inst);
        if (s == null || !s.connected) return;
        int perRow = Math.max(1, s.width / MARK);
        int n;
        synchronized (s) {
            n = s.keys++;
        }
        fill(inst, s, (n % perRow) * MARK, (n / perRow) * MARK, MARK - 1, MARK - 1, 0xFF000000 | (keycode * 0x9E3779B1 & 0xFFFFFF));
    }

    private static void fill(long inst, Session s, int x, int y, int w, int h, int color) {
        synchronized (s) {
            int x0 = Math.max(0, x), y0 = Math.max(0, y);
            int x1 = Math.min(s.width, x + w), y1 = Math.min(s.height, y + h);
            if (x1 <= x0 || y1 <= y0) return;
            for (int row = y0; row < y1; row++)
                for (int col = x0; col < x1; col++)
                    s.pixels[row * s.width + col] = color;
            x = x0;
            y = y0;
            w = x1 - x0;
            h = y1 - y0;
        }
        if (ui() != null) ui().OnGraphicsUpdate(x, y, w, h);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
