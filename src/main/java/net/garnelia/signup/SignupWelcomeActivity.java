/*
 * Shows the first signup screen in portrait with no action bar and offers two routes: email signup
 * or login.
 */
package net.garnelia.signup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.login.LoginActivity;
import net.garnelia.utils.LocalSettings;

public class SignupWelcomeActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // With no stored login token, back moves the whole task to the background instead of
        // closing this screen. Once a token exists, the default back handling applies.
        if (LocalSettings.getString("login_token", null) == null) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_signup_welcome);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    
    /**
     * Both buttons launch the next screen through launchActivity with RESULT_OK; only the target
     * class differs.
     */
    public void clickSignupEmail(View view) {
        launchActivity(new Intent(this, SignupEmailActivity.class), RESULT_OK);
        
    }
    

    public void showLogin(View view) {
        launchActivity(new Intent(this, LoginActivity.class), RESULT_OK);
    }
}
