/*
 * Turns detector class names into Indonesian display text. A fixed table covers known labels,
 * unknown labels are shown with their first letter capitalized, and blank input gets a generic
 * word. isPerson uses the same trim and lowercase matching to test for the person class.
 */
package com.solmeno.questvision;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Maps English detector labels to Indonesian display labels. */
public final class LabelTranslator {
    /**
     * Keys are trimmed and lowercase to match the normalization in translate; a key with capitals
     * would never be found.
     */
    private static final Map<String, String> LABELS;
    static {
        // Several synonyms map to one display label; for example, tv and television both show as
        // TV.
        Map<String, String> labels = new HashMap<>();
        labels.put("person", "Orang");
        labels.put("tv", "TV");
        labels.put("television", "TV");
        labels.put("chair", "Kursi");
        labels.put("couch", "Sofa");
        labels.put("sofa", "Sofa");
        labels.put("dining table", "Meja");
        labels.put("table", "Meja");
        labels.put("bottle", "Botol");
        labels.put("cup", "Gelas");
        labels.put("cell phone", "Ponsel");
        labels.put("laptop", "Laptop");
        labels.put("book", "Buku");
        labels.put("clock", "Jam");
        labels.put("refrigerator", "Kulkas");
        labels.put("microwave", "Microwave");
        labels.put("car", "Mobil");
        labels.put("motorcycle", "Motor");
        labels.put("bicycle", "Sepeda");
        labels.put("bus", "Bus");
        labels.put("truck", "Truk");
        labels.put("dog", "Anjing");
        labels.put("cat", "Kucing");
        labels.put("bird", "Burung");
        labels.put("backpack", "Tas ransel");
        labels.put("handbag", "Tas");
        labels.put("umbrella", "Payung");
        labels.put("whiteboard", "Papan tulis");
        labels.put("blackboard", "Papan tulis");
        labels.put("cabinet", "Lemari");
        labels.put("drawer", "Laci");
        labels.put("printer", "Printer");
        labels.put("air conditioner", "AC");
        labels.put("air conditioning", "AC Indoor");
        labels.put("ac indoor", "AC Indoor");
        labels.put("hvac", "AC Indoor");
        labels.put("air purifier", "Air purifier");
        labels.put("air cleaner", "Air purifier");
        labels.put("home appliance", "Perangkat rumah");
        labels.put("household appliance", "Perangkat rumah");
        labels.put("major appliance", "Perangkat rumah");
        labels.put("wall appliance", "Perangkat dinding");
        labels.put("router", "Router");
        labels.put("keyboard", "Keyboard");
        labels.put("mouse", "Mouse");
        labels.put("remote", "Remote");
        labels.put("door", "Pintu");
        labels.put("window", "Jendela");
        labels.put("potted plant", "Tanaman");
        labels.put("bed", "Tempat tidur");
        labels.put("toilet", "Toilet");
        labels.put("sink", "Wastafel");
        labels.put("oven", "Oven");
        labels.put("ocr_text", "Teks");
        // Wrapped as unmodifiable so the shared static table cannot change after the class loads.
        LABELS = Collections.unmodifiableMap(labels);
    }

    private LabelTranslator() {}

    public static String translate(String label) {
        // Null, empty and whitespace-only labels all give the generic label.
        if (label == null || label.trim().isEmpty()) return "Objek";
        // Locale.US keeps lowercasing stable on devices whose default locale has different case
        // rules, such as Turkish dotted and dotless i.
        String normalized = label.trim().toLowerCase(Locale.US);
        String translated = LABELS.get(normalized);
        if (translated != null) return translated;
        // Unknown labels keep the lowercased text with only the first letter raised; for example,
        // "Fire Hydrant" becomes "Fire hydrant".
        return Character.toUpperCase(normalized.charAt(0))
                + normalized.substring(1);
    }

    public static boolean isPerson(String label) {
        // Matches only the exact word person after trimming and lowercasing, so "Person " is true
        // but "persons" is false.
        return label != null && "person".equals(label.trim().toLowerCase(Locale.US));
    }
}
