package com.quasatia.pianoquiz;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reads the text of an exported preset file: Base64, then UTF-8 (the inverse of the export).
 */
public final class PresetDecoder {
    public static String decode(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
