/*
 * One click listener class serves four list adapters, and the kind chosen at construction picks
 * which static handler gets the stored objects plus the clicked view. Each case casts owner, item,
 * source and holder to that handler's own parameter types. The caller must pass objects that match
 * the kind, or the cast throws ClassCastException when the row is clicked, not when the listener
 * is built.
 */
package net.garnelia.services;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.garnelia.sql.mysql.MySqlCreateTableActivity;
import net.garnelia.sql.mysql.MySqlEditColumnsActivity;
import net.garnelia.sql.sqlserver.SqlCol;
import net.garnelia.sql.sqlserver.SqlCreateTableActivity;
import net.garnelia.utils.RecyclerViewHolder;

public final /* synthetic */ class AdapterItemClickListener implements View.OnClickListener {
    /**
     * 0 routes to the server list's select handler, 1 to MySqlCreateTableActivity's column handler
     * and 2 to MySqlEditColumnsActivity's. Every other value, negatives included, goes to
     * SqlCreateTableActivity's.
     */
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object owner;
    public final /* synthetic */ Object item;
    public final /* synthetic */ Object source;
    public final /* synthetic */ RecyclerView.ViewHolder holder;

    public /* synthetic */ AdapterItemClickListener(Object owner, Object item, Object source, RecyclerView.ViewHolder holder, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
        this.source = source;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ServerListFragment.ServerInfoListAdapter.onSelectClickListener((ServerListFragment.ServerInfoListAdapter) this.owner, (ServerListFragment) this.item, (Service) this.source, (RecyclerViewHolder) this.holder, view);
                return;
            case 1:
                MySqlCreateTableActivity.SqlTableListAdapter.onColumnClick((MySqlCreateTableActivity) this.owner, (SqlCol) this.item, (MySqlCreateTableActivity.SqlTableListAdapter) this.source, (MySqlCreateTableActivity.SqlTableListAdapter.ViewHolder) this.holder, view);
                return;
            case 2:
                MySqlEditColumnsActivity.SqlColListAdapter.onColumnClick((MySqlEditColumnsActivity) this.owner, (SqlCol) this.item, (MySqlEditColumnsActivity.SqlColListAdapter) this.source, (MySqlEditColumnsActivity.SqlColListAdapter.ViewHolder) this.holder, view);
                return;
            // The default arm checks nothing itself, so an unexpected kind still lands here and
            // fails only if the stored objects don't fit these casts.
            default:
                SqlCreateTableActivity.SqlTableListAdapter.onColumnClick((SqlCreateTableActivity) this.owner, (SqlCol) this.item, (SqlCreateTableActivity.SqlTableListAdapter) this.source, (SqlCreateTableActivity.SqlTableListAdapter.ViewHolder) this.holder, view);
                return;
        }
    }
}
