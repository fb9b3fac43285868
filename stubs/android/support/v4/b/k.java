package android.support.v4.b;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stub: the shrunk name of the support library's Fragment. The real lifecycle methods call the
 * shrunk ones, whose own bodies call the real super, so subclasses that override the shrunk names
 * are reached. Only the members the app calls are here.
 */
public class k extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        c(savedInstanceState);
    }

    /** onCreate. */
    public void c(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        a(view, savedInstanceState);
    }

    /** onViewCreated. */
    public void a(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        a(context);
    }

    /** onAttach. */
    public void a(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return b(item);
    }

    /** onContextItemSelected. */
    public boolean b(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        c(isVisibleToUser);
    }

    /** setUserVisibleHint. */
    public void c(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroy() {
        o();
    }

    /** onDestroy. */
    public void o() {
        super.onDestroy();
    }

    /** getActivity. */
    public FragmentActivity b() {
        return getActivity();
    }

    /** getUserVisibleHint. */
    public boolean h() {
        return getUserVisibleHint();
    }

    /** registerForContextMenu. */
    public void a(View view) {
        registerForContextMenu(view);
    }

    /** startActivity. */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** getString. */
    public String a(int resId) {
        return getString(resId);
    }
}
