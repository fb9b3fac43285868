package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stub: the shrunk name of the support library's AlertDialog; its nested a_2 is AlertDialog.Builder
 * and hands every call on to the real builder. Only the members the app calls are here.
 */
public class b {

    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setTitle. */
        public a_2 a(int title) {
            builder.setTitle(title);
            return this;
        }

        /** setTitle. */
        public a_2 a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        /** setMessage. */
        public a_2 b(int message) {
            builder.setMessage(message);
            return this;
        }

        /** setMessage. */
        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setView. */
        public a_2 b(View view) {
            builder.setView(view);
            return this;
        }

        /** setCancelable. */
        public a_2 a(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        /** setPositiveButton. */
        public a_2 a(int text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** setPositiveButton. */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** setNegativeButton. */
        public a_2 b(int text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** setNegativeButton. */
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** setNeutralButton. */
        public a_2 c(int text, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text, listener);
            return this;
        }

        /** setSingleChoiceItems. */
        public a_2 a(int items, int checkedItem, DialogInterface.OnClickListener listener) {
            builder.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        /** create. */
        public AlertDialog b() {
            return builder.create();
        }

        /** show. */
        public AlertDialog c() {
            return builder.show();
        }
    }
}
