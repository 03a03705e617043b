/*
 * Shows a signup screen that waits for a private network connector agent. A background task asks
 * TunnelManager for agents. Once a non-empty list arrives, it switches to the UI thread, names the
 * first agent and restyles the button as a green NEXT. The next() handler opens
 * SignupScanActivity. Polling also stops when the activity is destroyed.
 */
package net.garnelia.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.gson.JsonArray;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.utils.ITmanUtils;

public class SignupAgentActivity extends BaseActivity {
   
    /**
     * Does the same thing whether or not an agent was found. Only the button's look changes, never
     * its handler.
     */
    public void next(View view) {
        launchActivity(new Intent(this, SignupScanActivity.class), RESULT_OK);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_agent);
        
        // Polling runs off the main thread so the 5-second sleeps never block the UI. Views are
        // touched only inside runOnUiThread.
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Poll every 5 seconds until a connector agent shows up
                    while (!isDestroyed()) {
                        // Asks for agents every 5 seconds until the list holds at least one entry
                        // or the screen is destroyed.
                        // A null result counts as empty.
                        final JsonArray agents = TunnelManager.getAgents(true);
                        if (agents != null && agents.size() > 0) {
                            // View changes must run on the UI thread, so the update is posted
                            // there. agents is final so the anonymous Runnable can read it.
                            runOnUiThread(new Runnable() {
                                @Override
									public void run() {
                                    ((TextView)findViewById(R.id.textView)).setText("We found a private network connector!");
                                    ((ImageView)findViewById(R.id.imageView2)).setVisibility(View.VISIBLE);
                                    ((TextView)findViewById(R.id.textView2)).setText(HtmlCompat.fromHtml("GarneLia.net has detected the private network <b>"+agents.get(0).getAsJsonObject().get("AgentName").getAsString()+"</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                                    ((Button)findViewById(R.id.button)).setBackgroundResource(R.drawable.button_green);
                                    ((Button)findViewById(R.id.button)).setText("NEXT");
                                    ((Button)findViewById(R.id.button)).setTextColor(0xffffffff);
                                }   
                            });
                            // Leaves the loop after the first non-empty result, so the UI update
                            // is posted at most once.
                            break;
                        }
                        // An exception thrown on this thread, from the query or from this sleep,
                        // reaches the empty catch. That ends polling and leaves the screen text as
                        // it was.
                        Thread.sleep(5000);
                    }
                } catch (Exception ex) { }
            }
        });
    }
}
