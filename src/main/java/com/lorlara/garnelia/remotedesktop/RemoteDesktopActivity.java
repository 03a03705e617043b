/*
 * Runs a remote desktop session. It builds the on-screen keyboard layouts, sends key input from
 * those keyboards and from hardware keys to a RemoteSession, and connects the screen view and the
 * hidden input field to their listeners. onCreate must run first, because handleKey and
 * updateModifierKeys use every keyboard field, the keyboard view and the connection that it sets
 * up. The ctrl, alt, meta and shift state is shared by handleKey, dispatchKeyEvent,
 * releaseModifiers and updateModifierKeys; the last of these copies that state onto the key
 * highlights and labels of the layouts. The server type chooses the session: "vnc" and "ard" get a
 * VNCConnection, any other type gets an RdpSession, and a delayed background task starts the
 * connection.
 */
package com.lorlara.garnelia.remotedesktop;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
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
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.KeyboardLayout;

public class RemoteDesktopActivity extends BaseActivity {

	Keyboard terminalKeyboard;
	Keyboard desktopKeyboard;
	Keyboard qwertyKeyboard;
	Keyboard extrasKeyboard;
	Keyboard numbersKeyboard;
	Keyboard symbolsKeyboard;
	/**
	 * The layout now set on keyboardView. The -35 branch compares it by identity to choose between
	 * the numbers and symbols layouts.
	 */
	Keyboard currentKeyboard;
	
	KeyboardView keyboardView;
	RemoteDesktopScreenView screenView;
	RemoteSession connection;
	private boolean ctrlDown = false;
	private boolean metaDown = false;
	boolean shiftDown = false;
	private boolean altDown = false;
	
	boolean shiftLocked = false;
	boolean shiftReleasePending = false;
	
	private EditText inputField;
	private ServerInfo serverInfo;
	public boolean leftButton = true;
	/**
	 * Set from the intent's hyperVIntegrationServices extra, and true only when that extra is
	 * present and false; tapCursor in the screen view then shows a message instead of clicking.
	 */
	public boolean mouseUnavailable = false;
	
	/**
	 * Picks the desktop layout resource. The Passport test runs first, so a Passport gets its own
	 * layout even if it also reports a physical keyboard.
	 */
	final int getKeyboardLayout() {
		
		if (AppUtils.isBlackBerry() && AppUtils.isPassport())
			return R.xml.keyboard_desktop_passport;
		
		if (AppUtils.isBlackBerry() && (AppUtils.hasPhysicalKeyboard()))
			return R.xml.keyboard_desktop_bbkb;
		
		return R.xml.keyboard_desktop;
	}
	
	/**
	 * Gives a 5 ms vibration as key feedback on devices other than BlackBerry.
	 */
	final void vibrateKey() {
		
		if (AppUtils.isBlackBerry())
			return;
		
		Vibrator vibr = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibr.vibrate(5);
	}
	
	
	/**
	 * Negative codes are local commands, and they act only on release (pressed false). Ctrl, alt
	 * and meta toggle on release and send their new state. Left shift sends nothing. Any other
	 * code is forwarded with its press or release state.
	 */
	public void handleKey(int primaryCode, boolean pressed) {
		
		System.out.println("keypressed:" + primaryCode + " " + shiftDown);
		
		if (primaryCode == -1 && !pressed) { //Disconnect
			confirmDisconnect();
		}
		else if (primaryCode == -40 && !pressed) { //Toggle mouseleft/mouseright
			leftButton = !leftButton;
			// The mouse button key is key 1 of the desktop layout, or key 2 on a Passport, where
			// updateModifierKeys uses key 0 for shift.
			int keyIndex = 1;
			if (AppUtils.isPassport()) keyIndex = 2;
			desktopKeyboard.getKeys().get(keyIndex).icon = getResources().getDrawable(leftButton ? R.drawable.termkey_mouseleft : R.drawable.termkey_mouseright);
		}
		else if (primaryCode == -41 && !pressed) { //Fit to screen
			screenView.fitToScreen();
		}
		else if (primaryCode == -42 && !pressed) { //Hide keyboard
			keyboardView.setVisibility(View.GONE);
			findViewById(R.id.buttonShowKeyboard).setVisibility(View.VISIBLE);
			AppUtils.runOnUiDelayed(500, new ShowButtonTask(this));
		}
		else if (primaryCode == -43 && !pressed) { //Ctrl-alt-del
			// Presses the Android key codes for left ctrl (113), left alt (57) and forward delete
			// (112) in that order, then releases them in reverse, so the remote side sees all
			// three held together.
			connection.sendKeyCode(113, true);
			connection.sendKeyCode(57, true);
			connection.sendKeyCode(112, true);
			connection.sendKeyCode(112, false);
			connection.sendKeyCode(57, false);
			connection.sendKeyCode(113, false);
		}
		else if (primaryCode == -7 && !pressed) { //Extras
			// Each layout switch builds a fresh layout sized to the view's current width and
			// height. updateModifierKeys then copies the modifier highlights onto the new key
			// objects.
			extrasKeyboard = new KeyboardLayout(this, R.xml.keyboard_extras,0,keyboardView.getWidth(),keyboardView.getHeight());
	        currentKeyboard = extrasKeyboard;
	        keyboardView.setKeyboard(currentKeyboard);
	        updateModifierKeys();
	        keyboardView.requestLayout();
		}
		else if (primaryCode == -8 && !pressed) { //Desktop Key
			desktopKeyboard = new KeyboardLayout(this, getKeyboardLayout(),0,keyboardView.getWidth(),keyboardView.getHeight());
	        currentKeyboard = desktopKeyboard;
	        keyboardView.setKeyboard(currentKeyboard);
	        updateModifierKeys();
	        keyboardView.requestLayout();
		}
		else if (primaryCode == -14 && !pressed) { //QWERTY Key
			// With a physical keyboard, the QWERTY key brings back the desktop layout instead of
			// the on-screen QWERTY layout.
			if (AppUtils.hasPhysicalKeyboard()) {
				desktopKeyboard = new KeyboardLayout(this, getKeyboardLayout(),0,keyboardView.getWidth(),keyboardView.getHeight());
				currentKeyboard = desktopKeyboard;
			}
			else {
				qwertyKeyboard = new KeyboardLayout(this, R.xml.keyboard_qwerty,0,keyboardView.getWidth(),keyboardView.getHeight());
				currentKeyboard = qwertyKeyboard;
			}
	        keyboardView.setKeyboard(currentKeyboard);
	        updateModifierKeys();
	        keyboardView.requestLayout();
		}
		else if (primaryCode == -10 && !pressed) { //Numbers Key
			numbersKeyboard = new KeyboardLayout(this, R.xml.keyboard_numbers,0,keyboardView.getWidth(),keyboardView.getHeight());
	        currentKeyboard = numbersKeyboard;
	        keyboardView.setKeyboard(currentKeyboard);
	        updateModifierKeys();
	        keyboardView.requestLayout();
		}
		else if (primaryCode == -35 && !pressed) { //Numbers Key / Symbols Key
			// Switches between numbers and symbols; only the target layout is rebuilt.
			if(currentKeyboard == numbersKeyboard) {
				symbolsKeyboard = new KeyboardLayout(this, R.xml.keyboard_symbols,0,keyboardView.getWidth(),keyboardView.getHeight());
				currentKeyboard = symbolsKeyboard;
			}
			else {
				numbersKeyboard = new KeyboardLayout(this, R.xml.keyboard_numbers,0,keyboardView.getWidth(),keyboardView.getHeight());
				currentKeyboard = numbersKeyboard;
			}
	        // Key 28 is lit on symbols and unlit on numbers. This is set again here because either
	        // layout may have just been recreated without it.
	        symbolsKeyboard.getKeys().get(28).on = true;
	        numbersKeyboard.getKeys().get(28).on = false;
	        
	        keyboardView.setKeyboard(currentKeyboard);
	        updateModifierKeys();
	        keyboardView.requestLayout();
		}
		else if (primaryCode == KeyEvent.KEYCODE_SHIFT_LEFT) { //Shift: nothing is sent
		}
		else if (primaryCode == KeyEvent.KEYCODE_CTRL_LEFT) { //Ctrl
			// Works as a sticky toggle: the first tap sends ctrl down and keeps it held, and a
			// second tap sends ctrl up. releaseModifiers also clears it after a typed character.
			if (!pressed) {
				ctrlDown = !ctrlDown;
				connection.sendKeyCode(primaryCode,ctrlDown);
				updateModifierKeys();
			}
		}
		else if (primaryCode == KeyEvent.KEYCODE_ALT_LEFT) { //Alt
			if (!pressed) {
				altDown = !altDown;
				connection.sendKeyCode(primaryCode,altDown);
				updateModifierKeys();
			}
		}
		else if (primaryCode == KeyEvent.KEYCODE_META_LEFT) { //Meta
			if (!pressed) {
				metaDown = !metaDown;
				connection.sendKeyCode(primaryCode,metaDown);
				updateModifierKeys();
			}
		}
		else
			connection.sendKeyCode(primaryCode,pressed);
		
		System.out.println("keyboardview width: " + keyboardView.getWidth());
		
		System.out.println("keyboard minwidth: " + currentKeyboard.getMinWidth());
	}
	
	
	
	/**
	 * Finishes the activity first, then closes the connection on a background task. The connection
	 * is null when onCreate returned early at the Android version check.
	 */
	@Override
	public void closeSession() {
		
		finish();
		if (connection != null)
			AppUtils.runAsync(new CloseSessionTask(this));
	}
	
	/**
	 * Takes every key event and always returns true, so no key falls through to default handling.
	 * On key-down, the navigation-bar back key asks to disconnect. Left modifier keys from a real
	 * keyboard only set their flag and then fall through to forward the key code. Printable keys
	 * are sent as characters. Everything else goes to handleKey as a press. Key-up follows the
	 * same pattern.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
	    System.out.println("key pressed:" + String.valueOf(event.getKeyCode()));
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0) {
	    		confirmDisconnect();
	    		return true;
	    	}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				shiftDown = true;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				ctrlDown = true;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				altDown = true;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_META_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				metaDown = true;
			}
			else if (event.getUnicodeChar(0) != 0) {
				char key = (char) event.getUnicodeChar(0);
				if (shiftDown)
					key = Character.toUpperCase(key);
				
				connection.sendChar(key);
				return true;
			}
			else  {
				handleKey(event.getKeyCode(),true);
				return true;
			}
			// Reached only from the four physical-modifier branches, which forward the modifier
			// press itself.
			connection.sendKeyCode(event.getKeyCode(), true);
	    }
	    else if (event.getAction() == KeyEvent.ACTION_UP) {
	    	
			if (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				shiftDown = false;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				ctrlDown = false;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				altDown = false;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_META_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				metaDown = false;
			}
			else if (event.getUnicodeChar() != 0) {
				char key = (char) event.getUnicodeChar(0);

				if (event.hasNoModifiers())
					releaseModifiers();

				return true;
			}
			else  {
				// On a BlackBerry with a physical keyboard, the release of delete sends a press
				// immediately followed by a release.
				if (AppUtils.isBlackBerry() && AppUtils.hasPhysicalKeyboard() && event.getKeyCode() == KeyEvent.KEYCODE_DEL)
					handleKey(KeyEvent.KEYCODE_DEL,true);
				handleKey(event.getKeyCode(),false);
				return true;
			}
			connection.sendKeyCode(event.getKeyCode(), false);
	    }
	    
	    return true;
	}

	
	/**
	 * Each active sticky modifier gets a key-up and loses its highlight. For example, tap Ctrl and
	 * then type 'c': ctrl down, 'c', then ctrl up when 'c' is released. Shift stays down while
	 * shiftLocked is set.
	 */
	public void releaseModifiers() {
		System.out.println("clear modifiers");
		if (ctrlDown) {
			ctrlDown = false;
			connection.sendKeyCode(KeyEvent.KEYCODE_CTRL_LEFT, false);
			updateModifierKeys();
		}
		if (altDown) {
			altDown = false;
			connection.sendKeyCode(KeyEvent.KEYCODE_ALT_LEFT, false);
			updateModifierKeys();
		}
		if (metaDown) {
			metaDown = false;
			connection.sendKeyCode(KeyEvent.KEYCODE_META_LEFT, false);
			updateModifierKeys();
		}
		if (shiftDown) {
			shiftReleasePending = true;
			if (!shiftLocked) {
				System.out.println("removing shift");
				shiftDown = false;
				connection.sendKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT, shiftDown);
				updateModifierKeys();
			}
		}
	}
	
	@Override
	public void finish() {
		
		// Removes the progress dialog that onCreate showed before the activity goes away.
		dismissProgress();
        super.finish();
	}
	
	public void confirmDisconnect() {
		
		// The null negative listener makes CANCEL only dismiss the dialog. getButton returns a
		// usable button only after show(), which is why the red colour is applied afterwards.
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Are you sure you want to disconnect?").setPositiveButton("DISCONNECT", new DisconnectConfirmListener(this)).setNegativeButton("CANCEL", null).show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
		
	}
	
	public void onScreenUpdate() {
	}

	/**
	 * Runs KeyboardRefreshTask on the UI thread after 500 ms. Both configuration changes and
	 * unhideKeyboard use it.
	 */
	public void scheduleKeyboardRefresh() {
		
		AppUtils.runOnUiDelayed(500, new KeyboardRefreshTask(this));
	}
	

	/**
	 * Writes the shared modifier state onto fixed key indexes. Keys 3, 4 and 5 are ctrl, meta and
	 * alt in the terminal, extras, numbers and QWERTY layouts. The desktop layout's mouse key icon
	 * follows leftButton. The symbols layout is not touched here.
	 */
	public void updateModifierKeys() {

		System.out.println("updateModifiers:" + shiftDown);
		
		if (AppUtils.isPassport()) { //Passport
			desktopKeyboard.getKeys().get(0).on = shiftDown;
			desktopKeyboard.getKeys().get(2).icon = getResources().getDrawable(leftButton ? R.drawable.termkey_mouseleft : R.drawable.termkey_mouseright);
		}
		else {
			desktopKeyboard.getKeys().get(1).icon = getResources().getDrawable(leftButton ? R.drawable.termkey_mouseleft : R.drawable.termkey_mouseright);
		}
		
		//Terminal Keyboard
		terminalKeyboard.getKeys().get(3).on = ctrlDown;
		terminalKeyboard.getKeys().get(4).on = metaDown;
		terminalKeyboard.getKeys().get(5).on = altDown;
		
		//Extra Keyboard
		extrasKeyboard.getKeys().get(3).on = ctrlDown;
		extrasKeyboard.getKeys().get(4).on = metaDown;
		extrasKeyboard.getKeys().get(5).on = altDown;
		
		//Numbers Keyboard
		numbersKeyboard.getKeys().get(3).on = ctrlDown;
		numbersKeyboard.getKeys().get(4).on = metaDown;
		numbersKeyboard.getKeys().get(5).on = altDown;
		
		//Qwerty Keyboard
		qwertyKeyboard.getKeys().get(3).on = ctrlDown;
		qwertyKeyboard.getKeys().get(4).on = metaDown;
		qwertyKeyboard.getKeys().get(5).on = altDown;
		// In QWERTY, key 27 is lit while shift is down, and the labels of keys 8 to 26 and 28 to
		// 34 switch case with it.
		if (shiftDown) {
			qwertyKeyboard.getKeys().get(27).on = true;
			for (int i = 8; i < 27; i++) {
				qwertyKeyboard.getKeys().get(i).label = qwertyKeyboard.getKeys().get(i).label.toString().toUpperCase();
			}
			for (int i = 28; i < 35; i++) {
				qwertyKeyboard.getKeys().get(i).label = qwertyKeyboard.getKeys().get(i).label.toString().toUpperCase();
			}
		}
		else {
			qwertyKeyboard.getKeys().get(27).on = false;
			for (int i = 8; i < 27; i++) {
				qwertyKeyboard.getKeys().get(i).label = qwertyKeyboard.getKeys().get(i).label.toString().toLowerCase();
			}
			for (int i = 28; i < 35; i++) {
				qwertyKeyboard.getKeys().get(i).label = qwertyKeyboard.getKeys().get(i).label.toString().toLowerCase();
			}
		}
		
		// Redraws every key so the changed flags, icons and labels show.
		keyboardView.invalidateAllKeys();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    //Reset keyboard
		super.onConfigurationChanged(newConfig);
		scheduleKeyboardRefresh();
		// Uses a 700 ms delay, so this task runs after the 500 ms keyboard refresh scheduled just
		// before it.
		AppUtils.runOnUiDelayed(700, new ConfigChangeTask(this));
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// The window feature has to be requested before setContentView, which is why it comes
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_remotedesktop);
        final Intent intent = getIntent();
		serverInfo = (ServerInfo) intent.getSerializableExtra("serverInfo");
        
        // All six layouts are built up front at default size, because updateModifierKeys changes
        // them whichever one is showing.
        terminalKeyboard = new KeyboardLayout(this, R.xml.keyboard_terminal);
		desktopKeyboard = new KeyboardLayout(this, getKeyboardLayout());
		qwertyKeyboard = new KeyboardLayout(this, R.xml.keyboard_qwerty);
		extrasKeyboard = new KeyboardLayout(this, R.xml.keyboard_extras);
		numbersKeyboard = new KeyboardLayout(this, R.xml.keyboard_numbers);
		symbolsKeyboard = new KeyboardLayout(this, R.xml.keyboard_symbols);
        symbolsKeyboard.getKeys().get(28).on = true;
        numbersKeyboard.getKeys().get(28).on = false;
        
        currentKeyboard = desktopKeyboard;
        
		keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
		keyboardView.setKeyboard(currentKeyboard);
		inputField = (EditText) findViewById(R.id.editText);
		
		//Without Hyper-V integration services the mouse is unavailable
		if (intent.hasExtra("hyperVIntegrationServices"))
			mouseUnavailable = !intent.getBooleanExtra("hyperVIntegrationServices", true);
		
		keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
		
		keyboardView.setKeyboard(currentKeyboard);
		
		keyboardView.setOnKeyboardActionListener(new KeyboardActionListener(this));
		keyboardView.setPreviewEnabled(false);
		
		// Keeps the system soft keyboard hidden; typing goes through the custom KeyboardView or
		// hardware keys.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The focused input field receives touch, click, generic motion, focus and key callbacks;
		// it requests focus below so hardware key events reach the activity.
		inputField.setOnTouchListener(new TouchListener(this));
		inputField.setOnClickListener(new ClickListener(this));
		inputField.setOnGenericMotionListener(new GenericMotionListener(this));
		inputField.setOnFocusChangeListener(new FocusChangeListener(this));
		inputField.setKeyListener(new KeyListener(this));
		
		screenView = (RemoteDesktopScreenView) findViewById(R.id.vncScreen);
		// The screen view keeps back-references to this activity and the scroll view for the mouse
		// button state, messages and auto-scrolling.
		screenView.activity = this;
		
		screenView.scrollView = (ScrollView2D) findViewById(R.id.scrollView);
		
		// Any type other than "vnc" or "ard" is treated as RDP. RDP needs API level 16 or higher;
		// below that an error is shown and setup stops with connection left null.
		if (!serverInfo.getString("type").equals("vnc") && !serverInfo.getString("type").equals("ard")) {
			if (Build.VERSION.SDK_INT < 16) {
				showError("RDP connections are not supported on Android 4.0, please upgrade your device Operating System.");
				return;
			}
			this.connection = new RdpSession(this);
		}
		else
			this.connection = new VNCConnection();
		
		if (serverInfo.getString("type").equals("ard"))
			screenView.cursorBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.cursor_mac);
		
		screenView.connection = connection;
		connection.setView(screenView);
		connection.setServerInfo(serverInfo);
		
		inputField.requestFocus();
		showProgress("Connecting...", true);
		
		// The connection starts from a background task after 700 ms, while the "Connecting..."
		// progress is shown.
		AppUtils.runAsyncDelayed(700, new ConnectTask(this));
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vnc, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows the on-screen keyboard, and when a view is given, hides the system input method for
	 * that view's window.
	 */
	public void showCustomKeyboard(View v) {
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.setEnabled(true);
        if (v!=null)
        	((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Undoes the -42 hide key: it shows the keyboard, hides the show button, refreshes after 500
	 * ms and runs ShowKeyboardTask after 700 ms.
	 */
	public void unhideKeyboard(View v) {
		keyboardView.setVisibility(View.VISIBLE);
		findViewById(R.id.buttonShowKeyboard).setVisibility(View.GONE);
		scheduleKeyboardRefresh();
		AppUtils.runOnUiDelayed(700, new ShowKeyboardTask(this));
	}
	
}
