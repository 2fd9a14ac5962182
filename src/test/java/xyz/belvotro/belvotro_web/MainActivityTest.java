/*
 * Robolectric tests of MainActivity.shareFiles. Each call must start a chooser whose inner intent
 * carries the given text and subject. Every file is sent as a content URI from the app's share
 * provider, and the URI must read back the file's bytes. The action and type follow the file
 * count: several files give SEND_MULTIPLE with any type, one file gives SEND with its mime (or any
 * type when the mime is blank), and no files give SEND with plain text.
 */
package xyz.belvotro.belvotro_web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;

  @Before public void launch() throws Exception {
    // FileProvider keeps its roots per authority in a static cache, and each test has its own cache dir.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    // The cache field is private and static, so reflection has to open it; clearing it makes the
    // provider build its roots again from this test's directories.
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    // As the launcher does: the manifest's launch intent for this package.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("xyz.belvotro.belvotro_web");
    // setup takes the activity through create, start, resume and visible, so shareFiles runs on a
    // live activity.
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
  }

  private File file(String name, String text) throws Exception {
    // Files in the activity's files dir lie under a root the share provider serves, so reading
    // them back through their URIs works.
    File f = new File(activity.getFilesDir(), name);
    Files.write(f.toPath(), text.getBytes());
    return f;
  }

  /**
   * paths is an Object so that a test can pass a value that is not a list. The chooser has to be
   * the next activity started.
   */
  private Intent share(Object paths, List<String> mimes) throws Exception {
    Map<String, Object> args = new HashMap<>();
    args.put("paths", paths);
    args.put("mimes", mimes);
    args.put("text", "hello");
    args.put("subject", "subj");
    activity.shareFiles(args);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("hello", inner.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("subj", inner.getStringExtra(Intent.EXTRA_SUBJECT));
    return inner;
  }

  private byte[] read(Uri uri) throws Exception {
    // This authority shows the file went out through the app's share provider and not as a bare
    // file path.
    assertEquals("xyz.belvotro.belvotro_web.flutter.share_provider", uri.getAuthority());
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      return in.readAllBytes();
    }
  }

  @Test public void sharesSeveralFilesThroughTheProvider() throws Exception {
    File a = file("a.txt", "first"), b = file("b.png", "second");
    Intent inner = share(Arrays.asList(a.getPath(), b.getPath()), Arrays.asList("text/plain", "image/png"));
    assertEquals(Intent.ACTION_SEND_MULTIPLE, inner.getAction());
    // Different mimes among several files give the catch-all type.
    assertEquals("*/*", inner.getType());
    ArrayList<Uri> uris = inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals(2, uris.size());
    assertArrayEquals("first".getBytes(), read(uris.get(0)));
    assertArrayEquals("second".getBytes(), read(uris.get(1)));
  }

  @Test public void oneFileSharesWithItsMimeOrAnyType() throws Exception {
    File a = file("a.txt", "first");
    Intent inner = share(Arrays.asList(a.getPath()), Arrays.asList("text/csv"));
    assertEquals(Intent.ACTION_SEND, inner.getAction());
    assertEquals("text/csv", inner.getType());
    assertArrayEquals("first".getBytes(), read(inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

    // A blank mime falls back to any type.
    assertEquals("*/*", share(Arrays.asList(a.getPath()), Arrays.asList("")).getType());
  }

  @Test public void noFilesShareTheTextAlone() throws Exception {
    // An empty list and a value that is not a list both count as no files.
    for (Object paths : new Object[] {new ArrayList<String>(), "not a list"}) {
      Intent inner = share(paths, new ArrayList<>());
      assertEquals(Intent.ACTION_SEND, inner.getAction());
      assertEquals("text/plain", inner.getType());
      assertNull(inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
  }
}
