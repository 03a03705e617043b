/*
 * Runs a remote screen session with an on-screen keyboard. onCreate builds the keyboard layouts
 * and wires an EditText so that focusing it shows the custom keyboard and not the system one. It
 * then picks a VNCConnection, HpIloConsoleConnection or RDPConnection from the server's "type" and
 * connects in the background. Taps on the custom keyboard arrive through the KeyboardView listener
 * and physical keys through dispatchKeyEvent; both end in keyPressed or in
 * connection.sendChar/sendKeyCode. The shared ctrl/alt/win/shift booleans are shown on the keys by
 * updateModifierKeys and released by clearModifiers after a character is typed.
 */
package net.garnelia.remotedesktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.freerdp.freerdpcore.presentation.ScrollView2D;
import com.google.gson.JsonObject;
import com.hijamoya.keyboardview.Keyboard;
import com.hijamoya.keyboardview.KeyboardView;
import com.lorlara.garnelia.remotedesktop.VNCConnection;

import java.util.ArrayList;

import kotlin.Unit;
import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.redfish.ilo.HpIloConsoleConnection;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.SAKeyboard;

public class RemoteDesktopActivity extends BaseActivity {
	
	private KeyboardView mKeyboardView;
	private Keyboard mKeyboard;
	private Keyboard mKeyboardBar;
	private Keyboard mKeyboardQwerty;
	private Keyboard mKeyboardExtras;
	private Keyboard mKeyboardNumbers;
	private Keyboard mKeyboardSymbols;
	/**
	 * Layout shown in mKeyboardView, matched by reference against the layout fields, so after any
	 * rebuild it must point at the new object stored in one of them.
	 */
	private Keyboard currentKeyboard;
	/**
	 * Modifier latches: the on-screen keys toggle them, physical key down/up sets and clears them,
	 * and each change is sent to the host as a key down or up.
	 */
	private boolean ctrlOn = false;
	private boolean winOn = false;
	private boolean shiftOn = false;
	private boolean altOn = false;
	private RemoteDesktopConnection connection;
	/**
	 * True only while the on-screen shift key is physically held: onPress sets it and onRelease
	 * clears it.
	 */
	private boolean shiftLock = false;
	/**
	 * Set by clearModifiers when a character is typed with shift on. On release, shift stays on
	 * for one more character if nothing was typed while it was held, and goes off at once if
	 * something was.
	 */
	private boolean shiftLockUsed = false;
	public boolean leftMouse = true;
	/**
	 * True only when the "hyperVIntegrationServices" extra is present and false.
	 */
	public boolean disableHyperVMouse = false;
	public RemoteDesktopScreenView screenView;
	/**
	 * Entries offered by the script dialog; each one must carry a "script" string member.
	 */
	private final ArrayList<JsonObject> scripts = new ArrayList<>();

	/**
	 * Negative codes mark toolbar actions so they cannot collide with the non-negative Android key
	 * codes forwarded to the host.
	 */
	private static final int KEY_DISCONNECT = -1;
	private static final int KEY_SCRIPTS = -2;
	private static final int KEY_MOUSE = -40;
	private static final int KEY_FIT = -41;
	private static final int KEY_FULLSCREEN = -42;
	private static final int KEY_CAD = -43;
	private static final int KEY_EXTRAS = -7;
	private static final int KEY_HIDE = -8;
	private static final int KEY_QWERTY = -14;
	private static final int KEY_NUMS = -10;
	private static final int KEY_SYMBOLS = -35;

	private KeyboardView.OnKeyboardActionListener createOnKeyboardActionListener() {
		return new KeyboardView.OnKeyboardActionListener() {
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				// A tap sends press and release back to back, so each on-screen key is one
				// complete keystroke; toolbar actions react to only one of the two halves.
				playSoundAndVibration();
				keyPressed(primaryCode, true);
				keyPressed(primaryCode, false);
			}

			@Override
			public void onPress(int primaryCode) {
				System.out.println("onpress");
				// Shift latching applies only on the qwerty layout; on other layouts code 59
				// reaches the empty shift branch of keyPressed and does nothing.
				if (primaryCode == KeyEvent.KEYCODE_SHIFT_LEFT && currentKeyboard == mKeyboardQwerty) {
					// Pressing shift while it is already on turns it off. Otherwise it turns on as
					// held, with nothing typed yet.
					if (shiftOn) {
						shiftOn = false;
						shiftLock = false;
					} else {
						shiftOn = true;
						shiftLock = true;
						shiftLockUsed = false;
						System.out.println("Sending shift on");
					}
					connection.sendKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT, shiftOn);
					updateModifierKeys();
				}
			}

			@Override
			public void onRelease(int primaryCode) {
				System.out.println("onrelease");
				if (primaryCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
					// Releasing shift after typing while holding it ends shift. A bare tap leaves
					// it on until clearModifiers drops it after the next character.
					if (shiftOn) {
						shiftLock = false;
						if (shiftLockUsed) {
							shiftOn = false;
							System.out.println("Sending shift off");
							connection.sendKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT, shiftOn);
						}
					}
					updateModifierKeys();
				}
			}

			@Override
			public void onText(CharSequence text) {
				playSoundAndVibration();

				// A lone newline becomes an Enter press and release. For any other text only the
				// first character is sent, uppercased when shift is on: "ab" sends just 'a' ('A'
				// with shift).
				if (text.length() == 1 && text.charAt(0) == '\n') {
					keyPressed(KeyEvent.KEYCODE_ENTER, true);
					keyPressed(KeyEvent.KEYCODE_ENTER, false);
				} else {
					if (shiftOn) connection.sendChar(text.toString().toUpperCase().charAt(0));
					else connection.sendChar(text.charAt(0));
				}
				// Drops one-shot modifiers once the character is out. For example, tapping Ctrl
				// and then "c" sends Ctrl down, 'c', then Ctrl up.
				clearModifiers();
			}

			@Override
			public void swipeDown() {
				System.out.println("swipeDown");

			}

			@Override
			public void swipeLeft() {
			}

			@Override
			public void swipeRight() {
			}

			@Override
			public void swipeUp() {
				System.out.println("swipeUp");
			}

		};
	}

	/**
	 * Most toolbar codes act only on the release half (KEY_SCRIPTS on the press half), so one tap
	 * fires them once; unrecognised codes go to the host as key down or up.
	 */
	public void keyPressed(int primaryCode, boolean isDown) {
		System.out.println("keypressed:" + primaryCode + " "+shiftOn);
		if (primaryCode == KEY_DISCONNECT && !isDown) {
			confirmDisconnect();
		} else if (primaryCode == KEY_SCRIPTS && isDown) {
			showScriptDialog();
		} else if (primaryCode == KEY_MOUSE && !isDown) {
			// The mouse button flips, and the icon on key 1 of the toolbar layout shows the new
			// choice.
			leftMouse = !leftMouse;
			Keyboard.Key terminalKey = (Keyboard.Key) mKeyboardBar.getKeys().get(1);
			int itemNum = leftMouse ? R.drawable.termkey_mouseleft : R.drawable.termkey_mouseright;
				terminalKey.icon = ContextCompat.getDrawable(this, itemNum);
		} else if (primaryCode == KEY_FIT && !isDown) {
			screenView.zoomFit();
		} else if (primaryCode == KEY_FULLSCREEN && !isDown) {
			// Hides the keyboard and shows the restore button. The fit runs 500 ms later so it
			// uses the space freed by the hidden keyboard.
			mKeyboardView.setVisibility(View.GONE);
			findViewById(R.id.buttonShowKeyboard).setVisibility(View.VISIBLE);
			runOnUiThreadAfterDelay(500, new Runnable() {
				@Override
				public void run() {
					screenView.zoomFit();
				}
			});
		} else if (primaryCode == KEY_CAD && !isDown) {
			connection.sendCtrlAltDel();
		} else if (primaryCode == KEY_EXTRAS && !isDown) {
			// Each switch builds a new SAKeyboard at the view's current size and stores it in the
			// field, so updateModifierKeys marks the instance actually shown.
			mKeyboardExtras = new SAKeyboard(this, R.xml.keyboard_extras, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
			currentKeyboard = mKeyboardExtras;
			mKeyboardView.setKeyboard(mKeyboardExtras);
			updateModifierKeys();
			mKeyboardView.requestLayout();
		} else if (primaryCode == KEY_HIDE && !isDown) {
			mKeyboardBar = new SAKeyboard(this, getDefaultToolbar(), 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
			currentKeyboard = mKeyboardBar;
			mKeyboardView.setKeyboard(mKeyboardBar);
			updateModifierKeys();
			mKeyboardView.requestLayout();
		} else if (primaryCode == KEY_QWERTY && !isDown) {
			// With a hardware keyboard attached, the qwerty key returns to the toolbar and shows
			// no on-screen letters.
			if (!ITmanUtils.hasHardwareKeyboard()) {
				mKeyboardQwerty = new SAKeyboard(this, R.xml.keyboard_qwerty, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboardQwerty;
			} else {
				mKeyboardBar = new SAKeyboard(this, getDefaultToolbar(), 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboardBar;
			}
			mKeyboardView.setKeyboard(currentKeyboard);
			updateModifierKeys();
			mKeyboardView.requestLayout();
		} else if (primaryCode == KEY_NUMS && !isDown) {
			mKeyboardNumbers = new SAKeyboard(this, R.xml.keyboard_numbers, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
			currentKeyboard = mKeyboardNumbers;
			mKeyboardView.setKeyboard(mKeyboardNumbers);
			updateModifierKeys();
			mKeyboardView.requestLayout();
		} else if (primaryCode == KEY_SYMBOLS && !isDown) {
			// Toggles between the numbers and symbols pages; key 28 is lit on symbols and unlit on
			// numbers to show which page is active.
			if (currentKeyboard == mKeyboardNumbers) {
				mKeyboardSymbols = new SAKeyboard(this, R.xml.keyboard_symbols, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboardSymbols;
			} else {
				mKeyboardNumbers = new SAKeyboard(this, R.xml.keyboard_numbers, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
				currentKeyboard = mKeyboardNumbers;
			}
			mKeyboardSymbols.getKeys().get(28).on = true;
			mKeyboardNumbers.getKeys().get(28).on = false;
			mKeyboardView.setKeyboard(currentKeyboard);
			updateModifierKeys();
			mKeyboardView.requestLayout();
		} else if (primaryCode == 59) {
			// shift key--handled by the keyboard listener and dispatchKeyEvent
		} else if (primaryCode == KeyEvent.KEYCODE_CTRL_LEFT) {
			// Ctrl, Alt and Win toggle on release and send the new state, so they stay held on the
			// host until tapped again or cleared by clearModifiers.
			if (!isDown) {
				ctrlOn = !ctrlOn;
				connection.sendKeyCode(primaryCode, ctrlOn);
				updateModifierKeys();
			}
		} else if (primaryCode == KeyEvent.KEYCODE_ALT_LEFT) {
			if (!isDown) {
				altOn = !altOn;
				connection.sendKeyCode(primaryCode, altOn);
				updateModifierKeys();
			}
		} else if (primaryCode == KeyEvent.KEYCODE_META_LEFT) {
			if (!isDown) {
				winOn = !winOn;
				connection.sendKeyCode(primaryCode, winOn);
				updateModifierKeys();
			}
		} else {
			connection.sendKeyCode(primaryCode, isDown);
		}
		System.out.println("keyboardview width: " + mKeyboardView.getWidth());
		System.out.println("keyboard minwidth: " + currentKeyboard.getMinWidth());
	}

	/**
	 * Mirrors the latches onto keys 3, 4 and 6 (ctrl, alt, win) of the terminal, extras, numbers
	 * and qwerty layouts, and shift onto qwerty key 28. It also re-cases the labels of qwerty keys
	 * 9–27 and 29–35, and restores the mouse icon on toolbar key 1 because the toolbar may have
	 * been rebuilt.
	 */
	public void updateModifierKeys() {
		System.out.println("updateModifiers:" + shiftOn);
		Keyboard.Key terminalKey = (Keyboard.Key) mKeyboardBar.getKeys().get(1);
		int itemNum = leftMouse ? R.drawable.termkey_mouseleft : R.drawable.termkey_mouseright;
		terminalKey.icon = ContextCompat.getDrawable(this, itemNum);

		mKeyboard.getKeys().get(3).on = ctrlOn;
		mKeyboard.getKeys().get(4).on = altOn;
		mKeyboard.getKeys().get(6).on = winOn;
		mKeyboardExtras.getKeys().get(3).on = ctrlOn;
		mKeyboardExtras.getKeys().get(4).on = altOn;
		mKeyboardExtras.getKeys().get(6).on = winOn;
		mKeyboardNumbers.getKeys().get(3).on = ctrlOn;
		mKeyboardNumbers.getKeys().get(4).on = altOn;
		mKeyboardNumbers.getKeys().get(6).on = winOn;
		mKeyboardQwerty.getKeys().get(3).on = ctrlOn;
		mKeyboardQwerty.getKeys().get(4).on = altOn;
		mKeyboardQwerty.getKeys().get(6).on = winOn;

		if (shiftOn) {
			mKeyboardQwerty.getKeys().get(28).on = true;
			for (int x = 9; x < 28; x++) mKeyboardQwerty.getKeys().get(x).label = mKeyboardQwerty.getKeys().get(x).label.toString().toUpperCase();
			for (int x = 29; x < 36; x++) mKeyboardQwerty.getKeys().get(x).label = mKeyboardQwerty.getKeys().get(x).label.toString().toUpperCase();
		} else {
			mKeyboardQwerty.getKeys().get(28).on = false;
			for (int x = 9; x < 28; x++) mKeyboardQwerty.getKeys().get(x).label = mKeyboardQwerty.getKeys().get(x).label.toString().toLowerCase();
			for (int x = 29; x < 36; x++) mKeyboardQwerty.getKeys().get(x).label = mKeyboardQwerty.getKeys().get(x).label.toString().toLowerCase();
		}
		mKeyboardView.invalidateAllKeys();
	}

	private int getDefaultToolbar() {
		return R.xml.keyboard_desktop;
	}

	/**
	 * From API 31 on, uses the default vibrator's predefined click effect; older versions fall
	 * back to a 5 ms vibration.
	 */
	private void playSoundAndVibration() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			VibratorManager vibratorManager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
			vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
		} else {
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v.vibrate(5);
		}
	}

	private void showScriptDialog() {
		// The chosen script's "script" string is typed one character at a time through sendChar,
		// with the modifier latches left as they are; Unit is returned because the callback is a
		// Kotlin function type.
		final ScriptDialog scriptDialog = new ScriptDialog(scripts, (script, reason) -> {
			String s = script.get("script").getAsString();
			for (int x = 0; x < s.length(); x++) connection.sendChar(s.charAt(x));
			return Unit.INSTANCE;
		});
		scriptDialog.show(getSupportFragmentManager(), "ScriptDialog");
	}

	/**
	 * Each latched ctrl/alt/win is released with a key-up. Shift is marked used but is released
	 * only when the on-screen shift key is not being held.
	 */
	public void clearModifiers() {
		System.out.println("clear modifiers");
		if (ctrlOn) {
			ctrlOn = false;
			connection.sendKeyCode(KeyEvent.KEYCODE_CTRL_LEFT, false);
			updateModifierKeys();
		}
		if (altOn) {
			altOn = false;
			connection.sendKeyCode(KeyEvent.KEYCODE_ALT_LEFT, false);
			updateModifierKeys();
		}
		if (winOn) {
			winOn = false;
			connection.sendKeyCode(KeyEvent.KEYCODE_META_LEFT, false);
			updateModifierKeys();
		}
		if (shiftOn) {
			shiftLockUsed = true;
			if (!shiftLock) {
				System.out.println("removing shift");
				shiftOn = false;
				connection.sendKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT, false);
				updateModifierKeys();
			}
		}
	}

	public void confirmDisconnect() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("Are you sure you want to disconnect?").setPositiveButton("DISCONNECT", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The activity finishes first; close then runs off the UI thread and any exception
				// from it is swallowed.
				finish();
				if (connection != null) {
					ITmanUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							try {
								connection.close();
							} catch (Exception e) {
							}
						}
					});
				}
			}
		});
		builder.setNegativeButton("CANCEL", null);
		AlertDialog dialog = builder.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		System.out.println("key pressed:"+event.getKeyCode());
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Only a Back key flagged as a virtual hard key asks to disconnect.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0) {
				confirmDisconnect();
				return true;
			} else if (event.getKeyCode() == 59 && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				shiftOn = true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				ctrlOn =  true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				altOn =  true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_META_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				winOn =  true;
			} else {
				if (event.getUnicodeChar(0) != 0) {
					char ch = (char) (event.getUnicodeChar(0));
					if (shiftOn) ch = Character.toUpperCase(ch);
					connection.sendChar(ch);
					return true;
				} else {
					keyPressed(event.getKeyCode(), true);
					return true;
				}
			}
			// Reached only by the physical modifier branches; the others return early.
			connection.sendKeyCode(event.getKeyCode(), true);
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == 59 && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				shiftOn = false;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				ctrlOn =  false;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				altOn =  false;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_META_LEFT && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
				winOn =  false;
			} else {
				// A printable key's release sends nothing to the host; it only clears one-shot
				// modifiers when no physical modifier is held.
				if (event.getUnicodeChar() != 0) {
					byte ch = (byte) (event.getUnicodeChar(0));
					if (event.hasNoModifiers()) clearModifiers();
					return true;
				} else {
					keyPressed(event.getKeyCode(), false);
					return true;
				}
			}
			connection.sendKeyCode(event.getKeyCode(), false);
		}
		return true;
	}

	@Override
	public void finish() {
		// Clears the status indicator before the activity closes.
		hideStatus();
		super.finish();
	}

	public boolean isCustomKeyboardVisible() {
		return mKeyboardView.getVisibility() == View.VISIBLE;
	}

	public void showCustomKeyboard(View v) {
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
		// When a view is given, the system IME is also dismissed for its window so it cannot cover
		// the custom keyboard.
		if (v != null) ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void hideCustomKeyboard() {
	}

	/**
	 * Reverses fullscreen: the keyboard rebuild runs at 500 ms and zoomFit at 700 ms, so the fit
	 * sees the restored keyboard height.
	 */
	public void unhideKeyboard(View v) {
		mKeyboardView.setVisibility(View.VISIBLE);
		findViewById(R.id.buttonShowKeyboard).setVisibility(View.GONE);
		updateKeyboardSize();
		runOnUiThreadAfterDelay(700, new Runnable() {
			@Override
			public void run() {
				screenView.zoomFit();
			}
		});
	}

	@Override
	public void onCancelStatus() {
		// Same teardown as a confirmed disconnect, but with no prompt.
		finish();
		if (connection != null) {
			ITmanUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						connection.close();
					} catch (Exception e) {
					}
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation or resize changes the view size, so the shown layout is rebuilt and the
		// screen refit after it.
		updateKeyboardSize();
		runOnUiThreadAfterDelay(700, new Runnable() {
			@Override
			public void run() {
				screenView.zoomFit();

			}
		});
	}

	public void updateKeyboardSize() {
		// After 500 ms, only the displayed layout is rebuilt at the view's current size; each
		// branch points currentKeyboard at the new object, so the later comparisons match nothing
		// more. Hidden layouts keep their old size until a switch rebuilds them.
		runOnUiThreadAfterDelay(500, new Runnable() {
			@Override
			public void run() {
				if (currentKeyboard == mKeyboardQwerty) {
					mKeyboardQwerty = new SAKeyboard(RemoteDesktopActivity.this, R.xml.keyboard_qwerty, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboardQwerty;
				}
				if (currentKeyboard == mKeyboardExtras) {
					mKeyboardExtras = new SAKeyboard(RemoteDesktopActivity.this, R.xml.keyboard_extras, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboardExtras;
				}
				if (currentKeyboard == mKeyboardNumbers) {
					mKeyboardNumbers = new SAKeyboard(RemoteDesktopActivity.this, R.xml.keyboard_numbers, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboardNumbers;
				}
				if (currentKeyboard == mKeyboardSymbols) {
					mKeyboardSymbols = new SAKeyboard(RemoteDesktopActivity.this, R.xml.keyboard_symbols, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboardSymbols;
				}
				if (currentKeyboard == mKeyboardBar) {
					mKeyboardBar = new SAKeyboard(RemoteDesktopActivity.this, getDefaultToolbar(), 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboardBar;
				}
				if (currentKeyboard == mKeyboard) {
					mKeyboard = new SAKeyboard(RemoteDesktopActivity.this, R.xml.keyboard_terminal, 0, mKeyboardView.getWidth(), mKeyboardView.getHeight());
					currentKeyboard = mKeyboard;
				}
				// Rebuilt instances start from their XML state, so the page highlight and the
				// mouse icon are set again.
				mKeyboardSymbols.getKeys().get(28).on = true;
				mKeyboardNumbers.getKeys().get(28).on = false;
				Keyboard.Key terminalKey = (Keyboard.Key) mKeyboardBar.getKeys().get(1);
				int itemNum = leftMouse ? R.drawable.termkey_mouseleft : R.drawable.termkey_mouseright;
						terminalKey.icon = ContextCompat.getDrawable(RemoteDesktopActivity.this, itemNum);
				mKeyboardView.setKeyboard(currentKeyboard);
				updateModifierKeys();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remotedesktop);

		Intent i = getIntent();
		Service s = (Service) i.getSerializableExtra("serverInfo");

		// All six layouts are built up front at default size, because updateModifierKeys writes to
		// five of them whichever one is shown.
		mKeyboard = new SAKeyboard(this, R.xml.keyboard_terminal);
		mKeyboardBar = new SAKeyboard(this, getDefaultToolbar());
		mKeyboardQwerty = new SAKeyboard(this, R.xml.keyboard_qwerty);
		mKeyboardExtras = new SAKeyboard(this, R.xml.keyboard_extras);
		mKeyboardNumbers = new SAKeyboard(this, R.xml.keyboard_numbers);
		mKeyboardSymbols = new SAKeyboard(this, R.xml.keyboard_symbols);
		mKeyboardSymbols.getKeys().get(28).on = true;
		mKeyboardNumbers.getKeys().get(28).on = false;

		currentKeyboard = mKeyboardBar;

		mKeyboardView = (KeyboardView) findViewById(R.id.keyboardview);
		mKeyboardView.setKeyboard(currentKeyboard);
		EditText editText = (EditText) findViewById(R.id.editText);
		if (i.hasExtra("hyperVIntegrationServices")) disableHyperVMouse = i.getBooleanExtra("hyperVIntegrationServices", true) == false;
		mKeyboardView = (KeyboardView) findViewById(R.id.keyboardview);
		mKeyboardView.setKeyboard(currentKeyboard);
		mKeyboardView.setOnKeyboardActionListener(createOnKeyboardActionListener());
		mKeyboardView.setPreviewEnabled(false);

		// Keeps the system soft keyboard from opening on its own.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				System.out.println(event);
				EditText edittext = (EditText) v;
				int inType = edittext.getInputType();
				// With the input type at TYPE_NULL while the touch is handled, the EditText takes
				// focus and cursor without starting the IME; the type is then restored.
				edittext.setInputType(InputType.TYPE_NULL);
				edittext.onTouchEvent(event);
				edittext.setInputType(inType);
				return true;
			}
		});
		editText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCustomKeyboard(v);
			}
		});
		editText.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				System.out.println(event);
				return false;
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) showCustomKeyboard(v);
				else hideCustomKeyboard();
			}
		});
		// A key listener that reports TYPE_NULL and refuses every key keeps the EditText from
		// editing text; keys are handled in dispatchKeyEvent.
		editText.setKeyListener(new KeyListener() {
			@Override
			public int getInputType() {
				return InputType.TYPE_NULL;
			}
			@Override
			public boolean onKeyDown(@NonNull View view, @NonNull Editable editable, int i, @NonNull KeyEvent keyEvent) {
				return false;
			}
			@Override
			public boolean onKeyUp(@NonNull View view, @NonNull Editable editable, int i, @NonNull KeyEvent keyEvent) {
				return false;
			}
			@Override
			public boolean onKeyOther(@NonNull View view, @NonNull Editable editable, @NonNull KeyEvent keyEvent) {
				return false;
			}
			@Override
			public void clearMetaKeyState(@NonNull View view, @NonNull Editable editable, int i) {
			}
		});
		screenView = (RemoteDesktopScreenView) this.findViewById(R.id.vncScreen);
		screenView.activity = this;
		screenView.scrollView = (ScrollView2D) findViewById(R.id.scrollView);

		// The type defaults to "windows" and is lowercased. "vnc" and "ard" use VNCConnection,
		// "ilo" uses the iLO console, and anything else falls back to RDP; "ard" also gets a
		// Mac-style cursor bitmap.
		String os = s.getStringProperty("type", "windows").toLowerCase();
		if (os.equals("vnc") || os.equals("ard")) connection = new VNCConnection();
		else if (os.equals("ilo")) connection = new HpIloConsoleConnection(this);
		else connection = new RDPConnection(this);
		if (os.equals("ard")) {
			screenView.cursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_mac);
		}
		// The view and the connection hold references to each other, and the server info is in
		// place before connect runs.
		screenView.connection = connection;
		connection.setView(screenView);
		connection.setServerInfo(s);

		// Focusing the EditText fires its focus listener, which brings up the custom keyboard.
		editText.requestFocus();
		showStatus("Connecting...", true);
		// Connects off the UI thread after 700 ms; a failure shows the error message and finishes
		// the activity.
		ITmanUtils.runInBackground(700, new Runnable() {
			public void run() {
				try {
					connection.connect();
				} catch (Exception e) {
					showMessageAndFinish("Error: " + e.getMessage());

				}
			}
		});
	}
}
