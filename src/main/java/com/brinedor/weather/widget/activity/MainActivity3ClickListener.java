/*
 * Forwards a tap on whatever view it is attached to to the openGooglePlay method of the activity
 * it was created with; instances come only from the static create method.
 */
package com.brinedor.weather.widget.activity;

import android.view.View;

final class MainActivity3ClickListener implements View.OnClickListener {
    private final MainActivity3 activity;

    private MainActivity3ClickListener(MainActivity3 activity)
    {
        this.activity = activity;
    }

    public static View.OnClickListener create(MainActivity3 activity)
    {
        return new MainActivity3ClickListener(activity);
    }

    @Override
    public void onClick(View view)
    {
        activity.openGooglePlay(view);
    }
}
