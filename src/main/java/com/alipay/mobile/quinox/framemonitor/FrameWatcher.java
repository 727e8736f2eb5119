package com.alipay.mobile.quinox.framemonitor;

import android.view.Choreographer;

import com.alipay.mobile.quinox.utils.TraceLogger;

/**
 * Watches the frames the main thread draws. Every frame re-posts the callback, so the gap between
 * two frame times tells how many frames were dropped in between. Use it on the main thread only.
 */
public final class FrameWatcher implements Choreographer.FrameCallback {
    private static final String TAG = "FrameWatcher";
    /** One frame at 60 fps. */
    private static final long FRAME_INTERVAL_NANOS = 1000000000L / 60;
    /** Fewer dropped frames than this in one gap are not logged. */
    private static final long DROPPED_FRAMES_THRESHOLD = 3;

    private boolean running = false;
    private long lastFrameTimeNanos = 0;

    public void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        // Zero means no earlier frame. The first frame after start only records its time.
        this.lastFrameTimeNanos = 0;
        Choreographer.getInstance().postFrameCallback(this);
        TraceLogger.d(TAG, "start");
    }

    public void stop() {
        if (!this.running) {
            return;
        }
        this.running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        TraceLogger.d(TAG, "stop");
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // A frame already posted when stop ran does nothing and is not re-posted.
        if (!this.running) {
            return;
        }
        if (this.lastFrameTimeNanos != 0) {
            long gapNanos = frameTimeNanos - this.lastFrameTimeNanos;
            // One interval is 16666666 ns. A 100 ms gap gives 100000000 / 16666666 = 6, minus the
            // frame itself = 5 dropped, which is logged. A 50 ms gap gives 2, which is not.
            long dropped = gapNanos / FRAME_INTERVAL_NANOS - 1;
            if (dropped >= DROPPED_FRAMES_THRESHOLD) {
                TraceLogger.w(TAG, "dropped " + dropped + " frames in " + (gapNanos / 1000000) + "ms");
            }
        }
        this.lastFrameTimeNanos = frameTimeNanos;
        // A frame callback fires once, so it is posted again for every frame.
        Choreographer.getInstance().postFrameCallback(this);
    }
}
