/*
 * Sets up every screen of the app in a fixed order: onCreate applies the detail theme before the
 * window exists, then sets the content view, then builds the toolbar. setContentView wraps the
 * layout in a navigation drawer only for a top-level screen whose parent list reaches another app
 * screen. Whether drawerLayout was set there later decides if the toolbar gets a drawer toggle or
 * an Up arrow. Parent names become screen classes through findScreen, which the reachability
 * check, the drawer list and its click handler all share. Menu Home and Back both deal with the
 * drawer before anything else.
 */
package com.mivorio.dev483435.app956671;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import unnamed.ActivityLauncher;
import unnamed.ParentLabels;
import unnamed.ThemeColors;

/**
 * Base of every screen: the detail theme, the content view, the toolbar as action bar, and either
 * a navigation drawer over the top-level screens or Up for a detail screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Null when the toolbar is disabled or the layout has none; setToolbarTitle only touches it
     * when present.
     */
    private Toolbar toolbar;
    /**
     * Non-null only when setContentView built a drawer; setUpToolbar relies on this being decided
     * first, which onCreate's call order guarantees.
     */
    private DrawerLayout drawerLayout;
    /**
     * Exists only on drawer screens with a toolbar; onOptionsItemSelected hands each item to it
     * first.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Tells whether a screen's parent list reaches another screen of the app. The style names the
     * parent list's look; only the material look is built.
     */
    public static class ParentNavigationHelper {
        /**
         * Returns true at the first name that resolves to an app screen other than the caller's
         * own class, so an empty list, or one naming only the caller or absent classes, gives
         * false; style is not read.
         */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                Class<?> parent = findScreen(activity, className);
                if (parent != null && parent != activity.getClass()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The app's screen class for a name from a parent list, or null when the app has none.
     */
    static Class<?> findScreen(MivorioActivity activity, String className) {
        try {
            // A name N is looked up as the package name followed by "." and N, so names in the
            // parent list must be simple class names in that package.
            Class<?> screen = Class.forName(activity.getPackageName() + "." + className);
            // A class that exists but does not extend this base also gives null, so only screens
            // built on it are ever launched.
            return MivorioActivity.class.isAssignableFrom(screen) ? screen : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The drawer shows one row per entry, and its labels are looked up by the same index.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected int getLayoutResId() {
        return R.layout.mivorio_activity;
    }

    protected void setContentView() {
        setContentView(getLayoutResId());
    }

    /**
     * The theme a detail screen is shown with.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailNoHeroImageActivityTheme;
    }

    /**
     * True when the screen's status bar takes the toolbar's colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar's colour is known. userColor is Color.WHITE when the user picked none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int userColor) {
    }

    /**
     * Ads are not part of this build; screens reload theirs from here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            // setTheme must come before super.onCreate so the window and the views inflated into
            // it use the detail theme.
            setTheme(getDetailOverridesResId());
        }
        super.onCreate(savedInstanceState);
        // Runs before the toolbar setup, because the toolbar is found in this content and the
        // drawer must already exist.
        setContentView();
        if (isToolbarEnabled()) {
            setUpToolbar();
        }
    }

    /**
     * A top-level screen with reachable parents gets the drawer around its layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Detail screens and screens whose parents lead nowhere get the layout as is, leaving
        // drawerLayout null.
        if (isDetailActivity() || !isParentReachable()) {
            super.setContentView(layoutResID);
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        drawerLayout = (DrawerLayout) inflater.inflate(R.layout.drawer_layout, null);
        ViewGroup content = (ViewGroup) drawerLayout.findViewById(R.id.drawer_content);
        // The screen's layout becomes a child of drawer_content, so later findViewById calls, the
        // toolbar's included, still reach its views.
        inflater.inflate(layoutResID, content, true);
        super.setContentView(drawerLayout);
        setUpDrawerList();
    }

    private void setUpDrawerList() {
        final String[] classNames = getParentClassNamesArray();
        String[] labels = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Labels come from ParentLabels by position, so their order must match the parent
            // list's.
            labels[i] = ParentLabels.getLabel(this, i);
        }
        ListView list = (ListView) drawerLayout.findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer always closes; a tap on the current screen or on a name with no
                // screen launches nothing.
                drawerLayout.closeDrawer(GravityCompat.START);
                Class<?> screen = findScreen(MivorioActivity.this, classNames[position]);
                if (screen != null && screen != MivorioActivity.this.getClass()) {
                    ActivityLauncher.start(MivorioActivity.this, new Intent(MivorioActivity.this, screen));
                }
            }
        });
        for (int i = 0; i < classNames.length; i++) {
            // Checks the row for the current screen so the activated list item shows it
            // highlighted.
            if (findScreen(this, classNames[i]) == getClass()) {
                list.setItemChecked(i, true);
            }
        }
    }

    private void setUpToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar view the action bar is left unset and no toggle, Up arrow or swatch
        // callback follows.
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            // syncState makes the drawer icon match whether the drawer is currently open.
            drawerToggle.syncState();
        } else if (isDetailActivity() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        int swatchColor;
        Drawable background = toolbar.getBackground();
        if (background instanceof ColorDrawable) {
            swatchColor = ((ColorDrawable) background).getColor();
        } else {
            // A toolbar without a plain colour background falls back to the theme's colorPrimary,
            // resolved to a colour resource first.
            swatchColor = ContextCompat.getColor(this, ThemeColors.resolveAttribute(this, R.attr.colorPrimary));
        }
        // setStatusBarColor only exists from Lollipop on, so older devices keep their status bar
        // colour.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(swatchColor);
        }
        // Like a swatch taken from an image, the colour reaches the screen once its onCreate is
        // done, so the screen's own views (the episode screen's inflated toolbar frame) exist
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(swatchColor, Color.WHITE);
            }
        });
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Lets a screen that inflated its own menu finish through the base; display tells whether the
     * menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        return super.onCreateOptionsMenu(menu) && display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On drawer screens Home opens or closes the drawer and goes no further.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            // The parent comes from the screen's declared parent activity; when none is declared
            // the screen just finishes.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                // The list screen below comes back rather than a second copy of it.
                ActivityLauncher.start(this, upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Finishes in both cases so the detail screen leaves the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it leave the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }
}
