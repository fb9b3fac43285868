/*
 * Static helpers for size and date text, scanning a folder's APK files, sharing APKs, picking
 * items by position, scaling icons, finding storage mounts and starting a support mail. They keep
 * no state beyond two compiled patterns. getExternalMounts runs the mount command and parses its
 * text into the path list the settings dialog offers. getApkPackages builds package-plus-version
 * keys from a folder's APK files.
 */
package com.lorronor.restore.backuppro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lorronor.restore.backuppro.R;
import com.lorronor.restore.backuppro.model.AppInfo;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Collection of common helper methods.
 */

public class Utils {

    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    /**
     * Matches text made only of hex digits. getExternalMounts applies it to the four characters
     * after a mount's first path segment.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("^\\p{XDigit}+$");

    /**
     * Uses 1024-based steps: anything under 1024 × 1024 is shown in KB. For example, 512 gives
     * "0.50 KB", 1536 gives "1.50 KB" and 5,242,880 gives "5.00 MB". From 1024⁴ bytes up the
     * result is "", and a null size throws on unboxing. The decimal separator follows the default
     * locale.
     */
    public static String formatSize(Long size) {

        DecimalFormat format = new DecimalFormat("0.00");

        float k = 1024.0f;
        float mb = k * k;
        float gb = mb * k;

        if (size < mb) {
            return format.format(((float) size) / k) + " KB";
        }
        if (size < gb) {
            return format.format(((float) size) / mb) + " MB";
        }
        if (size < gb * k) {
            return format.format(((float) size) / gb) + " GB";
        }

        return "";
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(long time) {
        Date date = new Date(time);
        // Date only, in the default locale's default style; the time of day is dropped.
        return DateFormat.getDateInstance().format(date);
    }


    /*
    * Lists package name plus version name of every apk file in the given directory.
    * */
    public static ArrayList<String> getApkPackages(Context context, String path) {
        // Each entry is package name directly followed by version name, with no separator; for
        // example "com.example.app" and "1.2" give "com.example.app1.2". An unreadable or missing
        // folder yields an empty list, and only names ending in ".apk" are tried.
        ArrayList<String> packages = new ArrayList<String>();
        File directory = new File(path);
        File[] files = directory.listFiles();
        PackageInfo info;
        if (files != null) {
            for (File f : files) {
                String name = f.getPath();
                if (name.endsWith(".apk")) {
                    info = context.getPackageManager().getPackageArchiveInfo(name, PackageManager.GET_ACTIVITIES);
                    // Archives the package manager cannot parse return null and are skipped.
                    if (info != null && info.applicationInfo != null) {
                        packages.add(info.applicationInfo.packageName + info.versionName);
                    }
                }
            }
        }
        return packages;
    }

    public static void shareApps(Context context, ArrayList<AppInfo> apps) {

        // With nothing selected, only a toast is shown and no share intent starts.
        if (apps.isEmpty()) {
            Toast.makeText(context, "please select App to share", Toast.LENGTH_SHORT).show();
        } else {
            final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/vnd.android.package-archive");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (AppInfo app : apps) {
                // Each APK is shared as a file URI built from its stored path.
                uris.add(Uri.parse("file://" + app.getApkPath()));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            context.startActivity(Intent.createChooser(intent, "Send File Using"));
        }
    }


    /**
     * Select the item by the selected positions.
     */
    public static ArrayList<AppInfo> selectByPositions(ArrayList<AppInfo> appInfoList, List<Integer> positions) {
        // The result keeps the order of positions, repeats duplicates, and throws
        // IndexOutOfBoundsException for a position outside the list.
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        for (Integer i : positions) {
            apps.add(appInfoList.get(i));
        }
        return apps;
    }

    public static Drawable scaleDrawable(Context context, Drawable drawable, int width, int height) {
        // The drawable must be a BitmapDrawable or the cast throws ClassCastException. The scaled
        // copy uses filtering.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return new BitmapDrawable(context.getResources(), scaled);
    }


    public static HashSet<String> getExternalMounts() {

        // Each 1024-byte chunk is decoded separately with the default charset and appended.
        String output = "";
        HashSet<String> mounts = new HashSet<String>();
        try {
            Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];

            int read;
            while ((read = is.read(buffer)) != -1) {
                output = output + new String(buffer, 0, read);
            }
            is.close();
            // Waited for only after its output is read, so a full pipe cannot block it.
            process.waitFor();
        } catch (Exception e) {
            // On failure the output read so far is still parsed, and the primary storage path is
            // still added below.
            e.printStackTrace();
        }

        // parse output
        final String[] lines = output.split("\n");
        for (String line : lines) {

            // A line containing "storage" is scanned twice. The first pass keeps tokens on lines
            // that also mention sdcard or sdfs. The second pass keeps tokens whose four characters
            // after the first segment are hex: for "/storage/1A2B-3C4D", end is 8 and substring(9,
            // 13) is "1A2B", which matches. Tokens containing "emul" are dropped in both passes.
            if (line.toLowerCase().contains("storage")) {

                if (line.toLowerCase().contains("sdcard") || line.toLowerCase().contains("sdfs")) {
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/")) {
                            if (!part.toLowerCase().contains("emul") && part.toLowerCase().contains("storage")) {
                                mounts.add(part);
                                Log.d("Util", "getExternalMounts: final path " + part);
                            }
                        }
                    }
                }

                if (line.toLowerCase().contains("storage")) {
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/")) {
                            if (!part.toLowerCase().contains("emul") && part.toLowerCase().contains("storage")) {

                                int end = part.indexOf("/", 1);
                                // Skips tokens too short to hold four characters after the second
                                // slash.
                                if (end + 5 > part.length()) continue;
                                String path = part.substring(end + 1, end + 5);
                                Log.d("Util", "getExternalMounts: path " + path);
                                if (HEX_PATTERN.matcher(path).matches()) {
                                    Log.d("Util", "getExternalMounts: Yah got the path " + part);
                                    mounts.add(part);
                                }

                            }
                        }
                    }
                }
            }
            // Runs once per output line and the set keeps one copy. Because split always returns
            // at least one element, the primary storage path is always in the result, even when
            // the mount command failed.
            mounts.add(Environment.getExternalStorageDirectory().toString());
        }

        Log.d("Util", "getExternalMounts: final " + mounts.toString());
        return mounts;
    }

    public static void sendSupportEmail(Context context) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String debug = DebugInfo.collect(context);
        // The support address resource is split on ", " into the recipient array.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, context.getString(R.string.mail_support).split(", "));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.mail_subject));
        // The body starts with two blank lines and a dash rule, then the collected debug text.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n----------\n" + debug);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        emailIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.sendemail_title)));

    }
}
