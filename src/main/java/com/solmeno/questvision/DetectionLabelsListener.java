/*
 * Carries one detection's labelling state across an asynchronous image-labeler call. The
 * constructor captures the detector result, the crop rectangle and bitmap, the frame, the items
 * labelled so far, the text items and the detection's index. onComplete passes all of them, with
 * the finished task, to onDetectionLabels on the activity, which then labels the next detection or
 * finishes the frame.
 */
package com.solmeno.questvision;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.label.ImageLabel;

import java.util.List;

/**
 * Completion listener that forwards the finished task, together with the captured values, to
 * onDetectionLabels on the activity.
 */
public final class DetectionLabelsListener implements OnCompleteListener<List<ImageLabel>> {
    public final MlKitEngineActivity activity;
    public final LiteRtObjectDetector.Result result;
    public final Rect crop;
    public final Bitmap frame;
    public final List<DetectionItem> labelled;
    public final Bitmap cropBitmap;
    public final List<DetectionItem> ocrItems;
    public final int index;

    public DetectionLabelsListener(MlKitEngineActivity activity, LiteRtObjectDetector.Result result, Rect crop, Bitmap frame, List<DetectionItem> labelled, Bitmap cropBitmap, List<DetectionItem> ocrItems, int index) {
        this.activity = activity;
        this.result = result;
        this.crop = crop;
        this.frame = frame;
        this.labelled = labelled;
        this.cropBitmap = cropBitmap;
        this.ocrItems = ocrItems;
        this.index = index;
    }

    /**
     * Runs on the executor the listener was registered with. A failed task is passed on as well,
     * and onDetectionLabels decides what to use from it.
     */
    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task<List<ImageLabel>> task) {
        this.activity.onDetectionLabels(this.result, this.crop, this.frame, this.labelled, this.cropBitmap, this.ocrItems, this.index, task);
    }
}
