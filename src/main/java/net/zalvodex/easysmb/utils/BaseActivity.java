/*
 * Tracks whether the activity is between onStart and onStop, so isVisible() tells callers whether
 * it is currently started.
 */
package net.zalvodex.easysmb.utils;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity
{
    private boolean visible = false;

    @Override
    protected void onStart()
    {
        super.onStart();

        visible = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        visible = false;
    }

    public boolean isVisible()
    {
        return visible;
    }

}
