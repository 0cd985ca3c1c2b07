/*
 * Checks QuizEntity's validation rules and its text record format against the Robolectric
 * application context. entity() builds an entity with a fixed container id and one formula value,
 * and error() turns a validation message back into the short resource name it came from, so the
 * assertions read as names. The parse tests edit a serialized record by string replacement,
 * changing or dropping one field at a time.
 */
package com.quasatia.pianoquiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuizEntityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every field that validate() needs is set, so a test changes one argument to trigger one
     * error.
     */
    private static QuizEntity entity(String type, String title, String abbr, Integer... keys) {
        QuizEntity e = new QuizEntity();
        e.setContainerId("a_1");
        e.setEntityType(type);
        e.setFullTitle(title);
        e.setShortTitle(abbr);
        e.setSelectedKeys(new ArrayList<>(Arrays.asList(keys)));
        e.setFormulaNotes(new Float[] {1.5f});
        return e;
    }

    /** The validation message's resource name, e.g. "chords" for page_piano_editor_validation_error_chords */
    private String error(QuizEntity e) {
        String message = e.validate();
        // Returns the first name whose string equals the message; a valid entity's null message
        // falls through and comes back as null.
        for (String name : new String[] {"full_title", "short_title", "unexpected", "scales", "intervals", "chords"}) {
            int id = context.getResources().getIdentifier("page_piano_editor_validation_error_" + name, "string", context.getPackageName());
            if (context.getString(id).equals(message)) return name;
        }
        return message;
    }

    @Test
    public void validateChecksTitlesKeyCountsAndGaps() {
        String chord = "__type_chord__", scale = "__type_scale__", interval = "__type_interval__";
        assertNull(error(entity(chord, "Major", "maj", 0, 4, 7)));
        assertEquals("full_title", error(entity(chord, "", "maj", 0, 4, 7)));
        // 26 letters in the full title and 13 in the short title give the unexpected error, while
        // ';' or '=' inside a title gives that title's error.
        assertEquals("unexpected", error(entity(chord, "abcdefghijklmnopqrstuvwxyz", "maj", 0, 4, 7)));
        assertEquals("full_title", error(entity(chord, "Ma;jor", "maj", 0, 4, 7)));
        assertEquals("short_title", error(entity(chord, "Major", "", 0, 4, 7)));
        assertEquals("unexpected", error(entity(chord, "Major", "abcdefghijklm", 0, 4, 7)));
        assertEquals("short_title", error(entity(chord, "Major", "m=j", 0, 4, 7)));

        // Scales accept keys 0 and 11 but not 12, and refuse 13 keys that repeat 11.
        assertNull(error(entity(scale, "S", "s", 0, 11)));
        assertEquals("scales", error(entity(scale, "S", "s", 0, 12)));
        assertEquals("scales", error(entity(scale, "S", "s", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 11)));
        // Intervals take two keys up to 23; a key of 24 or a third key is refused.
        assertNull(error(entity(interval, "I", "i", 0, 23)));
        assertEquals("intervals", error(entity(interval, "I", "i", 0, 24)));
        assertEquals("intervals", error(entity(interval, "I", "i", 0, 4, 7)));
        // Chords accept ten keys reaching 23 but refuse eleven keys, a key of 24 or no keys at
        // all.
        assertNull(error(entity(chord, "C", "c", 0, 1, 2, 3, 4, 5, 6, 7, 8, 23)));
        assertEquals("chords", error(entity(chord, "C", "c", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)));
        assertEquals("chords", error(entity(chord, "C", "c", 0, 24)));
        assertEquals("chords", error(entity(chord, "C", "c")));
    }

    @Test
    public void serializeAndParseRoundTrip() {
        QuizEntity e = entity("__type_scale__", "Blues", "blu", 0, 3, 5, 6, 7, 10);
        e.setFormulaNotes(new Float[] {1.5f, 1f, 0.5f, 0.5f, 1.5f});
        e.setSelected(false);
        // All fields, including the five formula values and the false selection flag, must survive
        // serialize followed by parse.
        QuizEntity back = QuizEntity.parse(e.serialize());
        assertEquals("a_1", back.getContainerId());
        assertEquals("__type_scale__", back.getEntityType());
        assertEquals("Blues", back.getFullTitle());
        assertEquals("blu", back.getShortTitle());
        assertEquals(Arrays.asList(0, 3, 5, 6, 7, 10), back.getSelectedKeys());
        assertArrayEquals(new Float[] {1.5f, 1f, 0.5f, 0.5f, 1.5f}, back.getFormulaNotes());
        assertEquals(false, back.isSelected());
    }

    @Test
    public void parseRefusesAnotherVersionOrTypeAndARecordWithoutTypeOrFormula() {
        String record = entity("__type_chord__", "Major", "maj", 0, 4, 7).serialize();
        // Fields appear as "key=value@", so each replace edits or drops one field; version 1, no
        // version, no entity_type or no formula each give null.
        assertNull(QuizEntity.parse(record.replace("__version__=2", "__version__=1")));
        assertNull(QuizEntity.parse(record.replace("__version__=2@", "")));
        assertNull(QuizEntity.parse(record.replace("entity_type=__type_chord__@", "")));
        assertNull(QuizEntity.parse(record.replaceAll("formula_for_target_notes=[^@]*@", "")));
        // An unknown entity type throws instead of returning null.
        assertThrows(RuntimeException.class, () -> QuizEntity.parse(record.replace("__type_chord__", "__type_song__")));
    }
}
