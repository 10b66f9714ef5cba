package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.receiver.WidgetSmallProvider;

public class AppConfig {
    /**
     * Whether the main weather app's remote service is used at all.
     */
    private static final boolean REMOTE_SERVICE_ENABLED = true;

    /**
     * True when at least one widget of this provider is placed.
     */
    public static boolean isWidgetEnabled(Class<?> provider) {
        App app = App.getInstance();
        int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, provider));
        return ids != null && ids.length > 0;
    }

    /**
     * True when a widget of either size is placed.
     */
    public static boolean isActive() {
        return isWidgetEnabled(WidgetProvider.class) || isWidgetEnabled(WidgetSmallProvider.class);
    }

    public static boolean isRemoteServiceEnabled() {
        return REMOTE_SERVICE_ENABLED;
    }
}
