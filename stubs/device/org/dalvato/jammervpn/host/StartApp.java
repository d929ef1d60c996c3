/*
 * The start command's host: runs JammerVPN under Robolectric as a TV would. With the account
 * server stand-in up and the Device stand-in booted, it starts the activity that the manifest's
 * launcher intent names and saves the screen to target/jammervpn-screen.png.
 */
package org.dalvato.jammervpn.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.TV)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (AccountServer server = AccountServer.start()) {
            Device device = Device.boot();
            Intent launcher = device.app.getPackageManager()
                    .getLaunchIntentForPackage(device.app.getPackageName());
            Activity activity = device.launch(launcher).get();
            Device.await(() -> Device.find(activity, "Sign in") != null);
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(
                    screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/jammervpn-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("JammerVPN started: " + activity.getClass().getName()
                    + "; screen saved to " + png.getAbsolutePath());
        }
    }
}
