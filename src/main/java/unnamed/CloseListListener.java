package unnamed;

import android.view.View;

import xyz.belvotro.belvotro_web.BubbleService;

// The list panel's close button: the list goes and the bubble comes back.
public final class CloseListListener implements View.OnClickListener {
  private final BubbleService service;

  public CloseListListener(BubbleService service) {
    this.service = service;
  }

  @Override public void onClick(View v) {
    service.closeList();
  }
}
