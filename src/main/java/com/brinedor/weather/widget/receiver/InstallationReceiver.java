/*
 * Reacts to package add and remove broadcasts for the main weather app only. An addition logs an
 * event and sends the installed action through WidgetProvider. If a direct check then confirms the
 * app is installed, it launches that app and schedules periodic weather refresh. A removal logs an
 * event and sends the removed action. Broadcasts for other packages fall through without effect.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.Analytics;
import com.brinedor.weather.widget.util.AppUtils;

public class InstallationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Package broadcasts carry the package name in the data URI's scheme-specific part.
        // Without data there is nothing to match. An update sends the removal and the addition
        // with EXTRA_REPLACING: the app stays installed, so neither is acted on.
        if (intent != null && intent.getData() != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
        {
            String action = intent.getAction();
            String packageName = intent.getData().getSchemeSpecificPart();
            switch (action)
            {
                case Intent.ACTION_PACKAGE_ADDED: //安装成功
                    if ("com.brinedor.temperature.weather".equals(packageName))
                    {
                        Analytics.logEvent("激活天气主app");
                        WidgetProvider.sendAction(context, "com.brinedor.weather.widget.electron.INSTALLED_MAINAPP");
                        boolean installed = AppUtils.isMainAppInstalled(context);
                        if (installed) {
                            PackageManager packageManager = context.getPackageManager();
                            try {
                                // getLaunchIntentForPackage returns null when the package has no
                                // launch activity. That null, or a failed start, is caught and
                                // ignored, and the scheduling below still runs.
                                Intent intentMain = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is
                                // not an activity. CLEAR_TOP and SINGLE_TOP reuse an existing
                                // instance of the launched activity instead of stacking a new one.
                                intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                context.startActivity(intentMain);
                            } catch (Exception e){
                                //do nothing
                            }
                            // As its code shows, scheduling also starts an immediate weather
                            // request before setting the alarm.
                            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                        }
                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED: //移除成功
                    if ("com.brinedor.temperature.weather".equals(packageName))
                    {
                        Analytics.logEvent("移除主天气app");
                        WidgetProvider.sendAction(context, "com.brinedor.weather.widget.electron.REMOVE_MAINAPP");
                    }
                    break;
            }
        }
    }
}
