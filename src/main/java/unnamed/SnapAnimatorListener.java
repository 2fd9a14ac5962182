package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.WindowManager;

import xyz.belvotro.belvotro_web.BubbleService;

// Moves the bubble to each x of the snap animation.
public final class SnapAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
  private final BubbleService service;
  private final WindowManager.LayoutParams lp;
  private final View view;

  public SnapAnimatorListener(BubbleService service, WindowManager.LayoutParams lp, View view) {
    this.service = service;
    this.lp = lp;
    this.view = view;
  }

  @Override public void onAnimationUpdate(ValueAnimator a) {
    lp.x = (Integer) a.getAnimatedValue();
    // The bubble may have been removed while it slides.
    try { service.wm.updateViewLayout(view, lp); } catch (Exception ignored) {}
  }
}
