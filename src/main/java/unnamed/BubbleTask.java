package unnamed;

import xyz.belvotro.belvotro_web.BubbleService;

// Kind 0 is the countdown tick, once a second; kind 1 is the auto-hide fade.
public final class BubbleTask implements Runnable {
  private final BubbleService service;
  private final int kind;

  public BubbleTask(BubbleService service, int kind) {
    this.service = service;
    this.kind = kind;
  }

  @Override public void run() {
    if (kind == 0) {
      if (service.countdownId == -1) return;
      service.countdown--;
      if (service.countdown > 0) {
        service.updateViews();
        service.handler.postDelayed(this, 1000);
        return;
      }
      // At zero the countdown clears and its item plays.
      int id = service.countdownId;
      service.countdownId = -1;
      service.countdown = 0;
      service.playItem(id);
    } else if (service.bubbleView != null) {
      // The bubble dims to 40% of its opacity and stays touchable; revealBubble undoes it.
      service.bubbleView.animate().alpha(service.opacity / 100f * 0.4f).setDuration(400).start();
    }
  }
}
