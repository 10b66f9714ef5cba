/*
 * Shows the widget gallery screen. On creation it checks once whether the main weather app is
 * installed, lays out a two-column grid of widgets loaded through WeatherDataHolder, and shows
 * either an activated message or a download button that opens a store link. A broadcast receiver
 * registered in onCreate switches between those two states when install or removal actions arrive.
 * onDestroy unregisters that receiver and unsubscribes any pending widget load. The installed flag
 * read in onCreate also drives the adapter and the grid's span sizes, while the broadcasts change
 * only the visible views.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.WeatherDataHolder;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.Analytics;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.views.WidgetAdapter;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends Activity
{
    Button downloadButton;
    TextView downloadTextView;
    TextView successTextView;

    /**
     * Null until registerInstallReceiver runs and again after onDestroy; the null check there
     * keeps the receiver from being registered twice.
     */
    private BroadcastReceiver installReceiver;
    private WidgetAdapter widgetAdapter;
    /**
     * Read once in onCreate; later install or removal broadcasts do not update it.
     */
    private boolean mainAppInstalled;
    /**
     * Collects every load subscription so onDestroy can end them all at once.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Analytics.logEvent("进入widget主app");
        super.onCreate(savedInstanceState);
        // The window flags and requestWindowFeature must come before setContentView, which is why
        // they precede it here.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        mainAppInstalled = AppUtils.isMainAppInstalled(this.getApplication());
        NestedScrollView scrollview = (NestedScrollView) findViewById(R.id.scrollview);
        // Puts the outer scroll view at its top origin when the screen opens.
        scrollview.smoothScrollTo(0, 0);

        downloadTextView = (TextView) findViewById(R.id.tv_down);
        successTextView = (TextView) findViewById(R.id.tv_sucess);

        widgetAdapter = new WidgetAdapter(this, mainAppInstalled);

        // The load may finish after onCreate returns; the adapter was created just above, so its
        // results have a target.
        loadWidgets();

        // Must be looked up before either state method below runs, since both change this button's
        // visibility.
        downloadButton = (Button) findViewById(R.id.bt);

        if (mainAppInstalled)
        {
            showActivatedState();
        }
        else
        {
            showDownloadState();
        }
        registerInstallReceiver();

        // add widget text
        TextView addWidgetText = (TextView) findViewById(R.id.tv_add);
        addWidgetText.setOnClickListener(view -> openWidgetActivity(view));

        // RecyclerView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        // When the main app is missing, position 0 takes both columns and every other item takes
        // one, so items 1 and 2 share the second row. With the app installed every item takes one
        // column, so items 0 and 1 share the first row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return !mainAppInstalled && i == 0 ? 2 : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is turned off so the grid scrolls with the enclosing NestedScrollView
        // instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(widgetAdapter);
    }

    private void openWidgetActivity(View view) {
        startActivity(new Intent(this, WidgetActivity.class));
        overridePendingTransition(R.anim.anim, R.anim.hold);
    }

    /**
     * Hides the download prompt and shows the activated tip, rendering the HTML markup held in the
     * string resource.
     */
    public void showActivatedState()
    {
        successTextView.setVisibility(View.VISIBLE);
        downloadTextView.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        successTextView.setText(Html.fromHtml(this.getString(R.string.tip_actived_widget)));
    }

    /**
     * Each call sets the button's click listener again and replaces the earlier one, so repeated
     * calls leave a single handler.
     */
    public void showDownloadState()
    {
        successTextView.setVisibility(View.GONE);
        downloadTextView.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);

        downloadButton.setOnClickListener(view -> openGooglePlay(view));
    }

    private void openGooglePlay(View view)
    {
        // Any exception from logging or from opening the store link is swallowed, so a failed
        // click leaves the screen unchanged. The referrer suffix appended here differs from the
        // one MainActivity3 appends.
        try {
            Analytics.logEvent("点击下载按钮下载天气app");
            Analytics.logEvent("跳到googleplay");
            String marketLinkPrefix = "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DPlugin_";
            AppUtils.openMarketUri(this, marketLinkPrefix + "mosaic");
        } catch (Exception e) {
            //do nothing
        }
    }

    private void registerInstallReceiver()
    {
        if (installReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brinedor.weather.widget.electron.INSTALLED_MAINAPP");
            filter.addAction("com.brinedor.weather.widget.electron.REMOVE_MAINAPP");
            // Handles the same action strings that InstallationReceiver passes to
            // WidgetProvider.sendAction; intents with other actions or with no action are ignored.
            installReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent != null)
                    {
                        String action = intent.getAction();
                        if (!TextUtils.isEmpty(action))
                        {
                            switch (action)
                            {
                                case "com.brinedor.weather.widget.electron.INSTALLED_MAINAPP": // 安装成功
                                    showActivatedState();
                                    break;
                                case "com.brinedor.weather.widget.electron.REMOVE_MAINAPP": // 卸载成功
                                    showDownloadState();
                                    break;
                            }
                        }
                    }
                }
            };
            registerReceiver(installReceiver, filter);
        }
    }

    public void loadWidgets()
    {
        // The widget list is fetched, filtered, then handed to the adapter. The error callback
        // does nothing, so on failure the grid keeps whatever data it already had.
        addSubscription(WeatherDataHolder.getInstance(this).getWidgets().compose(RxSchedulers.applySchedulers())
                .map(widgets -> filterWidgets(widgets))
                .subscribe(widgets -> showWidgets(widgets), throwable -> {
                    // loading errors are ignored
                }));
    }

    /**
     * Leaves out the widget of this package itself.
     */
    static List<WidgetsBean> filterWidgets(List<WidgetsBean> widgets)
    {
        // A new list is built and the input is not changed. A bean whose package is null fails the
        // equals test and is kept. For example, three beans where one has this package yield a
        // list of two.
        List<WidgetsBean> result = new ArrayList<>();
        for (WidgetsBean bean : widgets)
        {
            if (!"com.brinedor.weather.widget.electron".equals(bean.getPackageX()))
            {
                result.add(bean);
            }
        }
        return result;
    }

    /**
     * 显示Widgets
     */
    private void showWidgets(List<WidgetsBean> widgets)
    {
        widgetAdapter.setListData(widgets);
    }

    protected void addSubscription(Subscription subscription)
    {
        this.subscriptions.add(subscription);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        overridePendingTransition(R.anim.hold, R.anim.anim);
        // Unsubscribing here stops a load that is still running from calling showWidgets after the
        // activity is destroyed.
        this.subscriptions.unsubscribe();
        if (installReceiver != null)
        {
            unregisterReceiver(installReceiver);
            installReceiver = null;
        }
    }
}
