/*
 * Computes subnet details for an IPv4 or IPv6 address typed into one field, using a prefix length
 * picked on a seek bar or typed into a second field. Typing goes through an on-screen KeyboardView
 * that inserts key codes into whichever EditText has focus, while the system keyboard is kept
 * hidden. Each change to the address text, and each seek bar move, ends in updateResults, which
 * reads the shared prefix field. The seek bar's maximum, 32 or 128, also marks the current address
 * family: when the family changes, updateResults rescales the bar and recomputes. Text typed into
 * the prefix field is clamped and pushed into the seek bar, so every input ends up in prefix.
 */
package net.garnelia.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hijamoya.keyboardview.Keyboard;
import com.hijamoya.keyboardview.KeyboardView;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.SAKeyboard;

public class SubnetCalcActivity extends BaseActivity {

    private SeekBar seekBar;
    private EditText editIPAddress;
    private EditText editMaskSize;
    /**
     * Current prefix length in bits. It starts at 24 to match the seek bar's first progress, and
     * it is changed only through updatePrefix from the seek bar listener.
     */
    private int prefix = 24;
    private KeyboardView mKeyboardView;
    private Keyboard subnetKeyboard;

    private void updatePrefix(int progress) {
        this.prefix = progress;
    }

    /**
     * Rewrites the mask, network, broadcast and 6to4 views from the address text and prefix. Text
     * that fails both the IPv4 and the IPv6 check changes nothing.
     */
    private void updateResults() {
        // Any exception from half-typed input is swallowed, so values already written stay on
        // screen.
        try {
            String ipAddress = editIPAddress.getText().toString();
            if (ITmanUtils.isIPv4Address(ipAddress)) {
                String[] octStr = ipAddress.split("\\.");

                // The address is IPv4 but the bar is still in IPv6 range, so the prefix is scaled
                // down by 4 (for example /64 becomes /16) and the bar is reset to 0..32. Changing
                // the bar may fire its listener. The recursive call then computes with the 32
                // maximum, so this branch is not entered again.
                if (seekBar.getMax() == 128) {
                    int newPrefix = prefix / 4;
                    seekBar.setMax(32);
                    seekBar.setProgress(newPrefix);
                    updateResults();
                    ((TextView)findViewById(R.id.titleBroadcast)).setText("Broadcast:");
                    return;
                }

                int[] iIPAddress = {0,0,0,0};
                for (int i=0; i<octStr.length; i++) {
                    // Octets are parsed as decimal into a four-slot array.
                    iIPAddress[i] = Integer.parseInt(octStr[i]);
                }

                // A shift by 32 is a no-op in Java, so /0 needs its own case
                int maskInteger = prefix == 0 ? 0 : 0xFFFFFFFF << (32 - prefix);

                TextView subnetMaskView = findViewById(R.id.textSubnetMask);
                // Each mask octet is one byte of maskInteger. For /20 the mask is 0xFFFFF000,
                // which gives 255.255.240.0.
                int m1 = maskInteger >> 24 & 0xFF;
                int m2 = maskInteger >> 16 & 0xFF;
                int m3 = maskInteger >> 8 & 0xFF;
                int m4 = maskInteger & 0xFF;
                subnetMaskView.setText(m1 + "." + m2 + "." + m3 + "." + m4);

                TextView networkView = findViewById(R.id.textNetwork);
                int a1 = m1 & iIPAddress[0] & 0xFF;
                int a2 = m2 & iIPAddress[1] & 0xFF;
                int a3 = m3 & iIPAddress[2] & 0xFF;
                int a4 = m4 & iIPAddress[3] & 0xFF;
                networkView.setText(a1 + "." + a2 + "." + a3 + "." + a4);

                TextView broadcastView = findViewById(R.id.textBroadcast);
                int bm = ~maskInteger;
                int b1 = iIPAddress[0] | (bm >> 24 & 0xFF);
                int b2 = iIPAddress[1] | (bm >> 16 & 0xFF);
                int b3 = iIPAddress[2] | (bm >> 8 & 0xFF);
                int b4 = iIPAddress[3] | (bm & 0xFF);
                broadcastView.setText(b1 + "." + b2 + "." + b3 + "." + b4);

                TextView sixToFourView = findViewById(R.id.text6to4);
                String ipv6_6to4 = "2002:" + String.format("%02x%02x", iIPAddress[0] & 0xFF, iIPAddress[1] & 0xFF) + ":" + String.format("%02x%02x", iIPAddress[2] & 0xFF, iIPAddress[3] & 0xFF) + "::";
                sixToFourView.setText(ipv6_6to4);
            } else if (ITmanUtils.isIPv6Address(ipAddress)) {
                TextView sixToFourView = findViewById(R.id.text6to4);
                // IPv6 input has no 6to4 value here, so the field is cleared.
                sixToFourView.setText("");

                String[] groups = ipAddress.split(":");
                // For an address with one "::" inside it, split(":") yields one empty entry for
                // the run. zeros is then the number of groups the run stands for, and firstZero is
                // the index of its first group. For 2001:db8::1, groups has 4 entries, zeros is 5
                // and firstZero is 2. Without "::", zeros is 1 and firstZero is 8.
                int zeros = 9 - groups.length;
                int firstZero = ipAddress.split("::")[0].split(":").length;

                StringBuilder networkMask = new StringBuilder();
                StringBuilder network = new StringBuilder();
                StringBuilder broadcast = new StringBuilder();

                // The address is IPv6 while the bar is in IPv4 range, so the bar grows to 0..128
                // and the prefix is scaled up by 4 (for example /24 becomes /96) before
                // recomputing. The title changes because the third value is the highest address in
                // the range.
                if (seekBar.getMax() == 32) {
                    seekBar.setMax(128);
                    seekBar.setProgress(prefix * 4);
                    updateResults();
                    ((TextView)findViewById(R.id.titleBroadcast)).setText("Max Address:");
                    return;
                }

                // At /0 the IPv6 result fields are left empty.
                if (prefix == 0) {
                    ((TextView)findViewById(R.id.textSubnetMask)).setText("");
                    ((TextView)findViewById(R.id.textNetwork)).setText("");
                    ((TextView)findViewById(R.id.textBroadcast)).setText("");
                    return;
                }

                int i = 0;
                // Runs one pass per full 16-bit mask group: the mask gets "ffff:" and the address
                // group is copied to network and broadcast. Groups inside the "::" run are
                // skipped. Groups after the run are read at i - zeros + 1 because the run takes
                // only one slot of groups; for 2001:db8::1, group 7 is groups[3].
                for (i = 0; i < prefix/16; i++) {
                    networkMask.append("ffff:");
                    if (i < firstZero || i >= firstZero + zeros) {
                        // After the run the separator goes before the group, which keeps the run's
                        // "::"; before the run the separator follows the group.
                        if (i > firstZero) {
                            network.append(":");
                            network.append(groups[i - zeros + 1]);
                            broadcast.append(":");
                            broadcast.append(groups[i - zeros + 1]);
                        } else {
                            network.append(groups[i]);
                            network.append(":");
                            broadcast.append(groups[i]);
                            broadcast.append(":");
                        }
                    }
                }
                // A prefix on a group boundary ends the mask with "::", and the next broadcast
                // group is all ones. Groups before the "::" run were written with their ':'; the
                // empty first group of a leading "::" was too, but needs a second ':'.
                if (prefix % 16 == 0 && prefix < 128) {
                    networkMask.append(":");
                    // groups.length + zeros - 1 always equals 8, so this writes ":0" for each of
                    // the 8 - i groups after a boundary that lies past the run.
                    if (firstZero > 0 && i > firstZero + zeros) {
                        for (int j = 0; j < groups.length - i + zeros - 1; j++) {
                            network.append(":0");
                        }
                    } else {
                        network.append(":");
                    }
                    broadcast.append(i > firstZero || ipAddress.startsWith("::") ? ":ffff" : "ffff");
                } else if (prefix < 128) {
                    // Builds the mask for the partial group. The arithmetic shift pulls ones in
                    // from the left, so for /52 the remainder 4 gives 0xfffff000, whose low 16
                    // bits are 0xf000. The mask text then reads ffff:ffff:ffff:f000::.
                    int mask = (0xffff0000 >> prefix % 16) & 0xffff;
                    networkMask.append(Integer.toHexString(mask));
                    // When the partial group is the eighth one (i is 7, prefixes 113 to 127),
                    // nothing follows it, so no "::" is added.
                    if (i < 7) networkMask.append("::");
                    // If the partial group lies before the run it is masked directly, and if it
                    // lies after the run it is read at i - zeros + 1. Otherwise it falls inside
                    // the run, is zero, and only a separator is written.
                    if (i < groups.length && i < firstZero) {
                        network.append(Integer.toHexString((Integer.parseInt(groups[i], 16) & mask) & 0xffff));
                        if (i < 7) network.append("::");
                    } else if (firstZero > 0 && i >= firstZero + zeros) {
                        // We need to print out empty values
                        if ((Integer.parseInt(groups[i - zeros + 1], 16) & mask) > 0 || i > firstZero + zeros) {
                            network.append(":");
                            network.append(Integer.toHexString((Integer.parseInt(groups[i - zeros + 1], 16) & mask) & 0xffff));
                            for (int j = 0; j < groups.length - i + zeros - 2; j++) {
                                network.append(":0");
                            }
                        } else {
                            network.append(":");
                        }
                    } else {
                        network.append(":");
                    }

                    int bcast;
                    if (i < groups.length && i < firstZero) {
                        // ORing with ~mask sets the host bits of the partial group, and & 0xffff
                        // drops the upper bits that ~mask also sets.
                        bcast = Integer.parseInt(groups[i], 16) | ~mask;
                        broadcast.append(Integer.toHexString(bcast & 0xffff));
                    } else if (firstZero > 0 && i >= firstZero + zeros) {
                        broadcast.append(":");
                        bcast = Integer.parseInt(groups[i - zeros + 1], 16) | ~mask;
                        broadcast.append(Integer.toHexString(bcast & 0xffff));
                    } else {
                        if (i > firstZero) {
                            broadcast.append(":");
                        }
                        // Inside the run the address group is zero, so the highest value is ~mask
                        // alone. For /52 that is fff.
                        broadcast.append(Integer.toHexString(~mask & 0xffff));
                    }
                } else {
                    // At /128 each of the eight groups was written with a ':' after it.
                    for (StringBuilder b : new StringBuilder[] { networkMask, network, broadcast })
                        if (b.length() > 0 && b.charAt(b.length() - 1) == ':') b.setLength(b.length() - 1);
                }

                // Each group after the partial or boundary group is all ones, up to index 7. So
                // 2001:db8::1/64 ends as 2001:db8::ffff:ffff:ffff:ffff, and /52 ends as
                // 2001:db8::fff:ffff:ffff:ffff:ffff.
                for (; i < 7; i++) {
                    broadcast.append(":ffff");
                }

                TextView subnetMaskView = findViewById(R.id.textSubnetMask);
                subnetMaskView.setText(networkMask.toString());

                TextView networkView = findViewById(R.id.textNetwork);
                networkView.setText(network.toString());

                TextView broadcastView = findViewById(R.id.textBroadcast);
                broadcastView.setText(broadcast.toString());
            }
        } catch (Exception e) {
            // Do nothing...
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subnet_calc);

        setupActionBar();

        // The system soft keyboard stays hidden; input comes from the on-screen KeyboardView.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Create the keyboard objects and select to use the desired keyboard
        subnetKeyboard = new SAKeyboard(this, R.xml.keyboard_subnet);

        //Lookup the KeyboardView
        mKeyboardView = findViewById(R.id.keyboardview);
        //Attach the keyboard to the view
        mKeyboardView.setKeyboard(subnetKeyboard);
        // Make the keyboard visible
        mKeyboardView.setVisibility(View.VISIBLE);
        //Do not show the preview balloons
        mKeyboardView.setPreviewEnabled(false);
        //Install the key handler
        mKeyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                //Get the EditText and its Editable
                View focusCurrent = SubnetCalcActivity.this.getWindow().getCurrentFocus();
                // Keys act only when the focused view is an EditText.
                if (focusCurrent == null || !(focusCurrent instanceof EditText)) return;
                EditText edittext = (EditText) focusCurrent;
                Editable editable = edittext.getText();
                int start = edittext.getSelectionStart();
                //Handle key; code 29 deletes the character before the cursor
                if (primaryCode == 29) {
                    if (editable!=null&&start>0) editable.delete(start - 1, start);
                }
                else {
                    // Any other key code is inserted at the caret as the character with that code.
                    editable.insert(start, Character.toString((char) primaryCode));
                }
            }
            /* Not Implemented */
            @Override
            public void onPress(int primaryCode) { }
            @Override
            public void onRelease(int primaryCode) { }
            @Override
            public void onText(CharSequence text) { }
            @Override
            public void swipeDown() { }
            @Override
            public void swipeLeft() { }
            @Override
            public void swipeRight() { }
            @Override
            public void swipeUp() { }
        });

        seekBar = findViewById(R.id.prefixLengthBar);
        // The bar starts in IPv4 range at /24. This is set before its listener is attached, so no
        // callback runs here.
        seekBar.setMax(32);
        seekBar.setProgress(24);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // In IPv4 range the label shows the mask as 32 binary digits; for example, 20
                // gives twenty 1s followed by twelve 0s. In IPv6 range the label is cleared.
                if (seekBar.getMax() == 32) {
                    char[] prefixText = new char[32];
                    for (int i = 0; i < progress; i++) {
                        prefixText[i] = '1';
                    }
                    for (int i = progress; i < 32; i++) {
                        prefixText[i] = '0';
                    }

                    ((TextView)findViewById(R.id.prefixLengthText)).setText(String.valueOf(prefixText));
                    ((TextView)findViewById(R.id.editPrefixLength)).setText("/" + Integer.toString(progress));
                } else {
                    ((TextView)findViewById(R.id.prefixLengthText)).setText("");
                    ((TextView)findViewById(R.id.editPrefixLength)).setText("/" + Integer.toString(progress));
                }
                // prefix must be set first, because updateResults reads the field rather than the
                // bar.
                updatePrefix(progress);
                updateResults();

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        editIPAddress = findViewById(R.id.editIP);
        editIPAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateResults();
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editIPAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus shows the on-screen keyboard; losing it hides the keyboard.
                if (hasFocus) showCustomKeyboard(view);
                else hideCustomKeyboard();
            }
        });
        editIPAddress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                EditText edittext = (EditText) view;
                // Switching the input type to TYPE_NULL around onTouchEvent lets the touch move
                // the caret without the system keyboard opening. The text type is restored right
                // after, and returning true consumes the event.
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(motionEvent);
                edittext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
                showCustomKeyboard(view);
                return true;
            }
        });
        editIPAddress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                EditText edittext = (EditText) view;
                int position = edittext.getSelectionEnd();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
                showCustomKeyboard(view);
                if (edittext.getText().length() > 0) {
                    // A long press selects the character before the caret, or the first character
                    // when the caret is at 0; for example, a caret at 5 selects index 4.
                    if (position == 0) edittext.setSelection(position, 1);
                    else edittext.setSelection(position, position - 1);
                }
                return true;
            }
        });

        editMaskSize = findViewById(R.id.editPrefixLength);
        editMaskSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The field must keep its leading '/'. If the slash is gone, the text is reset to
                // "/" with the caret after it.
                if (!charSequence.toString().contains("/")) {
                    editMaskSize.setText("/");
                    editMaskSize.setSelection(1);
                } else {
                    try {
                        String[] mask = charSequence.toString().split("/");
                        if (mask.length == 2) {
                            int maskInt = Integer.parseInt(mask[1]);
                            int max = seekBar.getMax();
                            // Values above the bar's range are clamped; for example, /40 in IPv4
                            // range becomes /32.
                            if (maskInt > max) {
                                maskInt = max;
                                editMaskSize.setText("/" + maskInt);
                            }
                            // Moving the bar fires its listener, which updates prefix and the
                            // results.
                            seekBar.setProgress(maskInt);
                            // Puts the caret at the end of the text: index 3 after "/32", 4 after
                            // "/128", and otherwise just after the typed digits.
                            if (maskInt == max) {
                                if (max == 32) editMaskSize.setSelection(3);
                                else editMaskSize.setSelection(4);
                            } else editMaskSize.setSelection(mask[1].length()+1);
                        } else if (mask.length > 2) {
                            editMaskSize.setText("/" + mask[1]);
                            editMaskSize.setSelection(mask[1].length()+1);
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editMaskSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) showCustomKeyboard(view);
                else hideCustomKeyboard();
            }
        });
        editMaskSize.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                EditText edittext = (EditText) view;
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(motionEvent);
                edittext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
                showCustomKeyboard(view);
                // A caret placed before the '/' is moved after it, unless the prefix is 0.
                if (editMaskSize.getSelectionEnd() == 0 && prefix > 0) editMaskSize.setSelection(1);
                return true;
            }
        });
        editMaskSize.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                EditText edittext = (EditText) view;
                // Uses the same input-type round trip as the touch handler, but restores whatever
                // type the field had. The caret then goes right after the '/'.
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.setInputType(inType);
                showCustomKeyboard(view);
                editMaskSize.setSelection(1);
                return true;
            }
        });

        // The address field takes focus at start, and its focus listener shows the on-screen
        // keyboard.
        editIPAddress.requestFocus();
    }

    public void onClicks(View view) {
        // Focusing either input field shows the custom keyboard through its focus listener. The
        // view must be a TextView for the cast below.
        view.requestFocus();
        TextView textview = (TextView) view;
        textview.didTouchFocusSelect();
    }

    public void showCustomKeyboard( View v ) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        // The system keyboard is dismissed so that only the on-screen keyboard shows.
        if( v!=null ) ((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow( v.getWindowToken(), 0);
    }
    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }
    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // Back first hides the on-screen keyboard, and finishes the activity only when the
        // keyboard is already hidden.
        if( isCustomKeyboardVisible() ) hideCustomKeyboard(); else this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        //Reload keyboard
        subnetKeyboard = new SAKeyboard(this, R.xml.keyboard_subnet);
        mKeyboardView.setKeyboard(subnetKeyboard);
    }
}
