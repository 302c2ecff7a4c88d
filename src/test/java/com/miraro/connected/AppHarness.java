package com.miraro.connected;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.provisioning.ProvisionStage;
import app.provisioning.ProvisionStep;
import app.screen.BaseScreen;

import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.GoIPTransportType;
import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.WifiNetworkInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.InstantSwitch;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.ActivitySplash;
import com.miraro.connected.main.NavigationController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.cloud.AppCloudStandIn;
import standin.cloud.CloudServer;
import standin.cloud.GarnoLixStandIn;
import standin.product.ProductCatalog;
import standin.product.ProductFirmware;
import standin.product.StandInProducts;
import standin.relay.RelayServer;

/**
 * Starts the app as the start command does (stand-ins first, then ActivitySplash in Robolectric),
 * for the job tests: they tap through the screens a user would and read what the app shows.
 */
public final class AppHarness {

    private static CloudServer cloud;
    private static GarnoLixStandIn garnoLix;
    private static RelayServer relay;
    private static AppCloudStandIn appCloud;
    /** The context the app uses until launch() creates its activity (held, as the app holds it weakly). */
    private static ActivityMain preLaunch;
    /** The room pairIntoHome saves the products in. */
    public static final String ROOM = "Living Room";

    public ActivityController<ActivityMain> main;

    /** The app's cloud stand-in started by startStandIns (sync, registration, rates, voice records). */
    public static AppCloudStandIn appCloud() {
        return appCloud;
    }

    /** The Wi-Fi diagnostics service stand-in started by startStandIns (the analyses the scans send). */
    public static GarnoLixStandIn garnoLix() {
        return garnoLix;
    }

    /**
     * The cloud server (diagnostics, sync, registration, rates, voice) and the relay, once per
     * process, with the settings that point the app at them (and photo sync at the local-folder storage).
     */
    public static synchronized void startStandIns() throws Exception {
        if (cloud == null) {
            cloud = new CloudServer(0);
            garnoLix = new GarnoLixStandIn(cloud);
            AppCloudStandIn app = new AppCloudStandIn(cloud);
            appCloud = app;
            cloud.start();
            System.setProperty(AppCloudStandIn.BASE_URL_PROPERTY, app.getBaseUrl());
            System.setProperty("garnolix.api.url", garnoLix.getApiUrl());
            System.setProperty("cloud.storage.local", "true");
            relay = new RelayServer(RelayServer.CONDUIT_PORT_LOW, RelayServer.DIRECTORY_PORT_LOW);
            relay.start();
            System.setProperty("conduit.directory.host", "127.0.0.1");
        }
    }

    /**
     * Starts stand-in products of these types (as in StandInProducts: switch, socket, outdoor, dimmer,
     * outlet, wallswitch, thermostat, instantswitch, fan), finds them with the app's BLE scan, pairs
     * each as setup's pair-and-connect step does and saves them into the home (room ROOM) as setup's
     * completion does (SetupFlow.saveAllProducts; an instant switch is paired but, as there, not added;
     * with no types, a home with no products).
     * Call before launch(), which then goes FragmentSplash -> FragmentHome. Returns the app's devices
     * in order (an outlet or fan gives two); launch() reloads the saved home, so the home then holds
     * copies of them on the same connections (find them with Home.findDevice(getAddress())).
     */
    public static List<AbstractDevice> pairIntoHome(String... standInTypes) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        if (ActivityMain.getCurrentContext() == null) {
            preLaunch = Robolectric.buildActivity(ActivityMain.class).get();
            Field ref = ActivityMain.class.getDeclaredField("activityRef");
            ref.setAccessible(true);
            ref.set(null, new WeakReference<Context>(preLaunch));
        }
        DeviceManager.init();
        DeviceManager dm = DeviceManager.getInstance();
        List<ProductFirmware> firmwares = new ArrayList<>();
        for (String type : standInTypes) {
            firmwares.add(StandInProducts.start(ProductCatalog.Type.fromSetting(type), StandInProducts.running().size() + 1, "host"));
        }

        dm.startBluetoothScan();
        List<ProductDevice> found = new ArrayList<>();
        await("found over BLE: " + String.join(",", standInTypes), 20000, () -> {
            found.clear();
            for (ProductFirmware f : firmwares) {
                for (ProductDevice hd : dm.getDevicesOfType(null)) {
                    if (f.product().pairingId().equals(hd.getPairingId())) {
                        found.add(hd);
                    }
                }
            }
            return found.size() == firmwares.size();
        });
        dm.stopScan();
        for (ProductDevice hd : found) {
            hd.forceTransport(GoIPTransportType.BLE);
            hd.connect();
        }
        for (ProductDevice hd : found) {
            await("paired: " + hd.getPairingId(), 30000, () -> hd.isState(GoIPDeviceState.INITIALIZED) && hd.hasPaired());
        }

        DeviceRegistry registry = DeviceRegistry.getInstance();
        registry.init();
        Home home = registry.getCurrentHome();
        List<AbstractDevice> devices = new ArrayList<>();
        home.beginBatch();
        for (ProductDevice hd : found) {
            for (AbstractDevice device : hd.createComponents()) {
                devices.add(device);
                if (device instanceof InstantSwitch) {
                    continue;
                }
                device.getConnection().refreshState();
                dm.addDevice(device);
                home.getOrCreateGroup(ROOM, GroupType.Room).addDevice(device);
            }
        }
        home.endBatch();
        registry.setDataValid(true);
        home.markDirty();
        return devices;
    }

    /**
     * After launch(): lets go of pairIntoHome's own copies of the home's products. They stay on the
     * connection in this process (a new process has only the home's) and would claim its secondaries too.
     */
    public static void dropPairingCopies() throws Exception {
        Field listeners = ProductDevice.class.getDeclaredField("connectionListeners");
        listeners.setAccessible(true);
        List<AbstractDevice> home = DeviceRegistry.getInstance().getCurrentHome().devicesList();
        for (AbstractDevice device : home) {
            ((Set<?>) listeners.get(device.getConnection())).removeIf(w -> home.stream().noneMatch(h -> h == ((WeakReference<?>) w).get()));
        }
    }

    /**
     * Starts the stand-ins and launches the app on a home of one stand-in product of this type,
     * paired and reached over BLE; pairIntoHome's copies of its devices.
     */
    public List<AbstractDevice> launchOnBle(String standInType) throws Exception {
        startStandIns();
        List<AbstractDevice> devices = pairIntoHome(standInType);
        devices.get(0).getConnection().setBleAllowed(true);
        devices.get(0).getConnection().onInitialized();
        launch();
        waitFor(R.id.viewProductType, 15000);
        return devices;
    }

    /** The stand-in product behind an app device, to read its state. */
    public static ProductFirmware standIn(AbstractDevice device) {
        for (ProductFirmware f : StandInProducts.running()) {
            if (f.product().pairingId().equals(device.getConnection().getPairingId())) {
                return f;
            }
        }
        throw new AssertionError("no stand-in for " + device.getConnection().getPairingId());
    }

    /**
     * Gives a paired product the home's Wi-Fi over BLE, as setup does, and puts the phone on that
     * network at this machine's address, where the stand-in products listen. Call before launch(),
     * then awaitWifi. Only one stand-in product can be on Wi-Fi at a time (all take the same port).
     */
    public static void joinWifi(AbstractDevice device) throws Exception {
        List<ProvisionStep> steps = new CopyOnWriteArrayList<>();
        device.getConnection().configureWifi(new WifiNetworkInfo(1, "StandInNet", GoIPWifiSecurity.WPA2_AES, 6, -40), "secret").subscribe(steps::add);
        await("on Wi-Fi: " + device.getAddress(), 30000, () -> steps.stream().anyMatch(s -> s.stage == ProvisionStage.FINISHED));
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("StandInNet");
        shadowOf(info).setInetAddress(standIn(device).wifi().address());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** After launch(): the app's discovery finds the joinWifi product on the network and connects to it there. */
    public static void awaitWifi(AbstractDevice device) throws InterruptedException {
        DeviceManager.getInstance().restartDiscovery();
        await("connected over Wi-Fi: " + device.getAddress(), 30000, () -> device.getConnection().isInitializedVia(GoIPTransportType.WIFI));
    }

    /** Runs the main looper, its clock kept in step with the real time, until the condition holds. */
    private static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError(what);
        }
    }

    /** Launches the app from its launcher activity and lets it settle. */
    public ActivityMain launch() {
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(ActivityMain.class, next).setup();
        idle(1000);
        return main.get();
    }

    /** Lets the main looper run for about this long, giving background threads real time too, then draws the window once launched. */
    public void idle(long millis) {
        run(millis);
        if (main != null) {
            draw(main.get());
        }
    }

    /**
     * Draws the activity's window into a bitmap, as a phone draws each frame: a view that throws
     * while drawing fails the test, and so does a shown ImageView that draws nothing (drawsNothing).
     * A window not laid out yet is laid out at the screen's size first.
     */
    public static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            DisplayMetrics screen = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        List<View> empty = new ArrayList<>();
        find(root, AppHarness::drawsNothing, empty);
        if (!empty.isEmpty()) {
            View view = empty.get(0);
            BaseScreen screen = activity instanceof ActivityMain ? ((ActivityMain) activity).getNavigator().getCurrentFragment() : null;
            String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName() : activity.getResources().getResourceEntryName(view.getId());
            throw new AssertionError((screen != null ? screen.getClass().getSimpleName() : activity.getClass().getSimpleName()) + " shows " + name + ", which draws nothing");
        }
    }

    /**
     * A laid-out ImageView that draws nothing a user could see: no image, no background that draws
     * (a floating button's is only its circle), and no drawing of its own (an onDraw of the app's).
     */
    private static boolean drawsNothing(View view) {
        if (!(view instanceof ImageView) || view.getWidth() == 0 || view.getHeight() == 0 || ((ImageView) view).getDrawable() != null
                || !(view instanceof FloatingActionButton) && !blank(view.getBackground())) {
            return false;
        }
        for (Class<?> c = view.getClass(); c != ImageView.class; c = c.getSuperclass()) {
            try {
                if (!c.getName().startsWith("androidx.") && !c.getName().startsWith("com.google.android.material.")) {
                    c.getDeclaredMethod("onDraw", Canvas.class);
                    return false;
                }
            } catch (NoSuchMethodException e) {
                // It draws as an ImageView does: its image and background.
            }
        }
        return true;
    }

    /** No background, a clear colour, or one that draws only while touched (a bare ripple, or a state list's clear rest state). */
    private static boolean blank(Drawable drawable) {
        drawable = drawable == null ? null : drawable.getCurrent();
        if (drawable instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) drawable;
            for (int i = 0; i < ripple.getNumberOfLayers(); i++) {
                if (ripple.getId(i) != android.R.id.mask && !blank(ripple.getDrawable(i))) {
                    return false;
                }
            }
            return true;
        }
        return drawable == null || drawable instanceof ColorDrawable && ((ColorDrawable) drawable).getAlpha() == 0;
    }

    private static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the main looper until the view is shown, for at most the given time (of the looper's clock and of wall-clock time both). */
    public View waitFor(int viewId, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        for (long t = 0; t <= millis || System.currentTimeMillis() < deadline; t += 50) {
            View view = main.get().findViewById(viewId);
            if (view != null && view.isShown()) {
                draw(main.get());
                return view;
            }
            run(50);
            // Real time passes too: the splash, for one, stays at least 1 s of wall-clock time.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("not shown: " + main.get().getResources().getResourceEntryName(viewId));
    }

    /** Reads the value until it holds, running the looper (up to 10 s of wall-clock time), and returns the last one read. */
    public <T> T awaitValue(Callable<T> read, Predicate<T> holds) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        T value = read.call();
        while (!holds.test(value) && System.currentTimeMillis() < deadline) {
            idle(200);
            value = read.call();
        }
        return value;
    }

    /** Taps the view and lets the app react. */
    public void tap(int viewId) {
        waitFor(viewId, 3000).performClick();
        idle(500);
    }

    /** The texts of the shown TextViews of the current screen, one per line. */
    public String shownTexts() {
        StringBuilder out = new StringBuilder();
        collect(main.get().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The shown view with this id nearest the root of the current screen (not a list row's), else the last one in the window (overlaps come later); waits up to 3 s for one. */
    public View top(int viewId) {
        long deadline = System.currentTimeMillis() + 3000;
        for (long t = 0; t < 3000 || System.currentTimeMillis() < deadline; t += 50) {
            List<View> shown = new ArrayList<>();
            find(main.get().getWindow().getDecorView(), v -> v.getId() == viewId, shown);
            if (!shown.isEmpty()) {
                break;
            }
            run(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        List<View> found = new ArrayList<>();
        BaseScreen current = NavigationController.getInstance().getCurrentFragment();
        if (current != null && current.getView() != null) {
            find(current.getView(), v -> v.getId() == viewId, found);
            View shallowest = null;
            for (View v : found) {
                if (shallowest == null || depth(v) < depth(shallowest)) {
                    shallowest = v;
                }
            }
            if (shallowest != null) {
                return shallowest;
            }
        }
        find(main.get().getWindow().getDecorView(), v -> v.getId() == viewId, found);
        if (found.isEmpty()) {
            throw new AssertionError("not shown: " + main.get().getResources().getResourceEntryName(viewId));
        }
        return found.get(found.size() - 1);
    }

    /** Taps the top view with this id (see top) and lets the app react. */
    public void tapTop(int viewId) {
        settle();
        top(viewId).performClick();
        idle(800);
    }

    /** Taps the last shown text equal to this one (or its nearest clickable parent) and lets the app react. */
    public void tapText(String text) {
        List<View> found = new ArrayList<>();
        find(main.get().getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()), found);
        if (found.isEmpty()) {
            throw new AssertionError("no text \"" + text + "\" in:\n" + shownTexts());
        }
        View view = found.get(found.size() - 1);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        settle();
        view.performClick();
        idle(800);
    }

    private static int depth(View view) {
        int depth = 0;
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            depth++;
        }
        return depth;
    }

    /** The app's navigation drops a second action within 200 ms of wall-clock time: let that pass. */
    private static void settle() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void find(View view, java.util.function.Predicate<View> match, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (match.test(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), match, out);
            }
        }
    }

    public static synchronized void stopStandIns() throws Exception {
        if (cloud != null) {
            relay.close();
            cloud.stop();
            cloud = null;
        }
    }
}
