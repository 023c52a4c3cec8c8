/*
 * Stand-in for ML Kit's text recognizer (stubs/mlkit, see README). ML Kit's model is not served
 * for the JVM, so recognition hands on to Debian's tesseract (package tesseract-ocr): the bitmap
 * goes to a temporary PNG, `tesseract <png> stdout tsv` reads it, and the words of each tesseract
 * block become one text block, lines joined by newlines, boxed by the union of its words.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognizer implements AutoCloseable {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        return Tasks.call(executor, () -> recognize(bitmap));
    }

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr-", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("bitmap tidak dapat ditulis");
                }
            }
            Process process = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Map<String, StringBuilder> texts = new LinkedHashMap<>();
            Map<String, Rect> boxes = new LinkedHashMap<>();
            Map<String, String> lastLine = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line = reader.readLine(); // header
                while ((line = reader.readLine()) != null) {
                    String[] f = line.split("\t", -1);
                    // Level 5 rows are words; conf is -1 for layout rows and empty words.
                    if (f.length < 12 || !"5".equals(f[0]) || f[11].trim().isEmpty()) continue;
                    // Blocks and lines follow tesseract's own page layout, keyed by paragraph and
                    // line numbers, so they need not match the blocks ML Kit would give for the
                    // same image.
                    String block = f[1] + ":" + f[2];
                    String lineKey = f[3] + ":" + f[4];
                    int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
                    Rect word = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
                    StringBuilder text = texts.computeIfAbsent(block, k -> new StringBuilder());
                    if (text.length() > 0) text.append(lineKey.equals(lastLine.get(block)) ? ' ' : '\n');
                    text.append(f[11].trim());
                    lastLine.put(block, lineKey);
                    Rect box = boxes.get(block);
                    if (box == null) boxes.put(block, word);
                    else box.union(word);
                }
            }
            if (process.waitFor() != 0) throw new IOException("tesseract gagal");
            List<Text.TextBlock> blocks = new ArrayList<>();
            for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
                blocks.add(new Text.TextBlock(entry.getValue().toString(), boxes.get(entry.getKey())));
            }
            return new Text(blocks);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            png.delete();
        }
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
