/*
 * Tests LockFile. Two instances on the same path exclude each other until the holder unlocks. A
 * path inside a missing folder makes lock return false instead of throwing.
 */
package com.brarivo.lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockFileTest {
	@Test
	void onlyOneHolderAtATime(@TempDir Path dir) throws IOException{
		var first = new LockFile(dir.resolve(".x.lock"));
		var second = new LockFile(dir.resolve(".x.lock"));
		// Unlocking a lock never taken does nothing.
		second.unlock();
		assertTrue(first.lock());
		assertFalse(second.lock());
		// A failed lock leaves the instance unlocked.
		assertFalse(second.isLocked());
		first.unlock();
		assertTrue(second.lock());
		second.unlock();
	}

	@Test
	void aFolderThatDoesNotExistCannotBeLocked(@TempDir Path dir){
		assertFalse(new LockFile(dir.resolve("none/.x.lock")).lock());
	}
}
