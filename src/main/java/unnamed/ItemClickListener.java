package unnamed;

import android.view.View;

import xyz.belvotro.belvotro_web.BubbleService;

// A tap on a list row toggles that row's item.
public final class ItemClickListener implements View.OnClickListener {
  private final BubbleService service;
  private final AudioItem item;

  public ItemClickListener(BubbleService service, AudioItem item) {
    this.service = service;
    this.item = item;
  }

  @Override public void onClick(View v) {
    service.toggleItem(item.id);
  }
}
