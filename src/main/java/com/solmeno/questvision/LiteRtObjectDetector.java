/*
 * Wraps a LiteRT interpreter running an EfficientDet-style detector. The constructor loads the
 * model, checks its input and box tensor shapes, and sizes the output arrays from the box tensor.
 * detect scales a frame to the model input, packs its RGB bytes, runs the four-output inference
 * and decodes the rows into DetectionItem objects in frame pixels. The input buffer, pixel array
 * and output arrays are allocated once and reused on every call, so one instance serves one thread
 * at a time.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;

/** EfficientDet-Lite0 object detector with a 320x320 UINT8 RGB input and COCO labels. */
final class LiteRtObjectDetector implements Closeable {
    /**
     * Copies the items into an unmodifiable list, so later changes to the caller's list do not
     * reach it. inferenceMs covers scaling, packing, inference and decoding, not just the
     * interpreter run.
     */
    static final class Result {
        final List<DetectionItem> items;
        final long inferenceMs;

        Result(List<DetectionItem> items, long inferenceMs) {
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.inferenceMs = inferenceMs;
        }
    }

    /**
     * Side of the square input. The byte buffer holds 320 × 320 × 3 = 307,200 bytes, one byte per
     * channel.
     */
    private static final int INPUT_SIZE = 320;
    /**
     * Package-visible so callers can read the cut-off that detect uses.
     */
    static final float SCORE_THRESHOLD = 0.35f;
    // The model's label map: class index i is COCO id i + 1; "???" marks ids COCO left unused.
    private static final String[] COCO_LABELS = {
            "person", "bicycle", "car", "motorcycle", "airplane", "bus", "train", "truck", "boat",
            "traffic light", "fire hydrant", "???", "stop sign", "parking meter", "bench", "bird",
            "cat", "dog", "horse", "sheep", "cow", "elephant", "bear", "zebra", "giraffe", "???",
            "backpack", "umbrella", "???", "???", "handbag", "tie", "suitcase", "frisbee", "skis",
            "snowboard", "sports ball", "kite", "baseball bat", "baseball glove", "skateboard",
            "surfboard", "tennis racket", "bottle", "???", "wine glass", "cup", "fork", "knife",
            "spoon", "bowl", "banana", "apple", "sandwich", "orange", "broccoli", "carrot",
            "hot dog", "pizza", "donut", "cake", "chair", "couch", "potted plant", "bed", "???",
            "dining table", "???", "???", "toilet", "???", "tv", "laptop", "mouse", "remote",
            "keyboard", "cell phone", "microwave", "oven", "toaster", "sink", "refrigerator", "???",
            "book", "clock", "vase", "scissors", "teddy bear", "hair drier", "toothbrush"
    };

    private final Interpreter interpreter;
    private final ByteBuffer input;
    private final float[][][] boxes;
    private final float[][] classes;
    private final float[][] scores;
    /**
     * Output 3 fills this with the number of valid rows, delivered as a float.
     */
    private final float[] count = new float[1];
    private final int[] pixels = new int[INPUT_SIZE * INPUT_SIZE];

    LiteRtObjectDetector(Context context, String assetPath, int threads) throws IOException {
        input = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3).order(ByteOrder.nativeOrder());
        Interpreter.Options options = new Interpreter.Options()
                .setNumThreads(Math.max(1, Math.min(4, threads)));
        interpreter = new Interpreter(LiteRtPoseDetector.loadModel(context, assetPath), options);
        int[] inputShape = interpreter.getInputTensor(0).shape();
        int[] boxShape = interpreter.getOutputTensor(0).shape();
        // As with the pose model, a model of another shape is closed and refused here rather
        // than misread inside run().
        if (interpreter.getInputTensor(0).dataType() != DataType.UINT8
                || inputShape.length != 4 || inputShape[1] != INPUT_SIZE
                || inputShape[2] != INPUT_SIZE || inputShape[3] != 3
                || boxShape.length != 3 || boxShape[2] != 4) {
            interpreter.close();
            throw new IOException("Unexpected EfficientDet tensor contract");
        }
        // Row count of the box tensor; for example, a [1, 25, 4] shape gives 25 rows for each of
        // the three output arrays.
        int maxDetections = boxShape[1];
        boxes = new float[1][maxDetections][4];
        classes = new float[1][maxDetections];
        scores = new float[1][maxDetections];
    }

    Result detect(Bitmap frame) {
        long started = SystemClock.elapsedRealtime();
        // EfficientDet takes the frame stretched to its square input; normalised boxes are then
        // scaled back by the frame's own width and height.
        Bitmap scaled = Bitmap.createScaledBitmap(frame, INPUT_SIZE, INPUT_SIZE, true);
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);
        // createScaledBitmap can return the source itself when it is already 320 × 320. Only a
        // separate copy is recycled, because the caller still uses the frame.
        if (scaled != frame) scaled.recycle();
        // The buffer is rewound before the fill and again before the run, so both the write and
        // the read start at offset zero.
        input.rewind();
        LiteRtPoseDetector.putRgb(input, pixels);
        input.rewind();
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, boxes);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, count);
        // The map keys are output tensor indices: 0 for boxes, 1 for classes, 2 for scores and 3
        // for count.
        interpreter.runForMultipleInputsOutputs(new Object[] {input}, outputs);
        List<DetectionItem> items = decode(boxes[0], classes[0], scores[0], count[0],
                SCORE_THRESHOLD, frame.getWidth(), frame.getHeight());
        return new Result(items, SystemClock.elapsedRealtime() - started);
    }

    /**
     * Turns the four EfficientDet outputs into frame-pixel detections: boxes are ymin, xmin,
     * ymax, xmax in 0..1; only the first count rows are valid; scores under the threshold,
     * unknown classes and boxes empty after clamping to the frame are dropped.
     */
    static List<DetectionItem> decode(float[][] boxes, float[] classes, float[] scores, float count,
                                      float threshold, int frameWidth, int frameHeight) {
        List<DetectionItem> items = new ArrayList<>();
        // Never reads past any array; for example, a count of 30 with 25 rows decodes 25 rows.
        int valid = Math.min(Math.round(count), Math.min(boxes.length, Math.min(classes.length, scores.length)));
        for (int i = 0; i < valid; i++) {
            // Written as a negated >= so that a NaN score, which fails every comparison, is
            // skipped too.
            if (!(scores[i] >= threshold)) continue;
            // Class ids arrive as floats and are rounded. An id outside the table, or on a "???"
            // slot, is skipped.
            int index = Math.round(classes[i]);
            if (index < 0 || index >= COCO_LABELS.length || "???".equals(COCO_LABELS[index])) continue;
            // Example on a 640 × 480 frame: the row [0.1, 0.2, 0.5, 0.6] gives left 128, top 48,
            // right 384 and bottom 240.
            RectF box = new RectF(
                    clamp(boxes[i][1] * frameWidth, 0f, frameWidth),
                    clamp(boxes[i][0] * frameHeight, 0f, frameHeight),
                    clamp(boxes[i][3] * frameWidth, 0f, frameWidth),
                    clamp(boxes[i][2] * frameHeight, 0f, frameHeight));
            // A box lying wholly outside the frame collapses to zero width or height after
            // clamping, and is dropped here.
            if (box.width() <= 0f || box.height() <= 0f) continue;
            String label = COCO_LABELS[index];
            // Each item keeps the raw label and gets its translated display label alongside.
            items.add(new DetectionItem(label, LabelTranslator.translate(label), scores[i], box));
        }
        return items;
    }

    @Override public void close() { interpreter.close(); }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
