package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import xyz.belvotro.belvotro_web.BubbleService;

// Drags the bubble past the touch slop and snaps it on release; a release without a drag is a tap.
public final class BubbleTouchListener implements View.OnTouchListener {
  private final BubbleService service;
  private int startX, startY;
  private float downX, downY;
  private boolean dragging;

  public BubbleTouchListener(BubbleService service) {
    this.service = service;
  }

  @Override public boolean onTouch(View v, MotionEvent e) {
    WindowManager.LayoutParams lp = service.bubbleLp;
    if (lp == null) return false;
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        service.revealBubble();
        startX = lp.x; startY = lp.y;
        downX = e.getRawX(); downY = e.getRawY();
        dragging = false;
        return true;
      case MotionEvent.ACTION_MOVE:
        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
        if (Math.hypot(dx, dy) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) dragging = true;
        if (dragging) {
          lp.x = startX + (int) dx;
          lp.y = startY + (int) dy;
          service.wm.updateViewLayout(v, lp);
        }
        return true;
      case MotionEvent.ACTION_UP:
        // toggleItem updates the views and showList fills the list; after a drag the hide timer restarts here.
        if (dragging) { BubbleService.snapToEdge(service); service.updateViews(); }
        else if ("p".equals(service.tapAction)) service.toggleItem(service.currentId);
        else service.showList();
        return true;
      default:
        return false;
    }
  }
}
