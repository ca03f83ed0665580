// Stand-in for ExoPlayer 2, written for this app's local runs and tests (not the real library).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * A FrameLayout that keeps the player and a shown/hidden controller state. The controller starts
 * hidden; once shown it hides itself after the show timeout (5000 ms by default; 0 or less keeps
 * it shown). The visibility listener hears View.VISIBLE / View.GONE on each change.
 */
public class SimpleExoPlayerView extends FrameLayout
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideAction = new Runnable()
    {
        @Override
        public void run()
        {
            hideController();
        }
    };
    private SimpleExoPlayer player;
    private PlaybackControlView.VisibilityListener visibilityListener;
    private boolean controllerVisible;
    private int controllerShowTimeoutMs = 5000;

    public SimpleExoPlayerView(Context context)
    {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player)
    {
        this.player = player;
    }

    public void showController()
    {
        if (!controllerVisible)
        {
            controllerVisible = true;
            notifyVisibility(View.VISIBLE);
        }
        scheduleHide();
    }

    public void hideController()
    {
        handler.removeCallbacks(hideAction);
        if (controllerVisible)
        {
            controllerVisible = false;
            notifyVisibility(View.GONE);
        }
    }

    public int getControllerShowTimeoutMs()
    {
        return controllerShowTimeoutMs;
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs)
    {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
        scheduleHide();
    }

    public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener)
    {
        this.visibilityListener = listener;
    }

    private void scheduleHide()
    {
        handler.removeCallbacks(hideAction);
        if (controllerVisible && controllerShowTimeoutMs > 0)
            handler.postDelayed(hideAction, controllerShowTimeoutMs);
    }

    private void notifyVisibility(int visibility)
    {
        if (visibilityListener != null)
            visibilityListener.onVisibilityChange(visibility);
    }
}
