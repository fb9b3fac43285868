/*
 * Lists the device's installed apps in a selectable list and lets the user back up their APK files
 * into a folder, uninstall them, launch them, open their settings or share a store link. onCreate
 * stores the backup folder from default preferences in the static browsePath, and onCreateView
 * builds the list through loadApps, which marks apps whose package-and-version key matches an
 * existing backup. Toolbar buttons act on the adapter's selected rows, and context-menu items act
 * on the long-pressed row. Backups run in BackupTask, which copies each APK behind a progress
 * dialog, then refreshes rows and hands the copied paths to the host activity through
 * AppActionListener.
 */
package com.lorronor.restore.backuppro.archive;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorronor.restore.backuppro.AppActionListener;
import com.lorronor.restore.backuppro.ListMode;
import com.lorronor.restore.backuppro.R;
import com.lorronor.restore.backuppro.a.AppListAdapter;
import com.lorronor.restore.backuppro.model.AppInfo;
import com.lorronor.restore.backuppro.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListFragment extends Fragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    private ArrayList<AppInfo> apps;
    private AppActionListener listener;
    /**
     * Static, so every instance and BackupTask's worker thread read the same value; each onCreate
     * overwrites it with the stored preference.
     */
    public static String browsePath;
    /**
     * Built anew by showProgressDialog for each backup; destroyed is set only in onDestroy and is
     * never cleared.
     */
    ProgressDialog progressDialog;
    boolean destroyed;
    CheckBox selectAllBox;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getBaseContext());
        // When the "Browdefault" preference is absent, the folder is "Apps_backup_reinstall" under
        // primary external storage; File drops the trailing slash, so getName() on this path still
        // gives the folder name.
        browsePath = sharedPreferences.getString("Browdefault", Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/");
        File dir = new File(browsePath);
        // Creates the folder and any missing parents up front; the file-path branch of BackupTask
        // repeats this before each copy if the folder is gone.
        dir.mkdirs();
    }

    /**
     * Only sets the box's state without changing the adapter's selection; selectAllBox is assigned
     * in onCreateView, so this must not be called before the view exists.
     */
    public void setSelectAllChecked(boolean selectAll) {
        selectAllBox.setChecked(selectAll);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_frame, container, false);

        ImageButton share = view.findViewById(R.id.button_share);
        share.setOnClickListener(this);

        ImageButton reload = view.findViewById(R.id.button_refresh);
        reload.setOnClickListener(this);

        ImageButton delete = view.findViewById(R.id.button_delete);
        delete.setOnClickListener(this);

        selectAllBox = view.findViewById(R.id.checkBox_all);
        selectAllBox.setOnClickListener(this);

        Button backup = view.findViewById(R.id.button_backup);
        backup.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.my_recycler_view);
        // loadApps replaces apps with a new list, so it has to run before the adapter is built on
        // that list.
        loadApps();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AppListAdapter(getActivity(), apps, ListMode.INSTALL);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The long-pressed row's index is later read back through adapter.getContextPosition() in
        // onContextItemSelected.
        registerForContextMenu(recyclerView);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to every fragment in the activity; only the fragment
        // marked visible to the user acts on them.
        if (getUserVisibleHint()) {
            int position = adapter.getContextPosition();
            int itemId = item.getItemId();
            // The single long-pressed row is wrapped in a list so it can go through the same
            // list-based BackupTask and deleteApps paths as the toolbar buttons.
            ArrayList<AppInfo> app = new ArrayList<>();
            app.add(adapter.getItems().get(position));
            // Item IDs map to actions: 0 backup, 1 uninstall, 2 launch, 3 app details, 4 share a
            // store link, 5 open the store page.
            switch (itemId) {
                case 0:
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // When true, the version name is appended to each backup file name; the flag
                    // is passed as the task's only parameter.
                    boolean includeVersionName = sharedPreferences.getBoolean("preference_key_override_app_version", false);
                    new BackupTask(app).execute(includeVersionName);
                    break;
                case 1:
                    deleteApps(app);
                    break;
                case 2:
                    //launch
                    Intent launchIntent = getActivity().getPackageManager()
                            .getLaunchIntentForPackage(app.get(0).getPackageName());
                    // getLaunchIntentForPackage returns null for packages with no launcher entry,
                    // and in that case nothing happens.
                    if (launchIntent != null) {
                        getActivity().startActivity(launchIntent);
                    }
                    break;
                case 3:
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + app.get(0).getPackageName()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivity(intent);
                    }
                    break;

                case 4:
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // Sends a plain-text web link built from the package name, through a chooser
                    // so the user picks the app.
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            " https://play.google.com/store/apps/details?id=" + app.get(0).getPackageName());
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.send_app_link_using)));
                    break;
                case 5:
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + app.get(0).getPackageName())));
            }
        }
        // The superclass result is returned even after one of the actions above has run.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a fresh list on each call and does not touch the adapter, so a caller that reloads
     * must also give the RecyclerView a new adapter, as the refresh button does.
     */
    private void loadApps() {
        apps = new ArrayList<>();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean loadSysApps = preferences.getBoolean("preference_key_show_system_apps", false);
        final ArrayList<String> archivedKeys = Utils.getApkPackages(getActivity(), browsePath);
        final PackageManager pm = getActivity().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packages) {
            // system app that has not been updated
            boolean isSystem = (applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM))
                    == ApplicationInfo.FLAG_SYSTEM;
            // Example: an untouched system app has only FLAG_SYSTEM, so the masked value equals
            // FLAG_SYSTEM and it is hidden unless the preference is on; an updated system app has
            // both bits, the masked value differs, and it is always listed.
            if (loadSysApps || !isSystem) {
                AppInfo appInfo = new AppInfo();
                appInfo.setAppName(applicationInfo.loadLabel(pm).toString());
                appInfo.setIcon(applicationInfo.loadIcon(pm));
                String packageName = applicationInfo.packageName;
                appInfo.setPackageName(packageName);
                String versionName;
                try {
                    versionName = pm.getPackageInfo(packageName, 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // The fallback text then takes the place of the version in the archive key and
                    // in backup file names.
                    versionName = getString(R.string.not_found);
                }
                appInfo.setVersionName(versionName);
                String apkPath = "";
                try {
                    // sourceDir is the installed APK that BackupTask later copies; the date and
                    // size below are read from that same file.
                    apkPath = pm.getApplicationInfo(packageName, 0).sourceDir;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                appInfo.setApkPath(apkPath);
                // The APK file's last-modified time is what gets stored as the last-updated value.
                long installTimeMillis = new File(apkPath).lastModified();
                String apksize = Utils.formatSize(new File(apkPath).length());
                appInfo.setSize(apksize);
                appInfo.setLastUpdated(installTimeMillis);


                String archivedStatus = "";

                // The key is the package name and version name joined with no separator, for
                // example "com.example.app1.2". Entries in archivedKeys must use the same form for a
                // match.
                if (archivedKeys.contains(packageName + versionName)) {
                    archivedStatus = getString(R.string.archived);
                }


                // The archived label is kept in the status field. BackupTask compares that field
                // with "Archived" to decide which copies to report.
                appInfo.setStatus(archivedStatus);
                apps.add(appInfo);
            }
        }

        Collections.sort(apps, new Comparator<AppInfo>() {
            public int compare(AppInfo app1, AppInfo app2) {

                // String.compareTo is case-sensitive, so uppercase labels sort before lowercase
                // ones: "Zebra" comes before "apple".
                return app1.getAppName().compareTo(app2.getAppName());
            }
        });
    }

    @Override
    public void onClick(View view) {
        // IDs are the views wired to this listener in onCreateView.
        switch (view.getId()) {
            case R.id.button_share:
                // The selection is resolved against the adapter's current items, built from its
                // selected positions.
                ArrayList<AppInfo> selectedApps = Utils.selectByPositions(adapter.getItems(), adapter.getSelectedItems());

                Utils.shareApps(getActivity(), selectedApps);
                break;
            case R.id.button_refresh:
                loadApps();
                // The old adapter, along with whatever selection it held, is replaced by one built
                // on the reloaded list.
                adapter = new AppListAdapter(getActivity(), apps, ListMode.INSTALL);
                recyclerView.setAdapter(adapter);
                break;
            case R.id.button_delete:
                deleteApps(Utils.selectByPositions(adapter.getItems(), adapter.getSelectedItems()));
                break;
            case R.id.checkBox_all:
                boolean checked = ((CheckBox) view).isChecked();
                // After changing the adapter's selection, the host is told the new selected count
                // and the total row count.
                adapter.selectAll(checked);
                // listener is the Context cast in onAttach. A context that does not implement
                // AppActionListener already fails there with ClassCastException.
                listener.onSelectionChanged(adapter.getSelectedCount(), adapter.getItemCount());
                break;
            case R.id.button_backup:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean includeVersionName = preferences.getBoolean("preference_key_override_app_version", false);
                // Uses the same version-name preference as the backup context item, applied to all
                // selected rows.
                new BackupTask(Utils.selectByPositions(adapter.getItems(), adapter.getSelectedItems())).execute(includeVersionName);
                break;

        }
    }


    private void deleteApps(ArrayList<AppInfo> apps) {

        // An empty selection only shows a toast.
        if (apps.isEmpty()) {
            Toast.makeText(getActivity(), R.string.toast_app_delete, Toast.LENGTH_SHORT).show();

        } else {

            // One uninstall request is started per app, so the user gets a separate system prompt
            // for each.
            for (AppInfo app : apps) {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + app.getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Compares each given archive entry against the installed rows and clears the archived label
     * on any row that matches.
     */
    public void clearArchivedStatus(ArrayList<AppInfo> apps) {
        for (AppInfo app : apps) {
            // Apps that are not in the adapter's current list are skipped. An archive's version
            // name carries the "v" display prefix, which the installed row's does not.
            AppInfo installed = new AppInfo();
            installed.setPackageName(app.getPackageName());
            // For example "v1.2" becomes "1.2"; substring(1) drops exactly one leading character,
            // whatever it is.
            installed.setVersionName(app.getVersionName().substring(1));
            // indexOf relies on AppInfo.equals, so a match depends on how that method compares the
            // package and version set just above.
            int pos = adapter.getItems().indexOf(installed);
            if (pos != -1) {
                AppInfo appInfo = adapter.getItems().get(pos);
                appInfo.setStatus("");
                // Redraws only the changed row rather than the whole list.
                adapter.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Takes one Boolean, the version-name flag, publishes percentages as strings, and returns the
     * paths of copies whose app was not already archived, or null when it stops on cancellation.
     */
    private class BackupTask extends AsyncTask<Boolean, String, ArrayList<String>> {

        /**
         * Each copied chunk publishes a percentage only while this is true; onCancelled sets it to
         * false.
         */
        private boolean publishEnabled = true;
        private final ArrayList<AppInfo> apps;
        // Taken on the main thread: the worker still needs it once the screen is closed and
        // getActivity() returns null.
        private final Context context = getActivity().getApplicationContext();
        /**
         * Index of the app being copied; written on the worker thread and read on the main thread
         * to build the dialog message.
         */
        int position;

        BackupTask(ArrayList<AppInfo> apps) {
            this.apps = apps;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears before the worker starts, and its Cancel button is bound to this
            // task instance.
            showProgressDialog(BackupTask.this);
        }

        @Override
        protected void onCancelled() {
            publishEnabled = false;
        }

        @Override
        protected ArrayList<String> doInBackground(Boolean... params) {
            ArrayList<String> fileList = new ArrayList<>();
            int size = apps.size();
            // execute must be given exactly one Boolean; params[0] throws otherwise.
            boolean includeVersionName = params[0];
            // From API 21 on, when the target is not under primary external storage, the copy
            // goes through the first persisted URI permission instead of plain file paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (!browsePath.contains(Environment.getExternalStorageDirectory().toString()))) {
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    position = i;
                    // The persisted permissions are read on every iteration, and the tree of the
                    // first one is used as the root.
                    List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
                    UriPermission uriPermission = uriPermissions.get(0);
                    DocumentFile dir = DocumentFile.fromTreeUri(context, uriPermission.getUri());

                    // The backup subfolder under that root, named as the backup folder, is reused
                    // if found and created otherwise.
                    DocumentFile apkdir = dir.findFile(new File(browsePath).getName());
                    if (apkdir == null) {
                        apkdir = dir.createDirectory(new File(browsePath).getName());
                    }
                    DocumentFile newFile;
                    try {
                        if (includeVersionName) {
                            // Label and version are joined with no separator: "Maps" and "1.2"
                            // give "Maps1.2.apk".
                            newFile = apkdir.createFile("application/vnd.android.package-archive", apps.get(i).getAppName() + apps.get(i).getVersionName() + ".apk");
                        } else {
                            newFile = apkdir.createFile("application/vnd.android.package-archive", apps.get(i).getAppName() + ".apk");
                        }

                        File srcfile = new File(apps.get(i).getApkPath());
                        // Wrapping the source file as a DocumentFile lets both ends be opened
                        // through the content resolver.
                        DocumentFile source = DocumentFile.fromFile(srcfile);
                        String path;
                        try (OutputStream out = context.getContentResolver().openOutputStream(newFile.getUri());
                             InputStream in = context.getContentResolver().openInputStream(source.getUri())) {
                            byte[] buf = new byte[3072];
                            int len;
                            long progress = 0;
                            int percentage;
                            while ((len = in.read(buf)) > 0) {
                                progress += len;
                                if (publishEnabled) {
                                    // The multiplication is done in long before dividing. Example:
                                    // a 1,536,000-byte APK after 15,360 bytes gives 1,536,000 /
                                    // 1,536,000 = 1 percent. In int, progress times 100 would
                                    // overflow for files above about 21 MB.
                                    percentage = (int) (progress * 100 / srcfile.length());
                                    publishProgress("" + percentage);
                                }

                                out.write(buf, 0, len);

                            }
                        }

                        // Entries whose status equals "Archived" are still copied but are left
                        // out of the returned list.
                        if (!apps.get(i).getStatus().equals("Archived")) { // Ignore archived files
                            // The reported path is built from browsePath and the provider's actual
                            // file name, not from the document URI.
                            path = browsePath + "/" + newFile.getName();
                            fileList.add(path);
                        }
                    } catch (FileNotFoundException e) {

                        System.out.println(e.getMessage() + " in the specified directory.");
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    }
                }
                // Returning here keeps the file-path copy below from running for the same apps.
                return fileList;
            }

            for (int i = 0; i < size; i++) {
                if (isCancelled()) {
                    return null;
                }
                position = i;
                File srcfile = new File(apps.get(i).getApkPath());
                try {
                    String appname = apps.get(i).getAppName();
                    File apkdir = new File(browsePath);
                    File destfile;
                    if (!apkdir.isDirectory()) {
                        apkdir.mkdirs();
                    }
                    if (includeVersionName) {
                        destfile = new File(apkdir.getPath() + "/" + appname + apps.get(i).getVersionName() + ".apk");
                    } else {
                        destfile = new File(apkdir.getPath() + "/" + appname + ".apk");
                    }
                    // When the file already exists, createNewFile leaves it in place and
                    // FileOutputStream truncates it, so an earlier backup with the same name is
                    // overwritten.
                    destfile.createNewFile();
                    try (InputStream in = new FileInputStream(srcfile);
                         OutputStream out = new FileOutputStream(destfile)) {
                        byte[] buf = new byte[3072];
                        int len;
                        long progress = 0;
                        int percentage;
                        while ((len = in.read(buf)) > 0) {
                            progress += len;
                            if (publishEnabled) {
                                percentage = (int) (progress * 100 / srcfile.length());
                                publishProgress("" + percentage);
                            }
                            out.write(buf, 0, len);
                        }
                    }

                    if (!apps.get(i).getStatus().equals("Archived")) { // Ignore archived files
                        fileList.add(destfile.getPath());
                    }
                } catch (FileNotFoundException e) {
                    System.out.println(e.getMessage() + " in the specified directory.");
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }

            return fileList;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // values[0] is always a decimal string made by publishProgress in this task, so
            // parseInt does not fail on it.
            progressDialog.setProgress(Integer.parseInt(values[0]));
            // Example: while the third of ten apps is copying, the message ends in "3/10".
            if (apps != null)
                progressDialog.setMessage(apps.get(position).getAppName() + "        " + (position + 1) + "/" + apps.size());
        }

        @Override
        protected void onPostExecute(ArrayList<String> fileList) {
            super.onPostExecute(fileList);


            // destroyed is set in onDestroy(). After that, the dialog, adapter and listener are not
            // touched.
            if (!destroyed) {
                dismissProgressDialog();
                for (int i = 0; i < apps.size(); i++) {
                    // Every app handed to the task goes to updateItem, whether or not its copy
                    // succeeded.
                    adapter.updateItem(apps.get(i));
                }
                // The host receives only the paths collected by the worker, with already-archived
                // apps left out.
                listener.onBackupFinished(fileList);
            }
        }
    }



    /**
     * The dialog cannot be dismissed with back or by tapping outside; only its Cancel button stops
     * the task, calling cancel(true), which also interrupts the worker thread.
     */
    private void showProgressDialog(final BackupTask backupTask) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.backup));
        progressDialog.setMessage(getString(R.string.dialog_please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                backupTask.cancel(true);
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // progressDialog is null until the first backup starts.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is closed before the fragment goes away; a task still running keeps going
        // with the application context, and onPostExecute then skips the UI.
        dismissProgressDialog();
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity becomes the receiver of selection-change and backup-finished events.
        listener = (AppActionListener) context;
    }

    /**
     * Returns the live view, or null before onCreateView has run.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * The refresh button replaces the adapter, so callers should fetch it again after a refresh
     * instead of keeping an old reference.
     */
    public AppListAdapter getAdapter() {
        return adapter;
    }

    /**
     * The list built by the latest loadApps call; a refresh swaps in a new list, and an earlier
     * reference then goes stale.
     */
    public ArrayList<AppInfo> getApps() {
        return apps;
    }
}
