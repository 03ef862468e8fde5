/*
 * Base class for the app's screens. onCreate writes preference defaults and loads the shared
 * preferences, and setContentView wraps each subclass layout in a drawer layout with a toolbar and
 * a navigation menu. onNavigationItemSelected dispatches the shared menu items. Subclasses set
 * menuResId before calling setContentView and implement refresh, which runs for the refresh item,
 * after the preferences screen returns, and after the filter dialog closes. For RalreraViewer
 * screens, onCreate also starts MeshIdentifier, whose permission answer is handled in
 * onRequestPermissionsResult.
 */
package net.ralrera.anbound;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import net.ralrera.anbound.auxiliary.EditPreferences;
import net.ralrera.anbound.auxiliary.FilterDialog;
import net.ralrera.framework.mesh.MeshIdentifier;

public abstract class RalreraActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request code for the preferences screen; its result triggers refresh in onActivityResult.
     */
    public static final int PREFERENCE_SUB_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Request code passed to MeshIdentifier and matched in onRequestPermissionsResult.
     */
    public static final int PREFERENCE_IDENTIFIER_REQUEST_CODE = 101;
    /**
     * The drawer's menu; setContentView reads it once, so changing it later does not alter a
     * drawer that is already built.
     */
    protected int menuResId = R.menu.common;
    protected SharedPreferences prefs;
    private FrameLayout mContentLayout;
    protected DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    private NavigationView mDrawerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain set to false, the defaults from the XML are written only if they have not
        // been applied before, so user changes are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // instanceof also matches subclasses of RalreraViewer.
        if (this instanceof RalreraViewer) {
            MeshIdentifier.initialize(this, PREFERENCE_IDENTIFIER_REQUEST_CODE);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The shared frame is inflated without a parent; the subclass layout is then placed inside
        // its content_view.
        View drawer_view = getLayoutInflater().inflate(R.layout.main, null);
        mDrawerLayout = drawer_view.findViewById(R.id.DrawerLayout);
        mToolbar = drawer_view.findViewById(R.id.toolbar);
        mDrawerList = drawer_view.findViewById(R.id.navigation_view);

        // Clearing first leaves only menuResId's items in the drawer.
        mDrawerList.getMenu().clear();
        mDrawerList.inflateMenu(menuResId);
        mDrawerList.setNavigationItemSelectedListener(this);

        // The toolbar must become the support action bar before getSupportActionBar can return it
        // for the toggle setup below.
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);

            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                    this, mDrawerLayout, mToolbar, 0, 0 ) {
                public void onDrawerClosed(View view) {
                    // Rebuilds the options menu whenever the drawer opens or closes.
                    supportInvalidateOptionsMenu();
                }

                public void onDrawerOpened(View drawerView) {
                    supportInvalidateOptionsMenu();
                }
            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.addDrawerListener(mDrawerToggle);

            // syncState makes the toolbar icon match the drawer's current open or closed state.
            mDrawerToggle.syncState();
        }

        mContentLayout = drawer_view.findViewById(R.id.content_view);
        getLayoutInflater().inflate(layoutResID, mContentLayout, true);
        // The superclass View overload installs the assembled tree directly, without passing
        // through this override again.
        super.setContentView(drawer_view);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Only items that reach this method close the drawer; a subclass that handles an item
        // without calling super leaves the drawer open.
        mDrawerLayout.closeDrawer(Gravity.START);

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                refresh();
                return true;

            case R.id.menu_column_author:
                Intent columnAuthor = new Intent(this, HotTagViewer.class);
                columnAuthor.putExtra(HotTagViewer.STYLE, HotTagViewer.STYLE_COLUMN_AUTHOR);
                startActivity(columnAuthor);
                return true;
            case R.id.menu_hot_tag:
                Intent hotTag = new Intent(this, HotTagViewer.class);
                hotTag.putExtra(HotTagViewer.STYLE, HotTagViewer.STYLE_HOT_TAG);
                startActivity(hotTag);
                return true;

            case R.id.menu_search:
                // Returns whatever onSearchRequested reports, which is false when search could not
                // be started.
                return onSearchRequested();
            case R.id.menu_preferences:
                Intent settingsActivity = new Intent(this, EditPreferences.class);
                startActivityForResult(settingsActivity,
                        PREFERENCE_SUB_ACTIVITY_REQUEST_CODE);
                return true;
            case R.id.menu_filter:
                // The name RalreraViewer matches the prefix of the filter keys that RalreraViewer
                // reads, and refresh runs on every dismissal, whether or not the filter changed.
                FilterDialog filterDialog = new FilterDialog(this, "RalreraViewer", new boolean[]{true, true});
                filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        refresh();
                    }
                });
                filterDialog.show();
                return true;
            case R.id.menu_local:
                Intent local = new Intent(this, RalreraLocalViewer.class);
                startActivity(local);
                return true;
            case R.id.menu_remote:
                Intent remote = new Intent(this, RalreraViewer.class);
                startActivity(remote);
                return true;
        }
        // Unknown items return false, so the selection is not marked as handled.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Any result from the preferences screen, cancellation included, triggers refresh so
            // that changed settings take effect.
            case PREFERENCE_SUB_ACTIVITY_REQUEST_CODE:
                refresh();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PREFERENCE_IDENTIFIER_REQUEST_CODE:
                // A denial is reported to MeshIdentifier first; initialize then runs again
                // whatever the answer, including an empty result array from an interrupted
                // request.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        MeshIdentifier.rejectPhonePermission(RalreraActivity.this);
                    }
                }
                MeshIdentifier.initialize(RalreraActivity.this, PREFERENCE_IDENTIFIER_REQUEST_CODE);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reloads the screen's content; each subclass decides what that involves.
     */
    protected abstract void refresh();
}
