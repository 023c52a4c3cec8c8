package com.solmeno.questvision;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.label.ImageLabel;

import java.util.List;

/**
 * Completion listener that forwards tile-scan results, along with the captured state, to
 * onTileLabels on the activity.
 */
public final class TileLabelsListener implements OnCompleteListener<List<ImageLabel>> {
    public final MlKitEngineActivity activity;
    public final List<DetectionItem> found;
    public final int overlap;
    public final Runnable done;
    public final int generation;
    public final int tile;
    public final int columns;
    public final int rows;
    public final Bitmap frame;
    public final Bitmap tileBitmap;
    public final int left;
    public final int top;

    /**
     * Parameter order differs from field order, and seven of the arguments are plain ints, so
     * swapped positions still compile; callers must follow this signature exactly.
     */
    public TileLabelsListener(MlKitEngineActivity activity, List<DetectionItem> found, int generation, int tile, int columns, int rows, Bitmap frame, Bitmap tileBitmap, int left, int top, int overlap, Runnable done) {
        this.activity = activity;
        this.found = found;
        this.generation = generation;
        this.tile = tile;
        this.columns = columns;
        this.rows = rows;
        this.frame = frame;
        this.tileBitmap = tileBitmap;
        this.left = left;
        this.top = top;
        this.overlap = overlap;
        this.done = done;
    }

    /**
     * Called on success, failure and cancellation alike, so onTileLabels must inspect the task
     * before reading its result.
     */
    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task<List<ImageLabel>> task) {
        // Fields are passed in constructor order, not in the order they are declared, with the
        // task last.
        this.activity.onTileLabels(this.found, this.generation, this.tile, this.columns, this.rows, this.frame, this.tileBitmap, this.left, this.top, this.overlap, this.done, task);
    }
}
