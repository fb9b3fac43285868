package com.lorronor.restore.backuppro;

import android.content.DialogInterface;

/**
 * Dismisses the dialog, then finishes MainActivity.
 */
class MainActivity$3 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainActivity$3(MainActivity mainactivity) {
        this.activity = mainactivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
