/*
 * Installs bundled difficulty-table JSON files into the default table directory when that
 * directory is missing or holds no .json file. A lock file in the directory guards the write.
 * setup returns early if it cannot take the lock or if data already exists. Otherwise it copies
 * each listed file and logs a per-file result.
 */
package com.brarivo.app.jbmplay.migration;

import com.brarivo.app.jbmplay.util.InfoLog;
import com.brarivo.lib.bldt.DifficultyTables;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.LockFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class BldtDatabaseSnapshot {
    /**
     * Each name is read as a classpath resource under resLocation and written under the same name
     * in the table directory.
     */
    private static final List<String> DB_FILES = List.of(
            "genocide_i.json",
            "genocide_n.json",
            "delta_i.json",
            "delta_n.json",
            "newgen_i.json",
            "newgen_n.json",
            "stardust.json",
            "starlight.json",
            "satellite.json",
            "stella.json",
            "solar.json",
            "supernova.json",
            "overjoy.json",
            "long_note.json",
            "luminous.json",
            "scratch3.json",
            "scramble.json",
            "unique.json"
    );
    
    public static void setup(String resLocation) throws IOException {
        Log.start();

        final Path bldtHome = DifficultyTables.DEFAULT_LOCATION;
        final LockFile writeLock = new LockFile(bldtHome.resolve(".write.lock"));
        // Only an existing directory is checked for the lock and for data; a missing directory
        // goes straight to setup.
        if (Files.isDirectory(bldtHome)) {
            if (!writeLock.lock()) {
                Log.end("Abort snapshot because locked write");
                return;
            }

            // If no BLDT data exists, need setup
            boolean needSetup = Files.walk(bldtHome, 1)
                    .filter(Files::isRegularFile)
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .filter(fn -> fn.endsWith(".json"))
                    .findFirst()
                    .isEmpty();
            // The walk depth of 1 limits the check to the directory's own files, and a single
            // .json file counts as existing data, so a partial set is left as it is.
            if (!needSetup) {
                // Nothing will be written, so the lock is released before the early return.
                writeLock.unlock();
                Log.end("Un-necessary snapshot");
                return;
            }
        }
        
        Log.debug("Setup BLDT database");

        try {
            // Entries alternate: a file name, then "DONE" or that file's exception message,
            // forming pairs for InfoLog.
            final var keyValues = new ArrayList<>();
            Files.createDirectories(bldtHome);
            for (String dbFile : DB_FILES) {
                keyValues.add(dbFile);
                String resPath = "%s/%s".formatted(resLocation, dbFile);
                try (final var snapshot = BldtDatabaseSnapshot.class.getResourceAsStream(resPath)) {
                    // Files.copy without options throws FileAlreadyExistsException when the target
                    // exists; that IOException is recorded and the loop moves on to the next file.
                    Files.copy(snapshot, bldtHome.resolve(dbFile));
                    keyValues.add("DONE");
                } catch (IOException e) {
                    keyValues.add(e.getMessage());    
                }
            }
            InfoLog.out("Setup BLDT", keyValues);
        } finally {
            // Releases the lock even when directory creation fails or an unchecked error escapes
            // the loop.
            writeLock.unlock();
        }
        Log.end("Completed");
    }
}
