/* Stand-in for ML Kit's Text result (stubs/mlkit, see README): text blocks with their boxes. */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

/**
 * ML Kit's Text also gives the whole recognized string through getText(); this stub gives only
 * blocks.
 */
public final class Text {
    public static final class TextBlock {
        private final String text;
        private final Rect boundingBox;

        TextBlock(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }

    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = Collections.unmodifiableList(blocks);
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }
}
