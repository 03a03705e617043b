package net.garnelia.redfish;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.garnelia.utils.LocalSettings;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test plumbing shared by the board tests: waiting on the main looper, the login dialog, a paid tier. */
public final class BoardTestSupport {
    private BoardTestSupport() {
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Android's HttpURLConnection takes PATCH; the JVM's refuses it unless it is in its method list. */
    public static void allowPatch() throws Exception {
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        String[] current = (String[]) unsafe.getObject(base, offset);
        if (Arrays.asList(current).contains("PATCH")) return;
        // Changed in place, since a compiled setRequestMethod may hold the array itself: TRACE, which
        // nothing here sends, gives way to PATCH.
        current[Arrays.asList(current).indexOf("TRACE")] = "PATCH";
    }

    /** A subscribed account of the given tier (test code alone grants it). */
    public static void paidTier(int tier) {
        LocalSettings.setDate("expiry", new Date(System.currentTimeMillis() + 86400000L));
        LocalSettings.setInt("tier", tier);
    }

    /** The showing alert whose content holds at least two text fields (the login form). */
    private static AlertDialog loginAlert(List<EditText> edits) {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (!(d instanceof AlertDialog) || d instanceof ProgressDialog || !d.isShowing()) continue;
            edits.clear();
            collect(d.getWindow().getDecorView(), edits);
            if (edits.size() >= 2) return (AlertDialog) d;
        }
        return null;
    }

    /** The newest alert that is showing, other than the status (progress) dialog. */
    public static AlertDialog showingAlert() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    /** Fills the keychain's login dialog by hand and presses OK. */
    public static void typeLogin(String login, String password) {
        List<EditText> edits = new ArrayList<>();
        waitFor("login dialog", () -> loginAlert(edits) != null);
        AlertDialog dialog = loginAlert(edits);
        edits.get(0).setText(login);
        edits.get(1).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the alert that is showing and gives back its message. */
    public static String confirmShowing() {
        waitFor("confirmation", () -> showingAlert() != null);
        AlertDialog dialog = showingAlert();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
