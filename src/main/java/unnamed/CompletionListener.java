package unnamed;

import android.media.MediaPlayer;

import xyz.belvotro.belvotro_web.BubbleService;

// Drops the player at the end of the file, which clears the pause badge.
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
  private final BubbleService service;

  public CompletionListener(BubbleService service) {
    this.service = service;
  }

  @Override public void onCompletion(MediaPlayer mp) {
    service.releasePlayer();
    service.updateViews();
  }
}
