/*
 * Checks label translation and person detection on raw detector labels; both trim the label and
 * ignore case.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LabelTranslatorTest {
    @Test
    public void translatesKnownLabelsIgnoringCaseAndSpaces() {
        assertEquals("Ponsel", LabelTranslator.translate(" Cell Phone "));
        // Null or blank input gives the generic fallback.
        assertEquals("Objek", LabelTranslator.translate(null));
        assertEquals("Objek", LabelTranslator.translate("   "));
        // The expected output differs from the input only in case.
        assertEquals("Fire extinguisher", LabelTranslator.translate("Fire Extinguisher"));
    }

    @Test
    public void personIsRecognisedOnlyAsTheWholeLabel() {
        assertTrue(LabelTranslator.isPerson(" Person "));
        // A label that merely begins with person does not count.
        assertFalse(LabelTranslator.isPerson("personal computer"));
        assertFalse(LabelTranslator.isPerson(null));
    }
}
