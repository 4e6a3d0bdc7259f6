/*
 * Tests the difficulty-table database: bundled snapshot setup, loading table JSON files into
 * ContentDatabase, hash and title matching, and updates fetched over HTTP. A static block points
 * user.home at a temporary folder before DEFAULT_LOCATION is read. Each test then starts from an
 * empty database folder, and @AfterAll restores the property. Update tests serve the files under
 * ../stubs/bldt from a loopback SimpleFileServer whose address is set in BASE_URL_PROPERTY.
 * level() renders a match the way the info cell does, so assertions compare strings such as "★12".
 */
package com.brarivo.lib.bldt;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.jbmplay.migration.BldtDatabaseSnapshot;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.lib.util.LockFile;
import com.sun.net.httpserver.SimpleFileServer;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DifficultyTablesTest {
	private static final String USER_HOME = System.getProperty("user.home");
	static {
		// DEFAULT_LOCATION is read from user.home once, so point it at a private folder first.
		try {
			// Static initializers run in textual order, so this block must stay above DB; if moved
			// below, DB would point into the real home folder.
			System.setProperty("user.home", Files.createTempDirectory("bldt-home").toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	private static final Path DB = DifficultyTables.DEFAULT_LOCATION;
	/**
	 * The stub folder is resolved against the working directory, one level up, and made absolute.
	 */
	private static final Path STUBS = Path.of("..", "stubs", "bldt").toAbsolutePath().normalize();
	/**
	 * This is an unclosed JSON object; callers append the hash fields and the closing brace.
	 */
	private static final String SP_TITLE = "{\"level\": \"12\", \"title\": \"SP\", \"artist\": \"a\", ";

	/** The host side of the browser, as BldtTool implements it, keeping the log and the results. */
	private static class Option implements GuiOption {
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		Map<String, UpdateResult> results;
		@Override public boolean supportOfficialSite() { return true; }
		@Override public boolean supportUpdate() { return true; }
		@Override public boolean supportShowLog() { return true; }
		@Override public OutputStream openLog() { return log; }
		@Override public void showLog(Window dialog) {}
		/**
		 * The copy keeps the results as update reported them, so a test can compare them with
		 * update's return value.
		 */
		@Override public void updateResult(Map<String, UpdateResult> r) { results = Map.copyOf(r); }
		/**
		 * Five seconds bounds each update when the server does not answer.
		 */
		@Override public Duration updateTimeout() { return Duration.ofSeconds(5); }
	}

	@BeforeEach
	void emptyDatabase() throws IOException {
		if (Files.exists(DB)) {
			try (var s = Files.walk(DB)) {
				// Reverse order deletes files before the folders that hold them; failed deletions
				// are ignored.
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@AfterAll
	static void clearBaseUrlAndDatabase() throws IOException {
		System.clearProperty(DifficultyTables.BASE_URL_PROPERTY);
		// @AfterAll is static, so a throwaway instance reuses the per-test cleanup.
		new DifficultyTablesTest().emptyDatabase();
		System.setProperty("user.home", USER_HOME);
	}

	/** The level text as the info cell makes it (BldtCell.makeLdtLevel), or "" when not found. */
	private static String level(ContentDatabase db, Presets preset, PlayStyle ps, String md5, String sha256) {
		var td = preset.getTableDescription();
		// The query passes empty title and artist, so only the hashes can match.
		var cd = db.get(td.getId()).query("", "", ps, md5, sha256);
		if (cd == null) {
			return "";
		}
		var psDesc = td.getPlayStyleDescription(cd.getPlayStyle());
		// The play style's symbol is joined with the label at the level index, for example "★" and
		// "12".
		return psDesc.getSymbol() + psDesc.getLabels().get(cd.getLevelIndex());
	}

	private static void writeTable(String id, String json) throws IOException {
		Files.createDirectories(DB);
		Files.writeString(DB.resolve(id + ".json"), json);
	}

	private static String hash(boolean md5, String chart) throws IOException {
		// The hashes come from the same stub charts the served tables list, so the lookups after
		// an update can match.
		var bytes = Files.readAllBytes(STUBS.resolve(chart));
		return md5 ? Util.generateMd5(bytes) : Util.generateSha256(bytes);
	}

	@Test
	void firstStartCopiesTheBundledTablesAndLaterStartsLeaveThemAlone() throws IOException {
		// On an empty folder, setup copies the bundled snapshot; every preset's file then holds an
		// empty list.
		BldtDatabaseSnapshot.setup("/assets/bldt-snapshot");
		for (var preset : Presets.values()) {
			assertEquals("[]", Files.readString(DB.resolve(preset.getTableDescription().getId() + ".json")).strip());
		}
		// Constructing the database proves that the copied files parse.
		new ContentDatabase();

		writeTable("genocide_i", "[" + SP_TITLE + "\"md5\": \"aa\"}]");
		Files.delete(DB.resolve("satellite.json"));
		// A second setup overwrites no existing table and does not recreate the deleted
		// satellite.json.
		BldtDatabaseSnapshot.setup("/assets/bldt-snapshot");
		assertEquals("★12", level(new ContentDatabase(), Presets.GENOCIDE_INSANE, PlayStyle.SINGLE, "aa", null));
		assertFalse(Files.exists(DB.resolve("satellite.json")));
	}

	@Test
	void aChartIsFoundByMd5OrSha256AndOtherwiseNot() throws IOException {
		writeTable("genocide_i", "[" + SP_TITLE + "\"md5\": \"aa\", \"sha256\": \"bb\"}]");
		var db = new ContentDatabase();
		assertEquals("★12", level(db, Presets.GENOCIDE_INSANE, PlayStyle.SINGLE, "aa", null));
		assertEquals("★12", level(db, Presets.GENOCIDE_INSANE, PlayStyle.SINGLE, null, "bb"));
		// Two hashes that are both unlisted find nothing.
		assertEquals("", level(db, Presets.GENOCIDE_INSANE, PlayStyle.SINGLE, "cc", "dd"));
		// An entry in one table is never found through another preset.
		assertEquals("", level(db, Presets.SATELLITE, PlayStyle.SINGLE, "aa", "bb"));
	}

	@Test
	void aDatabaseThatCannotBeReadThrows() throws IOException {
		// The JSON is truncated, so constructing the database throws IOException rather than
		// loading part of it.
		writeTable("genocide_i", "[{\"level\": \"12\"");
		assertThrows(IOException.class, ContentDatabase::new);
	}

	@Test
	void updateReadsEachTableFromTheStandInUnderTheWriteLock() throws IOException {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		var server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
				STUBS, SimpleFileServer.OutputLevel.NONE);
		server.start();
		try {
			System.setProperty(DifficultyTables.BASE_URL_PROPERTY,
					"http://localhost:%d/".formatted(server.getAddress().getPort()));
			BldtDatabaseSnapshot.setup("/assets/bldt-snapshot");
			var db = new ContentDatabase();
			var option = new Option();

			// Another writer holds the lock: nothing is read or written.
			var other = new LockFile(DB.resolve(".write.lock"));
			assertTrue(other.lock());
			assertTrue(DifficultyTables.update(db, option).values().stream().noneMatch(UpdateResult::isSuccess));
			other.unlock();
			// The table file is left exactly as setup wrote it.
			assertEquals("[]", Files.readString(DB.resolve("genocide_i.json")).strip());

			var results = DifficultyTables.update(db, option);
			// update passes the same result map to the option that it returns.
			assertEquals(results, option.results);
			// Every preset gets a result, whether it succeeded or failed.
			assertEquals(Presets.values().length, results.size());
			for (var id : new String[] { "genocide_i", "satellite", "delta_n" }) {
				assertTrue(results.get(id).isSuccess(), id);
			}
			assertFalse(results.get("stella").isSuccess());
			assertTrue(option.log.toString().contains("genocide_i"));

			// The same instance answers at once, and a new one (the next start) reads the written files.
			for (var d : new ContentDatabase[] { db, new ContentDatabase() }) {
				assertEquals("★12", level(d, Presets.GENOCIDE_INSANE, PlayStyle.SINGLE, hash(true, "sp.bms"), null));
				assertEquals("sl5", level(d, Presets.SATELLITE, PlayStyle.SINGLE, hash(true, "sp.bms"), hash(false, "sp.bms")));
				assertEquals("δ4", level(d, Presets.DELTA_NORMAL, PlayStyle.DOUBLE, hash(true, "dp.bms"), hash(false, "dp.bms")));
			}
			// A table whose update failed keeps its previous file.
			assertEquals("[]", Files.readString(DB.resolve("stella.json")).strip());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void updateWithTheStandInStoppedFailsEachTableAndKeepsTheDatabase() throws IOException {
		var server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
				STUBS, SimpleFileServer.OutputLevel.NONE);
		server.start();
		// This base URL has no trailing slash, unlike the other update test. The server is stopped
		// at once, so every request fails.
		System.setProperty(DifficultyTables.BASE_URL_PROPERTY, "http://localhost:%d".formatted(server.getAddress().getPort()));
		server.stop(0);
		var table = "[" + SP_TITLE + "\"md5\": \"aa\"}]";
		writeTable("genocide_i", table);
		var db = new ContentDatabase();
		var option = new Option();

		var results = DifficultyTables.update(db, option);
		assertEquals(Presets.values().length, results.size());
		assertTrue(results.values().stream().noneMatch(UpdateResult::isSuccess));
		// A failed update leaves the existing file byte for byte and keeps the loaded entries
		// answering.
		assertEquals(table, Files.readString(DB.resolve("genocide_i.json")));
		assertEquals("★12", level(db, Presets.GENOCIDE_INSANE, PlayStyle.SINGLE, "aa", null));
	}

	@Test
	void matchingRules() throws IOException {
		// The entries cover a numeric level, an empty title and artist, and a level "99" outside
		// the table's labels.
		writeTable("genocide_i", """
				[{"level": "12", "title": "T", "artist": "A", "md5": "AABB"},
				 {"level": 3, "title": "", "artist": "", "sha256": "cc"},
				 {"level": "99", "title": "Off", "artist": "A", "md5": "ee"}]""");
		writeTable("delta_n", "[{\"level\": \"4\", \"title\": \"T\", \"artist\": \"A\", \"md5\": \"aabb\"}]");
		var db = new ContentDatabase();
		var sp = db.get("genocide_i");
		// Hashes: case does not matter, and either one is enough.
		assertEquals("★12", level(db, Presets.GENOCIDE_INSANE, PlayStyle.SINGLE, "aabb", "not-listed"));
		assertEquals("★3", level(db, Presets.GENOCIDE_INSANE, PlayStyle.SINGLE, "not-listed", "CC"));
		// With a hash given, title and artist are not used; without, they must match exactly.
		assertNull(sp.query("T", "A", PlayStyle.SINGLE, "ff", null));
		assertNotNull(sp.query("T", "A", PlayStyle.SINGLE, null, null));
		// Without hashes, a trailing space in the artist is enough to miss.
		assertNull(sp.query("T", "A ", PlayStyle.SINGLE, null, null));
		// No hash and no title matches nothing, not even an entry without a title.
		assertNull(sp.query("", "", PlayStyle.SINGLE, null, ""));
		// Play style: a single-play table never answers for a double-play chart, and the other way round.
		assertEquals("", level(db, Presets.GENOCIDE_INSANE, PlayStyle.DOUBLE, "aabb", null));
		assertEquals("δ4", level(db, Presets.DELTA_NORMAL, PlayStyle.DOUBLE, "aabb", null));
		assertEquals("", level(db, Presets.DELTA_NORMAL, PlayStyle.SINGLE, "aabb", null));
		// Level index: a level outside the table's labels is not loaded, so every index is valid.
		assertEquals("", level(db, Presets.GENOCIDE_INSANE, PlayStyle.SINGLE, "ee", null));
		// The "99" entry was dropped at load, so even its exact title and artist find nothing.
		assertNull(sp.query("Off", "A", PlayStyle.SINGLE, null, null));
	}
}
