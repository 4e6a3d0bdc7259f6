/*
 * Tests drive BmsPlayer with PlayerFixture as its event sender, so the player's callbacks land in
 * the fixture's event list. Each test opens an audio device, builds the sample song in the
 * temporary folder, loads a chart through an Archive with fixture.load, and reads the player's
 * state back by snapshotting it into a PlaybackContext. Loading, playing, pausing and seeking
 * finish asynchronously. Each step therefore waits with fixture.await for its event ("loaded:",
 * "status:", "seeked:", "complete") before it checks anything. Every test disposes the player in a
 * finally block, whatever the outcome.
 */
package com.brarivo.app.jbmplay.playback;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brarivo.app.jbmplay.audio.ArchitectureType;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.app.jbmplay.util.ValueUtil;
import com.brarivo.lib.archive.Archive;
import com.brarivo.lib.archive.ArchiveManager;

/**
 * Loading and playing charts through BmsPlayer, as MainWindow drives it.
 */
class BmsPlayerTest {
	/**
	 * JUnit gives each test a fresh folder, so makeSong's "song" folder and song.zip never collide
	 * between tests.
	 */
	@TempDir
	Path mDir;

	/** A folder and a zip of it, holding the chart of {@link PlayerFixture#makeSong(Path)}. */
	private Path[] makeInputs() throws Exception {
		// The folder is built first; the zip is made from its files, so both inputs hold identical
		// bytes.
		var song = PlayerFixture.makeSong(mDir);
		var zip = mDir.resolve("song.zip");
		// Files are added in sorted order so the zip's entry order is fixed. Each entry is
		// prefixed "song/", which is why the first test addresses the chart as "song/chart.bms"
		// inside the zip.
		try (var zos = new ZipOutputStream(Files.newOutputStream(zip)); var files = Files.list(song)) {
			for (var file : files.sorted().toList()) {
				zos.putNextEntry(new ZipEntry("song/" + file.getFileName()));
				zos.write(Files.readAllBytes(file));
				zos.closeEntry();
			}
		}
		// Index 0 is the folder and index 1 the zip; the first test relies on this order.
		return new Path[] { song, zip };
	}

	/** Every chart in an archive, as MainWindow.setupArchiveLoading looks for them. */
	private static List<Path> charts(Archive archive) throws Exception {
		var charts = new ArrayList<Path>();
		// The callback returns true for every entry and adds nothing but charts, so the list gets
		// every chart file in enumeration order.
		archive.enumEntries((entry, index, depth) -> {
			// Only content entries count, and only when their extension is one of the BMS family,
			// so the WAV, PNG and video files are skipped.
			if (entry.isContent() && ValueUtil.isBmsFileExtension(ValueUtil.getFileExtension(entry.getPath()))) {
				charts.add(entry.getPath());
			}
			return true;
		});
		return charts;
	}

	/**
	 * The same checks run for all three ways of naming the chart, and each assertion carries the
	 * way as its message so a failure names its input.
	 */
	@Test
	void aChartLoadsWithAllItsMaterialsFromAFolderAndFromAnArchive() throws Throwable {
		// A real device is used because the expected durations depend on resampling to that
		// device's rate.
		PlayerFixture.useAudio(ArchitectureType.PORT_AUDIO);
		var inputs = makeInputs();
		var bytes = Files.readAllBytes(inputs[0].resolve("chart.bms"));
		var fixture = new PlayerFixture();
		var player = new BmsPlayer(fixture);
		// A loose chart (its folder), archive?entry, and an archive holding one chart.
		var ways = List.of(inputs[0].resolve("chart.bms").toString(), inputs[1] + "?song/chart.bms", inputs[1].toString());
		try {
			for (var way : ways) {
				// A path ending in ".zip" is opened whole with a null entry, so the chart must be
				// found by scanning. The other two ways are split into the container to open and
				// the chart inside it.
				var split = way.endsWith(".zip") ? new Path[] { Path.of(way), null } : Util.splitCompletelyPath(way);
				try (var archive = ArchiveManager.getInstance().open(split[0])) {
					// With no entry named, the first chart that charts() finds is loaded; the zip
					// holds only one.
					var chart = (split[1] != null) ? split[1] : charts(archive).getFirst();
					assertEquals(LoadResult.SUCCESS, fixture.load(player, archive, chart), way);

					var pc = new PlaybackContext();
					// The snapshot copies the player's current state into pc, and meta carries
					// everything the load produced.
					player.snapshotPlayback(pc);
					var meta = pc.meta;
					assertEquals("メディア", meta.getTitle(), way);
					// The chart declares #WAV01 to #WAV03, so three sounds are expected. This
					// includes s3.wav, which exists only as s3.ogg.
					assertEquals(3, meta.sounds.size(), way);
					for (var sound : meta.sounds.values()) {
						// Each sound was synthesized 0.3 s long, so a duration over 0.25 s shows
						// it decoded nearly in full.
						assertTrue(sound.isLoaded() && sound.get().getDuration() > 0.25, way);
					}
					// s2.wav (22050 Hz) is resampled to the device's rate up to its last sample.
					assertEquals(0.3, meta.sounds.get(2).get().getDuration(), 1e-4, way);
					// #BMP01 is the video, #BMP02 an image.
					assertEquals(1, meta.videoIndex, way);
					// The video was made by ffmpeg at 64x48, so its source width must be 64.
					assertEquals(64, meta.video.getSourceWidth(), way);
					// Index 1 went to the video, so index 2 is the only key left in the image map.
					assertEquals(List.of(2), List.copyOf(meta.images.keySet()), way);
					assertTrue(meta.images.get(2).isLoaded() && meta.images.get(2).get().getSize() > 0, way);
					// stage.png is named by #STAGEFILE, so it must load without the error flag.
					assertTrue(meta.stagefileImage.isLoaded() && !meta.stagefileError, way);
					// The hashes are compared to digests of the raw file bytes. They are
					// lowercased first because the player's hex case is not fixed by this test.
					assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)), meta.hashMd5.toLowerCase(), way);
					assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)), meta.hashSha256.toLowerCase(), way);
					assertFalse(meta.hashBms.isEmpty() || meta.hashAudio.isEmpty(), way);
					// The chart was written in UTF-8 and its title is non-ASCII, so the charset
					// the player reports must be UTF-8.
					assertEquals("UTF-8", meta.charsetName, way);
					assertEquals(bytes.length, meta.fileSize, way);
					// The error list goes into the failure message so any load problem is shown.
					assertTrue(pc.errors.isEmpty(), way + ": " + pc.errors);
				}
			}
		} finally {
			// The player is disposed even when an assertion fails, so its threads and resources do
			// not leak into the next test.
			player.dispose();
		}
	}

	@Test
	void loadsThatMustFailTellWhy() throws Throwable {
		// The dummy device is enough here, since none of these loads reaches sound decoding.
		PlayerFixture.useAudio(ArchitectureType.DUMMY);
		var song = Files.createDirectories(mDir.resolve("bad"));
		// A .pms and a .bmson file both exist but are reported as FAIL_UNSUPPORT, not as missing.
		Files.writeString(song.resolve("a.pms"), "#TITLE x\n");
		Files.writeString(song.resolve("a.bmson"), "{}");
		try (var big = new RandomAccessFile(song.resolve("big.bms").toFile(), "rw")) {
			// The length is 32 * 1024 * 1024 + 1 = 33554433 bytes, one byte past 32 MiB, and that
			// alone yields FAIL_TOO_LARGE.
			big.setLength(32 * 1024 * 1024 + 1);
		}
		var fixture = new PlayerFixture();
		var player = new BmsPlayer(fixture);
		try (var archive = ArchiveManager.getInstance().open(song)) {
			// The name is absent from the folder, which gives FAIL_NOT_FOUND.
			assertEquals(LoadResult.FAIL_NOT_FOUND, fixture.load(player, archive, Path.of("none.bms")));
			assertEquals(LoadResult.FAIL_UNSUPPORT, fixture.load(player, archive, Path.of("a.pms")));
			assertEquals(LoadResult.FAIL_UNSUPPORT, fixture.load(player, archive, Path.of("a.bmson")));
			assertEquals(LoadResult.FAIL_TOO_LARGE, fixture.load(player, archive, Path.of("big.bms")));
			// A zip without chart: MainWindow finds none to load (FAIL_NO_BMS_IN_ARCHIVE).
			var zip = mDir.resolve("nochart.zip");
			// The zip holds only an empty a.wav entry, so it contains no chart at all.
			try (var zos = new ZipOutputStream(Files.newOutputStream(zip))) {
				zos.putNextEntry(new ZipEntry("song/a.wav"));
				zos.closeEntry();
			}
			try (var noChart = ArchiveManager.getInstance().open(zip)) {
				// An empty chart list is what makes MainWindow report FAIL_NO_BMS_IN_ARCHIVE; the
				// player is never called.
				assertTrue(charts(noChart).isEmpty());
			}
		} finally {
			player.dispose();
		}
	}

	@Test
	void aChartPlaysEachSoundOnTheDeviceAtItsTime() throws Throwable {
		// The device is kept so its statistics can be read around playback.
		var device = PlayerFixture.useAudio(ArchitectureType.PORT_AUDIO);
		var fixture = new PlayerFixture();
		var player = new BmsPlayer(fixture);
		try (var archive = ArchiveManager.getInstance().open(PlayerFixture.makeSong(mDir))) {
			assertEquals(LoadResult.SUCCESS, fixture.load(player, archive, Path.of("chart.bms")));
			var pc = new PlaybackContext();
			player.snapshotPlayback(pc);
			// Indices 1 to 3 match #WAV01 to #WAV03, so list position i lines up with
			// SOUND_TIMES[i].
			var sounds = List.of(pc.meta.sounds.get(1), pc.meta.sounds.get(2), pc.meta.sounds.get(3));
			// A value of -1 means the sound has not been seen starting yet.
			var playedAt = new double[] { -1, -1, -1 };
			device.snapshotStatistics();

			player.play();
			var start = System.nanoTime();
			// The loop polls every 2 ms until "complete" arrives or 10 s (10_000_000_000 ns) pass.
			// seen() checks the event without taking it off the list.
			while (!fixture.seen("complete") && System.nanoTime() - start < 10_000_000_000L) {
				player.snapshotPlayback(pc);
				for (int i = 0; i < sounds.size(); i++) {
					// A sound counts as started once lastSoundId turns non-negative. The time
					// recorded is the chart time at that poll, so each check allows 0.05 s.
					if (playedAt[i] < 0 && sounds.get(i).lastSoundId >= 0) {
						playedAt[i] = pc.currentTime;
					}
				}
				Thread.sleep(2);
			}
			assertTrue(fixture.seen("complete"));
			for (int i = 0; i < sounds.size(); i++) {
				// For example, sound 2 must have started at about 0.5 s of chart time.
				assertEquals(PlayerFixture.SOUND_TIMES[i], playedAt[i], 0.05, "sound " + (i + 1));
			}
			// The device mixed the sounds (0.9 s in all; the first may be started twice at 0) into 10 ms
			// periods and wrote them out.
			var stat = device.snapshotStatistics();
			// At least the three distinct sounds must have been published to the device.
			assertTrue(stat.publishedPlaybackIdCount >= 3);
			// Seventy 10 ms writes cover 0.7 s, which leaves room below the 0.9 s of sound the
			// chart plays.
			assertTrue(stat.writeCount >= 70, "writes: " + stat.writeCount);
			// When playback completes, the player stays in PAUSE; it does not return to STOP.
			assertEquals(PlaybackStatus.PAUSE, player.getCurrentStatus());
		} finally {
			player.dispose();
		}
	}

	@Test
	void pauseResumeSeekAndStopWorkWhilePlaying() throws Throwable {
		PlayerFixture.useAudio(ArchitectureType.PORT_AUDIO);
		var fixture = new PlayerFixture();
		var player = new BmsPlayer(fixture);
		try (var archive = ArchiveManager.getInstance().open(PlayerFixture.makeSong(mDir))) {
			assertEquals(LoadResult.SUCCESS, fixture.load(player, archive, Path.of("chart.bms")));
			var pc = new PlaybackContext();
			player.snapshotPlayback(pc);
			var sounds = pc.meta.sounds;

			player.play();
			// await removes the matched event and all events before it, so each later await sees
			// only newer events.
			fixture.await(e -> e.equals("status:PLAY"));
			Thread.sleep(200);
			player.pause();
			fixture.await(e -> e.equals("status:PAUSE"));
			player.snapshotPlayback(pc);
			var pausedAt = pc.currentTime;
			Thread.sleep(200);
			player.snapshotPlayback(pc);
			// While paused, chart time must not move between two snapshots taken 200 ms apart.
			assertEquals(pausedAt, pc.currentTime);
			assertEquals(PlaybackStatus.PAUSE, player.getCurrentStatus());
			// Pausing stops every playing sound, which leaves each lastSoundId at -1.
			assertTrue(sounds.values().stream().allMatch(s -> s.lastSoundId == -1));

			player.resume();
			fixture.await(e -> e.equals("status:PLAY"));
			Thread.sleep(100);
			player.snapshotPlayback(pc);
			// After resuming, time moves on from where it was paused.
			assertTrue(pc.currentTime > pausedAt);

			// To a measure, as MainWindow does for "-m 1": the time of its first point.
			var measureTime = pc.chart.getPoint(pc.chart.floorPointOf(1, 0.0)).getTime();
			assertEquals(1.0, measureTime, 1e-9);
			player.seek(measureTime);
			// The seek event reports the position with three decimals, here "1.000".
			fixture.await(e -> e.equals("seeked:1.000"));
			player.snapshotPlayback(pc);
			assertEquals(1, pc.currentMeasure);
			// Sound 3 is placed at 1.0 s, so a seek there while playing starts it.
			assertTrue(sounds.get(3).lastSoundId >= 0);

			// To a time, inside the second sound: it is played from its middle, the third stops.
			player.seek(0.6);
			fixture.await(e -> e.equals("seeked:0.600"));
			player.snapshotPlayback(pc);
			assertEquals(0, pc.currentMeasure);
			// Sound 2 starts at 0.5 s and lasts 0.3 s, so after seeking to 0.6 s the time must
			// still lie within that sound, before 0.8 s.
			assertTrue(pc.currentTime >= 0.6 && pc.currentTime < 0.8, "at " + pc.currentTime);
			assertTrue(sounds.get(2).lastSoundId >= 0 && sounds.get(3).lastSoundId == -1);

			player.stop();
			fixture.await(e -> e.equals("status:STOP"));
			player.snapshotPlayback(pc);
			// Stop returns chart time to 0.0, unlike pause.
			assertEquals(0.0, pc.currentTime);
			assertEquals(PlaybackStatus.STOP, player.getCurrentStatus());
			assertTrue(sounds.values().stream().allMatch(s -> s.lastSoundId == -1));
		} finally {
			player.dispose();
		}
	}

	@Test
	void aChartPlaysSilentlyToTheEndOnTheDummyDevice() throws Throwable {
		PlayerFixture.useAudio(ArchitectureType.DUMMY);
		var fixture = new PlayerFixture();
		var player = new BmsPlayer(fixture);
		try (var archive = ArchiveManager.getInstance().open(PlayerFixture.makeSong(mDir))) {
			assertEquals(LoadResult.SUCCESS, fixture.load(player, archive, Path.of("chart.bms")));
			var pc = new PlaybackContext();
			player.snapshotPlayback(pc);
			var start = System.nanoTime();
			player.play();
			fixture.await(e -> e.equals("complete"));
			// The dummy device still paces playback in real time, so the wall time to "complete"
			// matches actualPlayTime within 0.3 s.
			assertEquals(pc.chart.actualPlayTime, (System.nanoTime() - start) / 1e9, 0.3);
			assertEquals(PlaybackStatus.PAUSE, player.getCurrentStatus());
		} finally {
			player.dispose();
		}
	}

	/** After a seek past the video's start, the video shows the time since its start, not the chart's time. */
	@Test
	void aSeekPastTheVideosStartShowsTheVideoFromItsStart() throws Throwable {
		// The dummy device is used because only the video position is checked.
		PlayerFixture.useAudio(ArchitectureType.DUMMY);
		var song = PlayerFixture.makeSong(mDir);
		// A 2 s video whose frames start at 0 s, shown by BGA at measure 1, 1 s into the chart.
		PlayerFixture.run(song, "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=25", "-t", "2",
				"-c:v", "mpeg4", "movie.mp4");
		// late.bms swaps in the 2 s MP4 and moves the BGA channel 04 event from measure 000 to
		// 001. The video therefore starts 1 s into the chart and is still running at 1.25 s.
		Files.writeString(song.resolve("late.bms"), Files.readString(song.resolve("chart.bms"))
				.replace("movie.mpg", "movie.mp4").replace("#00004:01", "#00104:01"));
		var fixture = new PlayerFixture();
		var player = new BmsPlayer(fixture);
		try (var archive = ArchiveManager.getInstance().open(song)) {
			assertEquals(LoadResult.SUCCESS, fixture.load(player, archive, Path.of("late.bms")));
			var pc = new PlaybackContext();
			player.snapshotPlayback(pc);
			// Seeking to 1.25 s must put the video at 1.25 - 1.0 = 0.25 s.
			player.seek(1.25);
			fixture.await(e -> e.equals("seeked:1.250"));
			var start = System.nanoTime();
			// The video position is polled for up to 5 s until it settles within 0.05 s of the
			// target.
			while (Math.abs(pc.meta.video.getPosition() - 0.25) > 0.05 && System.nanoTime() - start < 5_000_000_000L) {
				Thread.sleep(10);
			}
			assertEquals(0.25, pc.meta.video.getPosition(), 0.05);
		} finally {
			player.dispose();
		}
	}

	/** Seeking rebuilds the state at the new place from the chart, and keeps inside the chart. */
	@Test
	void seekRebuildsThePlaybackStateAndStaysInsideTheChart() throws Throwable {
		// The dummy device is used because these checks read state, not sound.
		PlayerFixture.useAudio(ArchitectureType.DUMMY);
		var fixture = new PlayerFixture();
		var player = new BmsPlayer(fixture);
		try (var archive = ArchiveManager.getInstance().open(PlayerFixture.makeSong(mDir))) {
			assertEquals(LoadResult.SUCCESS, fixture.load(player, archive, Path.of("chart.bms")));
			var pc = new PlaybackContext();
			player.snapshotPlayback(pc);
			var sounds = pc.meta.sounds;

			// While stopped nothing sounds; the one note before 0.6 s counts in the combo.
			player.seek(0.6);
			fixture.await(e -> e.equals("seeked:0.600"));
			player.snapshotPlayback(pc);
			// Channel 11 of measure 000 holds "0002", a single note at half the measure, 0.5 s, so
			// a seek to 0.6 s counts a combo of 1.
			assertEquals(1, pc.currentCombo);
			// The BPM at the new place is read from the chart's #BPM 240.
			assertEquals(240.0, pc.currentBpm);
			assertTrue(sounds.values().stream().allMatch(s -> s.lastSoundId == -1));
			// Back before the note: the combo is rebuilt, not kept.
			player.seek(0.2);
			fixture.await(e -> e.equals("seeked:0.200"));
			player.snapshotPlayback(pc);
			// At 0.2 s the note at 0.5 s is still ahead, so the combo is rebuilt as 0.
			assertEquals(0, pc.currentCombo);

			// A negative seek is clamped to 0.000.
			player.seek(-3.0);
			fixture.await(e -> e.equals("seeked:0.000"));
			// A seek past the end is clamped to actualPlayTime, formatted the same way the fixture
			// formats it.
			player.seek(500.0);
			fixture.await(e -> e.equals("seeked:%.3f".formatted(pc.chart.actualPlayTime)));
		} finally {
			player.dispose();
		}
	}
}
