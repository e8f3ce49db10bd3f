/*
 * Base class for a banner view that a subclass supplies through a layout resource, a stub id, a
 * shouldShow check and an onViewInflated hook. show inflates the banner into a ViewStub in the
 * activity. showAnimated inflates it into a given container and, for the DOWN and UP containers,
 * schedules a slide-out animation. The lifecycle methods are empty no-ops for subclasses to
 * override.
 */
package com.stream.alquran;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class BannerAd
{
  ViewActionListener view;
  boolean loaded = false;
  boolean visible = false;

  protected abstract boolean shouldShow();

  /**
   * Returns true only when shouldShow passes, the stub is found, the screen counts as large,
   * inflation gives a view and onViewInflated accepts it. Once the stub is found, any of these
   * failing hides it.
   */
  public boolean show(Activity paramActivity)
  {
    boolean bool;
    if ((shouldShow()) && (paramActivity != null))
    {
      ViewStub localViewStub = (ViewStub) paramActivity.findViewById(getStubId());
      if ((paramActivity != null) && (localViewStub != null))
      {
        if (DisplayUtils.isLargeScreen(paramActivity))
        {
          // 50dp minimum banner height in pixels
          int n = (int) ((paramActivity != null ? paramActivity.getResources().getDisplayMetrics().density : 1.0F)
                  * 50.0F + 0.5F);
          localViewStub.setLayoutResource(getLayoutResource());
          // NO_ID keeps the inflated layout's own id instead of replacing it.
          localViewStub.setInflatedId(View.NO_ID);
          View localView1 = localViewStub.inflate();
          if (localView1 != null)
          {
            // The 50dp minimum height is density times 50 plus 0.5, truncated: density 2.0 gives
            // 100 px, and density 1.5 gives 75 px.
            if (n > 0) {
              localView1.setMinimumHeight(n);
            }
            bool = onViewInflated(paramActivity, localView1);
          }
          else
          {
            bool = false;
          }
        }
        else
        {
          bool = false;
        }
        if (!bool) {
          // Hides the stub so a skipped or failed banner takes no layout space.
          localViewStub.setVisibility(View.GONE);
        }
      }
      else
      {
        bool = false;
      }
    }
    else
    {
      bool = false;
    }
    return bool;
  }

  protected abstract boolean onViewInflated(Activity paramActivity, View paramView);

  /**
   * Returns true whenever a view was inflated and added, even if onViewInflated reports false. It
   * returns false when the activity or container is null, shouldShow fails or inflation gives
   * nothing.
   */
  public boolean showAnimated(Activity paramActivity, ViewGroup paramViewGroup, AdContainer paramAdContainer)
  {
    boolean bool1;
    if ((paramActivity != null) && (paramViewGroup != null))
    {
      bool1 = false;
      LayoutInflater localLayoutInflater = paramActivity.getLayoutInflater();
      int i = getLayoutResource();
      View localView1;
      if ((shouldShow()) && (localLayoutInflater != null))
      {
        // Inflated without a parent, so layout parameters from the layout root are not applied;
        // addView below gives the view the container's defaults.
        localView1 = localLayoutInflater.inflate(i, null);
        if (localView1 != null) {
          onViewInflated(paramActivity, localView1);
        }
      }
      else
      {
        localView1 = null;
      }
      if (localView1 != null)
      {
        paramViewGroup.addView(localView1);
        switch (paramAdContainer)
        {
          // The slide runs only when ConnectionUtils.isOffline is true. After 20 seconds, a 500 ms
          // accelerating translation moves the view by one full height, downwards in this case.
          case DOWN:
            if (ConnectionUtils.isOffline(paramActivity))
            {
              Handler localHandler1 = new Handler();
              // Type 1 is Animation.RELATIVE_TO_SELF, so a Y delta of 1.0 moves the view by its
              // own height; the UP case uses -1.0 instead.
              TranslateAnimation localTranslateAnimation1 = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 1.0F);
              localTranslateAnimation1.setDuration(500L);
              localTranslateAnimation1.setInterpolator(new AccelerateInterpolator(1.0F));
              localTranslateAnimation1.setAnimationListener(new ViewAnimationListener(localView1));
              localHandler1.postDelayed(new AnimationStarter(localView1, localTranslateAnimation1), 20000L);
              return true;
            }
            break;
          case UP:
            if (ConnectionUtils.isOffline(paramActivity))
            {
              Handler localHandler2 = new Handler();
              TranslateAnimation localTranslateAnimation2 = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, -1.0F);
              localTranslateAnimation2.setDuration(500L);
              localTranslateAnimation2.setInterpolator(new AccelerateInterpolator(1.0F));
              localTranslateAnimation2.setAnimationListener(new ViewAnimationListener(localView1));
              localHandler2.postDelayed(new AnimationStarter(localView1, localTranslateAnimation2), 20000L);
            }
            break;
          default:
            break;
        }
        bool1 = true;
      }
    }
    else
    {
      bool1 = false;
    }
    return bool1;
  }

  protected abstract int getLayoutResource();

  protected void onCreate(Activity paramActivity)
  {
  }

  protected void onStart(Activity paramActivity)
  {
  }

  protected void onResume(Activity paramActivity)
  {
  }

  protected void onAttach(Activity paramActivity)
  {
  }

  protected abstract int getStubId();

  protected void onDetach(Activity paramActivity)
  {
  }

  protected void onDestroy(Activity paramActivity)
  {
  }
}
