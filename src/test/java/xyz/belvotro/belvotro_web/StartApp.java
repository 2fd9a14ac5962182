/*
 * Each step reads an optional system property that defaults to empty and is skipped when empty;
 * the launch and the final screenshot always run. Nothing is asserted, so the run passes unless a
 * step throws, and all results go to standard output.
 */
package xyz.belvotro.belvotro_web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// The README's start example, outside the plain test run: it does the host's part under
// Robolectric (launch, share with -Dpaths, start the bubble with -Dcfg) and prints what shows.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test public void start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("xyz.belvotro.belvotro_web");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    System.out.println("Launched " + activity.getComponentName().flattenToShortString());

    String paths = System.getProperty("paths", "");
    if (!paths.isEmpty()) {
      Map<String, Object> args = new HashMap<>();
      // Paths are split on commas without trimming, so a space after a comma becomes part of the
      // next path; no mimes are passed.
      args.put("paths", Arrays.asList(paths.split(",")));
      // System.getProperty returns null for an unset property, so text and subject may be null
      // here.
      args.put("text", System.getProperty("text"));
      args.put("subject", System.getProperty("subject"));
      activity.shareFiles(args);
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      // The stream extra is read raw because it holds one URI for a single file and a list for
      // several.
      System.out.println("Chooser: " + inner.getAction() + " type " + inner.getType()
          + "\n  streams: " + inner.getExtras().get(Intent.EXTRA_STREAM)
          + "\n  text: " + inner.getStringExtra(Intent.EXTRA_TEXT)
          + "\n  subject: " + inner.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    String cfg = System.getProperty("cfg", "");
    if (!cfg.isEmpty()) {
      BubbleService service = Robolectric.buildService(BubbleService.class,
          new Intent().putExtra("cfg", cfg)).create().startCommand(0, 1).get();
      // Runs the tasks the service's start has already posted, so the windows print in a settled
      // state; delayed tasks such as the auto-hide fade stay pending.
      shadowOf(Looper.getMainLooper()).idle();
      for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.wm)).getViews()) {
        // Each overlay keeps the WindowManager.LayoutParams it was added with, so the printed size
        // and position are in pixels.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        System.out.printf("Window %s: %dx%d px at x %d, y %d, alpha %.2f%n",
            v.getClass().getSimpleName(), lp.width, lp.height, lp.x, lp.y, v.getAlpha());
      }
      Notification n = shadowOf(service).getLastForegroundNotification();
      System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      for (Notification.Action a : n.actions) System.out.println("  action: " + a.title);
    }

    // The screenshot relies on native graphics mode. The target directory must already exist, or
    // opening the stream throws.
    Bitmap shot = InstrumentationRegistry.getInstrumentation().getUiAutomation().takeScreenshot();
    try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start-app.png");
  }
}
