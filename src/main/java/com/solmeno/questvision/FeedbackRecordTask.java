/*
 * Captures one feedback review when it is built, including the frame and the keep-image flag read
 * at that moment, so that run can later hand them unchanged to writeFeedback on whatever executor
 * it is submitted to.
 */
package com.solmeno.questvision;

import android.graphics.Bitmap;

/**
 * Runnable that defers recordFeedback's write, writeFeedback, with the detection, the two strings,
 * the bitmap, the two ints and the flag.
 */
public final class FeedbackRecordTask implements Runnable {
    public final MlKitEngineActivity activity;
    public final DetectionItem item;
    public final String action;
    public final String correctedLabel;
    public final Bitmap frame;
    public final int width;
    public final int height;
    public final boolean includeImage;

    public FeedbackRecordTask(MlKitEngineActivity activity, DetectionItem item, String action, String correctedLabel, Bitmap frame, int width, int height, boolean includeImage) {
        this.activity = activity;
        this.item = item;
        this.action = action;
        this.correctedLabel = correctedLabel;
        this.frame = frame;
        this.width = width;
        this.height = height;
        this.includeImage = includeImage;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // width and height travel separately from frame, so they still hold values when frame is
        // null.
        this.activity.writeFeedback(this.item, this.action, this.correctedLabel, this.frame, this.width, this.height, this.includeImage);
    }
}
