/*
 * Stand-in for ML Kit's image labeler (stubs/mlkit, see README). The on-device labelling model
 * cannot be had on this host, so every image completes, as a real gms Task, with no labels.
 */
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public final class ImageLabeler implements AutoCloseable {
    ImageLabeler() {}

    public Task<List<ImageLabel>> process(InputImage image) {
        return Tasks.forResult(Collections.<ImageLabel>emptyList());
    }

    @Override
    public void close() {}
}
