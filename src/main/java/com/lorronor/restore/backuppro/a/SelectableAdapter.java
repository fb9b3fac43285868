/*
 * Base adapter that tracks selected rows by position in a SparseBooleanArray and redraws rows
 * whose selection changes. Subclasses call toggleSelection and setSelectAll from their own
 * handlers and read isSelected when binding rows.
 */
package com.lorronor.restore.backuppro.a;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import com.lorronor.restore.backuppro.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final String TAG = SelectableAdapter.class.getSimpleName();
    private SparseBooleanArray selectedItems;

    public SelectableAdapter() {
        selectedItems = new SparseBooleanArray();
    }

    public boolean isSelected(int position) {
        // Builds the full key list on each call, so the check is linear in the number of selected
        // rows.
        return getSelectedItems().contains(position);
    }

    public void toggleSelection(int position) {
        // Only true entries are ever stored, since deselection deletes the key, so size() equals
        // the selected count.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void setSelectAll(ArrayList<AppInfo> apps, boolean isChecked) {
        if (isChecked) {

            for (int i = 0; i < apps.size(); i++) {
                selectedItems.put(i, true);
            }
        } else {
            clearSelection();
        }
        // Rebinds every row so the checkboxes match the new state.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void clearSelection() {
        // Does not notify, so callers must refresh the rows themselves.
        selectedItems.clear();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {

        List<Integer> items = new ArrayList<>(selectedItems.size());

        for (int i = 0; i < selectedItems.size(); ++i) {
            // Keys come out in ascending order, e.g. [0, 4, 7].
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
}
