/*
 * Robolectric tests of the bubble service. Each test starts the service with a JSON cfg extra,
 * then drives it with touch events, main-looper time and further start commands. It then checks
 * the overlay windows, the layout params, the alpha, the player state and the toasts. The shadow
 * media player plays registered files for their set length, and idling the main looper runs the
 * posted countdown ticks, fades, snaps and completions.
 */
package xyz.belvotro.belvotro_web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleServiceTest {
  /**
   * Kept so a test can send more start commands with a new intent, or destroy the service.
   */
  private ServiceController<BubbleService> controller;
  private BubbleService service;

  // An audio file that Robolectric's player plays for 3 s, or fails as the given info says.
  private static String audio(String name, ShadowMediaPlayer.MediaInfo info) throws Exception {
    File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    // The file only has to exist; the shadow player looks up the MediaInfo registered for its path
    // rather than reading its bytes.
    f.createNewFile();
    if (info != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), info);
    return f.getPath();
  }

  /**
   * Builds a cfg with the given settings fragment, current item 1 and two items, ids 1 and 2 named
   * One and Two. The paths are pasted in unescaped, so they must hold no quotes or backslashes.
   */
  private static String cfg(String settings, String path1, String path2) {
    return "{\"settings\":{" + settings + "},\"cur\":1,\"items\":["
        + "{\"id\":1,\"name\":\"One\",\"path\":\"" + path1 + "\"},"
        + "{\"id\":2,\"name\":\"Two\",\"path\":\"" + path2 + "\"}]}";
  }

  private String cfg(String settings) throws Exception {
    // MediaInfo(3000, 0) gives each file a 3000 ms duration and no preparation delay.
    return cfg(settings, audio("one.mp3", new ShadowMediaPlayer.MediaInfo(3000, 0)),
        audio("two.mp3", new ShadowMediaPlayer.MediaInfo(3000, 0)));
  }

  private void start(String cfg) {
    // create runs onCreate, then startCommand delivers the intent with flags 0 and start id 1, and
    // that is when the cfg is applied.
    controller = Robolectric.buildService(BubbleService.class, new Intent().putExtra("cfg", cfg)).create();
    service = controller.startCommand(0, 1).get();
  }

  private List<View> overlays() {
    // The shadow window manager keeps the views currently added as overlays, so this list is what
    // the screen shows.
    return ((ShadowWindowManagerImpl) Shadow.extract(service.wm)).getViews();
  }

  private static void event(View v, int action, int x, int y) {
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  /**
   * A down and an up at the same point, with no move in between, so the listener takes it as a
   * tap, not a drag.
   */
  private void tap() {
    View bubble = service.bubbleView;
    event(bubble, MotionEvent.ACTION_DOWN, 50, 50);
    event(bubble, MotionEvent.ACTION_UP, 50, 50);
  }

  private static void idle(long ms) {
    // Advances the paused main looper's clock by ms and runs everything that comes due within that
    // span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private int iconCenterColor() {
    Bitmap b = ((BitmapDrawable) ((ImageView) service.bubbleView.getChildAt(0)).getDrawable()).getBitmap();
    return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
  }

  private boolean paused() {
    // The pause icon is visible only while audio plays, so this is true both after a pause and
    // when there is no player at all.
    return service.pauseIcon.getVisibility() != View.VISIBLE;
  }

  @Test public void startShowsTheClampedBubbleAndStopRemovesIt() throws Exception {
    // Size 200 and opacity 5 lie out of range and are clamped to a width of 110 dp and an alpha of
    // 0.2. With side r, x is the screen width minus that width and a 4 dp margin.
    start(cfg("\"size\":200,\"op\":5,\"side\":\"r\""));
    assertEquals(1, overlays().size());
    assertEquals(service.dp(110), service.bubbleLp.width);
    assertEquals(service.screenSize()[0] - service.dp(114), service.bubbleLp.x);
    assertEquals(0.2f, service.bubbleView.getAlpha(), 0.001f);
    // With no icon in the cfg, the bubble draws its built-in icon, whose center pixel has this
    // color.
    assertEquals(Color.rgb(239, 97, 188), iconCenterColor());

    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals("belvotro_bubble", n.getChannelId());
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("Stop", n.actions[0].title);
    // Replays the Stop action's saved intent as a second start command, which makes the service
    // stop itself; destroying it must then leave no overlay.
    controller.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
    controller.destroy();
    assertTrue(overlays().isEmpty());
  }

  @Test public void newCfgRebuildsTheBubbleWithItsSettingsAndIcon() throws Exception {
    start(cfg("\"size\":64,\"side\":\"r\""));
    View old = service.bubbleView;
    File icon = new File(service.getFilesDir(), "icon.png");
    try (FileOutputStream out = new FileOutputStream(icon)) {
      // A solid blue 40 by 20 PNG, so its center pixel stays blue however the icon is scaled.
      Bitmap blue = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
      blue.eraseColor(Color.BLUE);
      blue.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    controller.withIntent(new Intent().putExtra("cfg",
        "{\"settings\":{\"size\":10,\"op\":60,\"side\":\"l\"},\"icon\":\"" + icon + "\"}")).startCommand(0, 2);
    assertEquals(1, overlays().size());
    // The new cfg replaces the bubble view rather than updating it, yet still only one overlay
    // remains.
    assertNotSame(old, service.bubbleView);
    assertEquals(service.dp(36), service.bubbleLp.width);
    assertEquals(service.dp(4), service.bubbleLp.x);
    assertEquals(0.6f, service.bubbleView.getAlpha(), 0.001f);
    assertEquals(Color.BLUE, iconCenterColor());
    // Without "items" and "cur" the list and the current item stay.
    assertEquals(2, service.items.size());
    assertEquals(1, service.currentId);
  }

  @Test public void malformedCfgShowsTheDefaultBubble() {
    // The truncated JSON cannot be parsed, but the bubble still appears with its defaults: 64 dp
    // wide, 4 dp from the left edge, fully opaque.
    start("{\"items\": [");
    assertEquals(1, overlays().size());
    assertEquals(service.dp(64), service.bubbleLp.width);
    assertEquals(service.dp(4), service.bubbleLp.x);
    assertEquals(1f, service.bubbleView.getAlpha(), 0.001f);
  }

  @Test public void tapCountsDownThenPlaysPausesAndEnds() throws Exception {
    // With a 2 s delay and tap action p, a tap shows 2, which ticks to 1 after 1000 ms. The
    // countdown hides and playback starts after about 2000 ms.
    start(cfg("\"delay\":2,\"tap\":\"p\""));
    tap();
    assertEquals(View.VISIBLE, service.countdownText.getVisibility());
    assertEquals("2", service.countdownText.getText().toString());
    idle(1000);
    assertEquals("1", service.countdownText.getText().toString());
    idle(1100);
    assertEquals(View.GONE, service.countdownText.getVisibility());
    assertTrue(service.player.isPlaying());
    assertFalse(paused());
    // The next two taps toggle the same item, first pausing it and then resuming it.
    tap();
    assertTrue(paused());
    tap();
    assertFalse(paused());
    // 3500 ms later the 3000 ms file has ended, and the completion listener has released the
    // player.
    idle(3500);
    assertNull(service.player);
    assertTrue(paused());
  }

  @Test public void tapFailuresAreToldAndCancelled() throws Exception {
    ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
    failing.scheduleErrorAtOffset(500, 1, 0);
    // The first item's file raises an error 500 ms into playback, and the second item's path has
    // no file.
    start(cfg("\"delay\":2", audio("fails.mp3", failing), "/nowhere.mp3"));
    tap();
    // A second tap during the countdown cancels it, so 3000 ms of idling starts no player.
    tap();
    idle(3000);
    assertNull("a tap during the countdown cancels it", service.player);
    assertEquals(View.GONE, service.countdownText.getVisibility());

    // With no delay the next tap plays at once, and the error scheduled at 500 ms reaches the
    // error listener.
    service.delaySeconds = 0;
    tap();
    idle(1000);
    assertEquals("Cannot play this audio", ShadowToast.getTextOfLatestToast());
    assertNull(service.player);

    // Item 2's missing file gives a different toast from a playback error.
    service.toggleItem(2);
    assertEquals("Audio file not found", ShadowToast.getTextOfLatestToast());
  }

  @Test public void dragFollowsTheFingerThenSnapsAndKeepsY() throws Exception {
    start(cfg("\"side\":\"l\""));
    View bubble = service.bubbleView;
    int x = service.bubbleLp.x, y = service.bubbleLp.y;
    event(bubble, MotionEvent.ACTION_DOWN, 10, 500);
    // A move of 200 right and 20 up passes the touch slop, and the layout params shift by the same
    // amounts.
    event(bubble, MotionEvent.ACTION_MOVE, 210, 480);
    assertEquals(x + 200, service.bubbleLp.x);
    assertEquals(y - 20, service.bubbleLp.y);
    // Dragging up to raw y 0 would put the bubble above the screen. On release it snaps to the
    // right edge and its y is raised to 40 dp.
    event(bubble, MotionEvent.ACTION_MOVE, 210, 0);
    event(bubble, MotionEvent.ACTION_UP, 210, 0);
    // 500 ms lets the snap animation finish, since it moves x frame by frame.
    idle(500);
    assertEquals("r", service.side);
    assertEquals(service.screenSize()[0] - service.dp(68), service.bubbleLp.x);
    assertEquals(service.dp(40), service.bubbleLp.y);
    // The snapped y is stored under y in the sfbubble preferences, and the restart below reads it
    // back.
    assertEquals(service.dp(40), service.getSharedPreferences("sfbubble", 0).getInt("y", -1));
    // A drag neither plays anything nor starts a countdown.
    assertTrue(service.player == null && service.countdownId == -1);

    controller.destroy();
    start(cfg(""));
    assertEquals(service.dp(40), service.bubbleLp.y);
  }

  @Test public void listOpensInPlaceOfTheBubbleAndPlaysARow() throws Exception {
    // With tap action l and no delay, a tap replaces the bubble with the list panel as the only
    // overlay.
    start(cfg("\"tap\":\"l\",\"delay\":0"));
    tap();
    assertNull(service.bubbleView);
    assertEquals(List.of(service.listPanel), overlays());
    ViewGroup rows = service.listContainer;
    assertEquals(2, rows.getChildCount());
    TextView first = (TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
    assertEquals("1. One", first.getText().toString());
    // Each row reads as number, dot and name, and the current item, id 1, gets this highlight
    // color.
    assertEquals(Color.rgb(245, 166, 35), first.getCurrentTextColor());
    assertEquals("2. Two", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());

    // Clicking row two plays item 2 at once; afterwards that row holds two children.
    rows.getChildAt(1).performClick();
    idle(100);
    assertTrue(service.player.isPlaying());
    assertEquals(2, ((ViewGroup) service.listContainer.getChildAt(1)).getChildCount());

    // A new cfg while the list is open refreshes it.
    controller.withIntent(new Intent().putExtra("cfg", "{\"items\":[]}")).startCommand(0, 2);
    // An empty items array leaves a single text row in place of item rows.
    assertTrue(((TextView) service.listContainer.getChildAt(0)).getText().toString().startsWith("No audio yet."));

    ((ViewGroup) service.listPanel.getChildAt(0)).getChildAt(0).performClick();
    assertNull(service.listPanel);
    assertEquals(List.of(service.bubbleView), overlays());
  }

  @Test public void autoHideFadesTheBubbleUntilTouched() throws Exception {
    // At 4900 ms the alpha is still 1. Within the next second the 400 ms fade to 40% of full
    // opacity has taken it below 0.5.
    start(cfg("\"auto\":true"));
    idle(4900);
    assertEquals(1f, service.bubbleView.getAlpha(), 0.001f);
    idle(1000);
    assertTrue(service.bubbleView.getAlpha() < 0.5f);
    // Touch down calls revealBubble, which restores full opacity at once.
    event(service.bubbleView, MotionEvent.ACTION_DOWN, 50, 50);
    assertEquals(1f, service.bubbleView.getAlpha(), 0.001f);
  }

  @Test public void rotationRebuildsTheBubbleAndClosesTheList() throws Exception {
    // A configuration change swaps in a new bubble view, and if the list is open it closes the
    // list and shows the bubble instead.
    start(cfg("\"tap\":\"l\""));
    View old = service.bubbleView;
    service.onConfigurationChanged(new Configuration());
    assertNotSame(old, service.bubbleView);
    assertEquals(List.of(service.bubbleView), overlays());
    tap();
    service.onConfigurationChanged(new Configuration());
    assertNull(service.listPanel);
    assertEquals(List.of(service.bubbleView), overlays());
  }
}
