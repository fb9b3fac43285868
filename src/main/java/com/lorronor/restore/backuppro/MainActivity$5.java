package com.lorronor.restore.backuppro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class MainActivity$5 implements DialogInterface.OnClickListener {
    final Context context;
    final MainActivity activity;

    MainActivity$5(MainActivity mainactivity, Context context) {
        this.activity = mainactivity;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // RATE_ME false stops the every-third-run prompt in onBackPressed. RUN_COUNT is also
        // bumped, reading a missing value as 0.
        activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putInt("RUN_COUNT", activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                        .getInt("RUN_COUNT", 0) + 1).putBoolean("RATE_ME", false).apply();

        // The market: scheme needs an installed handler, or startActivity throws
        // ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.example.appbackuprestore")));
        dialog.dismiss();
    }
}
