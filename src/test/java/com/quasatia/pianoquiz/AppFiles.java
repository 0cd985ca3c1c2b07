package com.quasatia.pianoquiz;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/** Writes files into the app's files directory, as the app's own screens leave them. */
final class AppFiles {

    static void write(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The flag files the keyboard lessons write once their tutorial pages were seen. */
    static void setTutorialSeen() throws Exception {
        write("lsn_swptexit.f", "1");
        write("lsn_tpfrntsk_tmr.f", "1");
    }
}
