// Stands in for TableView's (com.evrencoskun.tableview) AbstractTableAdapter: holds the column headers, row headers and
// cell rows, and feeds the three lists of a TableView through the subclass's view holders.
package com.evrencoskun.tableview.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTableAdapter<CH, RH, C> {
    private List<CH> columnHeaderItems = new ArrayList<>();
    private List<RH> rowHeaderItems = new ArrayList<>();
    private List<List<C>> cellItems = new ArrayList<>();
    private TableView tableView;

    private final RecyclerView.Adapter<AbstractViewHolder> columnHeaderAdapter = new RecyclerView.Adapter<AbstractViewHolder>() {
        @NonNull
        @Override
        public AbstractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return onCreateColumnHeaderViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull AbstractViewHolder holder, int position) {
            onBindColumnHeaderViewHolder(holder, columnHeaderItems.get(position), position);
        }

        @Override
        public int getItemViewType(int position) {
            return getColumnHeaderItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return columnHeaderItems.size();
        }
    };

    private final RecyclerView.Adapter<AbstractViewHolder> rowHeaderAdapter = new RecyclerView.Adapter<AbstractViewHolder>() {
        @NonNull
        @Override
        public AbstractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return onCreateRowHeaderViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull AbstractViewHolder holder, int position) {
            onBindRowHeaderViewHolder(holder, position < rowHeaderItems.size() ? rowHeaderItems.get(position) : null, position);
        }

        @Override
        public int getItemViewType(int position) {
            return getRowHeaderItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return rowHeaderItems.size();
        }
    };

    /** One item per row: a horizontal strip holding that row's cell views, in column order. */
    private static class RowHolder extends RecyclerView.ViewHolder {
        final List<AbstractViewHolder> cells = new ArrayList<>();

        RowHolder(View itemView) {
            super(itemView);
        }
    }

    private final RecyclerView.Adapter<RowHolder> cellAdapter = new RecyclerView.Adapter<RowHolder>() {
        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RowHolder(row);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int rowPosition) {
            LinearLayout row = (LinearLayout) holder.itemView;
            List<C> cells = cellItems.get(rowPosition);
            // Cell views are made once per column and rebound, as a row holder is reused.
            if (holder.cells.size() != cells.size()) {
                row.removeAllViews();
                holder.cells.clear();
                for (int column = 0; column < cells.size(); column++) {
                    AbstractViewHolder cell = onCreateCellViewHolder(row, getCellItemViewType(column));
                    holder.cells.add(cell);
                    row.addView(cell.itemView);
                }
            }
            for (int column = 0; column < cells.size(); column++) {
                onBindCellViewHolder(holder.cells.get(column), cells.get(column), column, rowPosition);
            }
        }

        @Override
        public int getItemCount() {
            return cellItems.size();
        }
    };

    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    public TableView getTableView() {
        return tableView;
    }

    public RecyclerView.Adapter<AbstractViewHolder> getColumnHeaderRecyclerViewAdapter() {
        return columnHeaderAdapter;
    }

    public RecyclerView.Adapter<AbstractViewHolder> getRowHeaderRecyclerViewAdapter() {
        return rowHeaderAdapter;
    }

    public RecyclerView.Adapter<?> getCellRecyclerViewAdapter() {
        return cellAdapter;
    }

    /** Replaces all three lists; a null list counts as empty. */
    public void setAllItems(List<CH> columnHeaderItems, List<RH> rowHeaderItems, List<List<C>> cellItems) {
        this.columnHeaderItems = columnHeaderItems != null ? new ArrayList<>(columnHeaderItems) : new ArrayList<>();
        this.rowHeaderItems = rowHeaderItems != null ? new ArrayList<>(rowHeaderItems) : new ArrayList<>();
        this.cellItems = new ArrayList<>();
        if (cellItems != null) {
            for (List<C> row : cellItems) {
                this.cellItems.add(new ArrayList<>(row));
            }
        }
        columnHeaderAdapter.notifyDataSetChanged();
        rowHeaderAdapter.notifyDataSetChanged();
        cellAdapter.notifyDataSetChanged();
        if (tableView != null) {
            tableView.onItemsChanged();
        }
    }

    public void addRow(int rowPosition, RH rowHeaderItem, List<C> cellItems) {
        rowHeaderItems.add(rowPosition, rowHeaderItem);
        this.cellItems.add(rowPosition, new ArrayList<>(cellItems));
        rowHeaderAdapter.notifyItemInserted(rowPosition);
        cellAdapter.notifyItemInserted(rowPosition);
    }

    public void removeRow(int rowPosition) {
        if (rowPosition < 0 || rowPosition >= cellItems.size()) return;
        if (rowPosition < rowHeaderItems.size()) rowHeaderItems.remove(rowPosition);
        cellItems.remove(rowPosition);
        rowHeaderAdapter.notifyItemRemoved(rowPosition);
        cellAdapter.notifyItemRemoved(rowPosition);
    }

    public List<C> getCellRowItems(int rowPosition) {
        if (rowPosition < 0 || rowPosition >= cellItems.size()) return null;
        return cellItems.get(rowPosition);
    }

    public List<CH> getColumnHeaderItems() {
        return columnHeaderItems;
    }

    public abstract int getColumnHeaderItemViewType(int position);

    public abstract int getRowHeaderItemViewType(int position);

    public abstract int getCellItemViewType(int position);

    public abstract AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType);

    public abstract View onCreateCornerView(ViewGroup parent);

    public abstract void onBindColumnHeaderViewHolder(AbstractViewHolder holder, CH columnHeaderItemModel, int columnPosition);

    public abstract void onBindRowHeaderViewHolder(AbstractViewHolder holder, RH rowHeaderItemModel, int rowPosition);

    public abstract void onBindCellViewHolder(AbstractViewHolder holder, C cellItemModel, int columnPosition, int rowPosition);
}
