/*
 * Lists APK backup files from a shared backup folder and lets the user install, delete, share or
 * inspect them. onCreate reads the folder path from preferences into AppListFragment's static
 * browsePath, and onCreateView starts LoadArchivesTask. That task parses each APK on a worker
 * thread, then on the main thread replaces archives, sorts it by label and builds a new
 * AppListAdapter. addArchives appends given paths in the same way. Buttons act on the adapter's
 * checked rows and context menu items on its context position; deletions update both lists and are
 * reported to the host through AppActionListener.
 */
package com.lorronor.restore.backuppro.archive;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorronor.restore.backuppro.AppActionListener;
import com.lorronor.restore.backuppro.ListMode;
import com.lorronor.restore.backuppro.R;
import com.lorronor.restore.backuppro.a.AppListAdapter;
import com.lorronor.restore.backuppro.model.AppInfo;
import com.lorronor.restore.backuppro.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArchiveFragment extends Fragment
        implements View.OnClickListener {

    private static final String TAG = ArchiveFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    /**
     * Backs the adapter once a load finishes. The scan replaces it with a new list, addArchives
     * appends to it, and deletions remove from it.
     */
    private ArrayList<AppInfo> archives = new ArrayList<>();
    /**
     * Set in onAttach and used both on the main thread and inside LoadArchivesTask's worker
     * thread.
     */
    private PackageManager packageManager;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private CheckBox checkBoxAll;
    /**
     * Mirrors the user-visible hint, so only the fragment on screen shows the loading spinner.
     */
    private boolean showProgress;
    /**
     * The host activity cast in onAttach, so a host that does not implement AppActionListener
     * makes onAttach throw ClassCastException.
     */
    private AppActionListener callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        // browsePath is AppListFragment's static field, so this overwrites it for every
        // reader. Paths are later built as browsePath + file name, so the value must end with a
        // separator: "…/Apps_backup_reinstall" + "a.apk" would give
        // "…/Apps_backup_reinstalla.apk".
        AppListFragment.browsePath = pref.getString("Browdefault", Environment.getExternalStorageDirectory().toString() + "/" + "Apps_backup_reinstall/");
        File backuppath = new File(AppListFragment.browsePath);
        // mkdir creates only the final folder. If the folder is still absent, the scan's listFiles
        // returns null and the list stays empty.
        if (!backuppath.exists()) {
            backuppath.mkdir();
        }
    }

    /**
     * Lets the host reset or set the select-all box. Before onCreateView runs, checkBoxAll is
     * still null.
     */
    public void setSelectAllChecked(boolean isChecked) {
        checkBoxAll.setChecked(isChecked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.details_frame, container, false);

        ImageButton bShare = rootView.findViewById(R.id.button_share);
        bShare.setOnClickListener(this);
        ImageButton bRefresh = rootView.findViewById(R.id.button_refresh);
        bRefresh.setOnClickListener(this);
        ImageButton bDelete = rootView.findViewById(R.id.button_delete);
        bDelete.setOnClickListener(this);
        tvEmpty = rootView.findViewById(R.id.empty);

        // The select-all box is handled in onClick, which selects or clears every row in the
        // adapter.
        checkBoxAll = rootView.findViewById(R.id.checkBox_all);
        checkBoxAll.setOnClickListener(this);

        Button btRestore = rootView.findViewById(R.id.button_backup);
        // The layout's backup button is relabelled and reused here as the restore button, which
        // installs the checked archives.
        btRestore.setText(getString(R.string.restore));
        btRestore.setOnClickListener(this);

        progressBar = rootView.findViewById(R.id.loading_spinner);

        recyclerView = rootView.findViewById(R.id.my_recycler_view);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Each new view starts a fresh scan. The string passed in is the status text given to
        // archives whose version matches the installed app.
        new LoadArchivesTask().execute(getString(R.string.installed));
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        packageManager = context.getPackageManager();

        // Fails with ClassCastException if the host does not implement AppActionListener.
        callback = (AppActionListener) context;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Recorded so LoadArchivesTask shows the spinner only while this page is visible. A hint
        // that changes mid-scan is picked up by onProgressUpdate.
        showProgress = visible;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The result is super's, which the support Fragment returns as false, so the event can
        // also reach other fragments. This check keeps the hidden ones from acting.
        if (getUserVisibleHint()) {
            int id = item.getItemId();

            // Menu actions work on the one item at the adapter's selected position, not on the
            // checked rows. They need a loaded adapter.
            ArrayList<AppInfo> selected = new ArrayList<>();
            selected.add(adapter.getItems().get(adapter.getContextPosition()));

            Intent sendIntent;

            // The menu item ids map as follows: 0 installs, 1 opens the store page, 2 shows
            // details, 3 deletes, 4 shares the APK file, and 5 sends a store link as text.
            switch (id) {
                case 0: {
                    installArchives(selected);
                    break;
                }
                case 1: {
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + selected.get(0).getPackageName())));
                    break;
                }
                case 2: {
                    // Size is already a formatted string from the load. The date comes from
                    // lastUpdated in milliseconds, which the load sets from the file or tree
                    // document.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(selected.get(0).getAppName() + " " + selected.get(0).getVersionName())
                            .setMessage(getString(R.string.dialog_dec_path) + selected.get(0).getApkPath()
                                    + "\n\n" + getString(R.string.dialog_desc_file_size) + selected.get(0).getSize()
                                    + "\n\n" + getString(R.string.dialog_desc_date) + Utils.formatDate(selected.get(0).getLastUpdated()))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    break;
                }
                case 3: {
                    deleteArchives(selected);
                    break;
                }
                case 4: {
                    Utils.shareApps(getActivity(), selected);
                    break;
                }
                case 5: {
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, " https://play.google.com/store/apps/details?id="
                            + selected.get(0).getPackageName());
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.send_app_link_using)));
                    break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles the toolbar buttons and the select-all box. Refresh is the only action that works
     * before an adapter exists, and it starts a new scan.
     */
    @Override
    public void onClick(View view) {
        // The button actions below work on the checked rows. The adapter is null until the first
        // load finishes, so they are ignored until then.
        switch (view.getId()) {
            case R.id.button_refresh: {
                new LoadArchivesTask().execute(getString(R.string.installed));
                break;
            }
            case R.id.button_delete: {
                if (adapter != null) {
                    ArrayList<AppInfo> selected = Utils.selectByPositions(adapter.getItems(), adapter.getSelectedItems());
                    deleteArchives(selected);
                }
                break;
            }
            case R.id.button_backup: {
                if (adapter != null) {
                    ArrayList<AppInfo> selected = Utils.selectByPositions(adapter.getItems(), adapter.getSelectedItems());
                    installSelected(selected);
                }
                break;
            }
            case R.id.button_share: {
                if (adapter != null) {
                    ArrayList<AppInfo> selected = Utils.selectByPositions(adapter.getItems(), adapter.getSelectedItems());
                    Utils.shareApps(getActivity(), selected);
                }
                break;
            }
            case R.id.checkBox_all: {
                if (adapter != null) {
                    // The box has already toggled by the time the click arrives, so isChecked
                    // gives the new state. The host then gets counts such as 3 of 3 selected, or 0
                    // of 3.
                    boolean isChecked = ((CheckBox) view).isChecked();
                    adapter.selectAll(isChecked);
                    callback.onSelectionChanged(adapter.getSelectedCount(), adapter.getItemCount());
                }
                break;
            }
        }
    }

    /**
     * Shared by the delete button (checked rows) and context item 3 (one row). Nothing is deleted
     * until the user confirms in the dialog.
     */
    private void deleteArchives(final ArrayList<AppInfo> selected) {
        // An empty selection only shows a toast and opens no dialog.
        if (selected.isEmpty()) {
            Toast.makeText(getActivity(), R.string.toast_app_delete, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_delete_title);
            builder.setMessage(R.string.dialog_delete_msg);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only archives whose deletion succeeded go into this list, so the host, the
                    // lists and the screen all see the same set, and failed files stay visible.
                    ArrayList<AppInfo> deletedList = new ArrayList<>();

                    File file;
                    // A backup folder outside the primary external storage is reached through the persisted tree URI
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppListFragment.browsePath.contains(Environment.getExternalStorageDirectory().toString())){
                        // Reassigned for each archive, so it holds only the last item's result.
                        boolean delete = false;
                        for(AppInfo appInfo:selected){
                            // The first persisted grant is always used, so the tree granted first
                            // must be the one holding the backup folder.
                            List<UriPermission> permissions = getActivity().getContentResolver().getPersistedUriPermissions();
                            UriPermission permission = permissions.get(0);
                            // Tree URIs need API 21, which is why this branch is guarded by the
                            // Lollipop check.
                            DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), permission.getUri());
                            // new File(".../Apps_backup_reinstall/").getName() drops the trailing
                            // separator and gives "Apps_backup_reinstall", the child folder looked
                            // up in the tree.
                            DocumentFile backupDir = documentFile.findFile(new File(AppListFragment.browsePath).getName());
                            // The document name is the text after the last '/', e.g.
                            // "/x/Apps_backup_reinstall/app.apk" gives "app.apk". A folder or file
                            // missing from the tree is not deleted.
                            DocumentFile archive = backupDir == null ? null : backupDir.findFile(appInfo.getApkPath().substring(appInfo.getApkPath().lastIndexOf("/")+1));
                            delete = archive != null && archive.delete();
                            if(delete)deletedList.add(appInfo);
                        }
                    }else{
                        for (AppInfo info : selected) {
                            file = new File(info.getApkPath());
                            // File.delete returns false instead of throwing when the file is
                            // missing or cannot be removed, so such archives stay listed.
                            if (file.delete()) {
                                deletedList.add(info);
                            }
                        }
                    }
                    callback.onArchivesDeleted(deletedList);

                    // The adapter's list and archives are both trimmed. If the adapter holds the
                    // same list object, the second removeAll simply finds nothing left.
                    adapter.getItems().removeAll(deletedList);
                    archives.removeAll(deletedList);
                    // Removed rows shift positions, so any remembered selected positions would
                    // point at the wrong items and are cleared.
                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();
                    if (checkBoxAll.isChecked()) {
                        checkBoxAll.setChecked(false);
                    }
                    updateEmptyView();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Opens the package installer once for each checked archive, so three selections start three
     * installer screens in turn. An empty selection only shows a toast.
     */
    private void installSelected(ArrayList<AppInfo> selected) {
        if (selected.isEmpty()) {
            Toast.makeText(getActivity(), R.string.toast_select_app, Toast.LENGTH_SHORT).show();
        } else {
            for (AppInfo info : selected) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The file URI carries the absolute APK path, and the APK MIME type routes the
                // view intent to the installer.
                intent.setDataAndType(Uri.parse("file://" + info.getApkPath()), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Needs a non-null adapter. It is called only after an adapter has been set or from a
     * deletion, which needs one to exist.
     */
    private void updateEmptyView(){
        if (adapter.getItems().isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Takes full file paths, skips names not ending in ".apk" and files the PackageManager cannot
     * parse, and then appends to archives. Unlike the scan, it runs on the calling thread.
     */
    public void addArchives(ArrayList<String> archiveList) {
        AppInfo info;
        PackageInfo packageInfo;
        for (String archive : archiveList) {
            if (archive.endsWith(".apk")) {
                packageInfo = packageManager.getPackageArchiveInfo(archive, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null && packageInfo.applicationInfo != null) {
                    final ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // loadIcon and loadLabel read resources from sourceDir, so both paths are
                    // pointed at the archive to load its own icon and label.
                    appInfo.sourceDir = archive;
                    appInfo.publicSourceDir = archive;
                    info = new AppInfo();
                    info.setApkPath(archive);
                    info.setIcon(appInfo.loadIcon(packageManager));
                    // Prefixes the version, e.g. "1.2" becomes "v1.2".
                    info.setVersionName("v" + packageInfo.versionName);
                    info.setAppName((String) appInfo.loadLabel(packageManager));
                    info.setSize(Utils.formatSize(new File(archive).length()));
                    info.setPackageName(appInfo.packageName);
                    // Same tree lookup as the scan. It uses getActivity(), so this needs the
                    // fragment attached.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppListFragment.browsePath.contains(Environment.getExternalStorageDirectory().toString())){
                        List<UriPermission> permissions = getActivity().getContentResolver().getPersistedUriPermissions();
                        UriPermission permission = permissions.get(0);
                        DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), permission.getUri());
                        DocumentFile backupDir = documentFile.findFile(new File(AppListFragment.browsePath).getName());
                        if(backupDir == null) {
                            backupDir = documentFile.createDirectory(new File(AppListFragment.browsePath).getName());
                        }
                        // As in the scan, a name missing from the tree keeps the default date.
                        DocumentFile listBackup = backupDir.findFile(new File(archive).getName());
                        if(listBackup != null) {
                            info.setLastUpdated(listBackup.lastModified());
                        }
                    }else{
                        info.setLastUpdated(new File(archive).lastModified());
                    }
                    try {
                        // Here any installed version counts as installed. The scan, by contrast,
                        // also requires the version names to match.
                        packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES);
                        info.setStatus(getString(R.string.installed));
                    } catch (PackageManager.NameNotFoundException e) {
                        info.setStatus("");
                    }
                    // Duplicates are judged by AppInfo's equals, so calling this again with the
                    // same paths adds nothing when equals matches them.
                    if (!archives.contains(info)) {
                        archives.add(info);
                    }
                }
            }
        }

        // Sorts by label with String.compareTo, which is case-sensitive: "Zoo" sorts before
        // "apple" because 'Z' is 90 and 'a' is 97.
        Collections.sort(archives, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo p1, AppInfo p2) {
                return compareByName(p1, p2);
            }

            public int compareByName(AppInfo p1, AppInfo p2) {
                return p1.getAppName().compareTo(p2.getAppName());
            }
        });
        // A new adapter is built on every call, so any checked rows from before are dropped.
        adapter = new AppListAdapter(getActivity(), archives, ListMode.ARCHIVED);

        recyclerView.setAdapter(adapter);
        updateEmptyView();
    }

    /**
     * Same installer intents as installSelected but without the empty check. The context menu
     * always passes exactly one item.
     */
    private void installArchives(ArrayList<AppInfo> selected) {
        for (AppInfo info : selected) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + info.getApkPath()), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Rebuilds archives from the files in browsePath, then sorts them and shows them.
     */
    private class LoadArchivesTask extends AsyncTask<String, Void, Void> {
        // Filled on the worker thread and handed to archives only in onPostExecute, so the main
        // thread never reads a list that the scan is filling.
        private final ArrayList<AppInfo> found = new ArrayList<>();
        // Taken on the main thread: the worker still needs it once the screen is closed and
        // getActivity() returns null.
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner appears only when this page is visible. Otherwise onProgressUpdate can
            // still show it later in the scan.
            if (showProgress) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            String archivePath;
            PackageInfo packageInfo, installed;
            AppInfo info;
            File pathDir = new File(AppListFragment.browsePath);
            ApplicationInfo appInfo = null;
            // listFiles returns null when the folder is missing or unreadable, and that case
            // yields an empty list.
            File[] files = pathDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Plain string joining relies on browsePath ending with a separator.
                    archivePath = AppListFragment.browsePath + file.getName();
                    // Sent for every file, APK or not. Each call lets the main thread show the
                    // spinner if the page became visible after the scan began.
                    publishProgress();
                    if (archivePath.endsWith(".apk")) {
                        packageInfo = packageManager.getPackageArchiveInfo(archivePath, PackageManager.GET_ACTIVITIES);
                        if (packageInfo != null && packageInfo.applicationInfo != null) {
                            appInfo = packageInfo.applicationInfo;
                            appInfo.sourceDir = archivePath;
                            appInfo.publicSourceDir = archivePath;
                            info = new AppInfo();
                            info.setApkPath(archivePath);
                            info.setIcon(appInfo.loadIcon(packageManager));
                            info.setVersionName("v" + packageInfo.versionName);
                            info.setAppName((String) appInfo.loadLabel(packageManager));
                            info.setSize(Utils.formatSize(file.length()));
                            info.setPackageName(appInfo.packageName);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppListFragment.browsePath.contains(Environment.getExternalStorageDirectory().toString())){
                                List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
                                // Runs through the application context taken at task creation,
                                // since this code is on the worker thread.
                                UriPermission permission = permissions.get(0);
                                DocumentFile documentFile = DocumentFile.fromTreeUri(context, permission.getUri());
                                DocumentFile backupDir = documentFile.findFile(new File(AppListFragment.browsePath).getName());
                                if(backupDir == null) {
                                    backupDir = documentFile.createDirectory(new File(AppListFragment.browsePath).getName());
                                }
                                DocumentFile listBackup = backupDir.findFile(file.getName());
                                if(listBackup != null) {
                                    info.setLastUpdated(listBackup.lastModified());
                                }
                            }else{
                                info.setLastUpdated(new File(archivePath).lastModified());
                            }
                            try {
                                // getPackageInfo throws NameNotFoundException when the package is
                                // not installed. The broad catch sets the status to empty in that
                                // case and for any other failure in this check.
                                installed = packageManager.getPackageInfo(appInfo.packageName, 0);
                                // Marked as installed only when the installed version matches the archive
                                if (packageInfo.versionName.equals(installed.versionName)) {
                                    info.setStatus(params[0]);
                                } else {
                                    info.setStatus("");
                                }
                            } catch (Exception e) {
                                info.setStatus("");
                            }
                            found.add(info);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // isShown avoids setting the visibility again while the spinner is already displayed.
            if (showProgress && !progressBar.isShown()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Hides the spinner whether or not this page showed it.
            if (progressBar.isShown()) {
                progressBar.setVisibility(View.GONE);
            }

            // The scan's list replaces archives. Same label order as in addArchives.
            archives = found;
            Collections.sort(archives, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo p1, AppInfo p2) {
                    return compareByName(p1, p2);
                }

                public int compareByName(AppInfo p1, AppInfo p2) {
                    return p1.getAppName().compareTo(p2.getAppName());
                }
            });

            // A fresh adapter means any checked rows from before the refresh are lost, and the
            // select-all box is not touched.
            adapter = new AppListAdapter(getActivity(), archives, ListMode.ARCHIVED);

            recyclerView.setAdapter(adapter);
            updateEmptyView();
        }
    }

    /**
     * Null until onCreateView has run.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Null until a scan finishes or addArchives runs. onClick checks for this before acting on
     * selections.
     */
    public AppListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Empty until the first load finishes.
     */
    public ArrayList<AppInfo> getArchives() {
        return archives;
    }
}
