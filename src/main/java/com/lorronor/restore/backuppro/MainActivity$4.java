package com.lorronor.restore.backuppro;

import android.content.DialogInterface;

/**
 * Same as MainActivity$3: dismisses the dialog, then finishes the activity.
 */
class MainActivity$4 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainActivity$4(MainActivity mainactivity) {
        this.activity = mainactivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
