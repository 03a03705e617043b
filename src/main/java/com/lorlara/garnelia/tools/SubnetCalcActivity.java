/*
 * Computes the subnet mask, the network address and the broadcast (or highest) address for an IPv4
 * or IPv6 address typed on screen, and the 6to4 prefix for IPv4 input. onCreate connects an
 * on-screen custom keyboard, a prefix-length seek bar and two edit fields to listener objects,
 * each of which is given this activity. refreshAddressFields reads the address text and the
 * prefixLength field and writes the result views. The seek bar's maximum (32 or 128) records which
 * address family is being shown, and refreshAddressFields switches it when the family of the typed
 * address changes. The back key dismisses the custom keyboard before it closes the screen.
 */
package com.lorlara.garnelia.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.KeyboardLayout;

public class SubnetCalcActivity extends BaseActivity {

    private Keyboard keyboard;
    private KeyboardView keyboardView;
    EditText prefixLengthEdit;
    SeekBar prefixLengthBar;
    EditText ipEditText;

    /**
     * Prefix length in bits, which refreshAddressFields reads as 0..32 for IPv4 and 0..128 for
     * IPv6; it starts at /24 to match the seek bar's initial progress.
     */
    int prefixLength = 24;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subnet_calc);
        setupActionBar();

        // Keeps the system soft keyboard hidden so that input comes from the custom KeyboardView
        // set up below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        keyboard = new KeyboardLayout(this, R.xml.keyboard_subnet);
        keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(new KeyboardActionListener(this));

        prefixLengthBar = (SeekBar) findViewById(R.id.prefixLengthBar);
        // The bar starts in IPv4 mode with max 32 and progress 24, in step with the prefixLength
        // default.
        prefixLengthBar.setMax(32);
        prefixLengthBar.setProgress(24);
        prefixLengthBar.setOnSeekBarChangeListener(new PrefixSeekBarListener(this));

        ipEditText = (EditText) findViewById(R.id.editIP);
        ipEditText.addTextChangedListener(new IpTextWatcher(this));
        ipEditText.setOnFocusChangeListener(new IpFocusListener(this));
        ipEditText.setOnTouchListener(new IpTouchListener(this));
        ipEditText.setOnLongClickListener(new IpLongClickListener(this));

        prefixLengthEdit = (EditText) findViewById(R.id.editPrefixLength);
        prefixLengthEdit.addTextChangedListener(new PrefixTextWatcher(this));
        prefixLengthEdit.setOnFocusChangeListener(new PrefixFocusListener(this));
        prefixLengthEdit.setOnTouchListener(new PrefixTouchListener(this));
        prefixLengthEdit.setOnLongClickListener(new PrefixLongClickListener(this));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The keyboard is rebuilt from its XML after each configuration change, such as rotation,
        // so its layout is recomputed under the new configuration.
        keyboard = new KeyboardLayout(this, R.xml.keyboard_subnet);
        keyboardView.setKeyboard(keyboard);
    }

    private void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }

    /**
     * An address that is neither IPv4 nor IPv6 leaves every field as it was, and any parse or
     * index exception is swallowed, which leaves the views as they were last set.
     */
    final void refreshAddressFields() {
        try {
            String address = ipEditText.getText().toString();

            int[] segments = new int[] { 0, 0, 0, 0 };

            if (AppUtils.isIPv4Address(address)) {

                String[] addressParts = address.split("\\.");

                // A bar maximum of 128 means IPv6 was shown last, so the bar moves to IPv4 scale,
                // the progress is divided by four (a /64 becomes 16) and the fields are
                // recomputed; the recursive call sees max 32 and does not return to this branch.
                if (prefixLengthBar.getMax() == 128) {
                    prefixLengthBar.setMax(32);
                    prefixLengthBar.setProgress(prefixLength / 4);
                    refreshAddressFields();
                    ((TextView)findViewById(R.id.titleBroadcast)).setText("Broadcast:");
                    return;
                }

                for (int i = 0; i < addressParts.length; i++) {
                    segments[i] = Integer.parseInt(addressParts[i]);
                }

                Integer mask = (int) (0xffffffffL << (32 - prefixLength));

                ((TextView)findViewById(R.id.textSubnetMask)).setText(((mask >> 24) & 0xff) + "." + ((mask & 0x00ff0000) >> 16) + "." + ((mask & 0x0000ff00) >> 8) + "." + ((mask & 0x000000ff)));

                ((TextView)findViewById(R.id.textNetwork)).setText(
                        Integer.toString(segments[0] & (mask >> 24) & 0xff) + "." +
                        Integer.toString(segments[1] & ((mask & 0x00ff0000) >> 16)) + "." +
                        Integer.toString(segments[2] & ((mask & 0x0000ff00) >> 8)) + "." +
                        Integer.toString(segments[3] & ((mask & 0x000000ff))));

                Integer broadcastMask = ~mask;

                ((TextView)findViewById(R.id.textBroadcast)).setText(
                        Integer.toString(segments[0] | ((broadcastMask & 0xff000000) >> 24)) + "." +
                        Integer.toString(segments[1] | ((broadcastMask & 0x00ff0000) >> 16)) + "." +
                        Integer.toString(segments[2] | ((broadcastMask & 0x0000ff00) >> 8)) + "." +
                        Integer.toString(segments[3] | ((broadcastMask & 0x000000ff))));

                // Each 16-bit group is two octets; the low octet keeps its leading zero
                ((TextView)findViewById(R.id.text6to4)).setText("2002:" + Integer.toHexString(segments[0] & 0xff) + String.format("%02x", segments[1] & 0xff) + ":" + Integer.toHexString(segments[2] & 0xff) + String.format("%02x", segments[3] & 0xff) + "::");

            }
            else if(AppUtils.isIPv6Address(address)) {

                ((TextView)findViewById(R.id.text6to4)).setText("");

                // Splitting on ':' leaves one empty part where '::' appears, so 2001:db8::1 gives
                // four parts: 2001, db8, an empty part and 1.
                String[] addressParts = address.split(":");

                // Counts the explicit groups before '::', which is 2 for 2001:db8::1; for an
                // address without '::', this is all eight groups.
                int completeSegments = address.split("::")[0].split(":").length;

                // Groups elided by '::'; the 9 makes up for the empty part, so 2001:db8::1 gives 9
                // - 4 = 5 zero groups between db8 and 1.
                int hiddenSegmentCount = 9 - addressParts.length;

                // Mirrors the IPv4 switch: the bar widens to 128 and the progress is multiplied by
                // four (24 becomes 96) before the fields are recomputed.
                if (prefixLengthBar.getMax() == 32) {
                    prefixLengthBar.setMax(128);
                    prefixLengthBar.setProgress(prefixLength * 4);
                    refreshAddressFields();
                    ((TextView)findViewById(R.id.titleBroadcast)).setText("Max Address:");
                    return;
                }

                // For /0, the three IPv6 result fields are simply cleared.
                if (prefixLength == 0) {
                    ((TextView)findViewById(R.id.textSubnetMask)).setText("");
                    ((TextView)findViewById(R.id.textNetwork)).setText("");
                    ((TextView)findViewById(R.id.textBroadcast)).setText("");
                    return;
                }

                String subnetMask = "";
                String networkAddress = "";
                String broadcastAddress = "";

                int segmentReader = 0;
                // Each whole 16-bit group covered by the prefix adds ffff to the mask and copies
                // the address group into the network and broadcast strings; groups inside the
                // elided run are zeros and are skipped.
                for (segmentReader = 0; segmentReader < prefixLength / 16; segmentReader++) {
                    subnetMask += "ffff:";

                    if (segmentReader < completeSegments || segmentReader >= completeSegments + hiddenSegmentCount) {
                        if (segmentReader > completeSegments) {
                            // Past the '::', the part index is segmentReader - hiddenSegmentCount
                            // + 1, where the +1 steps over the empty part; with 2001:db8::1, group
                            // 7 maps to part 3, which is the 1.
                            networkAddress += ":" + addressParts[segmentReader - hiddenSegmentCount + 1];
                            broadcastAddress += ":" + addressParts[segmentReader - hiddenSegmentCount + 1];
                        } else {
                            networkAddress += addressParts[segmentReader] + ":";
                            broadcastAddress += addressParts[segmentReader] + ":";
                        }
                    }
                }

                // When the prefix ends on a group boundary, the mask ends in '::' and the
                // broadcast's next group is all ones.
                if (prefixLength % 16 == 0 && prefixLength < 128) {
                    subnetMask += ":";
                    if (completeSegments > 0 && segmentReader > completeSegments + hiddenSegmentCount) {
                        for (int i = 0; i < addressParts.length - segmentReader + hiddenSegmentCount - 1; i++)
                            networkAddress += ":0";
                    } else {
                        networkAddress += ":";
                    }
                    broadcastAddress += ":ffff";
                } else if(prefixLength < 128) {

                    // 0xFFFF0000 is negative, so the arithmetic right shift brings in ones;
                    // masking to 16 bits keeps the top prefix%16 bits, so /36 shifts by 4 and
                    // gives 0xf000.
                    Integer segmentMask = (0xFFFF0000 >> (prefixLength % 16)) & 0x00FFFF;

                    subnetMask += Integer.toHexString(segmentMask) + "::";

                    // When the partial group is one of the explicit leading groups, it is ANDed
                    // with the group mask and the network string is ended with '::'.
                    if (segmentReader < addressParts.length && segmentReader < completeSegments) {

                        networkAddress += Integer.toHexString(segmentMask & Integer.parseInt(addressParts[segmentReader], 16) & 0x00FFFF) + "::";

                    } else if (completeSegments > 0 && segmentReader >= completeSegments + hiddenSegmentCount && (segmentMask & Integer.parseInt(addressParts[segmentReader - hiddenSegmentCount + 1], 16)) > 0) {
                        networkAddress += ":" + Integer.toHexString(segmentMask & Integer.parseInt(addressParts[segmentReader - hiddenSegmentCount + 1], 16) & 0x00FFFF);
                        for (int i = 0; i < addressParts.length - segmentReader + 1; i++)
                            networkAddress += ":0";
                    } else {
                        networkAddress += ":";
                    }

                    // Inverting the group mask sets its host bits, so ORing gives the highest
                    // value of the partial group; for example, mask f000 on group abcd gives afff.
                    Integer segmentMaskInverse = ~segmentMask;

                    if (segmentReader < addressParts.length && segmentReader < completeSegments) {
                        broadcastAddress += Integer.toHexString((segmentMaskInverse | Integer.parseInt(addressParts[segmentReader], 16)) & 0xFFFF);
                    } else if (completeSegments > 0 && segmentReader >= completeSegments + hiddenSegmentCount) {
                        broadcastAddress += ":" + Integer.toHexString((segmentMaskInverse | Integer.parseInt(addressParts[segmentReader - hiddenSegmentCount + 1], 16)) & 0xFFFF);
                    } else {
                        if (segmentReader > completeSegments) {
                            broadcastAddress += ":";
                        }
                        broadcastAddress += Integer.toHexString((segmentMaskInverse & 0x00FFFF));
                    }
                }

                // Fill end of defined segments
                for (int i = segmentReader; i < 7; i++) {
                    // Appends one ':ffff' for each group index from segmentReader up to 6, so /36
                    // (segmentReader 2) ends with five all-ones groups after the partial group.
                    broadcastAddress += ":ffff";
                }

                ((TextView) findViewById(R.id.textSubnetMask)).setText(subnetMask);
                ((TextView) findViewById(R.id.textNetwork)).setText(networkAddress);
                ((TextView) findViewById(R.id.textBroadcast)).setText(broadcastAddress);
            }
        } catch (Exception e) {}
    }

    public void showCustomKeyboard(View v) {
        // On the host platform, with a hardware keyboard and no preference for touch input, the
        // custom keyboard is hidden instead; otherwise it is shown and the system input method is
        // dismissed for v's window, a step skipped when v is null.
        if (AppUtils.isHostPlatform() && AppUtils.hasHardwareKeyboard() && !AppUtils.isTouchKeyboardPreferred()) {
            hideCustomKeyboard();
        } else {
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.setEnabled(true);
            if( v!=null ) {
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    public void hideCustomKeyboard() {
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
    }

    public boolean isCustomKeyboardShown() {
        // The custom keyboard counts as shown only when its visibility is VISIBLE.
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the custom keyboard, and it leaves the screen only when the keyboard
        // is already hidden.
        if (isCustomKeyboardShown()) {
            hideCustomKeyboard();
        } else {
            finish();
        }
    }

    /**
     * Click handler that moves focus to the clicked view and runs TextView's touch-focus
     * selection; the view must be a TextView or the cast throws.
     */
    public void onClicks(View view) {
        view.requestFocus();
        ((TextView)view).didTouchFocusSelect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.subnet_calc, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case android.R.id.home:
        		finish();
        		return true;
        	default:
        		return super.onOptionsItemSelected(item);
        }
    }
}
