/*
 * Exercises Log.genericSetup, which sets the log folder, a file name pattern, a size limit, a file
 * count and the debug mode. Each test switches to a new pattern before it reads the earlier files.
 * The tests check rotation, which lines debug mode lets through, and when message text is
 * formatted.
 */
package com.brarivo.lib.logger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {
	@Test
	void filesRotateWithinTheirCountAndSize(@TempDir Path dir) throws IOException{
		Log.genericSetup(dir, "t_%u_%g.txt", 1000, 2, false);
		for (int i = 0; i < 100; i++){
			Log.info("line %d of the rotation test", i);
		}
		Log.genericSetup(dir, "u_%u_%g.txt", 1000, 2, false);
		assertTrue(Files.exists(dir.resolve("t_0_0.txt")));
		assertTrue(Files.exists(dir.resolve("t_0_1.txt")));
		// With a count of 2, only generations 0 and 1 may exist, even though 100 lines overflow
		// the 1000-byte limit.
		assertFalse(Files.exists(dir.resolve("t_0_2.txt")));
		assertTrue(Files.size(dir.resolve("t_0_1.txt")) <= 1100);
	}

	@Test
	void debugModeDecidesTraceLinesAndTextIsFormattedOnlyWithArguments(@TempDir Path dir) throws IOException{
		Log.genericSetup(dir, "a_%u_%g.txt", 100000, 1, false);
		Log.start();
		Log.debug("hidden");
		// With no arguments the text is written as it is, so "%s" stays in the output literally.
		Log.warn("100%s done");
		Log.genericSetup(dir, "b_%u_%g.txt", 100000, 1, true);
		Log.debug("shown %d", 7);
		Log.end("result=%s", "x");
		Log.genericSetup(dir, "c_%u_%g.txt", 100000, 1, false);

		var a = Files.readString(dir.resolve("a_0_0.txt"));
		assertFalse(a.contains("START"));
		assertFalse(a.contains("hidden"));
		assertTrue(a.contains("WARN"));
		assertTrue(a.contains("100%s done"));
		var b = Files.readString(dir.resolve("b_0_0.txt"));
		assertTrue(b.contains("shown 7"));
		assertTrue(b.contains("LogTest.debugModeDecidesTraceLinesAndTextIsFormattedOnlyWithArguments: END: result=x"));
	}
}
