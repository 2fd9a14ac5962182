/*
 * Called when asynchronous preparation finishes: starts the player, then refreshes the views so
 * they show it as playing.
 */
package unnamed;

import android.media.MediaPlayer;

import xyz.belvotro.belvotro_web.BubbleService;

// Starts playback once the player is prepared.
public final class PreparedListener implements MediaPlayer.OnPreparedListener {
  private final BubbleService service;

  public PreparedListener(BubbleService service) {
    this.service = service;
  }

  @Override public void onPrepared(MediaPlayer mp) {
    mp.start();
    service.updateViews();
  }
}
