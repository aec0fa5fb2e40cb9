package com.mivorio.dev628657.app616871;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: applies the detail style and window colour, sets the content and the
 * action bar, and takes Up to the parent screen.
 */
public abstract class MivorioActivity extends FragmentActivity {
    /**
     * A screen listed in activity_000_classes is top level and has no parent; any other screen's
     * parent is the first class listed there.
     */
    public static class ParentActivityChecker {
        public boolean isReachable(MivorioActivity activity, String themeFamily) {
            // Material themes, and with them this app's Up arrow, exist from API 21.
            if ("material".equals(themeFamily) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            return activity.getParentClassName() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        if (!getHandleCustomWindowColor()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getWindowColor(this)));
        }
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called here rather than in onCreate so that the views a screen builds in its own
        // onCreate (such as inflated view stubs) exist when it applies the colours.
        onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), -1);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The style applied over the theme of a detail screen. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /** False lets this base set the window background to the theme's window colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called once the screen is set up, with the toolbar colour and -1 for no foreground colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** The base screen adds no menu items of its own, so withBaseItems changes nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private String getParentClassName() {
        String[] classNames = getParentClassNamesArray();
        if (classNames.length == 0) {
            return null;
        }
        for (String className : classNames) {
            if (className.equals(getClass().getName())) {
                return null;
            }
        }
        return classNames[0];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parentClassName = getParentClassName();
        if (item.getItemId() == android.R.id.home && parentClassName != null) {
            Intent intent = new Intent().setClassName(this, parentClassName);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
