/*
 * Stand-in for the Unity engine's player view, which no registry here serves. It renders no game:
 * it is a plain view group that keeps what the activity hands it, so that a run can see it.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public boolean running;
    public boolean paused;
    public boolean destroyed;
    public boolean windowFocused;
    public int lowMemoryCalls;
    public InputEvent lastEvent;
    public Configuration lastConfiguration;

    public UnityPlayer(Context context) {
        super(context);
    }

    public boolean injectEvent(InputEvent event) {
        lastEvent = event;
        return true;
    }

    public void configurationChanged(Configuration newConfig) {
        lastConfiguration = newConfig;
    }

    public void windowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void lowMemory() {
        lowMemoryCalls++;
    }

    public void destroy() {
        destroyed = true;
    }
}
