/*
 * Releases the failed player, shows a toast, then refreshes the views, so the views are redrawn
 * only after the player is gone.
 */
package unnamed;

import android.media.MediaPlayer;

import xyz.belvotro.belvotro_web.BubbleService;

// Drops a player that fails and tells the user.
public final class ErrorListener implements MediaPlayer.OnErrorListener {
  private final BubbleService service;

  public ErrorListener(BubbleService service) {
    this.service = service;
  }

  @Override public boolean onError(MediaPlayer mp, int what, int extra) {
    service.releasePlayer();
    service.toast("Cannot play this audio");
    service.updateViews();
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener.
    return true;
  }
}
