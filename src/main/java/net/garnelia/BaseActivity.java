package net.garnelia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.garnelia.keychain.Keychain;
import net.garnelia.login.LoginActivity;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;
import net.garnelia.utils.PermissionCallback;

/**
 * Base of the app's screens: status and message dialogs that any thread may call, confirm and
 * input dialogs, activities launched with a result callback, view helpers, and the lock that asks
 * for the login again when the app comes back with "Logout on exit" set.
 */
public class BaseActivity extends BaseActivityJson {

	/** Result of an activity launched with launchActivity. */
	public interface OnActivityResult {
		void onActivityResult(int resultCode, Intent data);
	}

	/** Receives the text entered in an input dialog. */
	public interface OneStringOperator {
		void op(String str);
	}

	/** True from onStart until onStop. */
	public boolean running = false;

	private static int nextRequestCode = 1000;
	private final HashMap<Integer, OnActivityResult> resultCallbacks = new HashMap<>();
	private final HashMap<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();

	private ProgressDialog statusDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GarneLiaApp.currentActivity = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		running = true;
		GarneLiaApp.currentActivity = this;
		if (!(getApplication() instanceof GarneLiaApp)) return;
		GarneLiaApp app = (GarneLiaApp) getApplication();
		app.startedActivities++;
		// Coming back to the app (or starting it) with "Logout on exit" set asks for the login.
		if (app.lockPending && shouldLockOnStart() && LocalSettings.getBoolean("lock", false)
				&& LocalSettings.getString("login_token", null) != null)
			startActivity(new Intent(this, LoginActivity.class));
		app.lockPending = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GarneLiaApp.currentActivity = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		running = false;
		if (!(getApplication() instanceof GarneLiaApp)) return;
		GarneLiaApp app = (GarneLiaApp) getApplication();
		app.startedActivities--;
		if (app.startedActivities <= 0 && !isChangingConfigurations()) {
			app.startedActivities = 0;
			app.lockPending = true;
		}
	}

	@Override
	protected void onDestroy() {
		if (statusDialog != null && statusDialog.isShowing())
			statusDialog.dismiss();
		statusDialog = null;
		if (GarneLiaApp.currentActivity == this)
			GarneLiaApp.currentActivity = null;
		super.onDestroy();
	}

	/** Whether this screen asks for the login when the app comes back locked. */
	public boolean shouldLockOnStart() {
		return true;
	}

	/** Home in the action bar goes back. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Threads

	private boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void runOnUiThreadAfterDelay(long delayMillis, Runnable runnable) {
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}

	//----------------------------------------------------------------------------------------------
	// Status

	/** Whether the status shown may be cancelled: such a status stays until the screen's hideStatus. */
	private boolean statusCancelable;

	public void showStatus(String status) {
		showStatus(status, false);
	}

	/** Shows a progress dialog with the text; a cancelable one calls onCancelStatus when cancelled. */
	public void showStatus(final String status, final boolean cancelable) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()) return;
				if (statusDialog == null) {
					statusDialog = new ProgressDialog(BaseActivity.this);
					statusDialog.setIndeterminate(true);
				}
				statusDialog.setMessage(status);
				statusDialog.setCancelable(cancelable);
				statusCancelable = cancelable;
				statusDialog.setCanceledOnTouchOutside(false);
				statusDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						onCancelStatus();
					}
				});
				if (!statusDialog.isShowing())
					statusDialog.show();
			}
		});
	}

	public void hideStatus() {
		// the status ends: a log-in with the handed keychain item succeeded
		Keychain.handedOut.remove(this);
		runOnUiThread(new Runnable() {
			public void run() {
				if (statusDialog != null && statusDialog.isShowing())
					statusDialog.dismiss();
			}
		});
	}

	public boolean isShowingStatus() {
		return statusDialog != null && statusDialog.isShowing();
	}

	/** The user cancelled the status dialog: the screen closes. */
	public void onCancelStatus() {
		finish();
	}

	public void showProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				View progressBar = findViewById(R.id.progressBar);
				if (progressBar != null) {
					if (progressBar instanceof ProgressBar) ((ProgressBar) progressBar).setIndeterminate(true);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void showProgressBar(final int percent) {
		runOnUiThread(new Runnable() {
			public void run() {
				View progressBar = findViewById(R.id.progressBar);
				if (progressBar instanceof ProgressBar) {
					((ProgressBar) progressBar).setIndeterminate(false);
					((ProgressBar) progressBar).setProgress(percent);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** Hides the progress bar and ends a status the user cannot cancel, which screens also close with it. */
	public void hideProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				View progressBar = findViewById(R.id.progressBar);
				if (progressBar != null) progressBar.setVisibility(View.GONE);
				if (!statusCancelable && statusDialog != null && statusDialog.isShowing()) statusDialog.dismiss();
			}
		});
	}

	/** Shows or stops the pull-to-refresh indicator of the screen's swipeLayout. */
	public void setRefreshing(final boolean refreshing) {
		runOnUiThread(new Runnable() {
			public void run() {
				View layout = findViewById(R.id.swipeLayout);
				if (layout instanceof SwipeRefreshLayout)
					((SwipeRefreshLayout) layout).setRefreshing(refreshing);
			}
		});
	}

	//----------------------------------------------------------------------------------------------
	// Messages

	private static String messageOf(Object message) {
		if (message instanceof Throwable) {
			Throwable t = (Throwable) message;
			return GarneLiaApp.getAppContext().getString(R.string.error, t.getMessage() != null ? t.getMessage() : t.toString());
		}
		return String.valueOf(message);
	}

	public void showMessage(String message) {
		showMessage(message, (DialogInterface.OnClickListener) null);
	}

	public void showMessage(Object message) {
		showMessage(messageOf(message));
	}

	/** Shows the message; the runnable runs when the user closes it. */
	public void showMessage(String message, final Runnable onClose) {
		showMessage(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (onClose != null) onClose.run();
			}
		});
	}

	public void showMessage(Object message, Runnable onClose) {
		showMessage(messageOf(message), onClose);
	}

	public void showMessage(final String message, final DialogInterface.OnClickListener listener) {
		// a message after the screen was handed its keychain item, before the status ended, tells of a failed log-in
		Keychain.handedOut.replace(this, Boolean.TRUE);
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()) return;
				// the message ends whatever the status told of
				if (statusDialog != null && statusDialog.isShowing()) statusDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this)
						.setMessage(message)
						.setPositiveButton("OK", listener);
				if (listener != null) {
					builder.setCancelable(false);
				}
				builder.show();
			}
		});
	}

	public void showMessageAndFinish(String message) {
		showMessage(message, new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	public void showMessageAndFinish(Object message) {
		showMessageAndFinish(messageOf(message));
	}

	public void confirm(String message, Runnable yes) {
		confirm(message, "YES", "NO", yes, null);
	}

	public void confirm(String message, Runnable yes, Runnable no) {
		confirm(message, "YES", "NO", yes, no);
	}

	public void confirm(String message, String yesLabel, String noLabel, Runnable yes) {
		confirm(message, yesLabel, noLabel, yes, null);
	}

	/** Asks the question; yes or no runs by the button pressed (no also on cancel). */
	public void confirm(final String message, final String yesLabel, final String noLabel, final Runnable yes, final Runnable no) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()) {
					if (no != null) no.run();
					return;
				}
				new AlertDialog.Builder(BaseActivity.this)
						.setMessage(message)
						.setPositiveButton(yesLabel, (dialog, which) -> { if (yes != null) yes.run(); })
						.setNegativeButton(noLabel, (dialog, which) -> { if (no != null) no.run(); })
						.setOnCancelListener(dialog -> { if (no != null) no.run(); })
						.show();
			}
		});
	}

	/** Asks the question from a background thread and waits for the answer. */
	public boolean confirmBlocking(String message) {
		final boolean[] answer = new boolean[1];
		final CountDownLatch latch = new CountDownLatch(1);
		confirm(message, () -> { answer[0] = true; latch.countDown(); }, latch::countDown);
		try {
			latch.await();
		} catch (InterruptedException e) {
			return false;
		}
		return answer[0];
	}

	/**
	 * Accepts an SSH host key that matches the one stored for the host ("knownhost_<host>:<port>",
	 * the hex of the whole key, as SSHConnection keeps it); else asks the user and stores it when
	 * accepted. Blocks, so it must run off the main thread.
	 */
	public boolean acceptKey(String host, int port, String algorithm, byte[] hostKey) {
		String name = "knownhost_" + host + ":" + port;
		StringBuilder fingerprint = new StringBuilder();
		for (int i = 0; i < hostKey.length; i++)
			fingerprint.append(i == 0 ? "" : ":").append(Integer.toString(hostKey[i] & 0xff, 16));
		String known = LocalSettings.getString(name, null);
		if (fingerprint.toString().equals(known)) return true;
		String question = known == null
				? "The authenticity of host '" + host + "' can't be established.\n" + algorithm + " " + fingerprint + "\nDo you want to continue connecting?"
				: "WARNING: the host key of '" + host + "' has changed!\n" + algorithm + " " + fingerprint + "\nDo you want to trust the new key?";
		if (!confirmBlocking(question)) return false;
		LocalSettings.setString(name, fingerprint.toString());
		return true;
	}

	/**
	 * Asks for a line of text and waits for it; must not run on the main thread. Null when the
	 * dialog was cancelled.
	 */
	public String inputDialog(final String message, final boolean cancelable, final boolean password, final String defaultText, final int inputType) {
		final String[] result = new String[1];
		final CountDownLatch latch = new CountDownLatch(1);
		runOnUiThread(new Runnable() {
			public void run() {
				final EditText editText = new EditText(BaseActivity.this);
				int type = InputType.TYPE_CLASS_TEXT | inputType;
				if (password) type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
				editText.setInputType(type);
				if (defaultText != null) editText.setText(defaultText);
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this)
						.setMessage(message)
						.setView(editText)
						.setCancelable(cancelable)
						.setPositiveButton("OK", (dialog, which) -> {
							result[0] = editText.getText().toString();
							latch.countDown();
						})
						.setOnCancelListener(dialog -> latch.countDown());
				if (cancelable)
					builder.setNegativeButton("CANCEL", (dialog, which) -> latch.countDown());
				builder.show();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			return null;
		}
		return result[0];
	}

	/** Asks for a line of text; the operator gets it when the user presses OK. */
	public void inputDialog(final String title, final String hint, final OneStringOperator operator) {
		runOnUiThread(new Runnable() {
			public void run() {
				final EditText editText = new EditText(BaseActivity.this);
				editText.setHint(hint);
				editText.setSingleLine(true);
				new AlertDialog.Builder(BaseActivity.this)
						.setTitle(title)
						.setView(editText)
						.setPositiveButton("OK", (dialog, which) -> operator.op(editText.getText().toString()))
						.setNegativeButton("CANCEL", null)
						.show();
			}
		});
	}

	//----------------------------------------------------------------------------------------------
	// Activities

	public void launchActivity(Intent intent) {
		launchActivity(intent, (OnActivityResult) null);
	}

	/** Launches the activity; when it finishes with the given result code, this screen finishes with that result too. */
	public void launchActivity(Intent intent, final int resultCode) {
		launchActivity(intent, new OnActivityResult() {
			public void onActivityResult(int code, Intent data) {
				if (code == resultCode) {
					setResult(code, data);
					finish();
				}
			}
		});
	}

	/** Runs the runnable when the launched activity finishes with the given result code. */
	public void launchActivity(Intent intent, final int resultCode, final Runnable runnable) {
		launchActivity(intent, new OnActivityResult() {
			public void onActivityResult(int code, Intent data) {
				if (code == resultCode && runnable != null) runnable.run();
			}
		});
	}

	public void launchActivity(Intent intent, int requestCode, OnActivityResult callback) {
		launchActivity(intent, callback);
	}

	/** The callback gets the result of the launched activity, whatever it is. */
	public void launchActivity(final Intent intent, final OnActivityResult callback) {
		runOnUiThread(new Runnable() {
			public void run() {
				int requestCode = nextRequestCode++;
				if (callback != null) resultCallbacks.put(requestCode, callback);
				startActivityForResult(intent, requestCode);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		OnActivityResult callback = resultCallbacks.remove(requestCode);
		if (callback != null) callback.onActivityResult(resultCode, data);
	}

	/** Runs the callback once the permission is granted, asking the user if needed. */
	public void requestPermission(String permission, PermissionCallback callback) {
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			callback.onSuccess();
			return;
		}
		int requestCode = nextRequestCode++ & 0xff;
		permissionCallbacks.put(requestCode, callback);
		ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionCallback callback = permissionCallbacks.remove(requestCode);
		if (callback != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			callback.onSuccess();
	}

	//----------------------------------------------------------------------------------------------
	// Views

	/** Sets the text of the TextView with the id, on the main thread; text in bold, italic or underline tags is shown so. */
	public void setText(final int id, final String text) {
		if (isMainThread()) {
			TextView view = findViewById(id);
			if (view != null) view.setText(text != null && text.matches("(?is).*<([biu])>.*</\\1>.*") ? HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY) : text);
		} else {
			runOnUiThread(() -> setText(id, text));
		}
	}

	public void setTextIfNotJsonNull(JsonObject object, String key, int id) {
		if (notJsonNull(object, key))
			setText(id, object.get(key).getAsString());
	}

	public String getViewText(int id) {
		TextView view = findViewById(id);
		return view == null ? "" : view.getText().toString();
	}

	public static boolean notJsonNull(JsonObject object, String key) {
		return ITmanUtils.notJsonNull(object, key);
	}

	public String getClipboardContents() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return "";
		CharSequence text = clip.getItemAt(0).coerceToText(this);
		return text == null ? "" : text.toString();
	}

	/** Selects the position in the Spinner with the id. */
	public void setSelection(int id, int position) {
		((Spinner) findViewById(id)).setSelection(position);
	}

	public void addSpinnerItems(int id, String[] items, int selection) {
		addSpinnerItems((Spinner) findViewById(id), items, selection);
	}

	public void addSpinnerItems(int id, List<String> items, int selection) {
		addSpinnerItems((Spinner) findViewById(id), items.toArray(new String[0]), selection);
	}

	public void addSpinnerItems(Spinner spinner, List<String> items, int selection) {
		addSpinnerItems(spinner, items.toArray(new String[0]), selection);
	}

	/** Fills the spinner with the items and selects the one at the position (if it exists). */
	public void addSpinnerItems(final Spinner spinner, final String[] items, final int selection) {
		if (!isMainThread()) {
			runOnUiThread(() -> addSpinnerItems(spinner, items, selection));
			return;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (selection >= 0 && selection < items.length)
			spinner.setSelection(selection);
	}

	/** Gives a list inside a scroll view the height of all its rows. */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) return;
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
