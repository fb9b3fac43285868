/*
 * Copies an installed app's APK into the backup folder when automatic backup is on in the default
 * preferences, handling one intent at a time on the IntentService worker thread. The package comes
 * from the "package_name" extra. Its label, version name and source path are read from the
 * PackageManager, with fallbacks when the package is not found. Targets under primary external
 * storage are written as plain files. Other targets on API 21 and later go through the first
 * persisted tree URI grant. After a copy finishes without an exception, showBackupNotification may
 * post a notification, gated by its own preference.
 */
package com.lorronor.restore.backuppro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BackgroundBackupService extends IntentService {


    private static final String TAG = BackgroundBackupService.class.getSimpleName();

    public BackgroundBackupService() {
        // The name labels the IntentService worker thread.
        super("BackgroundBackupService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // With automatic backup off, the intent is dropped and nothing is read or written.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preference_auto_backup", false)) {


            String apkName;
            // Falls back to the Apps_backup_reinstall folder in primary external storage when no
            // folder was chosen. The trailing slash does no harm, because the paths below are
            // rebuilt through File.
            String directory = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("Browdefault", Environment.getExternalStorageDirectory()
                            .toString() + "/Apps_backup_reinstall/");


            String packageName = intent.getStringExtra("package_name");

            // When set, the version name is appended straight after the label with no separator,
            // e.g. label "Notes" and version "2.1" give "Notes2.1.apk".
            boolean includeVersionName = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("preference_key_override_app_version", false);


            final PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (final PackageManager.NameNotFoundException ignored) {
            }
            // getApplicationLabel returns a CharSequence, hence the cast; a package that is not
            // found gets the label "(unknown)".
            apkName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

            String versionName = "unknown";
            try {
                versionName = pm.getPackageInfo(packageName, 0).versionName;
            } catch (final PackageManager.NameNotFoundException e) {
            }

            // Stays empty if the package is not found; opening the source then fails in the catch
            // blocks below, so no notification is posted.
            String sourceDir = "";
            try {
                sourceDir = pm.getApplicationInfo(packageName, 0).sourceDir;
            } catch (final PackageManager.NameNotFoundException e) {
            }


            long bytesCopied = 0;

            // Targets outside the primary external storage are written through the persisted tree URI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !directory.contains(Environment.getExternalStorageDirectory().toString())) {


                // Only the first persisted grant is used, and the backup folder is looked up by
                // name directly inside that grant's root.
                UriPermission uriPermission = getApplicationContext().getContentResolver().getPersistedUriPermissions().get(0);

                DocumentFile tree = DocumentFile.fromTreeUri(getApplicationContext(), uriPermission.getUri());

                // The folder in the tree is named as the backup folder.
                DocumentFile backupDir = tree.findFile(new File(directory).getName());

                // Creates the folder at the tree root when it is missing, e.g. a directory of
                // "/storage/sdcard1/Backups/" yields a folder named "Backups".
                if (backupDir == null)
                    backupDir = tree.createDirectory(new File(directory).getName());


                try {


                    DocumentFile apk;
                    if (includeVersionName)
                        apk = backupDir.createFile("application/vnd.android.package-archive", apkName + versionName + ".apk");
                    else
                        apk = backupDir.createFile("application/vnd.android.package-archive", apkName + ".apk");


                    // The installed APK is wrapped as a file URI so that the same ContentResolver
                    // calls can open both ends of the copy.
                    DocumentFile source = DocumentFile.fromFile(new File(sourceDir));

                    // Both streams are closed also when the copy fails.
                    try (OutputStream out = getApplicationContext().getContentResolver().openOutputStream(apk.getUri());
                         InputStream in = getApplicationContext().getContentResolver().openInputStream(source.getUri())) {
                        // Copies in 3072-byte chunks; read returns -1 at end of stream, which ends
                        // the loop.
                        byte[] buf = new byte[3072];
                        int len;

                        while ((len = in.read(buf)) > 0) {
                            bytesCopied += len;
                            out.write(buf, 0, len);
                        }
                    }


                    // Reached only after the whole copy succeeded; failures print to standard
                    // output and post no notification.
                    showBackupNotification(getApplicationContext(), apkName);


                } catch (final FileNotFoundException e) {
                    System.out.println(e.getMessage() + " in the specified directory.");

                } catch (final IOException e) {
                    System.out.println(e.getMessage());


                }


            } else {

                File source = new File(sourceDir);

                try {
                    final File targetLocation = new File(directory);

                    // mkdirs also creates every missing parent of the chosen folder.
                    if (!targetLocation.isDirectory()) {
                        targetLocation.mkdirs();
                    }

                    File destFile;

                    if (includeVersionName)
                        destFile = new File(targetLocation.getPath() + "/" + apkName + versionName + ".apk");
                    else
                        destFile = new File(targetLocation.getPath() + "/" + apkName + ".apk");

                    // createNewFile returns false when the file already exists, and the
                    // FileOutputStream below then truncates it, so a backup with the same name is
                    // overwritten.
                    destFile.createNewFile();

                    try (InputStream in = new FileInputStream(source);
                         OutputStream out = new FileOutputStream(destFile)) {
                        byte[] buf = new byte[3072];
                        int len;

                        while ((len = in.read(buf)) > 0) {
                            bytesCopied += len;
                            out.write(buf, 0, len);
                        }
                    }


                    showBackupNotification(getApplicationContext(), apkName);


                } catch (final FileNotFoundException e) {
                    System.out.println(e.getMessage() + " in the specified directory.");

                } catch (final IOException e) {
                    System.out.println(e.getMessage());


                }


            }


        }
    }


    /**
     * Posts the completion notification only when the notify preference is on; tapping it opens
     * MainActivity.
     */
    private void showBackupNotification(Context context, String appname) {


        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_auto_backup_notify", false)) {

            NotificationCompat.Builder notificationBuilder =

                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)

                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),

                                    R.mipmap.ic_launcher))

                            .setAutoCancel(true)
                            .setContentTitle("Backup done for " + appname)
                            .setContentText("Click to see");


            Intent resultIntent = new Intent(context, MainActivity.class);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every backup
            // notification.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            Notification notification = notificationBuilder.build();

            // Looks up the platform's right_icon view id; getIdentifier returns 0 when no such id
            // exists, and the layout is then left as is.
            int smallIconViewId = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());

            if (smallIconViewId != 0) {

                if (notification.contentView != null)
                    notification.contentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
            }

            // The fixed id 42 makes each new backup notification replace the previous one rather
            // than stack.
            notificationManager.notify(42, notification);

        }
    }
}
