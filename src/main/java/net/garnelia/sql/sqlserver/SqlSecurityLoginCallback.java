/*
 * Lets SqlSecurityLoginActivity receive two callbacks through one object: the roles editor's
 * activity result, and rename text passed to op.
 */
package net.garnelia.sql.sqlserver;

import android.content.Intent;

import net.garnelia.BaseActivity;

public final class SqlSecurityLoginCallback implements BaseActivity.OneStringOperator, BaseActivity.OnActivityResult {

    public final SqlSecurityLoginActivity activity;


    public SqlSecurityLoginCallback(SqlSecurityLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(int resultCode, Intent data) {
        SqlSecurityLoginActivity.onRolesEditorResult(activity, resultCode, data);
    }

    @Override
    public final void op(String str) {
        SqlSecurityLoginActivity.onRenameConfirmed(activity, str);
    }
}
