// Stands for a user starting the app on a device: runs the vendor API stand-in and the app's launcher under Robolectric, logs in, prints the screen's texts and saves a picture of it.
package net.garnelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.garnelia.AppTestBase;
import net.garnelia.MainActivity;
import net.garnelia.R;
import net.garnelia.login.LoginActivity;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (mvn test -Dtest=StartApp): the launcher opens the sign-up welcome, the user
 * logs in with the stand-in's account, and the main screen opens. The texts of each screen are
 * printed, and the main screen is saved as a PNG (-DstartApp.png=path, default
 * target/start-app.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("Vendor API stand-in: " + api.url() + "  user: " + EMAIL + " / " + PASSWORD);
		// The account has one service saved on the server, as another device would have left it.
		synchronized (api) {
			if (api.services.size() == 0) {
				com.google.gson.JsonObject service = new com.google.gson.JsonObject();
				service.addProperty("id", 1);
				service.addProperty("uid", java.util.UUID.randomUUID().toString());
				service.addProperty("type", "SSH");
				service.addProperty("name", "Lab server");
				service.addProperty("hostname", "127.0.0.1");
				service.addProperty("LoginID", api.accounts.get(EMAIL).get("loginId").getAsInt());
				api.services.add(service);
			}
		}

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent welcome = shadowOf(launcher).getNextStartedActivity();
		System.out.println("Launcher opened " + welcome.getComponent().getShortClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(launcher, LoginActivity.class)).setup().get();
		((EditText) login.findViewById(R.id.editEmail)).setText(EMAIL);
		((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
		printScreen("Log-in screen", login);
		login.login(null);
		waitFor("the log-in", login::isFinishing);
		System.out.println("Logged in, token " + LocalSettings.getString("login_token", null));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the licence check", () -> LocalSettings.getDate("expiry", null) != null);
		waitFor("the services list", () -> hasText(main.getWindow().getDecorView(), "Lab server"));
		printScreen("Main screen", main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) printTexts("Dialog", dialog.getWindow().getDecorView());

		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("startApp.png", "target/start-app.png"));
		if (png.getAbsoluteFile().getParentFile() != null) png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}

	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	private static void printScreen(String title, Activity activity) {
		printTexts(title + " (" + activity.getClass().getSimpleName() + ")", activity.getWindow().getDecorView());
	}

	private static void printTexts(String title, View root) {
		System.out.println("== " + title);
		print(root);
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if ((((TextView) view).getInputType() & android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 && text.length() > 0) text = "********";
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) System.out.println("  " + text);
			else if (hint != null && hint.length() > 0) System.out.println("  [" + hint + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
