package com.evsafen.ui.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Creating a loader starts it: load() runs on a background thread, then complete() on the main
 * thread. The start is posted to the main Looper, so that a subclass has initialised its own
 * fields before load() runs.
 */
public abstract class JieLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public JieLoader() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        load();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                complete();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    public abstract void load();

    public abstract void complete();
}
