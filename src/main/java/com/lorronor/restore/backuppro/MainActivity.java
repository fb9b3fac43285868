/*
 * Hosts a two-page pager of installed apps and archives and acts as the hub between those pages.
 * Selection counts go to the toolbar title, finished backups are added to the archive page, and
 * deleted archives clear the status on the installed page. A toolbar SearchView filters the page
 * on screen by app name. The filtered page's index is remembered so its full list comes back the
 * next time that page is selected. Pages are reached through SectionsPagerAdapter.getFragment,
 * which returns null for a page that is not instantiated. Launches are counted in private
 * preferences, and on every third launch the back key offers a rating dialog.
 */
package com.lorronor.restore.backuppro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lorronor.restore.backuppro.archive.AppListFragment;
import com.lorronor.restore.backuppro.archive.ArchiveFragment;
import com.lorronor.restore.backuppro.model.AppInfo;
import com.lorronor.restore.backuppro.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.zig.A;
import com.zig.ZikZak;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, AppActionListener {


    /**
     * Set by the adapter's setPrimaryItem; onSelectionChanged casts it according to the current
     * pager index.
     */
    private Fragment currentFragment;
    ViewPager viewPager;
    private TabLayout tabLayout;
    private static final String TAG = MainActivity.class.getSimpleName();
    private SearchView searchView;
    /**
     * Kept per page so that the title can show the right count again after a tab switch.
     */
    private int installedSelectedCount, archivedSelectedCount;
    /**
     * Index of a page whose list a query filtered and that must get its full list back on its next
     * selection; -1 means none.
     */
    private int pendingArchivedFilter = -1, pendingInstalledFilter = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ZikZak.init(this);
        A.f(this);


        // Theme 0 picks the light style and any other value the dark one; setTheme comes before
        // setContentView so the inflated views use it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("Theme", 0) == 0) {
            setTheme(R.style.AppThemeLight);
        } else
            setTheme(R.style.AppThemeDark);


        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);


        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // Runs before the pager is built and updates the launch count on every activity creation.
        handleFirstRun();


        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.pager);


        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {

                if (position == 0) {
                    updateTitle(installedSelectedCount);
                } else {
                    updateTitle(archivedSelectedCount);

                }


                // Filtering with an empty string keeps every app, since every name contains it, so
                // this restores the full list. If the fragment is not instantiated, the flag stays
                // set for a later selection.
                if (position == pendingInstalledFilter) {
                    Fragment fragment = ((SectionsPagerAdapter) viewPager.getAdapter()).getFragment(position);
                    if (fragment != null) {

                        ArrayList<AppInfo> filtered = filterApps(((AppListFragment) fragment).getApps(), "");
                        ((AppListFragment) fragment).getAdapter().updateList(filtered);
                        ((AppListFragment) fragment).getRecyclerView().scrollToPosition(0);

                        pendingInstalledFilter = -1;

                    }

                } else if (position == pendingArchivedFilter) {

                    Fragment fragment = ((SectionsPagerAdapter) viewPager.getAdapter()).getFragment(position);
                    if (fragment != null) {

                        ArrayList<AppInfo> filtered = filterApps(((ArchiveFragment) fragment).getArchives(), "");
                        ((ArchiveFragment) fragment).getAdapter().updateList(filtered);
                        ((ArchiveFragment) fragment).getRecyclerView().scrollToPosition(0);

                        pendingArchivedFilter = -1;

                    }

                }


                // Collapses and clears an open search so the new tab does not start out filtered
                // by the old query. The listener is off meanwhile, so the clearing does not refilter
                // the new tab and drop its selection.
                if (searchView != null && !searchView.isIconified()) {

                    searchView.setOnQueryTextListener(null);
                    searchView.setQuery("", true);
                    searchView.setIconified(true);
                    searchView.setOnQueryTextListener(MainActivity.this);

                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // The tabs take their titles from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);


        tabLayout.setTabMode(TabLayout.MODE_FIXED);


    }

    @Override
    public void onBackupFinished(ArrayList<String> fileList) {
        // An empty list leaves the archive page untouched.
        if (!fileList.isEmpty()) {
            ((ArchiveFragment) ((SectionsPagerAdapter) viewPager.getAdapter()).getFragment(1)).addArchives(fileList);
        }
    }

    @Override
    public void onArchivesDeleted(ArrayList<AppInfo> deletedArchives) {
        ((AppListFragment) ((SectionsPagerAdapter) viewPager.getAdapter()).getFragment(0)).clearArchivedStatus(deletedArchives);
    }

    @Override
    public void onSelectionChanged(int selected, int total) {

        // currentFragment is the object last passed to the adapter's setPrimaryItem, expected to be
        // the page now showing.
        if (viewPager.getCurrentItem() == 0) {

            // Records the installed page's count; the select-all box is checked when selected
            // equals total, which also holds for 0 of 0.
            installedSelectedCount = selected;
            updateTitle(installedSelectedCount);
            ((AppListFragment) currentFragment).setSelectAllChecked(selected == total);

        } else {
            archivedSelectedCount = selected;
            updateTitle(archivedSelectedCount);
            ((ArchiveFragment) currentFragment).setSelectAllChecked(selected == total);
        }
    }

    private void updateTitle(int count) {
        // Zero or less shows the app name; otherwise the app_selected string is followed directly
        // by the count, e.g. 3 gives that label plus "3".
        if (count <= 0)
            getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        else {
            getSupportActionBar().setTitle(getString(R.string.app_selected) + count);
        }
    }


    @Override
    public boolean onQueryTextSubmit(String query) {

        // Returning false lets the SearchView run its default submit handling; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {


        SectionsPagerAdapter pagerAdapter = (SectionsPagerAdapter) viewPager.getAdapter();

        if (viewPager.getCurrentItem() == 0) {


            // Marks this page as filtered so that onPageSelected can restore its full list later.
            pendingInstalledFilter = viewPager.getCurrentItem();


            AppListFragment fragment = (AppListFragment) pagerAdapter.getFragment(0);

            // Filters the fragment's full list, not the one on screen, so deleting characters
            // widens the result again.
            ArrayList<AppInfo> filtered = filterApps(fragment.getApps(), newText);
            fragment.getAdapter().updateList(filtered);
            fragment.getRecyclerView().scrollToPosition(0);
            // Clears any selection so that items hidden by the filter do not stay selected.
            if (fragment.getAdapter().getSelectedCount() > 0) {
                fragment.getAdapter().selectAll(false);
            }


        } else if (viewPager.getCurrentItem() == 1) {

            pendingArchivedFilter = viewPager.getCurrentItem();

            ArchiveFragment fragment = (ArchiveFragment) pagerAdapter.getFragment(1);
            ArrayList<AppInfo> filtered = filterApps(fragment.getArchives(), newText);
            fragment.getAdapter().updateList(filtered);
            fragment.getRecyclerView().scrollToPosition(0);
            if (fragment.getAdapter().getSelectedCount() > 0) {
                fragment.getAdapter().selectAll(false);
            }
        }

        return false;
    }


    private ArrayList<AppInfo> filterApps(ArrayList<AppInfo> appList, String searchText) {
        // Matching is a case-insensitive substring test on the app name, e.g. "cam" keeps "Camera"
        // and "MyCam"; the input list is not changed.
        String lowercaseSearchText = searchText.toLowerCase();
        ArrayList<AppInfo> filteredApps = new ArrayList<>();

        for (AppInfo appInfo : appList) {
            if (appInfo.getAppName().toLowerCase().contains(lowercaseSearchText)) {
                filteredApps.add(appInfo);
            }
        }

        return filteredApps;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search_menu);

        // Kept so that onPageSelected can collapse and clear the search on a tab switch.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(this);


        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Settings, feedback and share are consumed here; any other item goes to the superclass.
        boolean handled = true;

        if (item.getItemId() == R.id.action_settings) {

            Intent intent = new Intent(this, PrefAct.class);
            startActivity(intent);


        } else if (item.getItemId() == R.id.action_feedback) {

            Utils.sendSupportEmail(this);

        } else if (item.getItemId() == R.id.action_share) {

            startActivity(Intent.createChooser(createShareIntent(), getString(R.string.using_which_app)));

        } else {

            handled = super.onOptionsItemSelected(item);

        }


        return handled;
    }


    private Intent createShareIntent() {
        // A plain-text share intent, offered through a chooser titled with the using_which_app
        // string.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Great App to backup and restore installed apps try now https://play.google.com/store/apps/details?id=com.lorronor.restore.backuppro");


        return shareIntent;
    }

    @Override
    public void onBackPressed() {


        // RUN_COUNT defaults to 1 and RATE_ME to true when unset.
        int runCount = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("RUN_COUNT", 1);
        boolean rateMe = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("RATE_ME", true);


        // On runs 3, 6, 9 and so on, while RATE_ME is true, back opens the rating dialog instead
        // of leaving; e.g. RUN_COUNT 6 gives 6 % 3 == 0.
        if (runCount % 3 == 0 && rateMe) {
            showRateDialog(this);

        } else
            super.onBackPressed();


    }

    /**
     * Keeps the live fragment per position so getFragment returns the instance the pager shows,
     * not a new one from getItem.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Maps a position to its live fragment; instantiateItem adds entries and destroyItem
         * removes them.
         */
        SparseArray<Fragment> fragments = new SparseArray<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;

            switch (position) {
                case 0:
                    fragment = new AppListFragment();
                    break;
                case 1:
                    fragment = new ArchiveFragment();
                    break;
                default:
                    // Unreachable in practice, because getCount reports only two pages.
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The superclass can hand back a fragment the FragmentManager already holds, for
            // example after recreation, so the map records whatever it returns.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragment(int position) {
            // Returns null for a position that has no live fragment.
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String title;

            switch (position) {
                case 0:
                    title = getString(R.string.installed);
                    break;
                case 1:
                    title = getString(R.string.archived);
                    break;
                default:
                    title = "";
                    break;
            }
            return title;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Tracks the page the pager now shows, for use by onSelectionChanged.
            if (currentFragment != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }
    }


    /**
     * Three buttons, rate now, later and no thanks, each with its own listener.
     */
    public void showRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);
        builder.setPositiveButton(R.string.rate_now, new RateNowListener(this, context));
        builder.setNeutralButton(R.string.rate_later, new RateLaterListener(this));
        builder.setNegativeButton(R.string.rate_no_thanks, new NoThanksListener(this));
        builder.show();
    }

    static class RateNowListener implements DialogInterface.OnClickListener {
        final Context context;
        final MainActivity activity;

        RateNowListener(MainActivity activity, Context context) {
            this.activity = activity;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Sets RATE_ME to false so that onBackPressed no longer shows the prompt, and adds one
            // to RUN_COUNT.
            activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                    .putInt("RUN_COUNT", activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                            .getInt("RUN_COUNT", 0) + 1).putBoolean("RATE_ME", false).apply();

            // Opens the store listing through a market: URI.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.appbackuprestore")));
            dialog.dismiss();
        }
    }

    static class RateLaterListener implements DialogInterface.OnClickListener {
        final MainActivity activity;

        RateLaterListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Leaves RATE_ME true, so the prompt returns on a later run that is a multiple of
            // three.
            dialog.dismiss();
            activity.finish();
        }
    }

    /**
     * Same as RateLaterListener: dismisses the dialog, then finishes the activity.
     */
    static class NoThanksListener implements DialogInterface.OnClickListener {
        final MainActivity activity;

        NoThanksListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.finish();
        }
    }


    public void handleFirstRun() {

        // isFirstRun defaults to true, so the first launch, or one after app data is cleared,
        // takes this branch.
        if (getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("isFirstRun", true)) {


            String path = Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall";

            File folder = new File(path);

            if (!folder.exists()) {
                // mkdir makes only the last level, directly under the primary external storage
                // root.
                folder.mkdir();
            }


            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_first_title);
            builder.setMessage("Backup apps will be stored on (" + Environment.getExternalStorageDirectory().toString()
                    + "/Apps_backup_reinstall)");
            // Not cancelable: only the OK button closes the dialog.
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();


            // Written as soon as show returns, not when OK is pressed. It starts RUN_COUNT at 1
            // and turns the rating prompt on.
            getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                    .putBoolean("isFirstRun", false).putInt("RUN_COUNT", 1).putBoolean("RATE_ME", true).apply();

        } else {

            // Each later creation adds one, e.g. the third launch stores 3, which lets back show
            // the rating prompt on that run.
            getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                    .putInt("RUN_COUNT", getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("RUN_COUNT", 0) + 1).apply();

        }
    }

}
