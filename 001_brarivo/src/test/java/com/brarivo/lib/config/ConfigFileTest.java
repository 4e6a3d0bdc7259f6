/*
 * Checks ConfigFile through its typed items. Each item is declared with a default, and a number
 * item also gets a range, before any load. A load replaces every value, and stored text that is
 * out of range or cannot be parsed gives the default. Saving and then loading into a second
 * instance restores paths and non-ASCII text, and null values are left out of the file. Missing
 * input, whether a stream or a path, must show up as an IOException.
 */
package com.brarivo.lib.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {
	private static InputStream text(String s){
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void storedValuesOutOfRangeOrUnreadableGiveTheDefault() throws IOException{
		var file = new ConfigFile();
		// The range bounds are inclusive: a=100 sits on the upper bound and is kept, while b=101
		// is one past it, so that item keeps its default 30 and contains() is false.
		var inRange = file.intType("a", 30, 0, 100);
		var tooBig = file.intType("b", 30, 0, 100);
		var notNumber = file.intType("c", 30, 0, 100);
		var ratio = file.floatType("d", 0.5, 0.0, 1.0);
		var flag = file.boolType("e", true);
		var absent = file.boolType("f", true);
		file.load(text("a=100\nb=101\nc=ten\nd=1.5\ne=yes\n"));

		assertEquals(100L, inRange.get());
		assertTrue(inRange.contains());
		assertEquals(30L, tooBig.get());
		assertFalse(tooBig.contains());
		assertEquals(30L, notNumber.get());
		assertEquals(0.5, ratio.get());
		assertEquals(true, flag.get());
		assertFalse(absent.contains());

		// A later load replaces every value, so a key gone from the file falls back to its default.
		file.load(text("b=0\n"));
		assertEquals(30L, inRange.get());
		assertEquals(0L, tooBig.get());
	}

	@Test
	void savedValuesLoadBackAndNullsAreLeftOut(@TempDir Path dir) throws IOException{
		var path = dir.resolve("c.properties");
		var file = new ConfigFile();
		var folder = file.valueType("folder", Path.of("."), Path::of, Path::toString);
		var when = file.valueType("when", (String)null, v -> v, v -> v);
		var label = file.valueType("label", "", v -> v, v -> v);
		// A path with backslashes, a space and '=', and a label with non-ASCII text and '#', must
		// both come back unchanged after the write and read.
		folder.set(Path.of("C:\\music\\a b=c"));
		label.set("日本語 #1");
		file.save(path);
		assertFalse(Files.readString(path).contains("when"));

		var reread = new ConfigFile();
		var folder2 = reread.valueType("folder", Path.of("."), Path::of, Path::toString);
		var label2 = reread.valueType("label", "", v -> v, v -> v);
		// These items are declared in a different order from the saving instance, because each
		// item is found by its key and not by its position.
		var when2 = reread.valueType("when", (String)null, v -> v, v -> v);
		reread.load(path);
		assertEquals(Path.of("C:\\music\\a b=c"), folder2.get());
		assertEquals("日本語 #1", label2.get());
		assertNull(when2.get());
		assertEquals(Arrays.asList("folder", Path.of("C:\\music\\a b=c"), "label", "日本語 #1", "when", null),
				reread.toKeyValueList());
	}

	@Test
	void missingInputIsAnIOException(){
		var file = new ConfigFile();
		// A null stream must be reported as an IOException, not as a NullPointerException.
		assertThrows(IOException.class, () -> file.load((InputStream)null));
		assertThrows(IOException.class, () -> file.load(Path.of("/nonexistent/x.properties")));
	}
}
