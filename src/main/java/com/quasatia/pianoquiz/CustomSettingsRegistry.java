/*
 * Keeps the user's custom scale, interval and chord presets in three static lists, loaded once
 * from app-private files the first time the class is used and written back by saveCustomSettings.
 * Each preset file holds entries from QuizEntity.serialize joined by "@@". Loading splits the text
 * on that separator, parses each piece with QuizEntity.parse and keeps only entities whose type
 * matches the file. The class also builds default LessonSettings per lesson id, loads a lesson's
 * stored settings from a JSON file, and maps settings keys to localized labels. The methods that
 * create, load or save settings require the initialized flag, which the static initializer sets
 * once all three preset files have been read.
 */
package com.quasatia.pianoquiz;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Holds only static state and static helpers, so every caller shares the same three preset lists.
 */
public final class CustomSettingsRegistry {
    private static ObjectStreamField[] serialPersistentFields;

    /**
     * Scale presets read from custom_settings_scales.dat. It is public and mutable, and
     * saveCustomSettings writes back whatever it holds at the time of the call.
     */
    public static ArrayList<QuizEntity> scalePresets = new ArrayList<QuizEntity>();
    /**
     * Interval presets read from custom_settings_intervals.dat. Only entities of type
     * "__type_interval__" are put here while loading.
     */
    public static ArrayList<QuizEntity> intervalPresets = new ArrayList<QuizEntity>();
    /**
     * Chord presets read from custom_settings_chords.dat. Only entities of type "__type_chord__"
     * are put here while loading.
     */
    public static ArrayList<QuizEntity> chordPresets = new ArrayList<QuizEntity>();

    /**
     * Becomes true only on the initializer's last step, after all three preset files have been
     * read or skipped.
     */
    static public boolean initialized = false;

    static {

        // The static initializer runs on first use of the class and takes its Application from
        // xApplication.instance, so that must already be set.
        Application app = xApplication.instance;

        try {
            // Resolves the file in the app's private files directory, the same place openFileInput
            // and openFileOutput use for a bare name.
            File f = new File(app.getFilesDir(), "custom_settings_scales.dat");

            // A missing, non-regular or unreadable file is skipped without error, so the list
            // stays empty, as on a first run before any save.
            if (f.exists() == true && f.isFile() == true && f.canRead() == true) {
                FileInputStream is = app.openFileInput("custom_settings_scales.dat");
                // The buffer is sized to the whole file, so the text is read in one pass rather
                // than streamed.
                int fileLength = (int) f.length();
                byte[] bytes = new byte[fileLength];
                try {
                    // The stream is closed in the finally block, including when the read throws.
                    is.read(bytes, 0, fileLength);
                } finally {
                    is.close();
                }

                // Decoded as UTF-8, the same charset saveCustomSettings uses to encode.
                String data = new String(bytes, StandardCharsets.UTF_8);

                // process data

                String[] arrayPresets = data.split("@@");
                // Each "@@"-separated piece is parsed on its own. For example, "A@@B" yields the
                // pieces "A" and "B", and "A@@@@B" yields "A", an empty piece, and "B".
                for (String arrayPreset : arrayPresets) {
                    QuizEntity scalePreset = QuizEntity.parse(arrayPreset);
                    // Pieces that fail to parse (null) or parse to a different entity type are
                    // dropped silently, so a stray chord entry in the scale file never reaches
                    // scalePresets.
                    if (scalePreset != null && scalePreset.getEntityType().equals("__type_scale__")) {
                        scalePresets.add(scalePreset);
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O error aborts class initialization with this exception, so the class cannot
            // be used and initialized never becomes true.
            throw new RuntimeException("Read settings IOException");
        }


        try {
            // Same read, split and filter steps as for scales, applied to the interval file.
            File f = new File(app.getFilesDir(), "custom_settings_intervals.dat");

            if (f.exists() == true && f.isFile() == true && f.canRead() == true) {
                FileInputStream is = app.openFileInput("custom_settings_intervals.dat");
                int fileLength = (int) f.length();
                byte[] bytes = new byte[fileLength];
                try {
                    is.read(bytes, 0, fileLength);
                } finally {
                    is.close();
                }

                String data = new String(bytes, StandardCharsets.UTF_8);

                // process data

                String[] arrayPresets = data.split("@@");
                for (String arrayPreset : arrayPresets) {
                    QuizEntity intervalPreset = QuizEntity.parse(arrayPreset);
                    // Only interval entities are kept, so intervalPresets holds nothing of another
                    // type.
                    if (intervalPreset != null && intervalPreset.getEntityType().equals("__type_interval__")) {
                        intervalPresets.add(intervalPreset);
                    }
                }
            }
        } catch (IOException e) {
            // As with scales, a read error fails the whole initializer, and the chord file is then
            // never read.
            throw new RuntimeException("Read settings IOException");
        }


        try {
            // Same steps again for the chord file, which is read last.
            File f = new File(app.getFilesDir(), "custom_settings_chords.dat");

            if (f.exists() == true && f.isFile() == true && f.canRead() == true) {
                FileInputStream is = app.openFileInput("custom_settings_chords.dat");
                int fileLength = (int) f.length();
                byte[] bytes = new byte[fileLength];
                try {
                    is.read(bytes, 0, fileLength);
                } finally {
                    is.close();
                }

                String data = new String(bytes, StandardCharsets.UTF_8);

                // process data

                String[] arrayPresets = data.split("@@");
                for (String arrayPreset : arrayPresets) {
                    QuizEntity chordPreset = QuizEntity.parse(arrayPreset);
                    // Only chord entities are kept.
                    if (chordPreset != null && chordPreset.getEntityType().equals("__type_chord__")) {
                        chordPresets.add(chordPreset);
                    }
                }
            }
        } catch (IOException e) {
            // A read error here also fails initialization, even though the scale and interval
            // lists are already filled.
            throw new RuntimeException("Read settings IOException");
        }


        // Set last, so a true value means all three lists have finished loading.
        initialized = true;
    }


    /**
     * Returns a new LessonSettings for the lesson id, filled with every key that lesson uses and
     * their default values, and leaves the stored files alone. For example, "pitch" gives a
     * settings object with five keys, and "chords" gives one with more than fifty. A null id makes
     * the string switch throw NullPointerException.
     */
    static public final LessonSettings createDefaultSettings(String lessonId) {
        LessonSettings settings;
        // Each known case checks initialized itself. The default branch throws for an unknown id
        // without that check.
        switch (lessonId) {
            case "chords":
                if (initialized == false) {
                    throw new RuntimeException("Class or instance is not initialized");
                }
                // The settings object gets the same id as the case that builds it, so the id
                // passed in and the one stored always match.
                settings = new LessonSettings("chords");
                // The timer starts off, with index 0 selected. Display and input options default
                // to on, and the MIDI keyboard defaults to off.
                settings.put("useTimer", false);
                settings.put("timerValIndex", 0);
                settings.put("handSelection", true);
                settings.put("showFormula", true);
                settings.put("showNotes", true);
                settings.put("showChordFullTitle", true);
                settings.put("sharpsAsFlats", true);
                settings.put("useMidiKeyboard", false);
                // All twelve roots are enabled by default, one key per pitch class from C to B.
                settings.put("rootC", true);
                settings.put("rootCSharp", true);
                settings.put("rootD", true);
                settings.put("rootDSharp", true);
                settings.put("rootE", true);
                settings.put("rootF", true);
                settings.put("rootFSharp", true);
                settings.put("rootG", true);
                settings.put("rootGSharp", true);
                settings.put("rootA", true);
                settings.put("rootASharp", true);
                settings.put("rootB", true);
                // Every chord type key defaults to true. The key set here matches the keys
                // accepted by getChordTypeLabel and getChordTypeShortLabel.
                settings.put("typeTriadMaj", true);
                settings.put("typeTriadMajSharp5", true);
                settings.put("typeTriadMajFlat5", true);
                settings.put("typeTriadMinor", true);
                settings.put("typeTriadMinorFlat5", true);
                settings.put("typeTriadSus2", true);
                settings.put("typeTriadSus4", true);
                settings.put("typeBlockMaj7", true);
                settings.put("typeBlockMaj7Sharp5", true);
                settings.put("typeBlockMaj7Flat5", true);
                settings.put("typeBlockMaj6", true);
                settings.put("typeBlockDom7", true);
                settings.put("typeBlockDom7Sharp5", true);
                settings.put("typeBlockDom7Flat5", true);
                settings.put("typeBlockDom7Sus2", true);
                settings.put("typeBlockDom7Sus4", true);
                settings.put("typeBlockMin7", true);
                settings.put("typeBlockMin7Flat5", true);
                settings.put("typeBlockMin6", true);
                settings.put("typeBlockMinMaj7", true);
                settings.put("typeBlockDim7", true);
                settings.put("typeExtMaj7_9", true);
                settings.put("typeExtMin7_9", true);
                settings.put("typeExtDom7_9", true);
                settings.put("typeExtDom7_flat9", true);
                settings.put("typeExtDom7_sharp9", true);
                // These five keys also default to true. The chord label methods do not accept them
                // and throw IllegalArgumentException for them.
                settings.put("orig", true);
                settings.put("rootless", true);
                settings.put("inversion_1", true);
                settings.put("inversion_2", true);
                settings.put("inversion_3", true);
                break;

            case "intervals":
                if (initialized == false) {
                    throw new RuntimeException("Class or instance is not initialized");
                }
                // Interval settings share the timer, display, MIDI and root keys with chords, but
                // have no showChordFullTitle key.
                settings = new LessonSettings("intervals");
                settings.put("useTimer", false);
                settings.put("timerValIndex", 0);
                settings.put("handSelection", true);
                settings.put("showFormula", true);
                settings.put("showNotes", true);
                settings.put("sharpsAsFlats", true);
                settings.put("useMidiKeyboard", false);
                settings.put("rootC", true);
                settings.put("rootCSharp", true);
                settings.put("rootD", true);
                settings.put("rootDSharp", true);
                settings.put("rootE", true);
                settings.put("rootF", true);
                settings.put("rootFSharp", true);
                settings.put("rootG", true);
                settings.put("rootGSharp", true);
                settings.put("rootA", true);
                settings.put("rootASharp", true);
                settings.put("rootB", true);
                // Interval type keys, all enabled. The interval label methods also accept
                // type5thDim, which is not put here.
                settings.put("type2ndMin", true);
                settings.put("type2ndMaj", true);
                settings.put("type3rdMin", true);
                settings.put("type3rdMaj", true);
                settings.put("type4th", true);
                settings.put("type4thAug", true);
                settings.put("type5th", true);
                settings.put("type6thMin", true);
                settings.put("type6thMaj", true);
                settings.put("type7thMin", true);
                settings.put("type7thMaj", true);
                settings.put("typeOctave", true);
                settings.put("type9th", true);
                settings.put("type11th", true);
                settings.put("type13th", true);
                break;

            case "scales":
                if (initialized == false) {
                    throw new RuntimeException("Class or instance is not initialized");
                }
                // Scale settings are the only ones with the moveModifier key.
                settings = new LessonSettings("scales");
                settings.put("useTimer", false);
                settings.put("timerValIndex", 0);
                settings.put("handSelection", true);
                settings.put("moveModifier", true);
                settings.put("showFormula", true);
                settings.put("showNotes", true);
                settings.put("sharpsAsFlats", true);
                settings.put("useMidiKeyboard", false);
                settings.put("rootC", true);
                settings.put("rootCSharp", true);
                settings.put("rootD", true);
                settings.put("rootDSharp", true);
                settings.put("rootE", true);
                settings.put("rootF", true);
                settings.put("rootFSharp", true);
                settings.put("rootG", true);
                settings.put("rootGSharp", true);
                settings.put("rootA", true);
                settings.put("rootASharp", true);
                settings.put("rootB", true);
                // These eleven mode keys are the ones getScaleLabel accepts.
                settings.put("modeMajor", true);
                settings.put("modeDorian", true);
                settings.put("modePhrygian", true);
                settings.put("modeLydian", true);
                settings.put("modeMixolydian", true);
                settings.put("modeMinor", true);
                settings.put("modeMinorHarm", true);
                settings.put("modeMinorMel", true);
                settings.put("modeLocrian", true);
                settings.put("modePentaMaj", true);
                settings.put("modePentaMin", true);
                break;

            case "pitch":
                if (initialized == false) {
                    throw new RuntimeException("Class or instance is not initialized");
                }
                // Pitch settings have their own five keys and no timer, root or display keys.
                settings = new LessonSettings("pitch");
                settings.put("sampleSoundType", 0);
                settings.put("schemeIndex", 0);
                settings.put("exIntervals", true);
                settings.put("rangeBass", true);
                settings.put("rangeHigh", true);
                break;

            default:
                // An unknown lesson id is a caller error rather than a case with empty settings.
                throw new RuntimeException("Unexpected lessonID");
        }

        return settings;
    }

    /**
     * Reads settings_<id>.dat from the app's files directory and hands its text, with def, to
     * LessonSettings.fromJson. For example, the id "chords" reads settings_chords.dat. If the file
     * is absent or unreadable, or fromJson returns null, the def object itself is returned, so
     * callers get back the same reference they passed in.
     */
    static public final LessonSettings loadSettings(Context ctx, String settingsContainerID, LessonSettings def) {
        if (initialized == false) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        // TextUtils.isEmpty is true for both null and "", so either one is rejected before a file
        // name is built.
        if (TextUtils.isEmpty(settingsContainerID) == true) {
            throw new RuntimeException("Settings container ID can not be empty");
        }

        try {
            String settingsFileName = "settings_" + settingsContainerID + ".dat";
            File f = new File(ctx.getFilesDir(), settingsFileName);

            if (f.exists() == true && f.isFile() == true && f.canRead() == true) {
                FileInputStream is = ctx.openFileInput(settingsFileName);
                // As with the preset files, the whole file is read into one buffer of its full
                // length.
                int settingsLength = (int) f.length();
                byte[] bytes = new byte[settingsLength];
                try {
                    is.read(bytes, 0, settingsLength);
                } finally {
                    // Closed in finally, so the stream is released even if the read throws.
                    is.close();
                }

                String data = new String(bytes, StandardCharsets.UTF_8);
                // process data
                LessonSettings settings = LessonSettings.fromJson(settingsContainerID, data, def);
                if (settings != null) {
                    return settings;
                }
            }

        } catch (IOException e) {
            // A read error becomes an unchecked exception instead of a fallback to def.
            throw new RuntimeException("Read settings IOException");
        }

        // Reached when no file exists or fromJson returned null.
        return def;
    }


    static public String serializePresets(ArrayList<QuizEntity> presets) {
        boolean init = false;
        String str = "";

        for (QuizEntity item : presets) {
            String entityStr = item.serialize();
            if (TextUtils.isEmpty(entityStr) == false) {
                // init turns true after the first non-empty entry, so the separator only goes
                // between entries, never before the first.
                if (init == true) {
                    str = str + "@@";
                }
                str = str + entityStr;
                init = true;
            }
        }

        return str;
    }

    /**
     * Serializes all three lists and overwrites the three preset files in the order scales,
     * intervals, chords. It returns true only when all three writes succeed. If a later write
     * fails, the earlier files keep their new contents and the remaining ones keep their old
     * contents.
     */
    static public final boolean saveCustomSettings(Context ctx) {
        if (initialized == false) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        // Serialization happens before the try, so an exception from QuizEntity.serialize reaches
        // the caller instead of producing false, and no file has been opened or truncated yet.
        String strData            = serializePresets(scalePresets);
        String strDataIntervals   = serializePresets(intervalPresets);
        String strDataChords      = serializePresets(chordPresets);

        try {
            // MODE_PRIVATE replaces the file's contents. An empty list writes a zero-length file,
            // which reads back as an empty list.
            // Each file is closed by its try, also when the write fails.
            try (FileOutputStream os = ctx.openFileOutput("custom_settings_scales.dat", Context.MODE_PRIVATE)) {
                os.write(strData.getBytes(StandardCharsets.UTF_8));
            }

            try (FileOutputStream os = ctx.openFileOutput("custom_settings_intervals.dat", Context.MODE_PRIVATE)) {
                os.write(strDataIntervals.getBytes(StandardCharsets.UTF_8));
            }

            try (FileOutputStream os = ctx.openFileOutput("custom_settings_chords.dat", Context.MODE_PRIVATE)) {
                os.write(strDataChords.getBytes(StandardCharsets.UTF_8));
            }

            // Reached only when all three files were opened, written and closed without error.
            return true;
        } catch(Throwable e) {
        }

        // Any Throwable from opening, writing or closing lands here and is reported only through
        // this false result.
        return false;
    }


    /**
     * Maps an interval type key to its full localized label. An unknown key throws
     * IllegalArgumentException, and a null key makes the switch throw NullPointerException. It
     * accepts the same sixteen keys as getIntervalTypeShortLabel.
     */
    static public final String getIntervalTypeLabel(AppBaseActivity ctx, String settingsKey) {
        switch (settingsKey) {
            case "type2ndMin":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_2nd_min);
            case "type2ndMaj":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_2nd_maj);
            case "type3rdMin":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_3rd_min);
            case "type3rdMaj":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_3rd_maj);
            case "type4th":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_4th);
            case "type4thAug":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_4th_aug);
            case "type5th":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_5th);
            case "type5thDim":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_5th_dim);
            case "type6thMin":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_6th_min);
            case "type6thMaj":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_6th_maj);
            case "type7thMin":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_7th_min);
            case "type7thMaj":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_7th_maj);
            case "typeOctave":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_octave);
            case "type9th":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_9th);
            case "type11th":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_11th);
            case "type13th":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_label_13th);
        }

        throw new IllegalArgumentException();
    }


    /**
     * Short form of getIntervalTypeLabel for the same keys, taken from the matching "short" string
     * resources.
     */
    static public final String getIntervalTypeShortLabel(AppBaseActivity ctx, String settingsKey) {
        switch (settingsKey) {
            case "type2ndMin":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_2nd_min);
            case "type2ndMaj":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_2nd_maj);
            case "type3rdMin":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_3rd_min);
            case "type3rdMaj":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_3rd_maj);
            case "type4th":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_4th);
            case "type4thAug":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_4th_aug);
            case "type5th":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_5th);
            case "type5thDim":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_5th_dim);
            case "type6thMin":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_6th_min);
            case "type6thMaj":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_6th_maj);
            case "type7thMin":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_7th_min);
            case "type7thMaj":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_7th_maj);
            case "typeOctave":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_octave);
            case "type9th":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_9th);
            case "type11th":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_11th);
            case "type13th":
                return ctx.getString(R.string.page_lesson_intervals_interval_type_short_13th);
        }

        throw new IllegalArgumentException();
    }


    /**
     * Maps each of the twenty-six chord type keys set by createDefaultSettings to its full
     * localized label. Any other key, including the orig, rootless and inversion keys, throws
     * IllegalArgumentException.
     */
    static public final String getChordTypeLabel(AppBaseActivity ctx, String settingsKey) {
        switch (settingsKey) {
            case "typeTriadSus2":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_triad_sus2);
            case "typeTriadSus4":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_triad_sus4);
            case "typeTriadMaj":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_triad_maj);
            case "typeTriadMinor":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_triad_min);
            case "typeTriadMajFlat5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_triad_maj_flat5);
            case "typeTriadMajSharp5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_triad_maj_sharp5);
            case "typeTriadMinorFlat5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_triad_min_flat5);
            case "typeBlockMaj7":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_maj7);
            case "typeBlockMaj7Sharp5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_maj7_sharp5);
            case "typeBlockMaj7Flat5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_maj7_flat5);
            case "typeBlockMaj6":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_maj6);
            case "typeBlockDom7":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_dom7);
            case "typeBlockDom7Sharp5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_dom7_sharp5);
            case "typeBlockDom7Flat5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_dom7_flat5);
            case "typeBlockDom7Sus2":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_dom7_sus2);
            case "typeBlockDom7Sus4":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_dom7_sus4);
            case "typeBlockMin7":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_min7);
            case "typeBlockMin7Flat5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_min7_flat5);
            case "typeBlockMin6":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_min6);
            case "typeBlockMinMaj7":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_minmaj7);
            case "typeBlockDim7":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_block_dim7);
            case "typeExtMaj7_9":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_ext_maj7_9);
            case "typeExtMin7_9":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_ext_min7_9);
            case "typeExtDom7_9":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_ext_dom7_9);
            case "typeExtDom7_flat9":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_ext_dom7_flat9);
            case "typeExtDom7_sharp9":
                return ctx.getString(R.string.page_lesson_chords_chord_type_label_ext_dom7_sharp9);
        }

        throw new IllegalArgumentException();
    }


    /**
     * Short-label version of getChordTypeLabel. It has the same twenty-six keys and the same
     * exception for any other key.
     */
    static public final String getChordTypeShortLabel(AppBaseActivity ctx, String settingsKey) {
        switch (settingsKey) {
            case "typeTriadSus2":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_triad_sus2);
            case "typeTriadSus4":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_triad_sus4);
            case "typeTriadMaj":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_triad_maj);
            case "typeTriadMinor":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_triad_min);
            case "typeTriadMajFlat5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_triad_maj_flat5);
            case "typeTriadMajSharp5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_triad_maj_sharp5);
            case "typeTriadMinorFlat5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_triad_min_flat5);
            case "typeBlockMaj7":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_maj7);
            case "typeBlockMaj7Sharp5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_maj7_sharp5);
            case "typeBlockMaj7Flat5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_maj7_flat5);
            case "typeBlockMaj6":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_maj6);
            case "typeBlockDom7":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_dom7);
            case "typeBlockDom7Sharp5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_dom7_sharp5);
            case "typeBlockDom7Flat5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_dom7_flat5);
            case "typeBlockDom7Sus2":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_dom7_sus2);
            case "typeBlockDom7Sus4":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_dom7_sus4);
            case "typeBlockMin7":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_min7);
            case "typeBlockMin7Flat5":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_min7_flat5);
            case "typeBlockMin6":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_min6);
            case "typeBlockMinMaj7":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_minmaj7);
            case "typeBlockDim7":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_block_dim7);
            case "typeExtMaj7_9":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_ext_maj7_9);
            case "typeExtMin7_9":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_ext_min7_9);
            case "typeExtDom7_9":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_ext_dom7_9);
            case "typeExtDom7_flat9":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_ext_dom7_flat9);
            case "typeExtDom7_sharp9":
                return ctx.getString(R.string.page_lesson_chords_chord_type_short_ext_dom7_sharp9);
        }

        throw new IllegalArgumentException();
    }


    /**
     * Maps the eleven mode keys to scale names. Scales have a single label form, with no short
     * variant.
     */
    static public final String getScaleLabel(AppBaseActivity ctx, String settingsKey) {
        switch (settingsKey) {
            case "modeMajor":
                return ctx.getString(R.string.page_lesson_scales_major);
            case "modeDorian":
                return ctx.getString(R.string.page_lesson_scales_dorian);
            case "modePhrygian":
                return ctx.getString(R.string.page_lesson_scales_phrygian);
            case "modeLydian":
                return ctx.getString(R.string.page_lesson_scales_lydian);
            case "modeMixolydian":
                return ctx.getString(R.string.page_lesson_scales_mixolydian);
            case "modeMinor":
                return ctx.getString(R.string.page_lesson_scales_minor);
            case "modeMinorHarm":
                return ctx.getString(R.string.page_lesson_scales_minor_harm);
            case "modeMinorMel":
                return ctx.getString(R.string.page_lesson_scales_minor_mel);
            case "modeLocrian":
                return ctx.getString(R.string.page_lesson_scales_locrian);
            case "modePentaMaj":
                return ctx.getString(R.string.page_lesson_scales_penta_maj);
            case "modePentaMin":
                return ctx.getString(R.string.page_lesson_scales_penta_min);
        }

        throw new IllegalArgumentException();
    }


    /**
     * Returns only the letter label, so a sharp key gets the same text as its natural note. For
     * example, rootCSharp and rootC both return the C label, and the sharp or flat sign is not in
     * the returned text. rootE and rootB have no sharp key.
     */
    static public final String getRootNoteLabel(AppBaseActivity ctx, String settingsKey) {
        switch (settingsKey) {
            case "rootA":
            case "rootASharp":
                return ctx.getString(R.string.page_lesson_common_note_label_a);
            case "rootB":
                return ctx.getString(R.string.page_lesson_common_note_label_b);
            case "rootC":
            case "rootCSharp":
                return ctx.getString(R.string.page_lesson_common_note_label_c);
            case "rootD":
            case "rootDSharp":
                return ctx.getString(R.string.page_lesson_common_note_label_d);
            case "rootE":
                return ctx.getString(R.string.page_lesson_common_note_label_e);
            case "rootF":
            case "rootFSharp":
                return ctx.getString(R.string.page_lesson_common_note_label_f);
            case "rootG":
            case "rootGSharp":
                return ctx.getString(R.string.page_lesson_common_note_label_g);
        }

        throw new IllegalArgumentException();
    }


    /**
     * Builds a new list on each call in a fixed order: index 0 is the 30-second label, then 20, 10
     * and 5 seconds at index 3.
     */
    static public final ArrayList<String> getTimerOptions(Context ctx) {
        ArrayList<String> timerOptions = new ArrayList<String>();
        timerOptions.add(ctx.getString(R.string.page_lesson_settings_common_timer_30sec));
        timerOptions.add(ctx.getString(R.string.page_lesson_settings_common_timer_20sec));
        timerOptions.add(ctx.getString(R.string.page_lesson_settings_common_timer_10sec));
        timerOptions.add(ctx.getString(R.string.page_lesson_settings_common_timer_5sec));
        return timerOptions;
    }


    /**
     * Each serialization hook throws, so object streams never read or restore an instance's state.
     */
    private void readObject(ObjectInputStream stream) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    /**
     * Also throws, so an object stream read can never complete by substituting a resolved
     * instance.
     */
    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    /**
     * The write-side hook refuses as well, so an instance never has its state written to a stream.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    /**
     * Throws instead of naming a replacement object for serialization.
     */
    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    /**
     * Every call throws, so copies of an instance cannot be made through clone.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }
}
