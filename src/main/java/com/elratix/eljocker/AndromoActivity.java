package com.elratix.eljocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, installs the
 * toolbar, hands its colours to the screen, and navigates Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen can navigate Up to a parent. */
    public static class ParentResolver {
        public boolean isReachable(Activity activity, String theme) {
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens Up may lead to; the first that exists is taken. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called with the toolbar's colour (-1 for none) and its title colour. */
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called a moment after the screen is shown, to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The toolbar's colours are ready once the screen has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                            ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme))));
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Lets the base add its own items; it has none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();

        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }
}
