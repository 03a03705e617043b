/*
 * Serves SqlDatabaseActivity both as an androidx.lifecycle Observer for four database properties
 * and as a string operator for rename input.
 */
package net.garnelia.sql.sqlserver;

import net.garnelia.BaseActivity;

public final class SqlDatabaseCallback implements androidx.lifecycle.Observer, BaseActivity.OneStringOperator {

    public final int selector;
    public final SqlDatabaseActivity activity;


    public SqlDatabaseCallback(SqlDatabaseActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        // 0 handles recovery model, 1 collation, 2 compatibility level, and any other value state.
        // Only case 2 expects an Integer; all the others expect a String.
        switch (selector) {
            case 0:
                SqlDatabaseActivity.onRecoveryModelChanged((String) obj, activity);
                break;
            case 1:
                SqlDatabaseActivity.onCollationChanged((String) obj, activity);
                break;
            case 2:
                SqlDatabaseActivity.onCompatibilityLevelChanged(activity, (Integer) obj);
                break;
            default:
                SqlDatabaseActivity.onStateChanged((String) obj, activity);
                break;
        }
    }

    /**
     * Ignores the selector, so every instance renames using the given text.
     */
    @Override
    public final void op(String str) {
        SqlDatabaseActivity.onRenameInput(str, activity);
    }
}
