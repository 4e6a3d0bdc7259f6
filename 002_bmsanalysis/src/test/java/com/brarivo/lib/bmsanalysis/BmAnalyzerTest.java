/*
 * Runs BmAnalyzer end to end on charts written into a temporary folder that is opened as an
 * Archive, and also tests the title splitter and the title grouping on their own. The fixture
 * tables are copied to the default table location once, before any test runs, because LdtDatabase
 * keeps the first database it reads for the whole process. Each test gets a fresh folder and
 * archive, which is closed after the test.
 */
package com.brarivo.lib.bmsanalysis;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.bmsanalysis.data.BasicOption;
import com.brarivo.app.bmsanalysis.data.OutputColumn;
import com.brarivo.app.bmsanalysis.data.OutputType;
import com.brarivo.app.bmsanalysis.data.VisualPresentation;
import com.brarivo.app.bmsanalysis.toolkit.title.TitleSplitter;
import com.brarivo.app.bmsanalysis.util.Bundle;
import com.brarivo.app.bmsanalysis.util.grouping.Grouper;
import com.brarivo.lib.archive.Archive;
import com.brarivo.lib.archive.ArchiveManager;
import com.brarivo.lib.bldt.DifficultyTables;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicDifficulty;
import com.brarivo.lib.bms.bemusic.BeMusicPlayer;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BmAnalyzerTest {
	/**
	 * The path is relative to the working directory: one level up, then into stubs/bldt.
	 */
	private static final Path STUBS = Path.of("..", "stubs", "bldt");

	@TempDir
	Path mDir;
	private Archive mArchive;
	private final BmAnalyzer mAnalyzer = new BmAnalyzer(
			new BasicOption(OutputType.ANALYSIS, EnumSet.allOf(OutputColumn.class)), new Bundle(Map.of()));

	/** The fixture tables (stubs/bldt) as the local difficulty-table database, read once by LdtDatabase. */
	@BeforeAll
	static void installFixtureTables() throws IOException {
		// createDirectories does nothing if the folder already exists, and REPLACE_EXISTING lets
		// repeated runs overwrite the copies made before.
		Files.createDirectories(DifficultyTables.DEFAULT_LOCATION);
		for (var id : List.of("genocide_i", "satellite", "delta_n")) {
			// Each fixture file is copied from "<id>_data.json" and renamed to "<id>.json" in the
			// table location.
			Files.copy(STUBS.resolve(id + "_data.json"), DifficultyTables.DEFAULT_LOCATION.resolve(id + ".json"),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@BeforeEach
	void openFolder() throws IOException {
		// The pack subfolder exists before the archive opens, so charts can be written under it,
		// and one test expects that directory to be rejected.
		Files.createDirectories(mDir.resolve("pack"));
		mArchive = ArchiveManager.getInstance().open(mDir);
	}

	@AfterEach
	void closeFolder() throws IOException {
		mArchive.close();
	}

	/**
	 * Writes the lines into the archive folder and returns the path relative to the archive root,
	 * which is the form doAnalyze takes.
	 */
	private Path chart(String name, String... lines) throws IOException {
		Files.write(mDir.resolve(name), List.of(lines));
		return Path.of(name);
	}

	private void touch(String... names) throws IOException {
		for (var name : names) {
			// Each named file is written as a single zero byte, replacing any file already there.
			Files.write(mDir.resolve(name), new byte[] { 0 });
		}
	}

	private static String inflate(String graph) throws IOException {
		// A graph string is Base64 text of gzip data that holds UTF-8 text, so it is decoded in
		// that order.
		try (var in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(graph)))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void oneChartGivesHeaderHashesCountsStatisticsGraphsFilesTitleAndTableLevels() throws Exception {
		// Eight notes on switch 11 over measures 1 and 2, plus one scratch note and one long note,
		// give the 10 total notes. #BPM01 240 gives the maximum BPM of 240.
		var song = chart("pack/song.bms", "#PLAYER 1", "#GENRE Test", "#TITLE Song [ANOTHER]", "#ARTIST Composer",
				"#SUBARTIST obj: Someone", "#BPM 120", "#PLAYLEVEL 12", "#DIFFICULTY 4", "#TOTAL 300",
				"#STAGEFILE jacket.png", "#BANNER banner.png", "#PREVIEW preview.wav", "#WAV01 a.wav",
				"#BMP01 bga1.png", "#BMP02 bga2.png", "#BPM01 240", "#STOP01 96",
				"#00004:01", "#00111:01010101", "#00116:01", "#00152:0100000001000000", "#00108:0001",
				"#00204:0102", "#00209:01", "#00211:01010101", "#002D3:0001");
		// banner.jpg and preview.ogg differ in extension from #BANNER banner.png and #PREVIEW
		// preview.wav. The asserts below expect the existing files to be reported, with no errors.
		touch("pack/jacket.png", "pack/banner.jpg", "pack/preview.ogg", "pack/bga1.png", "pack/bga2.png");
		// These two charts are held by the fixture tables, so they test the table levels.
		Files.copy(STUBS.resolve("sp.bms"), mDir.resolve("sp.bms"));
		Files.copy(STUBS.resolve("dp.bms"), mDir.resolve("dp.bms"));

		var r = mAnalyzer.doAnalyze(mArchive, song);
		assertEquals(List.of(), r.getErrors());
		assertEquals("Song [ANOTHER]", r.getFullTitle());
		assertEquals("Song", r.getTitle2());
		assertEquals("[ANOTHER]", r.getSubTitle2());
		assertEquals("obj: Someone", r.getSubArtist());
		assertEquals(BeMusicPlayer.SINGLE, r.getPlayer());
		assertEquals(BeMusicDifficulty.ANOTHER, r.getDifficulty());
		assertEquals(12.0, r.getPlayLevel());
		assertEquals(300, r.getTotal());
		assertEquals(240.0, r.getMaxBpm());
		var bytes = Files.readAllBytes(mDir.resolve(song));
		var hex = HexFormat.of();
		assertEquals(hex.formatHex(MessageDigest.getInstance("MD5").digest(bytes)), r.getMd5());
		assertEquals(hex.formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)), r.getSha1());
		assertEquals(hex.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)), r.getSha256());
		// The data hash is only checked to be 64 lowercase hex digits.
		assertTrue(r.getDataHash().matches("[0-9a-f]{64}"));
		assertEquals(8, r.getNoteCount(BeMusicDevice.SWITCH11));
		assertEquals(1, r.getNoteCount(BeMusicDevice.SCRATCH1));
		assertEquals(1, r.getLongNoteCount());
		assertEquals(10, r.getTotalNotes());
		assertEquals(1, r.getMineCount());
		// Average density is total notes divided by play time, in notes per second.
		assertEquals(r.getTotalNotes() / r.getPlayTime(), r.getAverageDensity(), 1e-6);
		assertTrue(r.getMaxDensity() > 0);
		assertNotNull(r.getMainTheme());
		assertEquals("jacket.png", r.getActualJacket());
		assertEquals("banner.jpg", r.getActualBanner());
		assertEquals("preview.ogg", r.getActualPreview());
		assertEquals(VisualPresentation.ANIMATION, r.getVisualPresentation());
		assertTrue(inflate(r.getBpms()).contains(":240.0"));
		assertFalse(r.getStops().isEmpty());
		assertTrue(inflate(r.getMines()).matches("[0-9.]+:[0-9]+(,[0-9.]+:[0-9]+)*"));
		// the note graph has one count per 0.7 s span; the busiest span gives the maximum density
		var notes = Stream.of(inflate(r.getNotes()).split(",")).mapToInt(Integer::parseInt).max().getAsInt();
		// For example, seven notes in the busiest span give a maximum density of 10 notes per
		// second.
		assertEquals(r.getMaxDensity() * 0.7, notes, 1e-6);

		// single and double play charts held by the fixture tables, by MD5 or SHA-256
		var sp = mAnalyzer.doAnalyze(mArchive, Path.of("sp.bms"));
		var dp = mAnalyzer.doAnalyze(mArchive, Path.of("dp.bms"));
		// An empty string means the chart is not in that table.
		assertEquals(List.of("★12", "sl5", ""), List.of(sp.getGenocideInsane(), sp.getSatellite(), sp.getDeltaNormal()));
		assertEquals(List.of("", "δ4"), List.of(dp.getGenocideInsane(), dp.getDeltaNormal()));
		assertEquals("", r.getGenocideInsane());
		// The song chart with two BMP images gives ANIMATION, and this chart gives NONE.
		assertEquals(VisualPresentation.NONE, sp.getVisualPresentation());
		assertEquals("", sp.getActualPreview());
		assertEquals(4, dp.getNoteCount(BeMusicDevice.SWITCH21));
		for (var type : BeMusicRatingType.tendencies()) {
			// Each tendency rating must lie in the range 0 to 20000.
			assertTrue(r.getRating(type) >= 0 && r.getRating(type) <= 20000, type.name());
		}
		// The song chart has a BPM change, a stop, a long note and a mine, and its gimmick and
		// holding ratings must be higher than those of the sp fixture.
		assertTrue(r.getRating(BeMusicRatingType.GIMMICK) > sp.getRating(BeMusicRatingType.GIMMICK));
		assertTrue(r.getRating(BeMusicRatingType.HOLDING) > sp.getRating(BeMusicRatingType.HOLDING));
	}

	@Test
	void theOverallPassGroupsTheChartsOfOneSongByTitle() throws Exception {
		var results = new ArrayList<AnalyzeResult>();
		// "Song [HYPER]" splits to the title "Song". The third chart has the title "Song" and a
		// separate subtitle, so both charts share a key. Group ids follow first appearance: Song
		// is 1 and Other is 2.
		results.add(mAnalyzer.doAnalyze(mArchive, chart("pack/7h.bms", "#TITLE Song [HYPER]", "#WAV01 a.wav", "#00111:01")));
		results.add(mAnalyzer.doAnalyze(mArchive, chart("other.bms", "#TITLE Other", "#00111:01")));
		results.add(mAnalyzer.doAnalyze(mArchive, chart("pack/7a.bme", "#TITLE Song", "#SUBTITLE [ANOTHER]",
				"#WAV01 a.wav", "#00111:0101")));
		mAnalyzer.doAnalyzeOverall(results);

		assertEquals(List.of(1, 2, 1), results.stream().map(AnalyzeResult::getSongGroupId).toList());
		assertEquals(List.of("1/2", "1/1", "2/2"), results.stream().map(AnalyzeResult::getGroupReport1).toList());
		// The overall pass is expected to leave the wav list null once grouping is done.
		assertNull(results.get(0).getWavs());
	}

	@Test
	void aMissingChartThrowsAndMissingFilesNamedByTheChartAreErrors() throws Exception {
		// A missing file and a directory both give FileNotFoundException. A file with a non-BMS
		// extension gives an IOException of another kind.
		assertThrows(FileNotFoundException.class, () -> mAnalyzer.doAnalyze(mArchive, Path.of("none.bms")));
		assertThrows(FileNotFoundException.class, () -> mAnalyzer.doAnalyze(mArchive, Path.of("pack")));
		var notBms = chart("pack/readme.txt", "#TITLE x");
		var e = assertThrows(IOException.class, () -> mAnalyzer.doAnalyze(mArchive, notBms));
		assertFalse(e instanceof FileNotFoundException);

		// Missing files named by the chart become errors, in the order the chart names them, and
		// the analysis still returns a result. MOVIE follows from the .mp4 name even though that
		// file is missing.
		var r = mAnalyzer.doAnalyze(mArchive, chart("pack/movie.bms", "#TITLE Movie", "#STAGEFILE nojacket.png",
				"#BANNER banner.png", "#BMP01 clip.mp4", "#00111:01", "#00104:01"));
		assertEquals(VisualPresentation.MOVIE, r.getVisualPresentation());
		assertEquals(List.of("#STAGEFILE nojacket.png: File not found", "#BANNER banner.png: File not found",
				"#BMP01 clip.mp4: File not found"), r.getErrors());
	}

	@Test
	void aTrailingBracketGroupOfTheTitleMovesToTheSubtitle() {
		// Each row gives the title, the subtitle, the expected title and the expected subtitle. A
		// trailing bracket group is joined in front of an existing subtitle with a space. A title
		// that is only a bracket group, or has an unmatched bracket, is kept whole, and the
		// subtitle is trimmed.
		String[][] cases = {
				{ "Song [ANOTHER]", "", "Song", "[ANOTHER]" },
				{ " Song (7keys) ", "HYPER", "Song", "(7keys) HYPER" },
				{ "Song -Another-", "", "Song", "-Another-" },
				{ "曲名【SP】", "", "曲名", "【SP】" },
				{ "[Only]", "x", "[Only]", "x" },
				{ "Song]", "", "Song]", "" },
				{ "Song", " sub ", "Song", "sub" },
		};
		for (var c : cases) {
			var ts = new TitleSplitter(c[0], c[1]);
			assertEquals(List.of(c[2], c[3]), List.of(ts.getTitle(), ts.getSubTitle()), c[0]);
		}
	}

	@Test
	void titlesGroupIgnoringCaseAndSpacesAndReportsTellOtherSounds() {
		var results = new ArrayList<AnalyzeResult>();
		for (var t : List.of("Song X", "Other", " song　 x", "SONG X")) {
			var r = new AnalyzeResult();
			r.setTitle2(t);
			r.setWavs(t.equals("SONG X") ? List.of("b.wav") : List.of("A.wav"));
			results.add(r);
		}
		// "a.WAV" matches the first chart's "A.wav" after lowercasing, so only the fourth chart,
		// with b.wav, reports other sounds.
		results.get(2).setWavs(List.of("a.WAV"));
		// The groups come out in the order their keys first appear, so the Song group comes first
		// with id 1.
		var groups = List.copyOf(new Grouper<>(new TitleGrouping()).put(results).fix().values());
		assertEquals(2, groups.size());
		assertEquals(List.of(results.get(0), results.get(2), results.get(3)), groups.get(0).getList());
		assertEquals(List.of(1, 2), groups.stream().map(g -> g.getTag().getGroupId()).toList());
		var tag = groups.get(0).getTag();
		assertEquals(List.of("1/3", "2/3", "3/3, other sounds"), List.of(tag.getReport(0), tag.getReport(1), tag.getReport(2)));
	}
}
