/*
 * Copies the files listed in an argument map into a freshly emptied "share_plus" cache folder and
 * exposes each copy through a FileProvider URI. It then opens the system chooser with a SEND or
 * SEND_MULTIPLE intent carrying optional text and subject. Read access is set on the intent and
 * also granted to every activity that resolves the chooser.
 */
package xyz.belvotro.belvotro_web;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;
import unnamed.FlutterBaseActivity;

public class MainActivity extends FlutterBaseActivity {

  public static final int DEFAULT_CODE = 0;

  // Copies the given files into the cache share folder and opens the system share sheet.
  @SuppressWarnings("unchecked")
  public final void shareFiles(Map args) throws IOException {
    // Arguments that are not lists become empty lists. Only the first mime is used, and only when
    // exactly one file is shared.
    List<String> paths = args.get("paths") instanceof List ? (List<String>) args.get("paths") : new ArrayList<>();
    List<String> mimes = args.get("mimes") instanceof List ? (List<String>) args.get("mimes") : new ArrayList<>();
    String text = args.get("text") == null ? "" : String.valueOf(args.get("text"));
    String subject = args.get("subject") == null ? "" : String.valueOf(args.get("subject"));

    File shareDir = new File(getCacheDir(), "share_plus");
    File[] old = shareDir.listFiles();
    // Deletes the previous share's copies, top-level files only. Two sources with the same file
    // name end as one copy holding the later file.
    if (old != null) for (File f : old) f.delete();
    shareDir.mkdirs();

    ArrayList<Uri> uris = new ArrayList<>();
    for (Object p : paths) {
      File src = new File(String.valueOf(p));
      File dst = new File(shareDir, src.getName());
      // A missing or unreadable source throws IOException out of the method before any chooser
      // opens.
      try (java.io.FileInputStream  fis = new java.io.FileInputStream(src);
           java.io.FileOutputStream fos = new java.io.FileOutputStream(dst)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = fis.read(buf)) > 0) fos.write(buf, 0, n);
      }
      uris.add(FileProvider.getUriForFile(
        this, getPackageName() + ".flutter.share_provider", dst));
    }

    Intent shareIntent = new Intent();
    // With no files, the share is plain text with the optional text and subject.
    if (uris.isEmpty()) {
      shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
    } else if (uris.size() == 1) {
      shareIntent.setAction(Intent.ACTION_SEND);
      String mime = mimes.isEmpty() ? "" : String.valueOf(mimes.get(0));
      shareIntent.setType(mime.isEmpty() ? "*/*" : mime);
      shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    } else {
      shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
      shareIntent.setType("*/*");
      shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    if (!text.isEmpty())    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    if (!subject.isEmpty()) shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

    final Intent chooser = Intent.createChooser(shareIntent, null);
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    if (!uris.isEmpty()) {
      PackageManager pm = getPackageManager();
      // The grant is given per URI to each matching package, so the app the user picks can open
      // the copies.
      List<ResolveInfo> candidates = pm.queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo ri : candidates) {
        for (Uri uri : uris) {
          grantUriPermission(ri.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      }
    }

    startActivity(chooser);
  }
}
