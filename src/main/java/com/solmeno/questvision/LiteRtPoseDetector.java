/*
 * Runs a pose model on an Android bitmap and returns a HumanPoseSnapshot in the bitmap's own pixel
 * coordinates. The constructor maps the model from assets and rejects any model whose tensor types
 * or shapes differ from what detect() writes and reads. Each detect() letterboxes the frame into a
 * 192 by 192 canvas, packs it as RGB bytes into a reused buffer, runs the interpreter, then undoes
 * the letterbox to place the mapped keypoints. The input, pixel and output buffers are fields, so
 * calls on one instance must not overlap, and detect() cannot be used after close().
 */
package com.solmeno.questvision;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;

/** MoveNet single-pose detector with a 192x192 UINT8 RGB input. */
final class LiteRtPoseDetector implements Closeable {
    private static final int INPUT_SIZE = 192;
    private static final int KEYPOINT_COUNT = 17;
    // MoveNet order: nose, eyes, ears, shoulders, elbows, wrists, hips, knees,
    // ankles. Eye/ear landmarks exist in this model but are not rendered here.
    private static final int[] MOVENET_TO_POSE = new int[] {
            HumanPoseSnapshot.NOSE, -1, -1, -1, -1,
            HumanPoseSnapshot.LEFT_SHOULDER, HumanPoseSnapshot.RIGHT_SHOULDER,
            HumanPoseSnapshot.LEFT_ELBOW, HumanPoseSnapshot.RIGHT_ELBOW,
            HumanPoseSnapshot.LEFT_WRIST, HumanPoseSnapshot.RIGHT_WRIST,
            HumanPoseSnapshot.LEFT_HIP, HumanPoseSnapshot.RIGHT_HIP,
            HumanPoseSnapshot.LEFT_KNEE, HumanPoseSnapshot.RIGHT_KNEE,
            HumanPoseSnapshot.LEFT_ANKLE, HumanPoseSnapshot.RIGHT_ANKLE
    };

    private final Interpreter interpreter;
    private final ByteBuffer input;
    /**
     * Shape [1][1][17][3]; detect() reads the last axis as normalized y, x and score, in that
     * order.
     */
    private final float[][][][] output = new float[1][1][KEYPOINT_COUNT][3];
    /**
     * Reused across calls to avoid allocating 36,864 ints on every frame.
     */
    private final int[] pixels = new int[INPUT_SIZE * INPUT_SIZE];
    private final Paint bitmapPaint =
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    LiteRtPoseDetector(Context context, String assetPath, int threads)
            throws IOException {
        // UINT8 input is fed as packed RGB bytes.
        input = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3)
                .order(ByteOrder.nativeOrder());
        // The thread count is clamped to 1..4; for example, 0 becomes 1 and 8 becomes 4.
        Interpreter.Options options = new Interpreter.Options()
                .setNumThreads(Math.max(1, Math.min(4, threads)));
        interpreter = new Interpreter(loadModel(context, assetPath), options);
        int[] inputShape = interpreter.getInputTensor(0).shape();
        int[] outputShape = interpreter.getOutputTensor(0).shape();
        // Confirms the tensors match the buffers this class allocates, so a wrong model fails here
        // instead of inside run(). The interpreter is closed before throwing because the caller
        // never receives it.
        if (interpreter.getInputTensor(0).dataType() != DataType.UINT8
                || inputShape.length != 4 || inputShape[1] != INPUT_SIZE
                || inputShape[2] != INPUT_SIZE || inputShape[3] != 3
                || interpreter.getOutputTensor(0).dataType() != DataType.FLOAT32
                || outputShape.length != 4 || outputShape[2] != KEYPOINT_COUNT
                || outputShape[3] != 3) {
            interpreter.close();
            throw new IOException("Unexpected MoveNet tensor contract");
        }
    }

    HumanPoseSnapshot detect(Bitmap source) {
        if (source == null || source.isRecycled()) return HumanPoseSnapshot.empty();
        // Letterbox the frame into the square model input without distortion;
        // keypoints are mapped back by undoing the padding offset and scale.
        float scale = Math.min(INPUT_SIZE / (float) source.getWidth(),
                INPUT_SIZE / (float) source.getHeight());
        // Example: a 640x480 frame gives scale 0.3, a 192x144 image and padY 24. A keypoint at
        // normalized (0.5, 0.5) lands at input 96,96 and maps back to 320,240 in the frame. The
        // floor of 1 avoids a zero-size target rect for extreme aspect ratios.
        int scaledWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(source.getHeight() * scale));
        int padX = (INPUT_SIZE - scaledWidth) / 2;
        int padY = (INPUT_SIZE - scaledHeight) / 2;
        // A new bitmap is made on each call and recycled right after its pixels are copied. The
        // black fill becomes the padding bars.
        Bitmap letterbox = Bitmap.createBitmap(INPUT_SIZE, INPUT_SIZE,
                Bitmap.Config.ARGB_8888);
        Canvas imageCanvas = new Canvas(letterbox);
        imageCanvas.drawColor(Color.BLACK);
        imageCanvas.drawBitmap(source, null,
                new Rect(padX, padY, padX + scaledWidth, padY + scaledHeight),
                bitmapPaint);
        letterbox.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);
        letterbox.recycle();

        // Rewinding before writing fills each frame from byte 0. The second rewind lets the
        // interpreter read the whole buffer from the start.
        input.rewind();
        putRgb(input, pixels);
        input.rewind();
        interpreter.run(input, output);

        List<HumanPoseSnapshot.Landmark> landmarks = new ArrayList<>();
        for (int keypoint = 0; keypoint < KEYPOINT_COUNT; keypoint++) {
            int target = MOVENET_TO_POSE[keypoint];
            if (target < 0) continue;
            // The model gives y first, then x, both normalized to the square input.
            float y = output[0][0][keypoint][0] * INPUT_SIZE;
            float x = output[0][0][keypoint][1] * INPUT_SIZE;
            float score = output[0][0][keypoint][2];
            // Undoes the padding and scale, then clamps to the frame so points in the black bars
            // land on the image edge. The output carries no depth, so z is 0.
            landmarks.add(new HumanPoseSnapshot.Landmark(target,
                    clamp((x - padX) / scale, 0f, source.getWidth()),
                    clamp((y - padY) / scale, 0f, source.getHeight()),
                    0f, score));
        }
        return new HumanPoseSnapshot(landmarks);
    }

    @Override public void close() { interpreter.close(); }

    /** Packs ARGB pixels as the UINT8 RGB bytes that both detectors' models take. */
    static void putRgb(ByteBuffer input, int[] pixels) {
        // Alpha is dropped, and each channel is written as one unsigned byte, three bytes per
        // pixel. The buffer needs room for pixels.length times 3 bytes from its current position.
        for (int pixel : pixels) {
            input.put((byte) Color.red(pixel));
            input.put((byte) Color.green(pixel));
            input.put((byte) Color.blue(pixel));
        }
    }

    static MappedByteBuffer loadModel(Context context, String assetPath)
            throws IOException {
        // openFd works only for assets stored uncompressed in the package. The mapping stays valid
        // after the channel and streams close.
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(assetPath);
             FileInputStream stream = new FileInputStream(
                     descriptor.getFileDescriptor());
             FileChannel channel = stream.getChannel()) {
            // The start offset and declared length select just this asset inside the package file.
            return channel.map(FileChannel.MapMode.READ_ONLY,
                    descriptor.getStartOffset(), descriptor.getDeclaredLength());
        }
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
