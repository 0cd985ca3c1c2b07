/*
 * Plays piano note samples through a SoundPool built from one of two asset folders. The
 * constructor only fixes the 61 sample names, Audio-000 to Audio-060. setSoundType must run before
 * playSample: it builds the pool and queues every sample load, while onLoadComplete counts the
 * asynchronous load callbacks into loadStatus. playSample maps a note number to its pool id and
 * plays it at the device's media volume, tracking up to 15 streams so stopAll can silence them.
 * release discards the names, the ids and the pool.
 */
package com.quasatia.pianoquiz;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class LessonTonePlayer implements
        SoundPool.OnLoadCompleteListener {
    /**
     * Initialized flag
     */
    public boolean initialized = false;
    public PlayerCallback callback = null;
    public Context context = null;
    public SoundPool soundPool = null;
    public List<String> sampleNames = null;
    public HashMap<String, Integer> sampleIds = null;
    /**
     * Load callbacks received for the current set; setSoundType resets it, and it is compared with
     * totalSamples (61).
     */
    public int loadedSamples = 0;
    public int totalSamples = 0;
    public boolean loadFailed = false;
    /**
     * 0 while loading, 1 once every callback has succeeded, and -1 if any load or asset check
     * failed.
     */
    public int loadStatus = 0;
    /**
     * Incremented on each play and passed as the stream priority, so each new stream outranks the
     * earlier ones.
     */
    public int streamCounter = 0;
    /**
     * Stream ids in play order, oldest first; playSample keeps at most 15.
     */
    public ArrayList<Integer> activeStreams = new ArrayList<>();
    public AudioManager audioManager = null;

    /**
     * Constructor
     */
    public LessonTonePlayer(Context app) {
        // The application context is kept instead of the caller's context, and it supplies the
        // assets and the audio service.
        context = app.getApplicationContext();
        final ArrayList<String> names = new ArrayList<>();
        // Both bounds are inclusive, which gives 61 names.
        for (int i = 0; i <= 60; i++) {
            names.add(sampleName(i));
        }
        sampleNames = names;
        totalSamples = names.size();
        loadedSamples = 0;
        sampleIds = new HashMap<>();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        initialized = true;
    }

    //#NOT ALLOWED START
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    private void readObject(ObjectInputStream in) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private static ObjectStreamField[] serialPersistentFields;
    //#NOT ALLOWED END

    public interface PlayerCallback {
        
    }

    /**
     * SoundPool calls this once per queued load, and status 0 means success. Example: if 61 loads
     * report and one has a nonzero status, loadStatus stays 0 until the 61st callback and then
     * becomes -1.
     */
    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (!initialized)
            throw new RuntimeException("Class or instance is not initialized");
        ++loadedSamples;
        if (status != 0) {
            loadFailed = true;
        }
        if (loadedSamples >= totalSamples) {
            if (loadFailed) {
                loadStatus = -1;
            } else {
                loadStatus = 1;
            }
        }
    }

    /**
     * type 0 selects the acoustic set and 1 the electric piano set; other values throw before any
     * state is reset.
     */
    public final void setSoundType(int type) {
        if (!initialized)
            throw new RuntimeException("Class or instance is not initialized");
        String currentSet;
        switch (type) {
            case 0:
                currentSet = "ac_piano";
                break;
            case 1:
                currentSet = "e_piano";
                break;
            default:
                throw new RuntimeException("Unexpected sound type index");
        }
        // A new set is counted afresh, and the previous pool with its samples is released.
        loadedSamples = 0;
        loadFailed = false;
        loadStatus = 0;
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        // Any failure, including a missing asset, only sets loadStatus to -1. soundPool then stays
        // null.
        try {
            switch (currentSet) {
                case "ac_piano":
                    soundPool = loadSamples("sounds/pianoKeys_acoustic/");
                    break;
                case "e_piano":
                    soundPool = loadSamples("sounds/pianoKeys_epiano/");
                    break;
                default:
                    throw new RuntimeException("Unexpected sound type");
            }
        } catch (Throwable ignored) {
            loadStatus = -1;
        }
    }

    /**
     * Throws before any pool exists if one of the 61 files is missing, so a pool never starts with
     * a partial set. Otherwise the loads are queued and the pool is returned while they complete.
     */
    public final SoundPool loadSamples(String assetsDirectory) throws Throwable {
        if (!initialized)
            throw new RuntimeException("Class or instance is not initialized");
        for(String sampleName : sampleNames) {
            String result = assetsDirectory + sampleName + ".ogg";
            boolean fileTest;
            try {
                // Opening and closing the asset only proves that it exists.
                context.getAssets().open(result).close();
                fileTest = true;
            } catch (Throwable ignored) {
                fileTest = false;
            }
            if (!fileTest)
                throw new Throwable("Piano samples player initialization failed!");
        }
        SoundPool soundPoolEnsured;
        AudioAttributes attribs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Up to 15 streams, the same number playSample keeps in activeStreams.
        soundPoolEnsured = new SoundPool.Builder()
                .setAudioAttributes(attribs)
                .setMaxStreams(15)
                .build();
        if (soundPoolEnsured == null)
            throw new Throwable("Soundpool initialization failed!");
        soundPoolEnsured.setOnLoadCompleteListener(this);
        for (String name : sampleNames) {
            // Stops queueing further loads once a failure callback has already set loadFailed.
            if (loadFailed)
                break;
            // SoundPool keeps its own copy of the descriptor, so this one is closed after the call.
            try (AssetFileDescriptor fd = context.getAssets().openFd(assetsDirectory + name + ".ogg")) {
                Integer id = soundPoolEnsured.load(fd, 1);
                // put replaces any id left under the same name by a set loaded earlier.
                sampleIds.put(name, id);
            }
        }
        return soundPoolEnsured;
    }

    /**
     * Stops every tracked stream but does not empty the list; with no pool, nothing happens.
     */
    public final void stopAll() {
        if (!initialized)
            throw new RuntimeException("Class or instance is not initialized");
        for (int stream : activeStreams) {
            if (soundPool != null) {
                soundPool.stop(stream);
            }
        }
    }

    /**
     * Afterwards sampleIds is null, so playSample must not be called again; the pool is released,
     * but the field still refers to it.
     */
    public final void release() {
        if (sampleNames != null) {
            sampleNames.clear();
            sampleNames = null;
        }
        if (sampleIds != null) {
            sampleIds.clear();
            sampleIds = null;
        }
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * i is a note number from 0 to 60; a number with no loaded id throws, and so does any call
     * before setSoundType, since sampleIds is still empty then.
     */
    public final void playSample(Integer i) {
        if (!initialized)
            throw new RuntimeException("Class or instance is not initialized");
        // Example: media volume 6 out of a maximum of 15 gives 0.4 for both channels.
        float volume = ((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        String sampleName = sampleName(i);
        if (!sampleIds.containsKey(sampleName)) {
            throw new RuntimeException("Unable to define sound pool ID for " + sampleName);
        }
        int soundPoolIndex = sampleIds.get(sampleName);
        int streamId = soundPool.play(
                soundPoolIndex, volume, volume, ++streamCounter, 0, 1);
        // Before the new id is added, the oldest streams are stopped and dropped until fewer than
        // 15 remain, so no more than 15 are tracked.
        while (activeStreams.size() >= 15) {
            soundPool.stop(activeStreams.get(0));
            activeStreams.remove(0);
        }
        activeStreams.add(streamId);
    }
    
    /**
     * Example: 7 becomes Audio-007 and 60 becomes Audio-060; numbers of 1000 or more get more
     * digits.
     */
    public static String sampleName(int i) {
        // Asset names use ASCII digits regardless of the device locale
        String formatted = String.format(Locale.US, "%03d", i);
        return "Audio-" + formatted;
    }

}
