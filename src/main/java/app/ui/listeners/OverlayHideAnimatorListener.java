package app.ui.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;

import app.call.audio.AppController;

public
class OverlayHideAnimatorListener
  extends AnimatorListenerAdapter
{
  public final BaseVideoActivity owner;

  public OverlayHideAnimatorListener(BaseVideoActivity owner)
  {
    super();
    this.owner = owner;
  }

  /**
   * Hides the controls only once the animation ends, so it plays out visibly. The flag is cleared
   * together with GONE so the two stay in step.
   */
  @Override
  public
  void onAnimationEnd(Animator animation)
  {
    super.onAnimationEnd(animation);

    if (AppController.DEBUG)
      Log.d("ADLOG", "hideOverlay: onAnimationEnd");

    owner.bottomControls.setVisibility(View.GONE);
    owner.bottomControlsShown = false;
  }
}
