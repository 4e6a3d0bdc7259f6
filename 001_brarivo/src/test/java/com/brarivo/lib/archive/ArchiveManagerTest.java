/*
 * Checks that ArchiveManager opens a folder, a zip file and, where the 7-Zip native library is
 * available, a 7z file, and that each answers entry lookups, reads and enumeration the same way.
 * It also checks that a failed open throws NoSuchFileException only for a missing path. Inputs are
 * built at run time in one temp folder shared by all tests: makeSong lays out a small song, zip
 * packs it with a chosen charset for names, and sevenZip packs it by running the 7zz command.
 * Setup loads the 7-Zip natives, on amd64 only, before the manager is initialized.
 */
package com.brarivo.lib.archive;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.*;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipNativeInitializationException;

class ArchiveManagerTest {
	/** 7-Zip-JBinding's Maven jar has natives for x86_64 Linux, not for arm64. */
	static final boolean HAS_7ZIP = System.getProperty("os.arch").equals("amd64");

	/**
	 * Static, so one folder is shared by every test; each test builds under its own subfolder
	 * name.
	 */
	@TempDir
	static Path sDir;

	@BeforeAll
	static void setup() throws SevenZipNativeInitializationException {
		// As MainProcess.firstSetup does it.
		if (HAS_7ZIP) {
			// The library unpacks its native code into the given folder before loading it.
			SevenZip.initSevenZipFromPlatformJAR(sDir.toFile());
		}
		ArchiveManager.getInstance().initialize();
	}

	/** A folder "song" holding a chart, a sound in a sub folder and an empty folder. */
	static Path makeSong(Path parent) throws IOException {
		// The layout is song/a.bms (9 bytes of text), song/snd/b.wav (300 zero bytes) and an empty
		// song/empty.
		var song = Files.createDirectories(parent.resolve("song"));
		Files.writeString(song.resolve("a.bms"), "#TITLE x\n");
		Files.createDirectories(song.resolve("snd"));
		Files.createDirectories(song.resolve("empty"));
		// The parent snd must exist already; Files.write doesn't create folders.
		Files.write(song.resolve("snd/b.wav"), new byte[300]);
		return song;
	}

	static Path zip(Path folder, Path zipFile, Charset charset) throws IOException {
		try (var zos = new ZipOutputStream(Files.newOutputStream(zipFile), charset); var walk = Files.walk(folder)) {
			// skip(1) drops the folder itself, so entry names are relative to it; folders get a
			// trailing "/", which marks a ZipEntry as a directory.
			for (var p : walk.skip(1).toList()) {
				var name = folder.relativize(p).toString();
				zos.putNextEntry(new ZipEntry(Files.isDirectory(p) ? name + "/" : name));
				if (!Files.isDirectory(p)) {
					zos.write(Files.readAllBytes(p));
				}
				zos.closeEntry();
			}
		}
		return zipFile;
	}

	static Path sevenZip(Path folder, Path file, boolean solid) throws Exception {
		// -ms switches solid compression on or off; adding "." from inside the folder keeps entry
		// paths relative to it.
		var p = new ProcessBuilder("7zz", "a", "-ms=" + (solid ? "on" : "off"), file.toString(), ".")
				.directory(folder.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waiting, so a full pipe can't stall the process.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return file;
	}

	/** Every kind of archive answers the same lookups the same way. */
	@Test
	void entriesAreFoundByTheirPathInEveryKindOfArchive() throws Exception {
		var song = makeSong(sDir.resolve("lookup"));
		// The order folder, zip, 7z matches expectedTypes by index; without 7-Zip only the first
		// two types are used.
		var inputs = new ArrayList<>(List.of(song, zip(song, sDir.resolve("lookup.zip"), StandardCharsets.UTF_8)));
		if (HAS_7ZIP) {
			inputs.add(sevenZip(song, sDir.resolve("lookup.7z"), false));
		}
		var expectedTypes = List.of(ArchiveType.FOLDER, ArchiveType.ZIP, ArchiveType.SEVEN_ZIP);
		for (int i = 0; i < inputs.size(); i++) {
			try (var archive = ArchiveManager.getInstance().open(inputs.get(i))) {
				var what = archive.getPath().toString();
				assertEquals(expectedTypes.get(i), archive.getArchiveType(), what);
				// Only the folder is a folder archive and can hand out file paths; all three open
				// fast, as none is solid.
				assertEquals(i == 0, archive.getArchiveType().isFolderArchive(), what);
				assertTrue(archive.canFastOpen(), what);
				assertEquals(i == 0, archive.canUsePath(), what);

				var wav = archive.getEntry(Path.of("snd/b.wav"));
				assertTrue(wav.isContent() && !wav.isLocation(), what);
				assertEquals(Path.of("snd/b.wav"), wav.getPath(), what);
				assertEquals(300, wav.getSize(), what);
				assertTrue(wav.getLastModified() > 0, what);
				assertEquals(300, archive.readAllBytes(wav).length, what);
				assertEquals(9, archive.readAllBytes(Path.of("a.bms")).length, what);
				try (var in = archive.openContent(Path.of("a.bms"))) {
					assertEquals("#TITLE x\n", new String(in.readAllBytes(), StandardCharsets.UTF_8), what);
				}
				assertTrue(archive.getEntry(Path.of("snd")).isLocation(), what);
				assertTrue(archive.getEntry(Path.of("empty")).isLocation(), what);
				// A missing entry gives null from getEntry, while readAllBytes throws
				// NoSuchFileException both for a missing file and for a folder.
				assertNull(archive.getEntry(Path.of("snd/none.wav")), what);
				assertThrows(NoSuchFileException.class, () -> archive.readAllBytes(Path.of("none.wav")), what);
				assertThrows(NoSuchFileException.class, () -> archive.readAllBytes(Path.of("snd")), what);

				// Every entry once, with the files of the sub folder one level down.
				var seen = new ArrayList<String>();
				archive.enumEntries((entry, index, depth) -> {
					assertEquals(seen.size(), index);
					// Depth is the number of path names minus one: a.bms is at 0, snd/b.wav at 1.
					assertEquals(entry.getPath().getNameCount() - 1, depth);
					seen.add(entry.getPath() + (entry.isLocation() ? "/" : ""));
					return true;
				});
				// Sorted first, as the order of enumeration differs between kinds of archive.
				assertEquals(List.of("a.bms", "empty/", "snd/", "snd/b.wav"), seen.stream().sorted().toList(), what);
				// Returning false stops at once.
				var count = new int[1];
				// The first call returns 1 < 2, true; the second returns 2 < 2, false, so
				// enumeration stops after two entries.
				archive.enumEntries((entry, index, depth) -> ++count[0] < 2);
				assertEquals(2, count[0], what);
			}
		}
	}

	/** Zip files made on Japanese Windows store their names in MS932 without the UTF-8 flag. */
	@Test
	void zipNamesInMs932AreRead() throws Exception {
		var folder = Files.createDirectories(sDir.resolve("sjis/曲"));
		Files.write(folder.resolve("音.wav"), new byte[10]);
		// Zipped from sjis, so the stored entry name is 曲/音.wav, encoded in MS932.
		try (var archive = ArchiveManager.getInstance().open(zip(sDir.resolve("sjis"), sDir.resolve("sjis.zip"), Charset.forName("MS932")))) {
			assertEquals(10, archive.readAllBytes(Path.of("曲/音.wav")).length);
		}
	}

	@Test
	void openFailsWithTheReasonTheLoaderReports() throws Exception {
		var manager = ArchiveManager.getInstance();
		// A path that isn't there is told apart from the other errors (LoadResult FAIL_NOT_FOUND).
		assertThrows(NoSuchFileException.class, () -> manager.open(sDir.resolve("none.zip")));
		assertThrows(NoSuchFileException.class, () -> manager.open(sDir.resolve("none")));
		var notZip = Files.writeString(sDir.resolve("broken.zip"), "not a zip");
		// A file that exists but isn't a zip still fails, though with a different IOException.
		var ex = assertThrows(IOException.class, () -> manager.open(notZip));
		assertFalse(ex instanceof NoSuchFileException);

		var song = makeSong(sDir.resolve("solid"));
		if (HAS_7ZIP) {
			// A solid archive opens, but the player refuses it (FAIL_SOLID_ARCHIVE).
			try (var archive = manager.open(sevenZip(song, sDir.resolve("solid.7z"), true))) {
				// Reading still works; only canFastOpen reports the solid archive.
				assertFalse(archive.canFastOpen());
				assertEquals(9, archive.readAllBytes(Path.of("a.bms")).length);
			}
		} else {
			// Without 7-Zip's native library rar and 7z files fail to open as I/O errors.
			var rar = Files.writeString(sDir.resolve("x.rar"), "rar");
			assertFalse(assertThrows(IOException.class, () -> manager.open(rar)) instanceof NoSuchFileException);
		}
	}
}
