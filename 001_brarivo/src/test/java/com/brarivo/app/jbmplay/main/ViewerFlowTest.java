package com.brarivo.app.jbmplay.main;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.jbmplay.ipcimpl.ShowScreenPacket;

import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player's flow from its start, each job run by ./jbmplay's command line in a child JVM and
 * followed through the viewer's socket, log and windows. Needs a display with a window manager.
 */
class ViewerFlowTest {
	/** The player's own report that the chart started playing. */
	private static final String PLAYING = "onBmsPlaybackStatusChanged: START: old=STOP, new=PLAY";

	/**
	 * Each test gets its own folder; the viewer's home lies inside it, so no settings carry over
	 * between tests.
	 */
	@TempDir
	Path mDir;

	/**
	 * Writes a chart of 20 measures at 120 BPM (one measure = 2 s).
	 * @param wav2 file name of #WAV02, the sound the accidental-change check hashes
	 */
	private static Path chart(Path dir, String name, String title, String wav2) throws Exception {
		// At 120 BPM a 4/4 measure is 4 beats of 0.5 s, which gives 2 s; 20 measures run 40 s.
		var sb = new StringBuilder("#PLAYER 1\n#TITLE %s\n#ARTIST flow\n#BPM 120\n#WAV01 a.wav\n#WAV02 %s\n"
				.formatted(title, wav2));
		for (int m = 0; m < 20; m++) {
			// Channel 11 (key 1 of 1P) has four notes of WAV01 per measure; channel 01 plays WAV02
			// as background once per measure.
			sb.append("#%03d11:01010101\n#%03d01:02\n".formatted(m, m));
		}
		return Files.writeString(Files.createDirectories(dir).resolve(name), sb);
	}

	/** Zips files under the name of their folder ("folder/file"). */
	private static Path zip(Path zip, Path... files) throws Exception {
		try (var zos = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (var file : files) {
				// This name is what "zip?folder/file" selects, as in zip2 + "?two/b.bme".
				zos.putNextEntry(new ZipEntry(file.getParent().getFileName() + "/" + file.getFileName()));
				zos.write(Files.readAllBytes(file));
				zos.closeEntry();
			}
		}
		return zip;
	}

	@Test
	void aChartOnTheCommandLinePlaysFromItsPlaceAndLaterLaunchesAreHandedOver() throws Exception {
		var a = chart(mDir.resolve("song"), "a.bms", "Alpha", "b.wav");
		var b = chart(mDir.resolve("other"), "b.bms", "Beta", "b.wav");
		var home = mDir.resolve("home");
		// The second argument is the cache time (0 here). "-m 3" starts at measure 3, which is 3 ×
		// 2 s = 6.000 s below.
		try (var viewer = new Viewer(home, 0, List.of(), "-m", "3", a.toString())) {
			viewer.await("newScreen=LoadingScreen");
			viewer.await("result=SUCCESS");
			viewer.await("newScreen=PlaybackScreen");
			viewer.await("BmsPlayer.seek: START: position=6.000");
			viewer.await(PLAYING);
			// The title is "jBMPlay v…" followed by " - " and the chart's path.
			Viewer.awaitWindow(t -> t.startsWith("jBMPlay v") && t.endsWith(" - " + a));

			// A second launch hands its chart over and ends at once.
			assertEquals(0, Viewer.launch(home, "-p", "10", b.toString()));
			viewer.await("MainWindow.moveToForeground");
			viewer.await("\"title\":\"Beta\"");
			viewer.await("BmsPlayer.seek: START: position=10.000");
			viewer.await(PLAYING);
			Viewer.awaitWindow(t -> t.endsWith(" - " + b));

			assertEquals(0, Viewer.launch(home, "-c:pause"));
			viewer.await("new=PAUSE");
			assertTrue(viewer.send(new ShowScreenPacket()).isSuccess());
			viewer.await("MainWindow.onShowScreen");

			// With app.cachetime=0 the process ends with the window.
			viewer.closeMain();
			// With the window closed and cache time 0, the process ends by itself with 0.
			assertEquals(0, viewer.exitValue());
		}
	}

	/** Waits for the chart to be loaded, shown and playing. */
	private static void played(Viewer viewer, String title) throws Exception {
		viewer.await("\"title\":\"" + title + "\"");
		viewer.await("newScreen=PlaybackScreen");
		viewer.await(PLAYING);
	}

	@Test
	void playRequestsInQuickSuccessionEndWithTheLastOneLoaded() throws Exception {
		var charts = List.of(chart(mDir.resolve("song"), "a.bms", "Alpha", "b.wav"),
				chart(mDir.resolve("other"), "b.bms", "Beta", "b.wav"));
		try (var viewer = new Viewer(mDir.resolve("home"), 0, List.of())) {
			viewer.await("Open Main Window");
			// As quick later launches or repeated drops do: a request every 0.15 s for 8 s.
			int n = 0;
			// About 53 requests, alternating a and b; n is the number sent.
			for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; n++) {
				viewer.play(charts.get(n % 2));
				Thread.sleep(150);
			}
			// (n - 1) % 2 picks whichever chart the final request asked for.
			var last = charts.get((n - 1) % 2);
			Predicate<String> showsLast = t -> t.startsWith("jBMPlay v") && t.endsWith(" - " + last);
			Viewer.awaitWindow(showsLast);
			// A further second shows no late load replaces the last chart and the process does not
			// die.
			Thread.sleep(1000);
			assertTrue(viewer.isAlive());
			assertFalse(viewer.log().contains("BUG!!"));
			assertTrue(Viewer.windows().stream().anyMatch(showsLast));
		}
	}

	@Test
	void foldersAndArchivesPlayTheirOnlyChartOrListTheirCharts() throws Exception {
		var one = chart(mDir.resolve("one"), "one.bms", "One", "b.wav").getParent();
		var zip1 = zip(mDir.resolve("one.zip"), chart(mDir.resolve("src/z"), "z.bms", "Zipped", "b.wav"));
		var two = mDir.resolve("two");
		// Two charts in one archive: with an entry named it plays, without one the list opens.
		var zip2 = zip(mDir.resolve("two.zip"), chart(two, "a.bms", "Ay", "b.wav"), chart(two, "b.bme", "Bee", "b.wav"));
		try (var viewer = new Viewer(mDir.resolve("home"), 0, List.of())) {
			viewer.await("newScreen=NeutralScreen");
			viewer.await("Open Main Window");
			viewer.play(one);
			played(viewer, "One");
			viewer.play(zip1);
			played(viewer, "Zipped");
			viewer.play(zip2 + "?two/b.bme");
			played(viewer, "Bee");

			// Two charts: the list opens; Select plays the chosen one, Cancel leaves the viewer empty.
			viewer.play(two);
			// Tab then space presses Select in the list.
			Viewer.keys("Select a chart", "Tab", "space");
			viewer.await("newScreen=PlaybackScreen");
			viewer.await(PLAYING);
			viewer.play(zip2);
			// Closing the list acts as Cancel and leaves the viewer empty.
			Viewer.closeWindow("Select a chart");
			viewer.await("newScreen=NeutralScreen");
		}
	}

	@Test
	void aFailedLoadShowsItsMessageAndLeavesTheViewerEmpty() throws Exception {
		var none = Files.createDirectories(mDir.resolve("none"));
		Files.writeString(none.resolve("readme.txt"), "-");
		// 51 charts in one folder give toomanybms.
		for (int i = 0; i <= 50; i++) {
			chart(mDir.resolve("many"), "c%d.bms".formatted(i), "C", "b.wav");
		}
		var huge = mDir.resolve("huge.bms");
		try (var file = new RandomAccessFile(huge.toFile(), "rw")) {
			// A 33 MiB file, sized without writing its content, gives toolarge.
			file.setLength(33L << 20);
		}
		// Map.of has no set order; each case stands alone because the viewer goes back to empty
		// each time.
		var inputs = Map.of(
				mDir.resolve("missing.bms").toString(), "filenotfound",
				Files.writeString(mDir.resolve("x.pms"), "#TITLE x\n").toString(), "unsupport",
				huge.toString(), "toolarge",
				zip(mDir.resolve("n.zip"), none.resolve("readme.txt")) + "?none/readme.txt", "notbms",
				none.toString(), "nobms",
				mDir.resolve("many").toString(), "toomanybms");
		try (var viewer = new Viewer(mDir.resolve("home"), 0, List.of())) {
			viewer.await("Open Main Window");
			for (var input : inputs.entrySet()) {
				viewer.play(input.getKey());
				viewer.await("messageKey=data.loadresult." + input.getValue());
				viewer.await("newScreen=NeutralScreen");
				// Closes the error popup so the next request is not blocked by it.
				Viewer.closeWindow("jBMPlay");
				viewer.await("MainWindow.closedPopup");
			}
		}
	}

	/** The stored structure of the chart with this title. */
	private static JSONObject structure(Viewer viewer, String title) throws Exception {
		// Each chart's stored info is a JSON file; the chart is found by its source title.
		try (var files = Files.list(viewer.app.resolve("bmsinfo"))) {
			for (var file : files.toList()) {
				var info = new JSONObject(Files.readString(file));
				if (info.getJSONObject("source").getString("title").equals(title)) {
					return info.getJSONObject("structure");
				}
			}
		}
		return fail("no bmsinfo for " + title);
	}

	/** Plays the chart with another #WAV02 and waits for the audio check's result. */
	private static void replay(Viewer viewer, Path bms, String wav2, String status) throws Exception {
		// Changing #WAV02 changes the sound hash the check compares.
		Files.writeString(bms, Files.readString(bms).replaceFirst("#WAV02 \\S+", "#WAV02 " + wav2));
		viewer.play(bms);
		viewer.await("verifyAudio: END: " + status);
		// Only OK plays at once; the other results first show a dialog or popup, or skip the
		// check.
		if (status.equals("status=OK")) {
			viewer.await(PLAYING);
		}
	}

	/**
	 * Waits for the dialog's end and for the play it held to go on, so that the next request does
	 * not meet the status change still under way.
	 */
	private static void resumed(Viewer viewer, String closed) throws Exception {
		viewer.await(closed);
		viewer.await("BmsPlayer.resume: START");
		viewer.await("onBmsPlaybackStatusChanged: START: old=PAUSE, new=PLAY");
		viewer.await("onStatusChanged: START: old=PAUSING, new=PLAYING");
	}

	@Test
	void changedSoundsRaiseTheAccidentalChangeDialogAndEachChoiceIsKept() throws Exception {
		var bms = chart(mDir.resolve("song"), "a.bms", "Alpha", "b.wav");
		var other = chart(mDir.resolve("song2"), "a.bms", "Gamma", "b.wav");
		try (var viewer = new Viewer(mDir.resolve("home"), 0, List.of(), bms.toString())) {
			viewer.await("verifyAudio: END: status=OK");
			viewer.await(PLAYING);
			var h0 = structure(viewer, "Alpha").getString("officialAudioHash");

			// Closing the dialog keeps notifying.
			replay(viewer, bms, "c.wav", "status=DETECTED");
			// The different sound is recorded as a separate wrong hash.
			var h1 = structure(viewer, "Alpha").getString("wrongAudioHash");
			assertNotEquals(h0, h1);
			Viewer.closeWindow("Sound change detected");
			viewer.await("closingAccidentalChange: START: policy=CONTINUE_NOTIFY");
			resumed(viewer, "MainWindow.closedAccidentalChange");
			// The same wrong sound again gives UNCHANGED, yet the dialog still opens after
			// CONTINUE_NOTIFY.
			replay(viewer, bms, "c.wav", "status=UNCHANGED");
			Viewer.closeWindow("Sound change detected");
			resumed(viewer, "MainWindow.closedAccidentalChange");

			// Back to the recorded sounds: told once, and the wrong hash goes.
			replay(viewer, bms, "b.wav", "status=IMPROVED");
			Viewer.closeWindow("jBMPlay");
			resumed(viewer, "MainWindow.closedPopup");
			assertEquals("", structure(viewer, "Alpha").getString("wrongAudioHash"));

			// "Record the current sounds as the right ones", confirmed.
			replay(viewer, bms, "c.wav", "status=DETECTED");
			// The first key chooses the option, Tab, Tab, space presses its button, and Return
			// confirms in the question that follows.
			Viewer.keys("Sound change detected", "Down", "Tab", "Tab", "space");
			Viewer.keys("jBMPlay", "Return");
			resumed(viewer, "MainWindow.closedAccidentalChange");
			// c.wav's hash becomes the right one.
			assertEquals(h1, structure(viewer, "Alpha").getString("officialAudioHash"));
			assertEquals("", structure(viewer, "Alpha").getString("wrongAudioHash"));

			// "Never tell me about this chart again", confirmed.
			replay(viewer, bms, "b.wav", "status=DETECTED");
			Viewer.keys("Sound change detected", "Down", "Down", "Tab", "Tab", "space");
			Viewer.keys("jBMPlay", "Return");
			resumed(viewer, "MainWindow.closedAccidentalChange");
			assertFalse(structure(viewer, "Alpha").getBoolean("needNotification"));
			// Notifications are off for this chart, so even a changed sound gives OK.
			replay(viewer, bms, "c.wav", "status=OK");

			// "Turn off sound checking for all charts".
			replay(viewer, other, "b.wav", "status=OK");
			replay(viewer, other, "c.wav", "status=DETECTED");
			Viewer.keys("Sound change detected", "Tab", "space", "Tab", "space");
			Viewer.keys("jBMPlay", "Return");
			resumed(viewer, "MainWindow.closedAccidentalChange");
			assertTrue(Files.readString(viewer.app.resolve("config_app.properties")).contains("app.verifyaudio=false"));
			// With checking off for all charts, even a changed sound is not checked.
			replay(viewer, other, "b.wav", "Disabled verify audio");
		}
	}

	@Test
	void closingSavesTheUserConfigForTheNextWindowAndTheProcessStaysForTheCacheTime() throws Exception {
		var bms = chart(mDir.resolve("song"), "a.bms", "Alpha", "b.wav");
		var place = "\"x\":150,\"y\":120,\"width\":1100,\"height\":500";
		// Cache time 1 keeps the process after the window closes; the properties set the window's
		// start state.
		try (var viewer = new Viewer(mDir.resolve("home"), 1, List.of("user.mainwindow.x=150", "user.mainwindow.y=120",
				"user.mainwindow.width=1100", "user.mainwindow.height=500", "user.chartspeed=5",
				"user.mastervolume=0.25", "user.infovisible.detail=false"), bms.toString())) {
			assertTrue(viewer.await("Open Main Window").contains(place));
			viewer.await(PLAYING);
			// Chart speed up, lane cover down.
			Viewer.keys(Viewer.awaitWindow(t -> t.endsWith(" - " + bms)), "2", "Down");
			viewer.await("chartSpeedFunction: END");
			viewer.await("coverExposure=0.0500");
			viewer.closeMain();
			viewer.await("Saved user config");

			var saved = new Properties();
			try (Reader reader = Files.newBufferedReader(viewer.app.resolve("config_user.properties"))) {
				saved.load(reader);
			}
			// Chart speed 5 + 1 = 6 from the key 2; the detail setting stays false.
			assertEquals(List.of("150", "120", "1100", "500", "6", "false"), List.of(saved.getProperty("user.mainwindow.x"),
					saved.getProperty("user.mainwindow.y"), saved.getProperty("user.mainwindow.width"),
					saved.getProperty("user.mainwindow.height"), saved.getProperty("user.chartspeed"),
					saved.getProperty("user.infovisible.detail")));
			assertEquals(0.25, Double.parseDouble(saved.getProperty("user.mastervolume")), 1e-6);
			// One Down gives a cover of 0.05.
			assertEquals(0.05, Double.parseDouble(saved.getProperty("user.coverexposure")), 1e-6);

			// Still there with no window (app.cachetime=1): a new request opens the window again.
			Thread.sleep(2000);
			assertTrue(viewer.isAlive());
			assertTrue(viewer.send(new ShowScreenPacket()).isSuccess());
			assertTrue(viewer.await("Open Main Window").contains(place));
		}
	}
}
