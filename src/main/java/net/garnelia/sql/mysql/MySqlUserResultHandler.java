/*
 * Bridges two BaseActivity callback interfaces to MySqlUserActivity. An activity result goes to
 * the schema privileges result handler, and a string goes to the password reset confirmation.
 */
package net.garnelia.sql.mysql;

import android.content.Intent;

import net.garnelia.BaseActivity;

public final class MySqlUserResultHandler implements BaseActivity.OnActivityResult, BaseActivity.OneStringOperator {

    public final MySqlUserActivity activity;


    public MySqlUserResultHandler(MySqlUserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(int resultCode, Intent data) {
        MySqlUserActivity.onEditSchemaPrivilegesResult(activity, resultCode, data);
    }

    @Override
    public final void op(String str) {
        MySqlUserActivity.onResetPasswordConfirmed(activity, str);
    }
}
