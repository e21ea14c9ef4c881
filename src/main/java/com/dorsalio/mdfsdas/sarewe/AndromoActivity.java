package com.dorsalio.mdfsdas.sarewe;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the toolbar (the window's action bar) with its title and Up to the parent
 * screen named by getParentClassNamesArray(), the layout hook and the delayed ad hook.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen has a parent screen for Up to lead to. */
    public static class NavigationHelper {
        public boolean isParentReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0
                    && !parents[0].equals(activity.getClass().getName());
        }
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Sets the screen's layout; called by onCreate before anything looks up a view. */
    protected abstract void setContentView();

    /** Called with the toolbar's colour and the text colour that reads on it; -1 means none. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called once the screen is up, so that an ad can load without delaying the layout. */
    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        TypedArray colors = getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse});
        int toolbarColor = colors.getColor(0, -1), textColor = colors.getColor(1, -1);
        colors.recycle();
        // The swatch comes once the screen's own onCreate has built its views.
        getWindow().getDecorView().post(() -> onToolbarSwatchReady(toolbarColor, textColor));
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Intent up = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
