/*
 * Runs an interactive terminal session for the server described by the ServerInfo passed in the
 * launching intent. connect builds a Windows, SSH or Telnet connection from it and wires that
 * connection to the VT100TextView that shows output. Hardware key events arrive through
 * dispatchKeyEvent, and on-screen keys through the KeyboardView listener. Both reach sendText for
 * printable text or handleKeyCode for special keys, which write bytes to the connection or swap
 * the layout shown in the single KeyboardView. Modifier flags are shared fields: sendText consumes
 * them and updateKeyStates mirrors them onto key highlights, so all five keyboards built in
 * onCreate must exist before any key is handled.
 */
package com.lorlara.garnelia.terminal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.freerdp.freerdpcore.presentation.ScrollView2D;
import com.google.gson.JsonObject;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.keychain.KeychainHelper;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.KeyboardLayout;
import com.lorlara.garnelia.windows.connection.WindowsConnection;

/**
 * Teardown is spread out: finish always queues a background disconnect, and closeSession and
 * onStop queue their own runnables besides.
 */
public class TerminalActivity extends BaseActivity {

	ServerInfo serverInfo = null;
	Connection connection;
	EditText inputField;
	VT100TextView vt100TextView;
	KeyboardView keyboardView;

	Keyboard terminalKeyboard;
	Keyboard qwertyKeyboard;
	Keyboard extrasKeyboard;
	Keyboard numbersKeyboard;
	Keyboard symbolsKeyboard;

	/**
	 * Compared by identity against the layout fields in handleKeyCode, so it must always point at
	 * the same object stored in one of them.
	 */
	Keyboard currentKeyboard;

	JsonObject credentials;

	private boolean ctrlOn = false;

	private boolean metaOn = false;
	/**
	 * With stickyShift set, sendText leaves shiftPending true after a character, so shift stays
	 * on; otherwise it is cleared after one character.
	 */
	boolean shiftPending = false;
	private boolean altOn = false;
	boolean stickyShift = false;
	boolean shiftLatched = false;
	
	boolean debugEnabled = false;
	
	/**
	 * Skipped on BlackBerry devices; elsewhere it gives a 5 ms buzz as key feedback.
	 */
	final void vibrateKey() {
		if(AppUtils.isBlackBerry())
			return;
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(5);
	}

	public void handleKeyCode(int keyCode)
    {
		// Disconnect confirmation is checked before the null checks, so it works even before a
		// connection exists.
		if(keyCode == -1)
		{
			confirmDisconnect();
		}
		else if (connection != null && keyboardView != null) {
			// Negative codes switch layouts. Each switch rebuilds the layout at the view's current
			// width and height, sets it, reapplies modifier highlights and requests a new layout.
			if (keyCode == -7) {
				// Show the extras keyboard
				if (!AppUtils.hasHardwareKeyboard() || currentKeyboard != terminalKeyboard) {

					extrasKeyboard = new KeyboardLayout(this, R.xml.keyboard_extras, 0, keyboardView.getWidth(), keyboardView.getHeight());
					currentKeyboard = extrasKeyboard;

					keyboardView.setKeyboard(currentKeyboard);

					updateKeyStates();

					keyboardView.requestLayout();
				} else {
					extrasKeyboard = new KeyboardLayout(this, R.xml.keyboard_extras, 0, keyboardView.getWidth(), keyboardView.getHeight());
					currentKeyboard = extrasKeyboard;

					keyboardView.setKeyboard(currentKeyboard);

					updateKeyStates();

					keyboardView.requestLayout();

					scheduleLayoutRefresh();
				}
			} else if (keyCode == -8) {
				// Hide the on-screen keyboard, or return to the terminal keyboard
				if (!AppUtils.hasHardwareKeyboard()) {
					// With no hardware keyboard, the whole keyboard is hidden and the show button
					// takes its place; unhideKeyboard reverses this.
					keyboardView.setVisibility(View.GONE);

					findViewById(R.id.buttonShowKeyboard).setVisibility(View.VISIBLE);

					scheduleLayoutRefresh();

					return;
				}

				if (AppUtils.isPassport())
					terminalKeyboard = new KeyboardLayout(this, R.xml.keyboard_terminal_passport, 0, keyboardView.getWidth(), keyboardView.getHeight());
				else
					terminalKeyboard = new KeyboardLayout(this, R.xml.keyboard_terminal, 0, keyboardView.getWidth(), keyboardView.getHeight());

				currentKeyboard = terminalKeyboard;

				keyboardView.setKeyboard(currentKeyboard);

				updateKeyStates();

				keyboardView.requestLayout();

				scheduleLayoutRefresh();
			} else if (keyCode == -14) {
				// Switch back to the main keyboard
				if (AppUtils.hasHardwareKeyboard()) {
					if (AppUtils.isPassport())
						terminalKeyboard = new KeyboardLayout(this, R.xml.keyboard_terminal_passport, 0, keyboardView.getWidth(), keyboardView.getHeight());
					else
						terminalKeyboard = new KeyboardLayout(this, R.xml.keyboard_terminal, 0, keyboardView.getWidth(), keyboardView.getHeight());

					currentKeyboard = terminalKeyboard;
				} else {
					qwertyKeyboard = new KeyboardLayout(this, R.xml.keyboard_qwerty, 0, keyboardView.getWidth(), keyboardView.getHeight());
					currentKeyboard = qwertyKeyboard;
				}

				keyboardView.setKeyboard(currentKeyboard);

				updateKeyStates();

				keyboardView.requestLayout();
			} else if (keyCode == -10) {
				// Show the numbers keyboard
				numbersKeyboard = new KeyboardLayout(this, R.xml.keyboard_numbers, 0, keyboardView.getWidth(), keyboardView.getHeight());
				currentKeyboard = numbersKeyboard;

				keyboardView.setKeyboard(currentKeyboard);

				updateKeyStates();

				keyboardView.requestLayout();
			} else if (keyCode == -35) {
				// Swap number and symbol keys
				if (currentKeyboard == numbersKeyboard) {
					symbolsKeyboard = new KeyboardLayout(this, R.xml.keyboard_symbols, 0, keyboardView.getWidth(), keyboardView.getHeight());
					currentKeyboard = symbolsKeyboard;
				} else {
					numbersKeyboard = new KeyboardLayout(this, R.xml.keyboard_numbers, 0, keyboardView.getWidth(), keyboardView.getHeight());
					currentKeyboard = numbersKeyboard;
				}

				(symbolsKeyboard.getKeys().get(28)).on = true;
				(numbersKeyboard.getKeys().get(28)).on = false;

				keyboardView.setKeyboard(currentKeyboard);

				updateKeyStates();

				keyboardView.requestLayout();
			} else if (keyCode == 67) {
				// Delete key (backspace)
				connection.send(new byte[]{});
			} else if (keyCode == 59) {
				// Shift
				return;
			} else if (keyCode == 113)
			{
				// Ctrl
				ctrlOn = !ctrlOn;
				
				updateKeyStates();
			}
			else if (keyCode == 57)
			{
				// Alt
				altOn = !altOn;
				
				updateKeyStates();
			}
			else if (keyCode == 117)
			{
				// Meta
				metaOn = !metaOn;
				
				updateKeyStates();
			}
			else if (keyCode == 112) {
				// Forward delete
				connection.send(new byte[]{});
			} else if (keyCode == 122) {
				// Home
				connection.send(new byte[]{});

			} else if (keyCode == 123) {
				// End
				connection.send(new byte[]{});
			} else if (keyCode == 92) {
				// Page up
				connection.send(new byte[]{});
			} else if (keyCode == 93) {
				// Page down
				connection.send(new byte[]{});
			} else if (keyCode == 131) {
				// F1
				if (serverInfo != null && serverInfo.has("termType") && serverInfo.getString("termType").toLowerCase().startsWith("")) {
					connection.send(new byte[]{});
				} else {
					connection.send(new byte[]{});
				}
			} else if (keyCode == 132) {
				// F2
				if (serverInfo != null && serverInfo.has("termType") && serverInfo.getString("termType").toLowerCase().startsWith("")) {
					connection.send(new byte[]{});
				} else {
					connection.send(new byte[]{});
				}
			} else if (keyCode == 133) {
				// F3
				if (serverInfo != null && serverInfo.has("termType") && serverInfo.getString("termType").toLowerCase().startsWith("")) {
					connection.send(new byte[]{});
				} else {
					connection.send(new byte[]{});
				}
			} else if (keyCode == 134) {
				// F4
				if (serverInfo != null && serverInfo.has("termType") && serverInfo.getString("termType").toLowerCase().startsWith("")) {
					connection.send(new byte[]{});
				} else {
					connection.send(new byte[]{});
				}
			} else if (keyCode == 135) {
				// F5
				connection.send(new byte[]{});
			} else if (keyCode == 136) {
				// F6
				connection.send(new byte[]{});
			} else if (keyCode == 137) {
				// F7
				connection.send(new byte[]{});
			} else if (keyCode == 138) {
				// F8
				connection.send(new byte[]{});
			} else if (keyCode == 139) {
				// F9
				connection.send(new byte[]{});
			} else if (keyCode == 140) {
				// F10
				connection.send(new byte[]{});
			} else if (keyCode == 141) {
				// F11
				connection.send(new byte[]{});
			} else if (keyCode == 142) {
				// F12
				connection.send(new byte[]{});
			} else if (keyCode == 19) {
				// Up: ESC [ A, or ESC O A in application cursor mode
				connection.send(new byte[]{
						0x1B, (byte) ((!vt100TextView.applicationCursorMode) ? 0x5B : 0x4F), (byte) 0x41,});
			} else if (keyCode == 20) {
				// Down
				connection.send(new byte[]{
						0x1B, (byte) ((!vt100TextView.applicationCursorMode) ? 0x5B : 0x4F), (byte) 0x42,});
			} else if (keyCode == 21) {
				// Left
				connection.send(new byte[]{
						0x1B, (byte) ((!vt100TextView.applicationCursorMode) ? 0x5B : 0x4F), (byte) 0x44,});
			} else if (keyCode == 22) {
				// Right
				connection.send(new byte[]{
						0x1B, (byte) ((!vt100TextView.applicationCursorMode) ? 0x5B : 0x4F), (byte) 0x43,});
			} else if (keyCode == 111) {
				// Escape
				connection.send(new byte[]{});

			} else if (keyCode == 61) {
				// Tab
				connection.send(new byte[]{});
			}
		}
    }

	/**
	 * Turns typed text into bytes. Pending shift first uppercases the whole string. Ctrl then
	 * works on the first character only: subtracting 96 maps lowercase letters to control codes.
	 */
	public void sendText(String text)
	{
		if (text == null || connection == null) return;
		
		if (text.length() > 0)
		{
			if (shiftPending)
			{
				text = text.toUpperCase ();
				
				if (stickyShift)
					shiftLatched = true;
				else
					shiftPending = false;

				updateKeyStates();
			}

			// Example: 'c' is 99, and 99 - 96 = 3, which is Ctrl-C.
			int unicodeChar = text.charAt(0);

			if (ctrlOn)
			{
				// Send controlled key
				unicodeChar -= 96;

				ctrlOn = false;

				updateKeyStates();
			}

			if (metaOn)
			{
				metaOn = false;

				updateKeyStates();
			}

			if (altOn)
			{
				altOn = false;

				updateKeyStates();
			}

			// Since the Ctrl step always changes the value, a Ctrl press sends exactly one byte
			// and drops the rest of the text. Without Ctrl, the full string is sent as UTF-8.
			byte[] data = unicodeChar == text.charAt(0) ? text.getBytes(java.nio.charset.StandardCharsets.UTF_8) : new byte[]{(byte) unicodeChar};

			// A line feed as the first byte is replaced by the server's "token" string when one is
			// set, otherwise by a carriage return.
			if(data[0] == 10) {
				// Newline: send the configured token, or a carriage return
				data = (serverInfo == null ? "\r" : serverInfo.getString("token") == null ? "\r" : serverInfo.getString("token")).getBytes();
			}

			if(data[0] == 127)
			{
				data = new byte[]{};
			}
			connection.send(data);
		}
	}
	
	@Override
	public void closeSession()
	{
		// finish already queues the disconnect cleanup, so this adds the close runnable on top of
		// it, and only when a connection exists.
		finish();

		if (connection != null)
			AppUtils.runInBackground(new CloseRunnable(this));
	}
	
	/**
	 * Every event is consumed by returning true without calling super, so onKeyDown and onKeyUp
	 * are not reached through the normal activity dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		System.out.println("dispatchKeyEvent " + event);
		
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Only a virtual (on-screen navigation) back key asks to disconnect; any other back
			// key is sent as ESC.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0)
			{
				confirmDisconnect();
				
				return true;
			}

			// Control keys
			if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT)
			{
				// Holding left Ctrl sets ctrlOn, so the next character's base value (read with no
				// meta state below) becomes a control code in sendText. Releasing the key clears
				// the flag.
				ctrlOn = true;
			}
			else
			{
				String text = null;

				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				{	
					text = Character.toString((char) 0x1B);
				}
				else if (event.isCtrlPressed() && event.getUnicodeChar(0) != 0)
				{
					text = new String(new byte[]{(byte) event.getUnicodeChar(0)});
				}
				else if (event.getUnicodeChar() == 0)
				{
					handleKeyCode (event.getKeyCode());
					
					return true;
				}
				else
				{
					text = String.valueOf((char) event.getUnicodeChar());
				}
				
				sendText(text);
			}
		}
		else if (event.getAction() == KeyEvent.ACTION_UP)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT)
			{
				ctrlOn = false;
			}

			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);

			// On BlackBerry hardware keyboards, DEL is sent as 0x7F on key release rather than key
			// press.
			if(AppUtils.isBlackBerry())
				if(AppUtils.hasHardwareKeyboard())
				{
					if(event.getKeyCode() == KeyEvent.KEYCODE_DEL)
					{
						connection.send(new byte[] { (byte) 0x7f });
					}
				}
		}

		return true;
	}

	public void postDisconnectCleanup()
	{
		AppUtils.runInBackground(new DisconnectRunnable(this));
	}
	
	@Override
	public void finish()
	{
		// Calling super first starts closing the activity; the background runnable then tears down
		// the connection off the UI thread.
		super.finish ();
		
		postDisconnectCleanup();
	}
	
	public void confirmDisconnect()
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage("Are you sure you want to disconnect?")
			.setPositiveButton("DISCONNECT", new DisconnectClickListener(this) )
			.setNegativeButton("CANCEL", null).show();
		
		// The dialog's buttons exist only after show(), so the colour is applied to the returned
		// dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
	/**
	 * Connection type is chosen from the case-insensitive "type" value. Keychain credentials are
	 * merged in before connecting, and vt100TextView must already be set up by onCreate.
	 */
	public void connect()
	{
		if(serverInfo.getString("type").equalsIgnoreCase("windows"))
		{
			connection = new WindowsConnection(serverInfo);
		}
		else if(serverInfo.getString("type").equalsIgnoreCase("SSH"))
		{
			JsonObject credential = KeychainHelper.getCredentials(serverInfo);

			if(credential != null)
			{
				// Each credential field is copied into serverInfo only when present, so values
				// already stored there are kept otherwise.
				if(credential.get("login") != null) {
					serverInfo.putString("login", credential.get("login").getAsString());
				}
				if(credential.get("password") != null) {
					serverInfo.putString("password", credential.get("password").getAsString());
				}
				if(credential.get("privatekey") != null) {
					serverInfo.putString("privatekey", credential.get("privatekey").getAsString());
				}
			}

			// With no login known, a prompt is shown and no connection is built on this call.
			if(!serverInfo.hasValue("login"))
			{
				promptForLogin();
				return;
			}
			connection = new SshConnection(serverInfo.getString("hostname"), serverInfo.getInt("port"), serverInfo.getStringOrDefault("login", (String) null), serverInfo.getStringOrDefault("password", (String) null), serverInfo.getStringOrDefault("privatekey", (String) null));
		}
		else if(serverInfo.getString("type").equalsIgnoreCase("Telnet"))
		{
			connection = new TelnetConnection(serverInfo.getString("hostname"), serverInfo.getInt("port"));

			JsonObject credential = KeychainHelper.getCredentials(this.serverInfo);

			if(credential != null)
			{
				// Telnet credentials go onto the connection object itself rather than into
				// serverInfo.
				if(credential.get("login") != null)
					((TelnetConnection) connection).login = credential.get("login").getAsString();

				if(credential.get("password") != null)
					((TelnetConnection) connection).password = credential.get("password").getAsString();
			}
		}

		// Shared setup for all types: the connection gets the server settings and a terminal type
		// defaulting to the empty string. The view is linked to the connection, a listener is
		// attached, and the screen is reset before the connect starts in the background.
		connection.serverInfo = serverInfo;

		if(serverInfo.has("termType"))
			connection.termType = serverInfo.getString("termType");
		else
			connection.termType = "";

		vt100TextView.connection = connection;

		connection.setListener(new ConnectCallback(this));

		vt100TextView.reset();

		byte[] data = "Connecting...\r\n".getBytes();
		vt100TextView.write(data, 0, data.length);

		AppUtils.runInBackground(new ConnectRunnable(this));
	}

	public void onConnectionReady()
	{

	}

	public void scheduleLayoutRefresh()
	{
		// Waits 500 ms so views have their new sizes before the layout runnable runs, off the UI
		// thread.
		AppUtils.runInBackgroundDelayed((500), (new LayoutRunnable(this)));
	}
	
	public void promptForLogin()
	{
		// The on-screen keyboard is hidden so it does not cover the credential prompt.
		keyboardView.setVisibility(View.GONE);

		KeychainHelper.promptForCredentials(this, "Enter SSH username:", new String[]{"password", "sshprivatekey"}, new String[]{"login"}, new LoginPromptCallback(this));
	}

	public void scheduleKeyRefresh()
	{
		// Same 500 ms delay as the layout refresh, but the keyboard refresh runs on the UI thread.
		AppUtils.runOnUiThreadDelayed((500), (new KeyboardRefreshRunnable(this)));
	}

	/**
	 * Copies the modifier flags onto the "on" highlight of fixed key indices in every layout
	 * except symbols, then redraws. On the extras, numbers and qwerty layouts, indices 3, 4 and 5
	 * track Ctrl, Meta and Alt. Every layout field must be non-null and hold enough keys.
	 */
	public void updateKeyStates()
	{
		// On Passport devices the terminal layout's key 0 shows shift and key 4 shows Ctrl;
		// elsewhere key 3 shows Ctrl.
		if(AppUtils.isPassport())
			((terminalKeyboard.getKeys().get(0))).on = shiftPending;
		else
			(terminalKeyboard.getKeys().get(3))
					.on = ctrlOn; 
		(extrasKeyboard.getKeys().get(3))
				.on = ctrlOn; 
		(extrasKeyboard.getKeys().get(4))
				.on = metaOn;

		(extrasKeyboard.getKeys().get(5))
				.on = altOn;

		(numbersKeyboard.getKeys().get(3))
				.on = ctrlOn;

		(numbersKeyboard.getKeys().get(4))
				.on = metaOn;

		(numbersKeyboard.getKeys().get(5))
				.on = altOn;

		(qwertyKeyboard.getKeys().get(3))
				.on = ctrlOn;
		 if(AppUtils.isPassport())
			 (terminalKeyboard.getKeys().get(4))
					.on = ctrlOn;

		 (qwertyKeyboard.getKeys().get(4)).on = metaOn;

		(qwertyKeyboard.getKeys().get(5)).on = altOn;

		// The qwerty shift state lights key 27 and changes the case of the labels at indices 8
		// through 26 (19 keys) and 28 through 34 (7 keys). This keeps the labels in line with the
		// uppercasing that sendText applies.
		if (shiftPending)
		{
			(qwertyKeyboard.getKeys().get(27)).on = true;

			for (int i = 8; i < 27; i++)
			{
				(qwertyKeyboard.getKeys().get(i)).label = qwertyKeyboard.getKeys().get(i).label.toString().toUpperCase();
			}

			for (int i = 28; i < 35; i++)
			{
				(qwertyKeyboard.getKeys().get(i)).label = qwertyKeyboard.getKeys().get(i).label.toString().toUpperCase();
			}
		}
		else
		{
			(qwertyKeyboard.getKeys().get(27)).on = false;

			for (int i = 8; i < 27; i++)
			{
				(qwertyKeyboard.getKeys().get(i)).label = qwertyKeyboard.getKeys().get(i).label.toString().toLowerCase();
			}

			for (int i = 28; i < 35; i++)
			{
				(qwertyKeyboard.getKeys().get(i)).label = qwertyKeyboard.getKeys().get(i).label.toString().toLowerCase();
			}
		}
	
		keyboardView.invalidateAllKeys();
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		// A rotation or size change alters the keyboard and terminal dimensions, so both refreshes
		// are queued.
		super.onConfigurationChanged(newConfig);
		
		scheduleKeyRefresh ();
		
		scheduleLayoutRefresh ();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terminal);
		
		// The intent must carry a serializable "serverInfo" extra; every later step reads from it.
		serverInfo = (ServerInfo) getIntent().getSerializableExtra("serverInfo");
		
		vt100TextView = (VT100TextView) findViewById(R.id.textTerminal);

		if (serverInfo.has("termBackgroundColor"))
		{
			// OR-ing in 0xFF000000 forces full opacity. Example: a stored 0x00FF00 becomes
			// 0xFF00FF00, opaque green.
			vt100TextView.backgroundColor = (0xFF000000 | serverInfo.getInt("termBackgroundColor"));
		}
		
		if (serverInfo.has("termForegroundColor"))
		{
			vt100TextView.foregroundColor = (0xFF000000 | serverInfo.getInt("termForegroundColor"));
		}

		if (serverInfo.has("termWidth"))
		{
			// When "termWidth" is present, "termHeight" is read too. Without them the bounds are
			// all zero.
			vt100TextView.terminalBounds = (new Rect(0, 0, serverInfo.getInt("termWidth"), serverInfo.getInt("termHeight")));
		}
		else {
			vt100TextView.terminalBounds = (new Rect(0, 0, 0, 0));
		}

		vt100TextView.scrollView = ((ScrollView2D) findViewById(R.id.scrollView));
		vt100TextView.parentScrollView = ((ScrollView2D) findViewById(R.id.scrollView));

		vt100TextView.scrollView.setBackgroundColor(vt100TextView.backgroundColor);
		
		inputField = (EditText) findViewById(R.id.editText);
		
		// All five layouts are built up front at default size because updateKeyStates touches
		// every one; handleKeyCode later rebuilds them at the view's size.
		terminalKeyboard = (AppUtils.isPassport()) ? new KeyboardLayout(this, R.xml.keyboard_terminal_passport) : new KeyboardLayout(this, R.xml.keyboard_terminal);
		qwertyKeyboard = new KeyboardLayout(this, R.xml.keyboard_qwerty);
		extrasKeyboard = new KeyboardLayout(this, R.xml.keyboard_extras);
		numbersKeyboard = new KeyboardLayout(this, R.xml.keyboard_numbers);
		symbolsKeyboard = new KeyboardLayout(this, R.xml.keyboard_symbols);
		
		(symbolsKeyboard.getKeys().get(28))
				.on = true;
		
		(numbersKeyboard.getKeys().get(28))
				.on = false;
		
		currentKeyboard = (AppUtils.hasHardwareKeyboard()) ? terminalKeyboard : qwertyKeyboard; 

		keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
		
		keyboardView.setKeyboard(currentKeyboard);

		keyboardView.setOnKeyboardActionListener(new KeyboardActionListener(this));

		keyboardView.setPreviewEnabled(false);
		
		// The system soft keyboard is kept hidden because input comes from the custom KeyboardView
		// and hardware keys.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		inputField.setOnTouchListener(new InputTouchListener(this));
		
		inputField.setOnClickListener(new InputClickListener(this));
		
		inputField.setOnFocusChangeListener(new InputFocusListener(this));
		
		inputField.setKeyListener(new InputKeyListener(this));
		
		// Focus on the input field routes typed keys to the listeners set just above.
		inputField.requestFocus();
		
		scheduleKeyRefresh();

		// The startup work is delayed 500 ms on the UI thread, presumably until the views have
		// been laid out.
		AppUtils.runOnUiThreadDelayed((500), (new StartupRunnable(this)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.terminal, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id)
		{
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Leaving through the Up button goes through finish, which also queues disconnect
			// cleanup.
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStop()
	{
		// The stop runnable and message apply only once a connection has been created.
		if(connection != null)
		{
			AppUtils.runInBackground(new StopRunnable(this));
			showMessage("Connection closed");
		}
		
		super.onStop();
	}
	
	public void showCustomKeyboard(View v)
	{
		keyboardView.setVisibility(View.VISIBLE);
		keyboardView.setEnabled(true);
		// Shows the custom keyboard and, when a view is given, hides the system input method
		// attached to that view's window.
		if( v!=null) ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	public void unhideKeyboard(View v)
	{
		keyboardView.setVisibility(View.VISIBLE);
		// Reverses the hide done for code -8 in handleKeyCode, then refreshes the keys after the
		// view reappears.
		findViewById(R.id.buttonShowKeyboard).setVisibility(View.GONE);

		scheduleKeyRefresh();
	}
}
