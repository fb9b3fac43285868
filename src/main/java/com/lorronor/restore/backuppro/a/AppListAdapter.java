/*
 * Shows a list of AppInfo entries as selectable cards in a RecyclerView, each with a long-press
 * context menu whose entries depend on the list mode. Row taps toggle selection in the inherited
 * position set and report the new counts to the hosting context. Long presses record the pressed
 * position before the context menu is built. The adapter holds its own copy of the list, and
 * updateList reconciles it with a new list through removeItem, addItem and moveItem, so each
 * change is announced as an insert, remove or move. Context menu item ids 0 to 5 mean different
 * actions in INSTALL and ARCHIVED mode.
 */
package com.lorronor.restore.backuppro.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorronor.restore.backuppro.R;
import com.lorronor.restore.backuppro.AppActionListener;
import com.lorronor.restore.backuppro.ListMode;
import com.lorronor.restore.backuppro.model.AppInfo;
import com.lorronor.restore.backuppro.util.Utils;

import java.util.ArrayList;

public class AppListAdapter extends SelectableAdapter<AppListAdapter.AppViewHolder> {

    /**
     * Holds the adapter's own copy made in the constructor, so later changes to the caller's list
     * don't reach it; each edit method below pairs its change with the matching notify call.
     */
    private final ArrayList<AppInfo> apps;
    private Context context;
    private ListMode mode;
    private AppActionListener host;
    /**
     * Position of the last long-pressed row. Menu items carry only an id, so this is how the row
     * can be found again once an item is chosen; it can be NO_POSITION if the press landed while
     * an update was pending.
     */
    private int contextPosition;

    public int getContextPosition() {
        return contextPosition;
    }

    public void setContextPosition(int contextPosition) {
        this.contextPosition = contextPosition;
    }

    public AppListAdapter(Context context, ArrayList<AppInfo> apps, ListMode mode) {

        this.context = context;
        this.mode = mode;
        // The context must implement AppActionListener, or this cast throws ClassCastException; it
        // receives the selection counts after each tap.
        host = (AppActionListener) context;

        this.apps = new ArrayList<>(apps);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated against the parent so its layout params apply, but not attached, since
        // RecyclerView attaches item views itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_card_item, parent, false);

        final AppViewHolder vh = new AppViewHolder(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read at click time rather than captured here, because holders
                // are reused for different rows; NO_POSITION means the row is being removed or an
                // update is pending, so the tap is ignored.
                int pos = vh.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    toggleSelection(pos);
                    // Reports selected and total counts after the toggle, e.g. 3 and 20 after
                    // selecting a third row of twenty.
                    host.onSelectionChanged(getSelectedCount(), getItemCount());
                }
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setContextPosition(vh.getAdapterPosition());
                // Returning false leaves the long press unconsumed, so the view goes on to open
                // its context menu.
                return false;
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(AppViewHolder viewHolder, final int position) {

        viewHolder.nameText.setText(apps.get(position).getAppName());
        viewHolder.imageView.setImageDrawable(apps.get(position).getIcon());
        viewHolder.versionText.setText(apps.get(position).getVersionName());
        // Size and the formatted last update date share one line, joined by a vertical bar.
        viewHolder.timeText.setText(apps.get(position).getSize()
                + " | " + Utils.formatDate(apps.get(position).getLastUpdated()));
        viewHolder.statusText.setText(apps.get(position).getStatus());
        // Set on every bind because recycled holders keep the checkbox state of the row they
        // showed before.
        viewHolder.checkBox.setChecked(isSelected(position));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }


    public void updateItem(AppInfo app) {

        // The entry is found with equals, so the passed object need only match an entry in the
        // list.
        int position = apps.indexOf(app);
        // The archived status is written onto the passed object, which then replaces the entry
        // before the row is redrawn.
        app.setStatus(context.getString(R.string.archived));
        apps.set(position, app);
        notifyItemChanged(position);
    }

    public void selectAll(boolean isChecked) {
        // Uses this adapter's list size, so selecting marks positions 0 to apps.size() - 1.
        setSelectAll(apps, isChecked);
    }

    public AppInfo removeItem(int position) {

        final AppInfo model = apps.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, AppInfo app) {
        apps.add(position, app);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final AppInfo model = apps.remove(fromPosition);
        apps.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    // Brings the shown list in line with the given one by removing, inserting and moving items.
    public void updateList(ArrayList<AppInfo> apps) {

        // Order matters: removing first keeps stale rows out of the insert indices, adding next
        // makes every new model present, and the last pass moves them into place. E.g. current
        // [A,B,C] and new [C,A,D]: B is removed giving [A,C], D is inserted at 2 giving [A,C,D],
        // then A moves from 0 to 1 giving [C,A,D].
        removeMissing(apps);
        addMissing(apps);
        reorder(apps);
    }

    private void removeMissing(ArrayList<AppInfo> newModels) {
        // Walks backwards so removing index i doesn't shift the entries not yet checked.
        for (int i = apps.size() - 1; i >= 0; i--) {
            final AppInfo model = apps.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void addMissing(ArrayList<AppInfo> newModels) {
        int count = newModels.size();
        for (int i = 0; i < count; i++) {
            final AppInfo model = newModels.get(i);
            if (!apps.contains(model)) {
                // Inserts at the model's index in the new list; when that list has no duplicates,
                // every earlier model is already present, so the index is not past the end.
                addItem(i, model);
            }
        }
    }

    private void reorder(ArrayList<AppInfo> newModels) {
        // Walks from the last position down, so each move only shifts rows below its target and
        // rows already placed above stay put; each model is looked up afresh because moves shift
        // others.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final AppInfo model = newModels.get(toPosition);
            final int fromPosition = apps.indexOf(model);
            // -1 means the model isn't in the list; an equal index needs no move.
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public ArrayList<AppInfo> getItems() {
        // Returns the live backing list, not a copy, so changes made through it skip the notify
        // calls.
        return apps;
    }

    /**
     * Row holder that also builds the context menu; as an inner class it reads the adapter's list,
     * context and mode directly.
     */
    class AppViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        ImageView imageView;
        TextView nameText;
        TextView versionText;
        TextView timeText;
        TextView statusText;
        CheckBox checkBox;


        AppViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.appic);
            nameText = view.findViewById(R.id.appname);
            versionText = view.findViewById(R.id.appver);
            timeText = view.findViewById(R.id.apptime);
            statusText = view.findViewById(R.id.appStatus);
            checkBox = view.findViewById(R.id.checkbox_app);

            // Registers this holder so a long press on the row builds its menu here.
            view.setOnCreateContextMenuListener(this);
        }


        @Override
        public void onCreateContextMenu(ContextMenu menu,
                                        View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // As with clicks, a holder with no position while an update is pending gets no menu.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            menu.setHeaderTitle(apps.get(getAdapterPosition()).getAppName());
            // The header icon is the app icon scaled to 60 by 60.
            menu.setHeaderIcon(Utils.scaleDrawable(context,
                    apps.get(getAdapterPosition()).getIcon(), 60, 60));

            // Each mode adds six items with ids 0 to 5 in group 0 and order 0, so they show in the
            // order added; any other mode gets a menu with only the header.
            switch (mode) {
                case INSTALL:

                    menu.add(0, 0, 0, R.string.backup);
                    menu.add(0, 1, 0, R.string.uninstall);
                    menu.add(0, 2, 0, R.string.launch);
                    menu.add(0, 3, 0, R.string.app_info);
                    menu.add(0, 4, 0, R.string.share_market_link);
                    menu.add(0, 5, 0, R.string.on_google_play);
                    break;

                case ARCHIVED:

                    menu.add(0, 0, 0, R.string.install);
                    menu.add(0, 1, 0, R.string.install_from_google);
                    menu.add(0, 2, 0, R.string.file_info);
                    menu.add(0, 3, 0, R.string.delete);
                    menu.add(0, 4, 0, R.string.Send);
                    menu.add(0, 5, 0, R.string.share_market_link);
                    break;

                default:
                    break;
            }
        }
    }
}
