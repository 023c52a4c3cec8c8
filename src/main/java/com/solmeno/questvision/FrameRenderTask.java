/*
 * Holds one analysed frame's results, built on the analysis thread, until a Handler runs it on the
 * UI thread. run then passes every captured value to presentFrame, which updates the overlay, the
 * status line and the panel. Each frame builds its own task, so the values shown are those of the
 * frame that created it.
 */
package com.solmeno.questvision;

import java.util.List;

/**
 * Runnable that defers renderFrame's UI step, presentFrame, carrying the pose snapshot, detection
 * and flags captured when it was created.
 */
public final class FrameRenderTask implements Runnable {
    public final MlKitEngineActivity activity;
    public final List<DetectionItem> items;
    public final int width;
    public final int height;
    public final HumanPoseSnapshot pose;
    public final DetectionItem selected;
    public final boolean personMatchesPose;
    public final boolean personEntered;
    public final String status;
    public final List<DetectionItem> ocrItems;

    public FrameRenderTask(MlKitEngineActivity activity, List<DetectionItem> items, int width, int height, HumanPoseSnapshot pose, DetectionItem selected, boolean personMatchesPose, boolean personEntered, String status, List<DetectionItem> ocrItems) {
        this.activity = activity;
        this.items = items;
        this.width = width;
        this.height = height;
        this.pose = pose;
        this.selected = selected;
        this.personMatchesPose = personMatchesPose;
        this.personEntered = personEntered;
        this.status = status;
        this.ocrItems = ocrItems;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // status is already the full text for the status line, assembled by finishFrame with
        // counts and notes.
        this.activity.presentFrame(this.items, this.width, this.height, this.pose, this.selected, this.personMatchesPose, this.personEntered, this.status, this.ocrItems);
    }
}
