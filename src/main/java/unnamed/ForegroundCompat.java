package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

// Android 10 and later: the foreground start names the type the manifest declares.
public final class ForegroundCompat {
  public static void startForeground(Service service, Notification n) {
    service.startForeground(4721, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
  }
}
