/*
 * Plays the TV around JammerVPN under Robolectric, which leaves these parts out: the two protected
 * apps installed (TiviMate and JammerVIO), VPN consent given, the AndroidKeyStore provider,
 * package broadcasts, and the system's side of services: binding the app's services to their
 * instances and running the services the app starts.
 */
package org.dalvato.jammervpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dalvato.jammervpn.GuardService;
import org.dalvato.jammervpn.ProtectedAppDetector;
import org.dalvato.jammervpn.ProtectionVpnService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Device implements AutoCloseable {
    /** A 1080p TV screen. */
    public static final String TV = "w960dp-h540dp-land-television-xhdpi";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<ProtectionVpnService> protection;
    public final ServiceController<GuardService> guard;
    private final List<Intent> bound = new ArrayList<>();
    private int startId;

    private Device() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        // The user has granted VPN consent.
        ShadowVpnService.setPrepareResult(null);
        installApp(ProtectedAppDetector.TIVIMATE_PACKAGE, "TiviMate");
        installApp(ProtectedAppDetector.JAMMERVIO_RELEASE_PACKAGE, "JammerVIO");
        protection = Robolectric.buildService(ProtectionVpnService.class).create();
        guard = Robolectric.buildService(GuardService.class).create();
        bind(new Intent(app, ProtectionVpnService.class), protection.get().onBind(new Intent()));
        bind(new Intent(app, GuardService.class).setAction(GuardService.ACTION_GUARD_BIND),
                guard.get().onBind(new Intent()));
        bind(new Intent(app, ProtectionVpnService.class)
                        .setAction(GuardService.ACTION_PROTECTION_LINK),
                protection.get().onBind(new Intent(GuardService.ACTION_PROTECTION_LINK)));
    }

    /** The TV as it is after a boot, with the app's services created. */
    public static Device boot() {
        return new Device();
    }

    /** The TV shuts down: the app's services are destroyed. */
    @Override
    public void close() {
        protection.destroy();
        guard.destroy();
    }

    private void bind(Intent intent, android.os.IBinder binder) {
        bound.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), binder);
    }

    /** Starts the activity that the intent names, as the launcher does. */
    public ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    public void installApp(String packageName, String label) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        application.flags = ApplicationInfo.FLAG_INSTALLED;
        application.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    public void removeApp(String packageName) {
        shadowOf(app.getPackageManager()).removePackage(packageName);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
    }

    /**
     * Runs each service start the app asked for against the service's instance, and returns them.
     * Robolectric lists the app's own binds among them; those are not starts.
     */
    public List<Intent> runStartedServices() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (ProtectionVpnService.class.getName().equals(intent.getComponent().getClassName())
                    && bound.stream().noneMatch(intent::filterEquals)) {
                protection.withIntent(intent).startCommand(0, ++startId);
                started.add(intent);
            }
        }
        return started;
    }

    /** The protection service's process dies: the guard's link to it drops. */
    public void dropProtectionLink() {
        for (ServiceConnection connection
                : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            if (connection.getClass().getEnclosingClass() == GuardService.class) {
                connection.onServiceDisconnected(
                        new ComponentName(app, ProtectionVpnService.class));
            }
        }
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void await(BooleanSupplier condition) {
        await(Duration.ofSeconds(20), condition);
    }

    public static void await(Duration timeout, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the device did not reach the awaited state");
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown view with the given text, else the first whose text starts with it, or null. */
    public static TextView find(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        TextView exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    private static TextView find(View view, String text, boolean exact) {
        if (view instanceof TextView && view.isShown()) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.startsWith(text)) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
