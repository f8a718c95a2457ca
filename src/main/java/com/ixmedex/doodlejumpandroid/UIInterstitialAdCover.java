/*
 * Puts a transparent, focus-taking layer over the whole activity that swallows every touch and key
 * event for 1200 ms and then removes itself. The constructor adds the layer and schedules run
 * through a Handler. If setup throws, the layer is taken off right away.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class UIInterstitialAdCover extends RelativeLayout implements Runnable {
    public UIInterstitialAdCover(Activity activity) {
        super(activity);

        try {
            setBackgroundColor(Color.TRANSPARENT);

            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();

            activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            // The Handler is bound to the constructing thread's Looper, so run is called on that
            // thread.
            Handler h = new Handler();
            h.postDelayed(this, 1200);

        } catch (Exception e) {
            removeViewFromParent();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Always reports the touch as handled so it never reaches views underneath.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        // Returning true also consumes keys such as back while the cover is shown.
        return true;
    }

    /**
     * Does nothing if the view is already detached. Any exception during removal is ignored.
     */
    public void removeViewFromParent() {
        try {
            if (getParent() != null) {
                ViewGroup parent = (ViewGroup) getParent();
                parent.removeView(this);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        removeViewFromParent();
    }
}
