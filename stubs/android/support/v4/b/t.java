package android.support.v4.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Stub: the shrunk name of the support library's FragmentPagerAdapter. The real adapter methods
 * call the shrunk ones, whose own bodies call the real super, so subclasses are reached.
 */
public abstract class t extends FragmentPagerAdapter {

    public t(p fragmentManager) {
        super(fragmentManager.manager);
    }

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    /** getItem. */
    public abstract k a(int position);

    @Override
    public int getCount() {
        return b();
    }

    /** getCount. */
    public abstract int b();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return a(container, position);
    }

    /** instantiateItem. */
    public Object a(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }

    /** destroyItem. */
    public void a(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        b(container, position, object);
    }

    /** setPrimaryItem. */
    public void b(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return c(position);
    }

    /** getPageTitle. */
    public CharSequence c(int position) {
        return super.getPageTitle(position);
    }
}
