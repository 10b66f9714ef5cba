/*
 * Runs a long-lived foreground service that links the home-screen widgets to a weather provider
 * service in another app and to a local data loader. Intents from widgets, alarms and receivers
 * reach onStartCommand and are dispatched by action. Data requests go to the remote binder when
 * connected, or trigger a bind otherwise, and a local load runs alongside them. Binder callbacks
 * are posted to a Handler on the looper the service was created on. Weather results from both
 * paths end in broadcastWeather, which caches them and rebroadcasts them. The bound flag and
 * remoteService together decide whether a live connection exists.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherDataHolder;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.AppConfig;
import com.brinedor.weather.widget.util.Analytics;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.receiver.WidgetSmallProvider;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * WeatherClientService manages the communication between the remote weather data service and the widgets.
 * 1. it binds the remote service located in the main weather app.
 * 2. it registers the screen on/off receiver (see ScreenListenerReceiver)
 * 3. it schedules the time refresh and the weather data requests
 */
public class WeatherClientService extends Service {
    private static final String TAG = "WeatherClientService";

    /**
     * These what-codes are posted to messageHandler by the binder listener and dispatched in
     * MainHandler.
     */
    private static final int MSG_WEATHER_DATA = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_PAGER = 3;
    static final int FOREGROUND_NOTIFICATION_ID = 2;
    /**
     * MSG_REFRESH goes only to refreshHandler, and REFRESH_DELAY_MS is the gap in milliseconds
     * between time-widget redraws while the widgets keep asking for more.
     */
    public static final int MSG_REFRESH = 10;
    public static final int REFRESH_DELAY_MS = 1000;
    public static final String PACKAGE_PREFIX = "com.brinedor.weather.widget.electron";
    /**
     * The pieces are joined without separators, so the action is the prefix followed directly by
     * service.REQUEST_WEATHER_DAT; senders must use these constants to get an exact match in
     * handleAction.
     */
    public static final String ACTION_REQUEST_WEATHER_DATA =
            PACKAGE_PREFIX + "service" + ".REQUEST_WEATHER_DAT";
    public static final String ACTION_BIND_REMOTE_SERVICE =
            PACKAGE_PREFIX + "service" + ".BIND_REMOTE_SERVICE";
    public static final String ACTION_REFRESH_TIME = PACKAGE_PREFIX  + "REFRESH_TIME";
    public static final String ACTION_STOP_REFRESH_TIME = PACKAGE_PREFIX  + "STOP_REFRESH_TIME";
    /**
     * The remote service
     */
    private IWeatherProviderService remoteService;

    /**
     * This identity is passed to join, requestData, leave and listener registration and removal;
     * it is read from App once in onCreate.
     */
    private IBinder clientToken;
    /**
     * Set to true as soon as bindService is called, before any connection exists; it is cleared by
     * unbindRemote and on disconnect.
     */
    private boolean bound = false;
    private BroadcastReceiver screenReceiver;

    /**
     * Holds the last non-null data that was broadcast, so a type-0 config change can rebroadcast
     * it without asking the remote side again.
     */
    private WeatherSetModel cachedWeatherData;

    /**
     * Created during field initialisation, so it uses the looper of the thread that creates the
     * service; binder callbacks post here to move their work off binder threads.
     */
    private MainHandler messageHandler = new MainHandler(Looper.myLooper());

    /**
     * Subscription handler.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Starts the service with the given action, which onStartCommand routes through handleAction;
     * any failure to start is printed and swallowed.
     */
    public static void startWithAction(Context context, String action) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts the service with no action, so handleAction returns at once; onStartCommand calls
     * this after receiving a null intent.
     */
    public static void startWeatherService(Context context) {
        try {
            context.startService(new Intent(context, WeatherClientService.class));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Failures to stop the service are dropped silently.
     */
    public static void stopWeatherService(Context context) {
        try {
            context.stopService(new Intent(context, WeatherClientService.class));
        } catch (Exception e){
        }
    }


    /**
     * Handler for the time-refresh loop, tied to the creating thread's looper, with its callback
     * supplied by RefreshCallback.
     */
    Handler refreshHandler = new Handler(RefreshCallback.create(this));
    /**
     * Runs scheduleRefresh again and reports the message as handled, so each processed MSG_REFRESH
     * can post the next one.
     */
    boolean onRefreshMessage(Message message){
        scheduleRefresh();
        return true;
    }

    private void scheduleRefresh() {
        try {
            // The |= keeps the small widget's update running even when the large one already
            // returned true; a short-circuit || would skip it.
            boolean needRefresh = WidgetProvider.updateTimeBitmap(this);
            needRefresh |= WidgetSmallProvider.updateTimeWidget(this);

            // A new message is posted only while at least one widget asks for it. For example,
            // true from the large widget and false from the small one still schedules the next
            // tick 1000 ms later.
            if(needRefresh){
                refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY_MS);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drops any pending MSG_REFRESH, which ends the loop until ACTION_REFRESH_TIME starts it
     * again.
     */
    private void cancelRefresh() {
        try {
            refreshHandler.removeMessages(MSG_REFRESH);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The token must be set before binding, because onServiceConnected uses it for join and
        // requestData.
        clientToken = App.getInstance().getClientToken();

        // From API 18 onward the foreground state is delegated to ForegroundService; older
        // versions call startForeground directly with a blank notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundCompat();
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());
        }

        bindRemoteService();

        registerScreenReceiver();
    }

    /**
     * Called from MainHandler and from WeatherDataCallback; null data is ignored and leaves the
     * cache unchanged.
     */
    void broadcastWeather(WeatherSetModel data){
        if (data != null){
            cachedWeatherData = data;

            Intent intent = new Intent();
            intent.setAction("com.brinedor.weather.widget.electron.ACTION_UPDATE_WEATHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Receivers read the model from the INTENT_KEY_DATA extra.
            intent.putExtra("INTENT_KEY_DATA", data);

            sendBroadcast(intent);
        }
    }

    private void handlePager(WeatherPager remotePager) {

    }

    private void handleError(int errorCode) {

    }

    /**
     * msgType arrives in arg1 of MSG_CONFIG_CHANGED; only the values 0 and 2 cause any action, and
     * every other value is ignored.
     */
    private void handleConfigChange(WeatherConfig remoteConfig, int msgType) throws RemoteException{
        switch (msgType) {
            // Type 0 stores the config and serves existing data: cached data is rebroadcast, and
            // without a cache the remote side is asked.
            case 0:
                App.getInstance().setWeatherConfig(remoteConfig);

                if(cachedWeatherData == null) {
                    // 首次从主天气请求缓存的天气数据
                    remoteService.requestData(clientToken);
                } else {
                    broadcastWeather(cachedWeatherData);
                }
                break;

            // Type 2 stores the config and refreshes from both sources: the remote one if
            // connected, or a bind if allowed, and then the local loader.
            case 2:
                App.getInstance().setWeatherConfig(remoteConfig);
                if(isConnected()){
                    requestWeatherData();
                } else if (shouldBindService()){
                    bindRemoteService();
                }

                loadWeather();

                break;

            default:
                break;
        }
    }

    /**
     * The null check keeps the receiver registered at most once per service instance; onDestroy
     * unregisters it.
     */
    private void registerScreenReceiver() {
        if (screenReceiver == null){
            IntentFilter screenOnIntentFilter = new IntentFilter();
            screenOnIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            screenOnIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenOnIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenListenerReceiver();

            registerReceiver(screenReceiver, screenOnIntentFilter);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts the service. In that case the service
        // starts itself again with an intent that has no action, and handleAction ignores it.
        if (intent == null){
            startWeatherService(this);

            return super.onStartCommand(intent, START_STICKY, startId);
        }

        // RemoteExceptions from any action are dropped, so the start command still returns
        // normally.
        try {
            handleAction(intent);
        } catch (RemoteException ignored) {
        }

        return super.onStartCommand(intent, START_STICKY, startId);
    }

    private void handleAction(Intent intent) throws RemoteException {
        String action = intent.getAction();
        if (action == null) return;

        switch (action){
            case ACTION_STOP_REFRESH_TIME:
                cancelRefresh();
                break;
            case ACTION_REFRESH_TIME:
                scheduleRefresh();
                break;
            // Logs which source serves the request, then asks the remote service if connected or
            // binds if allowed, and always also runs the local load.
            case ACTION_REQUEST_WEATHER_DATA:
                if (AppUtils.isMainAppAvailable(this)){
                    Analytics.logEvent("请求数据", "请求源", "天气主app");
                } else {
                    Analytics.logEvent("请求数据", "请求源", "独立数据");
                }

                if(isConnected()){
                    requestWeatherData();
                } else if (shouldBindService()) {
                    bindRemoteService();
                }

                loadWeather();
                break;
            case ACTION_BIND_REMOTE_SERVICE:
                bindRemoteService();
                break;
            // Both refresh clicks are re-sent as broadcasts that carry the same action.
            case "com.brinedor.weather.widget.electron.CLICK_REFRESH":
                sendBroadcast(new Intent("com.brinedor.weather.widget.electron.CLICK_REFRESH"));
                break;
            case "com.brinedor.weather.widget.electron.CLICK_REFRESH_SMALL":
                sendBroadcast(new Intent("com.brinedor.weather.widget.electron.CLICK_REFRESH_SMALL"));
                break;
            // If the main app is installed, it is launched and a binding is started when none is
            // live; otherwise its store page is opened.
            case "com.brinedor.weather.widget.electron.CLICK_WIDGET":
                if (AppUtils.isAppInstalled(this, "com.brinedor.temperature.weather")) {
                    Analytics.logEvent("点击widget进入主天气app");
                    Intent mainIntent = getPackageManager().
                            getLaunchIntentForPackage("com.brinedor.temperature.weather");
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                    if(!isConnected() && shouldBindService()){
                        bindRemoteService();
                    }
                } else {
                    Analytics.logEvent("点击widget跳到googleplay");
                    Analytics.logEvent("跳到googleplay");
                    AppUtils.openMarketUri(this,
                            "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DPlugin_mosaic");
                }
                break;
            case PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM:
                sendBroadcast(new Intent(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM));
                break;
            // Stops early when the main app is missing. Otherwise it opens that app's settings
            // activity by explicit component, prints rather than throws any launch failure, and
            // binds if not connected.
            case "com.brinedor.weather.widget.electron.CLICK_SETTING":
                if(!AppUtils.isAppInstalled(this,
                        "com.brinedor.temperature.weather")){
                    break;
                }
                Analytics.logEvent("点击设置按钮");
                try {
                    String settings = "com.brinedor.weather.view.acitivity.OtherSettingActivity";
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(settings);
                    settingsIntent.setComponent(new ComponentName(
                            "com.brinedor.temperature.weather",
                            settings));
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);
                } catch (Exception e){
                    e.printStackTrace();
                }

                if(!isConnected() && shouldBindService()){
                    bindRemoteService();
                }
                break;
        }
    }

    /**
     * With no binder yet, a retry is posted to onRequestMessage after three
     * PeriodicRefreshReceiver.oneSecondMillis periods. With a binder present but bound false,
     * nothing is sent.
     */
    private void requestWeatherData() {
        try {
            if(remoteService != null){
                if(isConnected()) {
                    remoteService.requestData(clientToken);
                }
            } else {
                // Each call creates a new Handler on the current thread's looper, so each call can
                // queue its own retry.
                Handler handler = new Handler(RequestMessageCallback.create(this));
                handler.sendEmptyMessageDelayed(MSG_REQUEST_DATA, 3 * PeriodicRefreshReceiver.oneSecondMillis);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * This code shares the value 0 with MSG_WEATHER_DATA, but it is only sent to the retry
     * handler, so MainHandler never receives it.
     */
    private static final int MSG_REQUEST_DATA = 0;
    /**
     * On the delayed retry, data is requested if connected; otherwise a bind starts directly.
     * Returning false lets Handler.handleMessage run after this callback.
     */
    boolean onRequestMessage(Message msg) {
        try {
            if(isConnected()){
                if(remoteService != null){
                    remoteService.requestData(clientToken);
                }
            } else {
                bindRemoteService();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Loads data through WeatherDataHolder with the current App config; RxSchedulers picks the
     * threads, and WeatherDataCallback forwards each result to broadcastWeather. The subscription
     * is kept so onDestroy can cancel it.
     */
    private void loadWeather() {
        Subscription subscription = WeatherDataHolder.getInstance(this)
                .loadWeather(App.getInstance().getWeatherConfig())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(WeatherDataCallback.create(this));
        addSubscription(subscription);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        try {
            // The listener is removed and leave is called before unbinding, while the binder is
            // still usable. A dead binder's failure leaves the rest of the clean-up to run.
            if(remoteService != null){
                try {
                    remoteService.unregisterWeatherDataListener(clientToken, weatherListener);
                    remoteService.leave(clientToken);
                } catch (RemoteException ignored){
                }
            }

            // Any exception from here on ends the clean-up at that step and is swallowed, so the
            // later steps do not run.
            unbindRemote();
            unregisterReceiver(screenReceiver);

            subscriptions.unsubscribe();
            cancelRefresh();
        } catch (Exception ignored){
        }
    }

    /**
     * Hands this instance to ForegroundService through a static setter before starting that
     * service; errors are printed and ignored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) public void startForegroundCompat() {
        try{
            ForegroundService.setClientService(this);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Guarded by bound, so a second call, or a call before any bind, does nothing.
     */
    private void unbindRemote() {
        if (bound){
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Returning null means no component can bind to this service; it is driven only through start
     * intents.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends an explicit intent to the provider in the main app, with the AIDL interface name as
     * the action. bound is set before the connection arrives, which is why isConnected also checks
     * remoteService.
     */
    private void bindRemoteService() {
        Log.d(TAG, "bindService: ");
        Intent i = new Intent(IWeatherProviderService.class.getName());
        i.setClassName("com.brinedor.temperature.weather",
                "com.brinedor.weather.appwidget.WeatherRemoteService");
        bindService(i, serviceConnection, BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Binds only when no bind is recorded, no binder is held and shouldBindService allows it.
     */
    public void ensureBound() {
        if(!bound && remoteService == null && shouldBindService()){
            try {
                bindRemoteService();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Binding is allowed only when the main app is available and AppConfig enables the remote
     * service.
     */
    private boolean shouldBindService() {
        return AppUtils.isMainAppAvailable(this) && AppConfig.isRemoteServiceEnabled();
    }

    /**
     * These callbacks run on binder threads; the forwarding methods post to messageHandler, so the
     * service's state changes happen on its own looper.
     */
    private IWeatherDataListener weatherListener = new IWeatherDataListener.Stub() {
        @Override
        public void onLoadedData(int code, String data) throws RemoteException {

        }

        @Override public void onWeatherConfigSettingChanged(WeatherConfig config, int msgType) throws RemoteException {
            // msgType travels in arg1 and the config in obj.
            messageHandler.obtainMessage(MSG_CONFIG_CHANGED, msgType, 0, config).sendToTarget();
        }

        @Override public void onLoadWeatherPager(WeatherPager pager) throws RemoteException {
            Log.e(TAG, "onLoadWeatherPager: " + pager);
        }

        @Override public void onLoadWeatherData(WeatherSetModel weatherSet) throws RemoteException {
            Log.e(TAG, "onLoadWeatherData: ");
            messageHandler.obtainMessage(MSG_WEATHER_DATA, weatherSet).sendToTarget();
        }

        @Override public void onRequestError(int code) throws RemoteException {
            Log.e(TAG, "onRequestError: " + code);
            messageHandler.obtainMessage(MSG_REQUEST_ERROR, code, 0).sendToTarget();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Order matters here: the config is fetched and stored first, then the client joins and
        // registers the listener, and only then is data requested, so replies reach a registered
        // listener. A RemoteException stops all remaining steps.
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected: ");
            remoteService = IWeatherProviderService.Stub.asInterface(service);
            try {
                WeatherConfig config = remoteService.requestWeatherConfig();
                App.getInstance().setWeatherConfig(config);
                App.getInstance().setSupportMiniVersion(remoteService.getSupportMiniVersion());

                joinAndRegister();

                remoteService.requestData(clientToken);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: error:" + e.getMessage());
            }
        }

        // Attempts leave, printing any failure, then clears the binder and the bound flag and
        // rebinds if binding is still allowed.
        @Override public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected: ");
            if (remoteService != null){
                try {
                    remoteService.leave(clientToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            remoteService = null;
            bound = false;

            if (shouldBindService()){
                bindRemoteService();
            }
        }
    };

    /**
     * Join comes before listener registration, both keyed by clientToken; onDestroy undoes them in
     * the reverse order.
     */
    private void joinAndRegister() throws RemoteException {
        remoteService.join(clientToken, getPackageName(), 0);
        remoteService.registerWeatherDataListener(clientToken, weatherListener);
    }

    /**
     * True only after onServiceConnected has set the binder and while bound holds; bound on its
     * own only means a bind was requested.
     */
    protected boolean isConnected() {
        return bound && remoteService != null;
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Dispatches the binder listener's messages on the looper given at construction; unknown codes
     * are ignored.
     */
    private final class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WEATHER_DATA:
                    broadcastWeather((WeatherSetModel) msg.obj);
                    break;

                case MSG_CONFIG_CHANGED:
                    try {
                        handleConfigChange((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_REQUEST_ERROR:
                  handleError(msg.arg1);
                    break;

                case MSG_PAGER:
                    handlePager((WeatherPager) msg.obj);
                    break;

                default:
                    break;
            }
        }
    }

}
