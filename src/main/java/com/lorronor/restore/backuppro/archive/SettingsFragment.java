/*
 * Builds the settings screen from a preference XML and keeps the path and theme summaries, and the
 * enabled state of the auto-backup notify entry, in step with the stored preferences. The path
 * entry opens a dialog that joins a chosen mount with a typed folder name. On primary storage, or
 * below Lollipop, the folder is made with File. Elsewhere it needs a writable folder inside the
 * first persisted document-tree grant, and without one the user is sent to the system tree picker.
 * The picker's answer comes back through onActivityResult, which reads pendingPath, swaps the
 * persisted grant and saves the path; saved changes reach onSharedPreferenceChanged only between
 * onResume and onPause.
 */
package com.lorronor.restore.backuppro.archive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorronor.restore.backuppro.R;
import com.lorronor.restore.backuppro.a.SdImageAdapter;
import com.lorronor.restore.backuppro.util.GridSpacingDecoration;
import com.lorronor.restore.backuppro.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreate and read later by the path dialog to find the saved folder, so the listeners
     * rely on onCreate having run first.
     */
    PreferenceScreen preferenceScreen;
    private Preference pathPreference;
    private Preference themePreference;
    private Preference autoBackupNotifyPreference;
    private CheckBoxPreference overrideVersionPreference;

    /**
     * Full path of mount, slash, typed folder and trailing slash, set just before the tree picker
     * starts; onActivityResult needs it because the result carries only the tree URI.
     */
    private String pendingPath;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_preference);
        preferenceScreen = getPreferenceScreen();

        // "Browdefault" holds the backup folder; when it was never saved, the summary shows the
        // default folder on primary external storage.
        String path = preferenceScreen.getSharedPreferences().getString("Browdefault", Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall");
        themePreference = preferenceScreen.findPreference("preference_key_app_theme");
        themePreference.setOnPreferenceClickListener(themeClickListener);

        autoBackupNotifyPreference = preferenceScreen.findPreference("preference_auto_backup_notify");
        // Mirrors the auto-backup switch when the screen is built; onSharedPreferenceChanged keeps
        // it in step afterwards.
        if(preferenceScreen.getSharedPreferences().getBoolean("preference_auto_backup",false)){
            autoBackupNotifyPreference.setEnabled(true);
        }else {
            autoBackupNotifyPreference.setEnabled(false);
        }

        // Index written by the theme dialog; it is 0 when never set, which shows "Light".
        setThemeSummary(preferenceScreen.getSharedPreferences().getInt("Theme", 0));

        pathPreference = preferenceScreen.findPreference("preference_dialog");
        pathPreference.setOnPreferenceClickListener(pathClickListener);
        pathPreference.setSummary(path);

        // The cast requires this key to be a CheckBoxPreference in the XML, or it throws
        // ClassCastException.
        overrideVersionPreference = (CheckBoxPreference) preferenceScreen.findPreference("preference_key_override_app_version");
        overrideVersionPreference.setOnPreferenceChangeListener(overrideChangeListener);


    }

    private Preference.OnPreferenceChangeListener overrideChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            // Returning true accepts every new value, so the checkbox change is always stored.
            return true;
        }
    };

    private Preference.OnPreferenceClickListener pathClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Filled from Utils.getExternalMounts, which always includes the primary storage path,
            // so the list is never empty. Its order follows HashSet iteration, so spinner order is
            // not fixed.
            final ArrayList<String> paths = new ArrayList<String>();
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            View customDialog = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pref, null);
            dialog.setView(customDialog);
            dialog.setTitle("Change path");

            //get the external sdcard path

            paths.addAll(Utils.getExternalMounts());

            final Spinner spinner = customDialog.findViewById(R.id.spinner1);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, paths);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinner.setAdapter(adapter);

            String savedPath =
                    preferenceScreen.getSharedPreferences().getString("Browdefault", Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall");


            // Preselects the first mount that is a substring of the saved path. For example, saved
            // "/storage/1A2B-3C4D/Backups/" selects "/storage/1A2B-3C4D". When no mount matches,
            // the first entry stays selected.
            int position = 0;
            for (int i = 0; i < paths.size(); i++) {
                if (savedPath.contains(paths.get(i))) {
                    position = i;
                    break;
                }
            }
            spinner.setSelection(position);


            final EditText editText = customDialog.findViewById(R.id.editText1);

            dialog.setNegativeButton(android.R.string.cancel, null);

            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Taken as typed. Empty text gives a path ending in "//", and a name with
                    // slashes adds deeper levels.
                    final String folderName = editText.getText().toString();
                    final int selectedItemPosition = spinner.getSelectedItemPosition();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The backup routes write into the typed folder of the first persisted
                        // grant's tree; null without a grant or when that tree lacks the folder.
                        List<UriPermission> permissions = getActivity().getContentResolver().getPersistedUriPermissions();
                        DocumentFile backupFolder = permissions.isEmpty() ? null
                                : DocumentFile.fromTreeUri(getActivity(), permissions.get(0).getUri()).findFile(folderName);

                        //if the path is internal sdcard then no requirement to grant
                        if (paths.get(selectedItemPosition).equals(Environment.getExternalStorageDirectory().toString())) {
                            // mkdirs is followed by isDirectory, so a folder that already exists
                            // also counts as success. If it is still not a directory, nothing is
                            // saved and no message is shown.
                            File newFolder = new File((paths.get(selectedItemPosition)) + "/" + folderName + "/");
                            newFolder.mkdirs();
                            if (newFolder.isDirectory()) {
                                saveBrowsePath((paths.get(selectedItemPosition)) + "/" + folderName + "/");
                                dialog.dismiss();
                            }
                        } else if (backupFolder != null && backupFolder.canWrite()) {
                            //permission already granted and the folder in the first granted tree is writable
                            saveBrowsePath((paths.get(selectedItemPosition)) + "/" + folderName + "/");
                            dialog.dismiss();
                            // Logs whether the found folder is a directory and exists, printed
                            // back to back.
                            Log.d("Preference", "onClick: backupFolder " + backupFolder.isDirectory() + backupFolder.exists());

                        } else {
                            // No usable grant yet: the sdcard images show which root to pick, then a
                            // document tree is requested.
                            AlertDialog.Builder sdDialog = new AlertDialog.Builder(getActivity());
                            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.sd_dialog, null);
                            RecyclerView sdRecyclerView = dialogView.findViewById(R.id.dialog_recyclerView);
                            sdRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                            sdRecyclerView.addItemDecoration(new GridSpacingDecoration(2, 10, true));
                            sdDialog.setView(dialogView);
                            sdDialog.setTitle("Hint");
                            sdDialog.setMessage("Please choose the root directory sdcard1(/storage/sdcard1) of ext-sdcard to grant permission");

                            //Requesting permission from user for ext-sdcard write permission.
                            sdDialog.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stored before launching, since the picker result does not
                                    // carry the mount or the typed folder.
                                    pendingPath = (paths.get(selectedItemPosition)) + "/" + folderName + "/";
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    // onActivityResult handles any OK result the same way,
                                    // whatever its request code.
                                    startActivityForResult(intent, 42);
                                    dialog.dismiss();
                                }
                            });
                            sdDialog.setNegativeButton("Cancel", null);
                            // The image adapter is attached before show so the grid is filled when
                            // the hint first appears.
                            Dialog pendingDialog = sdDialog.create();
                            sdRecyclerView.setAdapter(new SdImageAdapter(new int[]{R.drawable.sdcard1, R.drawable.sdcard2, R.drawable.sdcard3, R.drawable.sdcard4}));
                            pendingDialog.show();

                        }
                    } else {
                        // Below Lollipop any mount is written directly with File. Unlike the
                        // primary-storage branch above, a failure here shows an error dialog.
                        File newFolder = new File((paths.get(selectedItemPosition)) + "/" + folderName + "/");
                        Log.d("Preference", "onClick: " + adapter.getItem(selectedItemPosition));
                        newFolder.mkdirs();
                        if (newFolder.isDirectory()) {
                            saveBrowsePath((paths.get(selectedItemPosition)) + "/" + folderName + "/");
                            dialog.dismiss();
                        } else {
                            AlertDialog.Builder failDialog = new AlertDialog.Builder(getActivity());
                            failDialog.setTitle("ERROR");
                            failDialog.setMessage("Failled to create new path");
                            failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            failDialog.show();
                        }
                    }
                }
            });
            dialog.show();
            // Returning false lets the preference's own click handling continue after the dialog
            // is shown.
            return false;
        }
    };


    private Preference.OnPreferenceClickListener themeClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The choice is written to the default shared preferences. The registered change
            // listener then refreshes the summary and relaunches the app.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int theme = prefs.getInt("Theme", 0);
            Log.d("Preference", "onPreferenceClick: ");
            // The current theme is preselected. Tapping an item stores it at once and closes the
            // dialog, with no OK step.
            new AlertDialog.Builder(getActivity()).setSingleChoiceItems(R.array.theme, theme, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("Preference", "onClick: " + which);
                    prefs.edit().putInt("Theme", which).apply();
                    dialog.dismiss();
                }
            }).create().show();
            return false;
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("Preference", "onSharedPreferenceChanged: " + key);
        if ("Theme".equals(key)) {
            setThemeSummary(sharedPreferences.getInt(key, 0));
            //restart the app to apply theme
            Intent intent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
            // The launch intent of this package, with CLEAR_TOP and NEW_TASK added, restarts the
            // app's launch screen so the new theme is applied.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if ("preference_key_override_app_version".equals(key)) {

        } else if ("preference_key_show_system_apps".equals(key)) {

        } else if ("Browdefault".equals(key)) {
            // Same fallback as onCreate. The static AppListFragment.browsePath is updated so the
            // list screen uses the new folder.
            String path = sharedPreferences.getString("Browdefault", Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall");
            pathPreference.setSummary(path);
            Log.d("Preference", "onSharedPreferenceChanged: " + path);
            AppListFragment.browsePath = path;
        }else if("preference_auto_backup".equals(key)){
            // Same rule as in onCreate: the notify entry is usable only while auto backup is on.
            boolean isChecked = sharedPreferences.getBoolean(key,false);
            if(isChecked){
                autoBackupNotifyPreference.setEnabled(true);
            }else {
                autoBackupNotifyPreference.setEnabled(false);
            }
        }
    }

    /**
     * Only 0 and 1 are mapped; any other value leaves the previous summary in place.
     */
    private void setThemeSummary(int theme) {
        if (theme == 0) {
            themePreference.setSummary("Light");
        } else if (theme == 1) {
            themePreference.setSummary("Dark");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Preference", "onActivityResult: ");
        // A cancelled picker saves nothing, leaving the summary and the stored path unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri treeUri = data.getData();

                // The typed folder, the last part of the path the dialog set. A screen recreated
                // while the picker was open has lost that path and keeps the default name.
                DocumentFile.fromTreeUri(getActivity(), treeUri).createDirectory(pendingPath != null ? new File(pendingPath).getName() : "Apps_backup_reinstall");

                // Gives the app's own package read and write access to the chosen tree before the
                // grant is made persistent.
                getActivity().grantUriPermission(getActivity().getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Only the first persisted grant is used, so earlier grants are released and the
                // new tree becomes that one.
                for (UriPermission old : new ArrayList<>(getActivity().getContentResolver().getPersistedUriPermissions())) {
                    // The list is copied before the loop, so releasing grants does not change the
                    // list being iterated.
                    getActivity().getContentResolver().releasePersistableUriPermission(old.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // Persist URI across device restarts
                getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Runs after the new grant is taken, so the next path dialog finds this tree as
                // the first persisted grant.
                saveBrowsePath(pendingPath);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets the summary directly as well, so the entry updates even while the change listener is
     * unregistered. apply updates memory at once and writes to disk later.
     */
    private void saveBrowsePath(String path) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString("Browdefault", path);
        editor.apply();
        pathPreference.setSummary(path);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so changes saved while the screen is hidden do not
        // reach the listener.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
}
