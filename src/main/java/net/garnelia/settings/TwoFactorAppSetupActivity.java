/*
 * Sets up app-based two-step login. onCreate shows a loading status and runs startLoadToken in the
 * background, which fetches the secret JSON, downloads the QR image from the URL in that JSON and
 * hands both to showTokenUi on the UI thread. showTokenUi shows the image and code, copies the
 * code to the clipboard and keeps it in secret. openAuthenticator puts secret into an otpauth URI,
 * and clickNext passes it to TwoFactorConfirmActivity. secret stays null until the load succeeds.
 */
package net.garnelia.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

public class TwoFactorAppSetupActivity extends BaseActivity {
	private String secret;

	@Override
	public boolean shouldLockOnStart() { return false; }

	public void openAuthenticator(View view)
	{
		PackageManager pm = getPackageManager();

		String login_email = LocalSettings.getString("login_email", null);
		Intent google = new Intent(Intent.ACTION_VIEW,
				Uri.parse("otpauth://totp/toolbox.example:" + login_email + "?secret=" + secret + "&issuer=toolbox.example"));
		List<ResolveInfo> ris = pm.queryIntentActivities(google, PackageManager.MATCH_DEFAULT_ONLY);
		// An empty list means no installed activity handles the otpauth URI, and startActivity
		// would throw ActivityNotFoundException; the dialog offers the store listing instead.
		if (ris.size() > 0)
		{
			startActivity(google);
		}
		else
		{
			showMessage("You do not have an authenticator app installed. Try the google authenticator.", (DialogInterface dialog, int which) -> openStoreListing());
		}
	}

	private void showTokenUi(final JsonObject json, final Bitmap bitmap)
	{
		hideStatus();

		// The same base32 value is copied, shown and stored, so the code the user pastes matches
		// the one clickNext sends.
		ClipData clip = ClipData.newPlainText("simple text", json.get("base32").getAsString());
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(clip);
		ImageView imageView = findViewById(R.id.imageView);
		imageView.setImageBitmap(bitmap);
		setText(R.id.textCode, json.get("base32").getAsString());
		secret = json.get("base32").getAsString();
	}
	private void openStoreListing()
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2")));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_two_factor_app_setup);

		showStatus(getString(R.string.loading), true);

		ITmanUtils.runInBackground(new BaseActivityRunnable(this, 1));
	}

	void startLoadToken() {
		HttpURLConnection conn = null;
		try
		{
			String auth_token = LocalSettings.getString("login_token", null);
			conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/login/twostep?method=app", false);
			conn.setRequestProperty("Authorization", "Bearer " + auth_token);
			// getResponseMessage sends the request and reads the status; an error status then
			// makes getInputStream throw into the catch.
			System.out.println(conn.getResponseMessage());
			InputStream in = conn.getInputStream();
			JsonObject json = JsonParser.parseString(ITmanUtils.readStreamFully(in)).getAsJsonObject();
			in.close();
			conn.disconnect();
			// The first connection is closed and conn is reused for the image, so the finally
			// disconnects whichever connection is current.
			conn = (HttpURLConnection) new URL(json.get("google_auth_qr").getAsString()).openConnection();
			conn.setRequestProperty("Connection", "close");
			conn.setConnectTimeout(1000); // timeout 1 second
			// decodeStream returns null rather than throwing on data it can't decode, and that
			// null bitmap goes on to showTokenUi.
			final Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
			runOnUiThread(new Runnable() {
				public void run() {
					showTokenUi(json, bitmap);
				}
			});
		} catch (Exception e)
		{
			e.printStackTrace();
			runOnUiThread(() -> {
				hideStatus();
				// Confirming the dialog closes the screen, since setup can't continue without the
				// code.
				showMessage("Could not load the authenticator code.", (DialogInterface dialog, int which) -> finish());
			});
		} finally
		{
			if (conn != null) conn.disconnect();
		}
	}

	public void clickNext(View view)
	{
		Intent two = new Intent(this, TwoFactorConfirmActivity.class);
		two.putExtra("secret", secret);
		two.putExtra("method", "app");
		// RESULT_OK from the confirm screen means 2FA is on, and is handed back to the caller.
		launchActivity(two, RESULT_OK, () -> {
			setResult(RESULT_OK);
			finish();
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_back)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
