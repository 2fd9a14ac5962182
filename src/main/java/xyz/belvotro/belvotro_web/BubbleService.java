/*
 * Runs a foreground service that floats a round bubble over other apps and plays local audio files
 * from a list sent as a JSON "cfg" extra. onStartCommand posts the ongoing notification with a
 * Stop action, merges the settings and items into fields, then adds or rebuilds the overlay. The
 * bubble and the list panel replace each other in the window manager: showList removes the bubble,
 * and closeList adds it back. All view builders read shared state (items, currentId, playingId,
 * countdownId, countdown). updateViews refreshes whichever overlay exists and then either reveals
 * the bubble or starts the auto-hide timer. toggleItem either pauses or resumes the active player,
 * or starts a countdown on the main-thread handler, or calls playItem, which prepares a
 * MediaPlayer asynchronously.
 */
package xyz.belvotro.belvotro_web;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AudioItem;
import unnamed.ForegroundCompat;
import unnamed.ItemClickListener;
import unnamed.BubbleTask;
import unnamed.CloseListListener;
import unnamed.BubbleTouchListener;
import unnamed.SnapAnimatorListener;
import unnamed.PreparedListener;
import unnamed.CompletionListener;
import unnamed.ErrorListener;

public class BubbleService extends Service {

  // Service state
  public static volatile boolean isRunning = false;

  public WindowManager wm;
  /**
   * Bound to the main looper, so the countdown and hide runnables run on the UI thread that owns
   * the overlay views.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  // Playback state
  public MediaPlayer player;
  /**
   * Replaced as a whole by any config that carries an "items" array. Ids are matched by equality
   * in playItem and refreshList, so duplicate ids resolve to the first match.
   */
  public ArrayList<AudioItem> items = new ArrayList<>();
  /**
   * The item highlighted in the list; set by toggleItem and by the "cur" config key.
   */
  public int currentId = 0;
  /**
   * -1 means no player is held; releasePlayer resets it.
   */
  public int playingId = -1;

  // Settings
  public int bubbleSize = 64;
  /**
   * A percentage clamped to 20..100 and applied as alpha opacity/100f, so 60 gives 0.6.
   */
  public int opacity = 100;
  /**
   * Clamped to 0..10; 0 makes toggleItem skip the countdown and play at once.
   */
  public int delaySeconds = 3;
  /**
   * "l" places the bubble on the left; any other value places it on the right.
   */
  public String side = "l";
  public String tapAction = "p";
  public String iconPath = "";
  public boolean autoHide = false;

  // Bubble views
  public FrameLayout bubbleView;
  public WindowManager.LayoutParams bubbleLp;
  public ImageView pauseIcon;
  public TextView countdownText;

  // Web panel views
  public FrameLayout panelLayout;
  public WebView panelWebView;

  // List panel views
  public android.widget.LinearLayout listPanel;
  public WindowManager.LayoutParams listLp;
  public android.widget.ScrollView listScroll;
  public android.widget.LinearLayout listContainer;
  /**
   * -1 when no countdown is running; otherwise the id of the item waiting to play.
   */
  public int countdownId = -1;
  // Cache the icon so we don't re-decode the file every re-render
  public Bitmap iconBitmap = null;
  /**
   * The path iconBitmap was decoded from; when it differs from iconPath, addBubble decodes the
   * file again.
   */
  public String iconBitmapPath = "";
  /**
   * Seconds left, shown both on the bubble overlay and on the matching list row.
   */
  public int countdown = 0;
  // Last persisted bubble Y, -1 if none
  public int savedY = -1;

  // Runnables: countdown tick and auto-hide
  public final BubbleTask countdownRun = new BubbleTask(this, 0);
  public final BubbleTask hideRun = new BubbleTask(this, 1);

  /**
   * Returning null means the service cannot be bound; it only runs through start commands.
   */
  @Override public final IBinder onBind(Intent i) { return null; }

  @Override public final void onCreate() {
    super.onCreate();
    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    // Restores the last Y saved by snapToEdge, or -1 if none was saved, so addBubble can reopen
    // the bubble where it was left.
    savedY = getSharedPreferences("sfbubble", MODE_PRIVATE).getInt("y", -1);
    android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) {
      // A low-importance channel for the ongoing notification; creating a channel that already
      // exists with the same values changes nothing.
      android.app.NotificationChannel ch = new android.app.NotificationChannel(
          "belvotro_bubble", "Floating bubble", android.app.NotificationManager.IMPORTANCE_LOW);
      nm.createNotificationChannel(ch);
    }
  }

  @Override public final int onStartCommand(Intent intent, int flags, int startId) {
    // The notification's Stop action sends this action back to the service itself and ends it
    // here, without posting the notification again.
    if (intent != null && "xyz.belvotro.bubble.STOP".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }

    Intent stop = new Intent(this, BubbleService.class);
    stop.setAction("xyz.belvotro.bubble.STOP");
    // The fixed request code and FLAG_UPDATE_CURRENT reuse a single PendingIntent for Stop across
    // repeated starts.
    android.app.PendingIntent pi = android.app.PendingIntent.getService(this, 1, stop,
        android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
    android.content.Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    android.app.Notification.Builder nb = new android.app.Notification.Builder(this, "belvotro_bubble")
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("BelvoTro bubble").setContentText("Floating over your apps. Tap Stop to remove it.")
        .setOngoing(true)
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", pi);
    // With no launcher intent, the notification simply has no tap target.
    if (openIntent != null) {
      android.app.PendingIntent open = android.app.PendingIntent.getActivity(this, 2, openIntent,
          android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
      nb.setContentIntent(open);
    }
    android.app.Notification n = nb.build();
    // The foreground start is done on every non-stop command, before any overlay work, so the
    // service stays in the foreground even if building the views fails.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      ForegroundCompat.startForeground(this, n);
    else startForeground(4721, n);

    // Parse config
    String cfg = (intent == null) ? null : intent.getStringExtra("cfg");
    // A missing or empty cfg keeps the previous settings and items, so a bare restart only
    // rebuilds views. Values are clamped: size 200 becomes 110 and size 10 becomes 36. A JSON
    // error is swallowed, and fields assigned before the failure keep their new values.
    if (cfg != null && cfg.length() > 0) {
      try {
        JSONObject o = new JSONObject(cfg);
        JSONObject st = o.optJSONObject("settings");
        if (st != null) {
          bubbleSize = Math.max(36, Math.min(110, st.optInt("size", 64)));
          opacity = Math.max(20, Math.min(100, st.optInt("op", 100)));
          side = st.optString("side", "l");
          tapAction = st.optString("tap", "p");
          autoHide = st.optBoolean("auto", false);
          delaySeconds = Math.max(0, Math.min(10, st.optInt("delay", 3)));
        }
        JSONArray arr = o.optJSONArray("items");
        if (arr != null) {
          ArrayList<AudioItem> list = new ArrayList<>();
          for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it != null) {
              // A missing id reads as 0, and a missing name or path as an empty string. An empty
              // path fails the exists check in playItem.
              int id = it.optInt("id");
              String name = it.optString("name");
              String path = it.optString("path");
              list.add(new AudioItem(id, name, path));
            }
          }
          items = list;
        }
        // An absent "cur" key keeps the current id.
        currentId = o.optInt("cur", currentId);
        String ip = o.optString("icon", "");
        // An empty icon value keeps the previous icon rather than clearing it.
        if (ip.length() > 0) iconPath = ip;
      } catch (Exception ignored) {}
    }

    try {
      // When nothing is shown, the bubble is added. When the list is open, its rows are rebuilt in
      // place. When only the bubble is shown, it is removed and added again so that new size,
      // side, opacity or icon take effect. addView throws without overlay permission, and the
      // catch then stops the service.
      if (bubbleView == null && listPanel == null) addBubble();
      else if (listPanel != null) refreshList();
      else { removeBubble(); addBubble(); }
    } catch (Exception e) {
      toast("Allow \"Display over other apps\" for BelvoTro first");
      stopSelf();
      return START_NOT_STICKY;
    }
    isRunning = true;
    return START_NOT_STICKY;
  }

  // ── Bubble control ────────────────────────────────────────────────

  public final void removeBubble() {
    // A failed removal is ignored. Nulling all four bubble fields makes updateViews and snapToEdge
    // skip the bubble afterwards.
    if (bubbleView != null) {
      try { wm.removeView(bubbleView); } catch (Exception ignored) {}
    }
    bubbleView = null; bubbleLp = null; pauseIcon = null; countdownText = null;
  }

  /**
   * Gives the height of the list's scroll area: 44dp per row, or 64dp for the empty message,
   * capped at 40% of screen height. For example, 10 items at density 2 want 880px; on a
   * 2000px-tall screen the cap is 800, so the result is 800.
   */
  public final int computeListHeight() {
    int rows = Math.max(1, items.size());
    int wanted = items.isEmpty() ? dp(64) : (rows * dp(44));
    return Math.min(wanted, (int)(screenSize()[1] * 0.4f));
  }

  /**
   * Only an item whose file exists gets a new player; otherwise the user sees a toast. Both paths
   * end in updateViews so the overlays match the new state.
   */
  public final void playItem(int id) {
    AudioItem a = null;
    for (AudioItem it : items) if (it.id == id) { a = it; break; }
    if (a != null && a.path != null && new File(a.path).exists()) {
      // Releases the old player first so that only one MediaPlayer is held. This also resets
      // playingId to -1 before the new id is set.
      releasePlayer();
      try {
        // The player is held at once, so the catch below releases it when setDataSource throws.
        final MediaPlayer mp = new MediaPlayer(); player = mp;
        mp.setDataSource(a.path);
        mp.setOnPreparedListener(new PreparedListener(this));
        mp.setOnCompletionListener(new CompletionListener(this));
        mp.setOnErrorListener(new ErrorListener(this));
        // The id is set before prepareAsync returns. isPlaying stays false until playback
        // starts, so no pause badge is shown while preparing.
        playingId = id; mp.prepareAsync();
      } catch (Exception e) { releasePlayer(); toast("Cannot play this audio"); }
      updateViews();
      return;
    }
    toast("Audio file not found");
    updateViews();
  }

  /**
   * There are three paths. The item that owns the player is paused or resumed. The item whose
   * countdown is running has only its countdown cancelled. Any other item stops current audio,
   * then counts down or plays at once.
   */
  public final void toggleItem(final int id) {
    if (player != null && playingId == id) {
      try { if (player.isPlaying()) player.pause(); else player.start(); } catch (Exception e) { releasePlayer(); }
      updateViews(); return;
    }
    // The old id is captured here because the next line clears countdownId before it is compared.
    int prevCountdownId = countdownId;
    handler.removeCallbacks(countdownRun); countdownId = -1; countdown = 0;
    if (prevCountdownId == id) { updateViews(); return; }
    releasePlayer(); currentId = id;
    // The countdown starts at delaySeconds and is shown at once; the first tick is posted after
    // 1000 ms. With a delay of 3, the user sees 3 immediately.
    if (delaySeconds > 0) { countdownId = id; countdown = delaySeconds; updateViews(); handler.postDelayed(countdownRun, 1000); }
    else playItem(id);
  }

  public final void scheduleHide() {
    // Each call restarts the 5-second timer, so the hide runs 5 s after the last call. When
    // autoHide is off, nothing is posted, but any pending hide is still removed.
    handler.removeCallbacks(hideRun);
    if (autoHide) {
      handler.postDelayed(hideRun, 5000);
    }
  }

  // Shows the bubble at full configured opacity and cancels a pending auto-hide.
  public final void revealBubble() {
    handler.removeCallbacks(hideRun);
    // Cancels any running view animation first, so it cannot override the restored alpha.
    if (bubbleView != null) { bubbleView.animate().cancel(); bubbleView.setAlpha(opacity / 100f); }
  }

  // ── Add bubble view ───────────────────────────────────────────────

  public final void addBubble() {
    // sz is the window size in pixels, and inner leaves a 2dp white ring on each side. With
    // bubbleSize 64 at density 2, sz is 128 and inner is 124.
    int sz = dp(bubbleSize);
    FrameLayout layout = new FrameLayout(this);
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(Color.WHITE);
    layout.setBackground(bg);
    layout.setElevation(dp(6));
    int inner = sz - dp(4);

    // Round icon: the chosen image cropped to a circle, or a plain colored circle
    ImageView iconView = new ImageView(this);
    Bitmap bmp = Bitmap.createBitmap(inner, inner, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Decodes only when there is no cached bitmap or the path changed. A missing file, an empty
    // path or a failed decode leaves null, which draws the plain pink circle.
    if (iconBitmap == null || !iconPath.equals(iconBitmapPath)) {
      iconBitmap = null;
      try {
        if (iconPath.length() > 0 && new File(iconPath).exists()) {
          iconBitmap = BitmapFactory.decodeFile(iconPath);
          iconBitmapPath = iconPath;
        }
      } catch (Exception e) { iconBitmap = null; }
    }
    if (iconBitmap == null) {
      paint.setColor(Color.rgb(239, 97, 188));
      float r = inner / 2f;
      canvas.drawCircle(r, r, r, paint);
    } else {
      float size = inner;
      // Uses a center-crop scale: the larger ratio makes the shorter side fill the circle. A
      // 200×100 image with inner 124 gets scale max(0.62, 1.24) = 1.24, becoming 248×124, and is
      // shifted by (124−248)/2 = −62 on x.
      float scale = Math.max(size / iconBitmap.getWidth(), size / iconBitmap.getHeight());
      BitmapShader shader = new BitmapShader(iconBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      Matrix matrix = new Matrix();
      matrix.setScale(scale, scale);
      matrix.postTranslate((size - iconBitmap.getWidth() * scale) / 2f, (size - iconBitmap.getHeight() * scale) / 2f);
      shader.setLocalMatrix(matrix);
      paint.setShader(shader);
      float r = size / 2f;
      canvas.drawCircle(r, r, r, paint);
    }
    iconView.setImageBitmap(bmp);
    layout.addView(iconView, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));

    // Countdown overlay
    TextView cd = new TextView(this);
    cd.setGravity(Gravity.CENTER);
    cd.setTextColor(Color.WHITE);
    cd.setTypeface(Typeface.DEFAULT_BOLD);
    // setTextSize takes sp, so a 64dp bubble gets 25.6sp digits.
    cd.setTextSize(bubbleSize * 0.4f);
    GradientDrawable cdBg = new GradientDrawable();
    cdBg.setShape(GradientDrawable.OVAL);
    cdBg.setColor(Color.argb(179, 0, 0, 0));
    cd.setBackground(cdBg);
    cd.setVisibility(View.GONE);
    layout.addView(cd, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
    countdownText = cd;

    // Small pause badge in the bottom corner
    ImageView pause = new ImageView(this);
    GradientDrawable pauseBg = new GradientDrawable();
    pauseBg.setShape(GradientDrawable.OVAL);
    pauseBg.setColor(Color.rgb(239, 97, 188));
    pause.setBackground(pauseBg);
    pause.setPadding(dp(3), dp(3), dp(3), dp(3));
    pause.setImageDrawable(tintedDrawable(R.drawable.sfb_pause, Color.WHITE));
    pause.setVisibility(View.GONE);
    // The badge is a third of the bubble but never smaller than 18dp.
    int badge = Math.max(dp(18), sz / 3);
    layout.addView(pause, new FrameLayout.LayoutParams(badge, badge, Gravity.BOTTOM | Gravity.END));
    pauseIcon = pause;

    // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL lets touches
    // outside this small window reach it. The overlay type needs the display-over-apps permission,
    // or addView throws.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(sz, sz,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.START;
    int screenW = screenSize()[0];
    // x is measured from the left edge, leaving a 4dp margin on either side.
    params.x = "l".equals(side) ? dp(4) : screenW - sz - dp(4);
    // With no saved Y, the bubble starts a third of the way down the screen; clampY keeps any
    // value inside the margins.
    params.y = clampY(savedY < 0 ? screenSize()[1] / 3 : savedY, sz);
    layout.setAlpha(opacity / 100f);
    layout.setOnTouchListener(new BubbleTouchListener(this));
    wm.addView(layout, params);
    bubbleView = layout;
    bubbleLp = params;
    // Sets badge and countdown visibility for the current state, which also decides between
    // revealing the bubble and scheduling the hide.
    updateViews();
    scheduleHide();
  }

  // ── List panel ────────────────────────────────────────────────────

  // Opens the list panel in place of the bubble, at the bubble's side and Y.
  public final void showList() {
    // Y must be read before removeBubble nulls bubbleLp. The bubble must be showing when this is
    // called.
    int y = bubbleLp.y;
    removeBubble();
    android.widget.LinearLayout panel = new android.widget.LinearLayout(this);
    panel.setOrientation(android.widget.LinearLayout.VERTICAL);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.WHITE);
    bg.setCornerRadius(dp(12));
    panel.setBackground(bg);
    panel.setElevation(dp(6));
    panel.setPadding(dp(8), 0, dp(8), dp(8));

    android.widget.LinearLayout header = new android.widget.LinearLayout(this);
    header.setGravity(Gravity.END);
    ImageView close = iconButton(R.drawable.sfb_close);
    close.setOnClickListener(new CloseListListener(this));
    header.addView(close);
    panel.addView(header);

    android.widget.ScrollView scroll = new android.widget.ScrollView(this);
    android.widget.LinearLayout container = new android.widget.LinearLayout(this);
    container.setOrientation(android.widget.LinearLayout.VERTICAL);
    scroll.addView(container);
    // The scroll area gets a fixed height; refreshList recomputes it whenever the rows change.
    panel.addView(scroll, new android.widget.LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, computeListHeight()));

    // The panel is 300dp wide, but never wider than the screen minus 8dp.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        Math.min(dp(300), screenSize()[0] - dp(8)), ViewGroup.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    // With END gravity, x counts from the right edge, so dp(4) gives a 4dp margin on either side.
    params.gravity = Gravity.TOP | ("l".equals(side) ? Gravity.START : Gravity.END);
    params.x = dp(4);
    params.y = y;
    wm.addView(panel, params);
    listPanel = panel; listLp = params; listScroll = scroll; listContainer = container;
    refreshList();
  }

  // Closes the list panel and brings the bubble back.
  public final void closeList() {
    if (listPanel != null) { try { wm.removeView(listPanel); } catch (Exception ignored) {} }
    listPanel = null; listLp = null; listContainer = null; listScroll = null;
    // The bubble comes back at savedY, not at the list panel's Y.
    addBubble();
  }

  // Snaps the bubble to the nearer screen edge, clamps and persists its Y,
  // and animates it there.
  public static void snapToEdge(BubbleService service) {
    FrameLayout bubbleView = service.bubbleView;
    WindowManager.LayoutParams bubbleLp = service.bubbleLp;
    if (bubbleView == null || bubbleLp == null) return;
    final int sz = service.dp(service.bubbleSize);
    // Picks the side by comparing the bubble's center with the screen's midpoint. At density 2 on
    // a 1080px screen with sz 128 and x 500, the center 564 is past 540, so the side is "r" and
    // targetX is 1080−128−8 = 944.
    service.side = ((bubbleLp.x + sz / 2) < service.screenSize()[0] / 2) ? "l" : "r";
    final int screenW = service.screenSize()[0];
    final int targetX = "l".equals(service.side) ? service.dp(4) : screenW - sz - service.dp(4);
    // Y is clamped and saved before the animation starts, so a later rebuild or restart uses the
    // same spot.
    bubbleLp.y = service.clampY(bubbleLp.y, sz);
    service.savedY = bubbleLp.y;
    service.getSharedPreferences("sfbubble", MODE_PRIVATE).edit().putInt("y", bubbleLp.y).apply();
    // Animates only X, from its current value to targetX over 180 ms. Each frame goes to
    // SnapAnimatorListener with the same params and view.
    android.animation.ValueAnimator a = android.animation.ValueAnimator.ofInt(bubbleLp.x, targetX);
    a.setDuration(180);
    a.addUpdateListener(new SnapAnimatorListener(service, bubbleLp, bubbleView));
    a.start();
  }

  // Keeps a Y inside a margin from the top and the bottom of the screen.
  public final int clampY(int y, int bubbleH) {
    int sh = screenSize()[1];
    // The lower limit leaves room for the bubble plus 80dp, but never drops below the 40dp top
    // margin. At density 2 with a 2000px screen and a 128px bubble, the limit is 1712: y 1900
    // becomes 1712 and y 10 becomes 80.
    int reserve = Math.max(dp(40), sh - bubbleH - dp(80));
    return Math.max(dp(40), Math.min(y, reserve));
  }

  public final ImageView iconButton(int res) {
    // Builds a padded icon with a dark tint, used for the list header's close button.
    ImageView v = new ImageView(this);
    v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    v.setPadding(dp(8), dp(8), dp(8), dp(8));
    v.setImageDrawable(tintedDrawable(res, Color.rgb(34, 34, 34)));
    return v;
  }

  public final void refreshList() {
    // Does nothing unless the list is open. Rows are rebuilt from scratch on every call, so all
    // row state must live in the service fields.
    if (listPanel == null || listContainer == null) return;
    listContainer.removeAllViews();

    if (items.isEmpty()) {
      // Empty state
      TextView t = new TextView(this);
      t.setText("No audio yet.\nOpen BelvoTro > Floating Bubble to add audio.");
      t.setTextColor(Color.rgb(110, 110, 120));
      t.setTextSize(13);
      t.setPadding(dp(4), dp(12), dp(4), dp(12));
      listContainer.addView(t, new android.widget.LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    } else {
      for (int i = 0; i < items.size(); i++) {
        final AudioItem a = items.get(i);
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(4), 0, dp(4), 0);

        boolean isCurrent = a.id == currentId;

        // Row number and name
        TextView left = new TextView(this);
        // The shown numbers count from 1 in list order and do not depend on item ids.
        left.setText((i + 1) + ". " + a.name);
        left.setSingleLine(true);
        left.setEllipsize(TextUtils.TruncateAt.END);
        left.setTextSize(15);
        left.setTextColor(isCurrent ? Color.rgb(245, 166, 35) : Color.rgb(34, 34, 34));
        if (isCurrent) left.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(left, new android.widget.LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Countdown badge, or a pause icon while this item plays
        if (countdownId == a.id) {
          TextView cd = new TextView(this);
          cd.setText(String.valueOf(countdown));
          cd.setGravity(Gravity.CENTER);
          cd.setTextSize(13);
          cd.setTextColor(Color.rgb(239, 97, 188));
          GradientDrawable gd = new GradientDrawable();
          gd.setShape(GradientDrawable.OVAL);
          gd.setStroke(dp(2), Color.rgb(239, 97, 188));
          cd.setBackground(gd);
          row.addView(cd, new android.widget.LinearLayout.LayoutParams(dp(26), dp(26)));
        } else if (a.id == playingId) {
          boolean playing = false;
          try { playing = (player != null && player.isPlaying()); } catch (Exception ignored) {}
          if (playing) {
            ImageView pi = new ImageView(this);
            pi.setImageDrawable(tintedDrawable(R.drawable.sfb_pause, Color.rgb(245, 166, 35)));
            row.addView(pi, new android.widget.LinearLayout.LayoutParams(dp(24), dp(24)));
          }
        }

        row.setOnClickListener(new ItemClickListener(this, a));
        listContainer.addView(row, new android.widget.LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
      }

    }

    // Resize the scroll view to fit the rows, then re-apply the panel layout
    if (listScroll != null) {
      ViewGroup.LayoutParams slp = listScroll.getLayoutParams();
      slp.height = computeListHeight();
      listScroll.setLayoutParams(slp);
    }
    // Re-applies the window layout so the panel resizes to the new scroll height; a failure is
    // ignored.
    try { wm.updateViewLayout(listPanel, listLp); } catch (Exception ignored) {}
  }

  // ── Update views ──────────────────────────────────────────────────

  public final void updateViews() {
    // Called after every state change to sync both overlays. The bubble stays fully visible while
    // audio plays or a countdown runs; otherwise the hide timer starts.
    boolean playing = false;
    try { playing = player != null && player.isPlaying(); } catch (Exception ignored) {}
    if (pauseIcon != null) pauseIcon.setVisibility(playing ? View.VISIBLE : View.GONE);
    if (countdownText != null) {
      if (countdownId != -1) { countdownText.setText(String.valueOf(countdown)); countdownText.setVisibility(View.VISIBLE); }
      else countdownText.setVisibility(View.GONE);
    }
    if (listPanel != null) refreshList();
    if (playing || countdownId != -1) {
      revealBubble();
    } else {
      scheduleHide();
    }
  }

  // ── Config change ─────────────────────────────────────────────────

  @Override public final void onConfigurationChanged(Configuration c) {
    // A screen-size change shifts side and margin positions. An open list is closed and the bubble
    // is re-added, and a shown bubble is rebuilt against the new bounds.
    super.onConfigurationChanged(c);
    try {
      if (listPanel != null) {
        // Remove webview panel if open
        if (panelLayout != null) { try { wm.removeView(panelLayout); } catch (Exception ignored) {} }
        if (panelWebView != null) { try { panelWebView.destroy(); } catch (Exception ignored) {} }
        panelLayout = null; panelWebView = null;
        // Remove native panel and recreate bubble
        if (listPanel != null) { try { wm.removeView(listPanel); } catch (Exception ignored) {} }
        listPanel = null; listLp = null; listContainer = null; listScroll = null;
        try { addBubble(); } catch (Exception e) { stopSelf(); }
      } else if (bubbleView != null) {
        if (listPanel != null) refreshList();
        else { removeBubble(); addBubble(); }
      }
    } catch (Exception ignored) {}
  }

  public final void releasePlayer() {
    // stop and release sit in separate try blocks, so a stop that throws, for example on an
    // unprepared player, still leads to release.
    if (player != null) { try { player.stop(); } catch (Exception ignored) {} try { player.release(); } catch (Exception ignored) {} }
    player = null; playingId = -1;
  }

  /**
   * Converts dp to pixels, rounded to nearest; 3dp at density 1.5 gives 4.5 + 0.5, which is 5px.
   */
  public final int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
  public final int[] screenSize() {
    // Use the full physical display bounds on Android 11+ so the edge/side
    // snap spans to the actual screen edge (not the inset-reduced app window).
    // We only need width/height, so the display cutout/inset offsets are
    // irrelevant here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        android.graphics.Rect r = wm.getCurrentWindowMetrics().getBounds();
        return new int[]{ r.width(), r.height() };
      } catch (Exception ignored) {}
    }
    // On older versions, or if the window-metrics call fails, the display metrics give the size.
    DisplayMetrics m = getResources().getDisplayMetrics();
    return new int[]{m.widthPixels, m.heightPixels};
  }
  public final Drawable tintedDrawable(int res, int color) {
    // mutate gives this drawable its own state, so the tint does not change other drawables loaded
    // from the same resource.
    Drawable d = getResources().getDrawable(res, null).mutate();
    d.setTint(color); return d;
  }

  @Override public final void onDestroy() {
    isRunning = false;
    // Drops pending countdown and hide runnables before the views go away, so neither runs against
    // a stopped service.
    handler.removeCallbacksAndMessages(null);
    releasePlayer(); removeBubble();
    if (panelLayout != null) { try { wm.removeView(panelLayout); } catch (Exception ignored) {} }
    if (panelWebView != null) { try { panelWebView.destroy(); } catch (Exception ignored) {} }
    panelLayout = null; panelWebView = null;
    if (listPanel != null) { try { wm.removeView(listPanel); } catch (Exception ignored) {} }
    listPanel = null; listLp = null; listContainer = null; listScroll = null;
    super.onDestroy();
  }

  public final void toast(final String m) {
    // Uses the application context; any failure to show the toast is swallowed.
    try { Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
  }
}
