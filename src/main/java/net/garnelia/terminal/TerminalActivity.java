/*
 * Hosts an interactive remote terminal: onCreate builds the VT100 view, five on-screen keyboard
 * layouts and the input hooks, then after a delay connect() opens a PowerShell, SSH or Telnet
 * connection chosen by the service's type and wires its listener. Keys from the on-screen keyboard
 * (onKey, onText) and from a hardware keyboard (dispatchKeyEvent) end in inputText or keyPressed,
 * which turn them into bytes or escape sequences and write them to the connection. Received bytes
 * go to the VT100 view. The modifier flags are shared state: inputText consumes them after one
 * character, and updateModifierKeys mirrors them onto the layouts, so it runs after every layout
 * rebuild. Connecting and closing run in background tasks.
 */
package net.garnelia.terminal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.freerdp.freerdpcore.presentation.ScrollView2D;
import com.google.gson.JsonObject;
import com.hijamoya.keyboardview.Keyboard;
import com.hijamoya.keyboardview.KeyboardView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.remotedesktop.ScriptDialog;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.SAKeyboard;
import net.garnelia.windows.powershell.PowerShellConnection;

public class TerminalActivity extends BaseActivity
{
	private final List<JsonObject> scripts = new ArrayList<>();
	
	private EditText input;
	
	// custom keyboard stuff
	private final static int KEY_DISCONNECT = -1;
	/**
	 * Custom key codes are negative so keyPressed can tell them apart from Android KeyEvent codes,
	 * which are never negative; the on-screen keyboard reports both kinds through onKey.
	 */
	private final static int KEY_SCRIPTS = -2;
	private final static int KEY_EXTRAS = -7;
	private final static int KEY_HIDE = -8;
	private final static int KEY_NUMS = -10;
	private final static int KEY_SYMBOLS = -35;
	private final static int KEY_QWERTY = -14;
	
	/**
	 * The five layouts are the compact terminal row, full QWERTY, extras, numbers and symbols.
	 * Each switch replaces the field with a new SAKeyboard sized to the view, so older references
	 * go stale; code identifies the layout on screen by comparing currentKeyboard with these
	 * fields.
	 */
	private Keyboard mKeyboard;
    private Keyboard mKeyboardQwerty;
    private Keyboard mKeyboardExtras;
    private Keyboard mKeyboardNumbers;
    private Keyboard mKeyboardSymbols;

    /**
     * Always one of the five layout fields; the identity comparisons in keyPressed and
     * updateKeyboardSize decide which layout to rebuild from it.
     */
    private Keyboard currentKeyboard;
	private KeyboardView mKeyboardView;

	private final StringBuilder moreText = new StringBuilder();
	private VT100TextView vt100;
	private Service serverInfo;
	private TerminalConnection connection;
	private PopupWindow popupMenu;

    /**
     * Modifier latches toggled by on-screen keys; ctrl, win and alt stay set until inputText sends
     * one piece of text, then clear.
     */
    private boolean ctrlOn = false;
    private boolean winOn = false;
    private boolean shiftOn = false;
    private boolean altOn = false;
    /**
     * shiftLock is true while the on-screen shift key is held down; shiftLockUsed records that
     * text was typed during that hold, which decides on release whether shift stays on for one
     * more character.
     */
    private boolean shiftLock = false;
    private boolean shiftLockUsed = false;

	/**
	 * Set when the user asked to store credentials; received() saves keychainItem when the next
	 * data arrives and clears the flag.
	 */
	private boolean saveKeychain = false;
	private JsonObject keychainItem;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Android requires window features to be requested before content is added, so this
		// precedes setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terminal);

		// serverInfo is required: the following steps and connect() read it without checking for
		// null.
		serverInfo = (Service) getIntent().getSerializableExtra("serverInfo");

		vt100 = findViewById(R.id.textTerminal);

		// OR-ing in 0xff000000 forces full alpha, so a stored 0x336699 becomes the opaque colour
		// 0xff336699.
		if (serverInfo.hasProperty("termBackgroundColor"))
			vt100.defaultBackground = serverInfo.getIntProperty("termBackgroundColor") | 0xff000000;
		if (serverInfo.hasProperty("termForegroundColor"))
			vt100.defaultForeground = serverInfo.getIntProperty("termForegroundColor") | 0xff000000;
		// termHeight is read whenever termWidth exists; without termWidth a zero-sized Rect is
		// stored.
		if (serverInfo.hasProperty("termWidth"))
			vt100.termSize = new Rect(0, 0, serverInfo.getIntProperty("termWidth"), serverInfo.getIntProperty("termHeight"));
		else
			vt100.termSize = new Rect(0, 0, 0, 0);

		// The same ScrollView2D serves both scroll axes.
		vt100.scrollVertical = ((ScrollView2D) findViewById(R.id.scrollView));
		vt100.scrollHorizontal = ((ScrollView2D) findViewById(R.id.scrollView));
		vt100.scrollVertical.setBackgroundColor(vt100.defaultBackground);

		// The touch listener only records the down position and returns false, so the view's own
		// touch and long-click handling still run.
		vt100.setOnTouchListener((v, event) -> recordTouchPosition(this, v, event));
		vt100.setOnLongClickListener(v -> {
			// A 1x1 transparent view placed at the last touch point gives PopupMenu an anchor
			// where the finger was; the dismiss listener removes it from the content root again.
			View view = new View(this);
			view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setX(lastX);
			view.setY(lastY);
			ViewGroup rootView = getWindow().getDecorView().findViewById(android.R.id.content);
			rootView.addView(view);

			PopupMenu popup = new PopupMenu(this, view);
			popup
				.getMenu()
				.add(0, R.id.action_paste, 0, "Paste");

			popup.setOnMenuItemClickListener(item -> handlePasteMenuItem(this, item));
			popup.setOnDismissListener(menu -> rootView.removeView(view));
			popup.show();
			// Returning false leaves the long click unconsumed.
			return false;
		});


		input = (EditText) findViewById(R.id.editText);

		mKeyboard = new SAKeyboard(this, R.xml.keyboard_terminal);
		mKeyboardQwerty = new SAKeyboard(this, R.xml.keyboard_qwerty);
		mKeyboardExtras = new SAKeyboard(this, R.xml.keyboard_extras);
		mKeyboardNumbers = new SAKeyboard(this, R.xml.keyboard_numbers);
		mKeyboardSymbols = new SAKeyboard(this, R.xml.keyboard_symbols);
		// Key 28 is lit on the symbols page and unlit on the numbers page, marking which page of
		// the pair is showing; every rebuild of either layout repeats this.
		mKeyboardSymbols.getKeys().get(28).on = true;
		mKeyboardNumbers.getKeys().get(28).on = false;

		// With a hardware keyboard the compact terminal layout is shown first, otherwise the full
		// QWERTY layout.
		currentKeyboard = ITmanUtils.hasHardwareKeyboard()? mKeyboard : mKeyboardQwerty;

		mKeyboardView = findViewById(R.id.keyboardview);
		mKeyboardView.setKeyboard(currentKeyboard);
		mKeyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
			
			@Override
			public void swipeUp() { }
			
			@Override
			public void swipeRight() { }
			
			@Override
			public void swipeLeft() { }
			
			@Override
			public void swipeDown() { }
			
			// Keys that output a text string arrive here and go through inputText like typed text.
			@Override
			public void onText(CharSequence text) {
				playSoundAndVibration();
				inputText(text.toString());
			}
			
			@Override
			public void onRelease(int code)
			{
				// After press, type 'a', release, shiftLockUsed is true, so shift turns off. After
				// a tap with nothing typed, shift stays on and inputText uppercases the next text
				// once, then clears it because shiftLock is now false.
				if(code == KeyEvent.KEYCODE_SHIFT_LEFT)
				{
					System.out.println("shift released");
					
					// don't change if shift was locked
					shiftLock = false;
					
					if(shiftLockUsed)
					{
						shiftOn = false;
					}
					
					updateModifierKeys();
				}
			}
			
			@Override
			public void onPress(int code)
			{
				// A press while shift is on cancels it; otherwise shift turns on and counts as
				// held until onRelease.
				if(code == KeyEvent.KEYCODE_SHIFT_LEFT)
				{
					System.out.println("shift down");
					if(shiftOn)
					{
						shiftOn = false;
						shiftLock = false;
					}
					else
					{
						shiftLock = true;
						shiftOn = true;
						shiftLockUsed = false;
					}
					updateModifierKeys();
				}
			}
			
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				// Every key code, including layout switches and modifiers, goes to keyPressed,
				// which does nothing for codes it has no branch for.
				playSoundAndVibration();
				keyPressed(primaryCode);
			}
		});

		mKeyboardView.setPreviewEnabled(false);
		
		getWindow().setSoftInputMode(3);
		 
		input.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				EditText edittext = (EditText) v;
				int inType = edittext.getInputType();       // Backup the input type
				edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
				edittext.onTouchEvent(event);               // Let the EditText handle the touch
				edittext.setInputType(inType);              // Restore input type
				return true; // Consume the touch event
			}
		});
		
		input.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				showCustomKeyboard(v);
			}
		});
		
		input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					showCustomKeyboard(v);
				}
				else {
					hideCustomKeyboard();
				}
			}
		});
		
		// This listener accepts no keys and reports TYPE_NULL, so the EditText never collects
		// text; hardware keys are handled in dispatchKeyEvent instead.
		input.setKeyListener(new KeyListener(){

			@Override
			public int getInputType() {
				return InputType.TYPE_NULL;
			}

			@Override
			public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
				return false;
			}

			@Override
			public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
				return false;
			}

			@Override
			public boolean onKeyOther(View view, Editable text, KeyEvent event) {
				return false;
			}

			@Override
			public void clearMetaKeyState(View view, Editable content, int states) {
			}
			
		});
		
		// Gaining focus runs the focus listener above, which shows the custom keyboard.
		input.requestFocus();

		updateKeyboardSize();

		// connect is deferred, so it runs after onCreate has finished setting up the view and
		// keyboards.
		runOnUiThreadAfterDelay(500, new Runnable() {
			@Override
			public void run() {
				connect();
			}
		});
	}
	
	/**
	 * Only vibrates, for 5 ms: API 31 and newer use VibratorManager's default vibrator, older
	 * versions use the Vibrator service directly.
	 */
	private void playSoundAndVibration()
    {
        if(Build.VERSION.SDK_INT >= 31) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            Vibrator vibrator = vibratorManager.getDefaultVibrator();
            vibrator.vibrate(VibrationEffect.createOneShot(5, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            v.vibrate(5);
        }
    }

	private void showScriptDialog()
	{
		// Each newline in the chosen script becomes the service's token property, or "\r" when it
		// has none; with no token, the script "ls\npwd" is sent as "ls\rpwd".
		new ScriptDialog(scripts, (item, pressedEnter) -> {
			String token = "\r";
			if(serverInfo != null)
				token = serverInfo.getStringProperty("token");
			if(token == null)
				token = "\r";

			var format = item.get("script").getAsString();
			var content = format.replace("\n", token);

			// PowerShell gets the script one character at a time
			if (connection instanceof PowerShellConnection) {
				// Sending through inputText applies pending shift and ctrl and the line-feed and
				// 127 rewrites to each character; other connections get the raw bytes in one
				// write.
				for (int i = 0; i < content.length(); i += 1) {
					inputText(content.substring(i, i + 1));
				}
			} else {
				connection.write(content.getBytes());
			}

			return Unit.INSTANCE;
		}).show(getSupportFragmentManager(), "ScriptDialog");
	}

	/**
	 * Static, so the lambda in onCreate passes the activity in. Any failure, such as no clipboard
	 * text or no connection yet, is caught and printed; the click is always reported as handled.
	 */
	public static boolean handlePasteMenuItem(TerminalActivity activity, MenuItem item)
	{
		int id = item.getItemId();
		if(id == R.id.action_paste)
		{
			try {
				// get the clipboard data
				String text = activity.getClipboardContents();
				activity.connection.write(text.getBytes());
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return true;
	}

	private float lastX = 0f;
	private float lastY = 0f;


	/**
	 * Only ACTION_DOWN updates the position the long-click popup anchors to; returning false lets
	 * the event continue.
	 */
	public static boolean recordTouchPosition(TerminalActivity activity, View view, MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			activity.lastX = event.getX();
			activity.lastY = event.getY();
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Returns true for every event, so no key reaches the default handlers. On key-down, code
		// 4 with flag bit 64 opens the disconnect dialog, and left ctrl sets ctrlOn. Other keys
		// become text for inputText or, when they have no character, go to keyPressed with their
		// Android code.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// handle physical keyboard
			if(event.getKeyCode() == 4 && (event.getFlags() & 64) != 0)
			{
				confirmDisconnect();
				return true;
			} 
			// left ctrl
			else if(event.getKeyCode() == 113)
			{
	            ctrlOn = true;
			}

			else
			{
				String s = null;

				// back key is sent as escape
				if (event.getKeyCode() == 4) {
					s = Character.toString((char)27);
				}
				else if (event.isCtrlPressed() && event.getUnicodeChar(0) != 0)
				{
					// With ctrl held, the unmodified character goes to inputText, which subtracts
					// 0x60 while ctrlOn is set: ctrl+c gives 'c' (0x63), then byte 3.
					byte[] bytes = new byte[]{(byte)event.getUnicodeChar(0)};
					s = new String(bytes);

				}
				else if(event.getUnicodeChar() == 0)
				{
					keyPressed(event.getKeyCode());
					return true;
				}
				else
				{
					s = String.valueOf((char)event.getUnicodeChar());
				}

				inputText(s);
			}
		}
		else if(event.getAction() == KeyEvent.ACTION_UP)
		{
			// Releasing left ctrl clears the latch, even if no character was sent while it was
			// held.
			if(event.getKeyCode() == 113)
			{
				ctrlOn = false;
			}
		}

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


    /**
     * Drops the text when there is no connection yet. Pending modifiers act on this call: shift
     * uppercases the whole string, ctrl turns the first character into a single byte (code minus
     * 0x60), and win and alt are only cleared. Empty text changes nothing.
     */
    public void inputText(String text)
	{
		if(text == null || connection == null) return;
		
		if(text.length() > 0)
		{
			if(shiftOn)
			{
				text = text.toUpperCase();
				
				// A one-shot shift clears after this text. A held shift stays on and sets
				// shiftLockUsed, so onRelease turns it off.
				if(!shiftLock)
				{
					shiftOn = false;
				}
				else
				{
					shiftLockUsed = true;
				}
				updateModifierKeys();
			}
			int code = (int)text.charAt(0);
			if(ctrlOn)
			{
				code = code - 0x60;
				ctrlOn = false;
				updateModifierKeys();
			}
			if(winOn)
			{
				winOn = false;
				updateModifierKeys();
			}
			if(altOn)
			{
				altOn = false;
				updateModifierKeys();
			}

			// code differs from the first char only when ctrl changed it. In that case just that
			// one byte is sent; otherwise the whole string is sent as UTF-8.
			byte[] bytes = code == text.charAt(0) ? text.getBytes(java.nio.charset.StandardCharsets.UTF_8) : new byte[]{(byte)code};
			// A leading line feed replaces the whole payload with the service's token, or "\r" by
			// default, so Enter sends CR unless the service defines another token.
			if(bytes[0] == 10) {
				var token = serverInfo == null? null : serverInfo.getStringProperty("token");
				if (token == null)
					token = "\r";
				bytes = token.getBytes();
			}
			// A leading 127 becomes ESC [ 3 ~, the same sequence keyPressed sends for forward
			// delete.
			if (bytes[0] == 127) {
				bytes = new byte[] { 27, '[', '3', '~' };
			}

			connection.write(bytes);
		}
	}
	
	/**
	 * Handles codes from both the on-screen keyboard and dispatchKeyEvent. Negative custom codes
	 * switch layouts or open dialogs, modifier codes toggle latches, and navigation and function
	 * keys write fixed escape sequences. Disconnect is checked before the null guard, so it works
	 * before a connection exists; every other key needs both the connection and the keyboard view.
	 */
	public void keyPressed(int key)
	{
		if(key == KEY_DISCONNECT)
		{
			confirmDisconnect();
			return;
		}
		
		if(connection == null || mKeyboardView == null) return;
		
		if(key == KEY_SCRIPTS)
		{
			showScriptDialog();
		}
		else if(key == KEY_EXTRAS)
		{
			// Both branches show a freshly sized extras layout. The terminal is resized only when
			// leaving the compact terminal layout while a hardware keyboard is present.
			if(ITmanUtils.hasHardwareKeyboard() && currentKeyboard == mKeyboard)
			{
				mKeyboardExtras = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_extras, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboardExtras;
				mKeyboardView.setKeyboard(currentKeyboard);

				updateModifierKeys();
				mKeyboardView.requestLayout();
				resizeTerminal();
			}
			else {
				mKeyboardExtras = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_extras, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboardExtras;
				mKeyboardView.setKeyboard(currentKeyboard);

				updateModifierKeys();
				mKeyboardView.requestLayout();
			}
		}
		else if(key == KEY_HIDE)
		{
			// Without a hardware keyboard, Hide removes the keyboard view and shows the
			// show-keyboard button. With one, it returns to the compact terminal layout.
			if(!ITmanUtils.hasHardwareKeyboard())
			{
				mKeyboardView.setVisibility(View.GONE);
				findViewById(R.id.buttonShowKeyboard).setVisibility(View.VISIBLE);
				resizeTerminal();
			} else {
				mKeyboard = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_terminal, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboard;
				mKeyboardView.setKeyboard(currentKeyboard);

				updateModifierKeys();
				mKeyboardView.requestLayout();
				resizeTerminal();
			}
		}
		else if(key == KEY_QWERTY)
		{
			// Leaves the other layouts: the compact terminal layout when a hardware keyboard
			// exists, otherwise QWERTY.
			if (ITmanUtils.hasHardwareKeyboard()) {
				mKeyboard = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_terminal, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboard;
				mKeyboardView.setKeyboard(currentKeyboard);

				updateModifierKeys();
				mKeyboardView.requestLayout();
			} else {
				mKeyboardQwerty = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_qwerty, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboardQwerty;
				mKeyboardView.setKeyboard(currentKeyboard);

				updateModifierKeys();
				mKeyboardView.requestLayout();
			}
		}
		else if(key == KEY_NUMS)
		{
			mKeyboardNumbers = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_numbers, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
			currentKeyboard = mKeyboardNumbers;
			mKeyboardView.setKeyboard(currentKeyboard);
			
			updateModifierKeys();
            mKeyboardView.requestLayout();
		}
		else if(key == KEY_SYMBOLS)
		{
			// switch between number and symbol pages
			if(currentKeyboard == mKeyboardNumbers)
			{
				mKeyboardSymbols = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_symbols, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboardSymbols;
			}
			else
			{
				mKeyboardNumbers = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_numbers, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboardNumbers;
			}
			
			// Key 28 is marked again on both pages because either object may have just been
			// replaced.
			mKeyboardSymbols.getKeys().get(28).on = true;
			mKeyboardNumbers.getKeys().get(28).on = false;
			mKeyboardView.setKeyboard(currentKeyboard);
			
			updateModifierKeys();
			mKeyboardView.requestLayout();
		}
		else if(key == KeyEvent.KEYCODE_DEL)
		{
			// The on-screen delete key writes 127 directly, bypassing inputText, which would have
			// turned 127 into ESC [ 3 ~.
			connection.write(new byte[]{127});
		}
		else if(key == KeyEvent.KEYCODE_SHIFT_LEFT)
		{
			// shift is handled in onPress/onRelease
		}
		else if(key == KeyEvent.KEYCODE_CTRL_LEFT)
		{
			ctrlOn = !ctrlOn;
			updateModifierKeys();
		}
		else if(key == KeyEvent.KEYCODE_META_LEFT)
		{
			winOn = !winOn;
			updateModifierKeys();
		}
		else if(key == KeyEvent.KEYCODE_ALT_LEFT)
		{
			altOn = !altOn;
			updateModifierKeys();
		}
		else if(key == KeyEvent.KEYCODE_PAGE_UP)
		{
			connection.write(new byte[]{27, '[', '5', '~'});
		}
		else if(key == KeyEvent.KEYCODE_PAGE_DOWN)
		{
			connection.write(new byte[]{27, '[', '6', '~'});
		}
		else if(key == KeyEvent.KEYCODE_ESCAPE)
		{
			connection.write(new byte[]{27});
		}
		else if(key == KeyEvent.KEYCODE_F1)
		{
			// Terminal types starting with vt52, in any case, get two-byte ESC P to ESC S for F1
			// to F4; all other types get ESC O P to ESC O S.
			if (serverInfo != null && serverInfo.hasProperty("termType") && serverInfo.getStringProperty("termType").toLowerCase().startsWith("vt52"))
				connection.write(new byte[]{27, 'P'});
			else
				connection.write(new byte[]{27, 'O', 'P'});
		}
		else if(key == KeyEvent.KEYCODE_F2)
		{
			if (serverInfo != null && serverInfo.hasProperty("termType") && serverInfo.getStringProperty("termType").toLowerCase().startsWith("vt52"))
				connection.write(new byte[]{27, 'Q'});
			else
				connection.write(new byte[]{27, 'O', 'Q'});
		}
		else if(key == KeyEvent.KEYCODE_F3)
		{
			if (serverInfo != null && serverInfo.hasProperty("termType") && serverInfo.getStringProperty("termType").toLowerCase().startsWith("vt52"))
				connection.write(new byte[]{27, 'R'});
			else
				connection.write(new byte[]{27, 'O', 'R'});
		}
		else if(key == KeyEvent.KEYCODE_F4)
		{
			if (serverInfo != null && serverInfo.hasProperty("termType") && serverInfo.getStringProperty("termType").toLowerCase().startsWith("vt52"))
				connection.write(new byte[]{27, 'S'});
			else
				connection.write(new byte[]{27, 'O', 'S'});
		}
		else if(key == KeyEvent.KEYCODE_F5)
		{
			// F5 to F12 use ESC [ n ~, with n being 15, 17 to 21, 23 and 24.
			connection.write(new byte[]{27, '[', '1', '5', '~'});
		}
		else if(key == KeyEvent.KEYCODE_F6)
		{
			connection.write(new byte[]{27, '[', '1', '7', '~'});
		}
		else if(key == KeyEvent.KEYCODE_F7)
		{
			connection.write(new byte[]{27, '[', '1', '8', '~'});
		}
		else if(key == KeyEvent.KEYCODE_F8)
		{
			connection.write(new byte[]{27, '[', '1', '9', '~'});
		}
		else if(key == KeyEvent.KEYCODE_F9)
		{
			connection.write(new byte[]{27, '[', '2', '0', '~'});
		}
		else if(key == KeyEvent.KEYCODE_F10)
		{
			connection.write(new byte[]{27, '[', '2', '1', '~'});
		}
		else if(key == KeyEvent.KEYCODE_F11)
		{
			connection.write(new byte[]{27, '[', '2', '3', '~'});
		}
		else if(key == KeyEvent.KEYCODE_F12)
		{
			connection.write(new byte[]{27, '[', '2', '4', '~'});
		}
		else if(key == KeyEvent.KEYCODE_DPAD_UP)
		{
			// cursorAppMode chooses 79 or 91 as the second byte, so Up sends ESC O A in
			// application cursor mode and ESC [ A otherwise.
			connection.write(new byte[]{(byte)27, (byte)( (vt100.cursorAppMode)? 79 : 91), 65});
		}
		else if(key == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			connection.write(new byte[]{(byte)27, (byte)( (vt100.cursorAppMode)? 79 : 91), 66});
		}
		else if(key == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			connection.write(new byte[]{(byte)27, (byte)( (vt100.cursorAppMode)? 79 : 91), 68});
		}
		else if(key == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			connection.write(new byte[]{(byte)27, (byte)( (vt100.cursorAppMode)? 79 : 91), 67});
		}
		else if(key == KeyEvent.KEYCODE_MOVE_HOME)
		{
			connection.write(new byte[]{27, '[', '1', '~'});
		}
		else if(key == KeyEvent.KEYCODE_MOVE_END)
		{
			connection.write(new byte[]{27, '[', '4', '~'});
		}
		else if(key == KeyEvent.KEYCODE_FORWARD_DEL)
		{
			connection.write(new byte[]{27, '[', '3', '~'});
		}
		else if(key == KeyEvent.KEYCODE_TAB)
		{
			connection.write(new byte[]{9});
		}
	}
	
	/**
	 * After a delay (500), rebuilds the layout on screen with the view's width and height at that
	 * time. The checks are separate ifs, but after a rebuild currentKeyboard equals only the new
	 * object, so at most one layout is rebuilt. The page markers and modifier state are then
	 * applied again.
	 */
	public void updateKeyboardSize()
	{
		runOnUiThreadAfterDelay(500, new Runnable(){
			@Override
			public void run()
			{
				if(currentKeyboard == mKeyboardQwerty)
				{
					mKeyboardQwerty = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_qwerty, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboardQwerty;
				}
				if(currentKeyboard == mKeyboardExtras)
				{
					mKeyboardExtras = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_extras, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboardExtras;
				}
				if(currentKeyboard == mKeyboardNumbers)
				{
					mKeyboardNumbers = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_numbers, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboardNumbers;
				}
				if(currentKeyboard == mKeyboardSymbols)
				{
					mKeyboardSymbols = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_symbols, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboardSymbols;
				}
				if(currentKeyboard == mKeyboard)
				{
					mKeyboard = new SAKeyboard(TerminalActivity.this, R.xml.keyboard_terminal, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboard;
				}
				
				mKeyboardSymbols.getKeys().get(28).on = true;
				mKeyboardNumbers.getKeys().get(28).on = false;
				mKeyboardView.setKeyboard(currentKeyboard);
				
				updateModifierKeys();
			}
		});
	}
	
	/**
	 * Key 3 mirrors ctrl on every layout except symbols. Keys 4 and 6 mirror alt and win on
	 * extras, numbers and QWERTY, and QWERTY key 28 mirrors shift. Shift also changes the case of
	 * the labels of QWERTY keys 9 to 27 and 29 to 35. Each layout must have those key indices. All
	 * keys are then redrawn.
	 */
	public void updateModifierKeys()
	{
		mKeyboard.getKeys().get(3).on = ctrlOn;
        mKeyboardExtras.getKeys().get(3).on = ctrlOn;
        mKeyboardExtras.getKeys().get(4).on = altOn;
        mKeyboardExtras.getKeys().get(6).on = winOn;
		mKeyboardNumbers.getKeys().get(3).on = ctrlOn;
		mKeyboardNumbers.getKeys().get(4).on = altOn;
		mKeyboardNumbers.getKeys().get(6).on = winOn;
		mKeyboardQwerty.getKeys().get(3).on = ctrlOn;
		mKeyboardQwerty.getKeys().get(4).on = altOn;
		mKeyboardQwerty.getKeys().get(6).on = winOn;
		
		if(shiftOn)
		{
			mKeyboardQwerty.getKeys().get(28).on = true;
			
			for(int i = 9; i < 28; i++)
			{
				mKeyboardQwerty.getKeys().get(i).label = mKeyboardQwerty.getKeys().get(i).label.toString().toUpperCase();
			}
			
			for(int i = 29; i < 36; i++)
			{
				mKeyboardQwerty.getKeys().get(i).label = mKeyboardQwerty.getKeys().get(i).label.toString().toUpperCase();
			}
			
		}
		else
		{
			mKeyboardQwerty.getKeys().get(28).on = false;
			
			for(int i = 9; i < 28; i++)
			{
				mKeyboardQwerty.getKeys().get(i).label = mKeyboardQwerty.getKeys().get(i).label.toString().toLowerCase();
			}
			
			for(int i = 29; i < 36; i++)
			{
				mKeyboardQwerty.getKeys().get(i).label = mKeyboardQwerty.getKeys().get(i).label.toString().toLowerCase();
			}
		}
		
		mKeyboardView.invalidateAllKeys();
	}

	/**
	 * The close runs as a background task, and connection is nulled only if close does not throw;
	 * the message is shown without waiting for the close.
	 */
	@Override
	public void onDestroy()
	{
		if(connection != null)
		{
			ITmanUtils.runInBackground(new Runnable(){
				@Override
				public void run() {
					try { connection.close();  connection = null;} catch(Exception e) {
						
					}
				}
			});
			showMessageAndFinish("Connection closed..");

		}
		super.onDestroy();
	}

	/**
	 * Finishes first, then closes any connection in the background; finish also schedules cleanup,
	 * which closes it as well.
	 */
	@Override
	public void onCancelStatus()
	{
		// cancel connecting from background task
		finish();
		if(connection != null)
			ITmanUtils.runInBackground(new Runnable(){
					@Override
					public void run() {
						try { connection.close(); } catch(Exception e) { }
					}
				});
	}
	
	/**
	 * Picks the connection by the service's type, ignoring case: windows uses
	 * PowerShellConnection, and SSH and Telnet have their own classes. For SSH, stored keychain
	 * credentials are copied into session properties. If there is still no login, showLogin asks
	 * for one and calls connect again.
	 */
	public void connect()
	{
		if(serverInfo.getStringProperty("type").equalsIgnoreCase("windows")) {
			connection = new PowerShellConnection(serverInfo);
		}else if(serverInfo.getStringProperty("type").equalsIgnoreCase("SSH"))
		{
			JsonObject login = Keychain.getItem(serverInfo);
			if (login != null) {
				if (login.get("login") != null)
					serverInfo.setSessionProperty("login", login.get("login").getAsString());
				if (login.get("password") != null)
					serverInfo.setSessionProperty("password", login.get("password").getAsString());
				if (login.get("privatekey") != null)
					serverInfo.setSessionProperty("privatekey", login.get("privatekey").getAsString());

			}

			if (!serverInfo.hasSessionProperty("login")) {
				showLogin();
				return;
			}

			connection = new SSHConnection(serverInfo.getStringProperty("hostname"),
				serverInfo.getIntProperty("port"),
				serverInfo.getSessionProperty("login", null),
				serverInfo.getSessionProperty("password", null),
				serverInfo.getSessionProperty("privatekey", null)
			);
		} 
		else if (serverInfo.getStringProperty("type").equalsIgnoreCase("Telnet"))
		{
			connection = new TelnetConnection(
				serverInfo.getStringProperty("hostname"),
				serverInfo.getIntProperty("port")
			);

			// Telnet credentials go onto the connection's own fields rather than into session
			// properties.
			JsonObject login = Keychain.getItem(serverInfo);
			if (login != null) {
				if (login.get("login") != null)
					((TelnetConnection)connection).login = login.get("login").getAsString();
				if (login.get("password") != null)
					((TelnetConnection)connection).password = login.get("password").getAsString();
			}
		}

		connection.serverInfo = serverInfo;
		// termType defaults to xterm; keyPressed reads the same property to pick the F1 to F4
		// sequences.
		if (serverInfo.hasProperty("termType"))
			connection.termType = serverInfo.getStringProperty("termType");
		else
			connection.termType = "xterm";
			
		vt100.connection = connection;
		
		connection.setListener(new TerminalConnectionListener()
		{
			@Override public boolean inputDialogConfirm(String prompt)
			{
				return confirmBlocking(prompt);
			}
			
			// Hides the keyboard, shows the keychain login dialog and blocks the calling thread on
			// the latch until onSelected or onCancel counts it down. Returns null on cancel.
			// Otherwise it returns the chosen item's password, input or login, checked in that
			// order, or an empty string for an item that has only a private key.
			@Override
			public String inputDialog(String prompt, boolean isAuthentication)
			{
				// get keyboard off for auth requests
				runOnUiThread(() -> mKeyboardView.setVisibility(View.GONE));
				
                final StringBuffer sb = new StringBuffer();
                // counted down by the user's answer; a cancelled prompt answers null
                final java.util.concurrent.CountDownLatch answered = new java.util.concurrent.CountDownLatch(1);
                final boolean[] cancelled = { false };

                String keychainFields[] = new String[] { "password", "sshprivatekey" };
                String inputLabels[] = new String[] { (isAuthentication)? "input" : "password" };

                Keychain.showLogin(TerminalActivity.this, prompt, keychainFields, inputLabels, new Keychain.KeychainListener() {
                    @Override
                    public void onCancel() {
                        cancelled[0] = true;
                        answered.countDown();
                    }

                    @Override
                    public void onSelected(JsonObject item, boolean shouldAdd) {
                        String keychainLabel = null, value = null;

                        if(item.get("password") != null)
                        {
                            keychainLabel = "password";
                            sb.append(item.get(keychainLabel).getAsString());
                            value = sb.toString();
                        }
                        else if(item.get("input") != null)
                        {
                            keychainLabel = "input";
                            sb.append(item.get(keychainLabel).getAsString());
                            value = sb.toString();
                        }
                        else if(item.get("login") != null)
                        {
                            keychainLabel = "login";
                            sb.append(item.get(keychainLabel).getAsString());
                            value = sb.toString();
                        }
                        else if(item.get("sshprivatekey") != null)
                        {
                            // no text value to pass on
                        }

                        // The first answer with shouldAdd keeps the whole item. A later answer
                        // with shouldAdd, before a save, adds its field to that kept item, so
                        // several prompts build one entry that received() saves.
                        if(shouldAdd)
                        {
                            if(saveKeychain && keychainLabel != null)
                                keychainItem.addProperty(keychainLabel, value);
                            else
                            {
                                saveKeychain = true;
                                keychainItem = item;
                            }
                        }
                        answered.countDown();
                    }
                });
				
				try
				{
					answered.await();
				} catch (Exception e) { }

				return cancelled[0] ? null : sb.toString();
			}
			
			@Override public void received(byte[] data, int offset, int length)
			{
                // The save waits until data arrives after the answer, and the flag is cleared so
                // the item is saved once.
                if(saveKeychain)
                {
                    Keychain.saveToKeychain(keychainItem, serverInfo);
                    saveKeychain = false;
                }

				vt100.dataReceived(data, offset, length);
			}
			@Override public boolean acceptKey(String host, int port, String algo, byte[] hostKey) {
				return TerminalActivity.this.acceptKey(host, port, algo, hostKey);
			}
			// The status is hidden and the keyboard is shown through runOnUiThread. For type SSH
			// the audit action reads "Connected to SSH Terminal"; a type containing "windows" is
			// logged as Powershell instead.
			@Override public void connected() {
				hideStatus();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mKeyboardView.setVisibility(View.VISIBLE);
						input.requestFocus();
						updateKeyboardSize();
					}
				});

                System.out.println("terminal: Connected");

				String action = "Connected to ";

				String serviceType = serverInfo.getStringProperty("type");
				if (serviceType.contains("windows"))
					action += "Powershell";
				else
					action += serviceType;

				action += " Terminal";

				AuditLog.logAction(
					action,
					null, serverInfo.getStringProperty("type"), serverInfo
				);
			}
			@Override public void error(String msg) {
				showMessageAndFinish(msg);
			}
			// connection is nulled before the message, so a repeated call shows "Connection
			// closed" only once.
			@Override public void disconnected() {
				if (connection != null) {
					connection = null;
					showMessageAndFinish("Connection closed");
				}
			}
		});
		
		// The view is initialised and shows a local "Connecting..." line before the background
		// connect starts; exceptions thrown by connect are only printed.
		vt100.init();
		String connecting = "Connecting...\r\n";
		byte[] data = connecting.getBytes();
		vt100.dataReceived(data, 0, data.length);

		ITmanUtils.runInBackground(new Runnable(){
			@Override
			public void run() {
				try {
					connection.connect();
					System.out.println("After connect");
                }catch(Exception e){ e.printStackTrace(); }
			}});
	}
	
	/**
	 * Asks for the SSH username. On selection it copies a non-empty login, the password and the
	 * private key into session properties, records whether to save the item, and runs connect
	 * again, which now passes its login check. Cancel does nothing and leaves the keyboard hidden.
	 */
	public void showLogin()
	{
		mKeyboardView.setVisibility(View.GONE);

        String labels[] = new String[] { "login", };
        String keychainFields[] = new String[] { "password", "sshprivatekey" };
        String prompt = "Enter SSH username:";
        Keychain.showLogin(this, prompt, keychainFields, labels, new Keychain.KeychainListener() {
            @Override
            public void onCancel() {}

            @Override
            public void onSelected(JsonObject item, boolean shouldAdd) {
                keychainItem = item;
                saveKeychain = shouldAdd;
                if(item.get("login") != null && item.get("login").getAsString().length() > 0)
                    serverInfo.setSessionProperty("login", item.get("login").getAsString());
                if(item.get("password") != null)
                    serverInfo.setSessionProperty("password", item.get("password").getAsString());
                if(item.get("privatekey") != null)
                    serverInfo.setSessionProperty("privatekey", item.get("privatekey").getAsString());
				connect();
            }
        });
	}

    /**
     * Shows the on-screen keyboard and, when given a view, hides the system input method for that
     * view's window.
     */
    public void showCustomKeyboard( View v )
    {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if( v!=null ) ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    public void hideCustomKeyboard()
    {
    	
    }
    
    public boolean isCustomKeyboardVisible()
    {
    	return mKeyboardView.getVisibility() == View.VISIBLE;
    }

	/**
	 * The positive button exists only after show(), so its red colour is set on the shown dialog.
	 * Disconnect closes in the background and finishes at once.
	 */
	public void confirmDisconnect()
	{
		new AlertDialog.Builder(TerminalActivity.this)
			.setMessage("Are you sure you want to disconnect?")
			.setPositiveButton("DISCONNECT", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ITmanUtils.runInBackground(new Runnable(){
						@Override
						public void run() {
							try { connection.close(); connection = null;} catch(Exception e) { }
						}});
						
					finish();
				}
				})
			.setNegativeButton("CANCEL", null)
			.show()
			.getButton(DialogInterface.BUTTON_POSITIVE)
			.setTextColor(Color.RED);
		
	}

    /**
     * Reverses the Hide key: shows the keyboard, hides the button and rebuilds the layout to the
     * view's size.
     */
    public void unhideKeyboard(View v) {
		mKeyboardView.setVisibility(View.VISIBLE);
		findViewById(R.id.buttonShowKeyboard).setVisibility(View.GONE);
		updateKeyboardSize();
	}

	/**
	 * Runs the view's resize in a background task after a delay of 500.
	 */
	public void resizeTerminal()
	{
		ITmanUtils.runInBackground(500, new Runnable(){
			@Override
			public void run() {
				vt100.resizeTerminal();
			}});
	}

	/**
	 * Every finish also schedules cleanup, which marks the view ended and closes any connection in
	 * the background.
	 */
	@Override
	public void finish() {
		super.finish();
		cleanup();
	}

    /**
     * Configuration changes delivered here rebuild the layout on screen at the new size and resize
     * the terminal.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        updateKeyboardSize();
        resizeTerminal();
    }

	public void cleanup() {
		ITmanUtils.runInBackground(new Runnable(){
			@Override
			public void run() {
				if (vt100 != null) vt100.ended = true;
				if (connection != null) {
					connection.close();
				}
			}});
	}
}
