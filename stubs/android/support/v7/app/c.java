package android.support.v7.app;

import android.support.v4.b.p;
import android.support.v7.widget.Toolbar;

/**
 * Stub: the shrunk name of the support library's AppCompatActivity. It hands every call on to the
 * real AppCompatActivity; only the members the app calls are here.
 */
public class c extends AppCompatActivity {

    /** setSupportActionBar. */
    public void a(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /** getSupportActionBar. */
    public ActionBarCalls f() {
        return new ActionBarCalls(getSupportActionBar());
    }

    /** getSupportFragmentManager. */
    public p e() {
        return new p(getSupportFragmentManager());
    }

    /** The support action bar under its shrunk member names. */
    public static class ActionBarCalls {
        private final ActionBar actionBar;

        ActionBarCalls(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /** setDisplayShowHomeEnabled. */
        public void a(boolean showHome) {
            actionBar.setDisplayShowHomeEnabled(showHome);
        }

        /** setDisplayHomeAsUpEnabled. */
        public void b(boolean homeAsUp) {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        }

        /** setTitle. */
        public void a(CharSequence title) {
            actionBar.setTitle(title);
        }
    }
}
