/*
 * Forwards swipe-to-refresh and activity-result callbacks to static handlers on
 * CustomServiceActivity. The selector chosen at construction decides which result handler runs: 1
 * picks handleSecondaryActivityResult, and every other value picks handleActivityResult. onRefresh
 * ignores the selector and always calls handleRefresh.
 */
package net.garnelia.custom;

import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.garnelia.BaseActivity;

public final class CustomServiceCallback implements SwipeRefreshLayout.OnRefreshListener, BaseActivity.OnActivityResult {
    public final int selector;
    public final CustomServiceActivity activity;

    /**
     * The int argument becomes the selector; only the value 1 has its own branch in
     * onActivityResult.
     */
    public CustomServiceCallback(CustomServiceActivity customServiceActivity, int i) {
        this.selector = i;
        this.activity = customServiceActivity;
    }

    @Override
    public final void onActivityResult(int i, Intent intent) {
        switch (this.selector) {
            case 1:
                CustomServiceActivity.handleSecondaryActivityResult(this.activity, i, intent);
                return;
            default:
                CustomServiceActivity.handleActivityResult(this.activity, i, intent);
                return;
        }
    }

    @Override
    public final void onRefresh() {
        CustomServiceActivity.handleRefresh(this.activity);
    }
}
