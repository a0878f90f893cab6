/*
 * Drives the app from its launcher intent to a rendered exit screen, reusing ExitScreenTest's
 * executor and helpers so that background fetches run only at settle. launch turns each started
 * Intent into a Robolectric activity of the named class, in place of the system starting it. The
 * order matters: server, executor, launcher, Back, exit screen, settle, then icons and fade-in
 * before drawing.
 */
package cs.xx.xxmoviemaker;

import static org.robolectric.Shadows.shadowOf;

import adservice.AdService;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as Android would, under Robolectric, with the ad-service stand-in running:
 * launches the manifest's MAIN/LAUNCHER activity, presses Back, waits for the exit screen's grid,
 * prints the app names and writes target/exit-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = AdService.start(new File("stubs/catalog.json"));
        // The executor must be installed before the exit screen is created, so that its catalog
        // fetch waits for settle.
        ShadowPausedAsyncTask.overrideExecutor(ExitScreenTest.executor);
        // getLaunchIntentForPackage resolves the package's MAIN/LAUNCHER entry from the manifest.
        Activity launcher = launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cs.xx.xxmoviemaker"));
        // A down and up key pair goes through the framework path that calls onBackPressed, unlike
        // the direct call in ExitScreenTest.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Activity exit = launch(shadowOf(launcher).getNextStartedActivity());
        ExitScreenTest.settle();
        ExitScreenTest.waitForIcons(ExitScreenTest.grid(exit));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Picasso's fade-in
        for (String name : ExitScreenTest.names(ExitScreenTest.grid(exit))) {
            System.out.println(name);
        }
        View screen = exit.getWindow().getDecorView();
        // The decor view has its laid-out size by now. createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/exit-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop(0);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent is passed on, so the activity sees it through getIntent(). asSubclass throws
        // ClassCastException if the named class is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
