/*
 * Drives the information panel of one viewer that LiveViewer starts once for the whole class. It
 * reads each cell's widgets through their private field names and acts on them with real clicks
 * and key presses. Most tests first load a chart through play, which leaves it paused at time
 * zero, then poll on the libGDX thread until the panel or UserConfig reflects the action. The
 * tests share the viewer, so toggles are mostly clicked twice to leave the panel as it started.
 * The table test fetches its files from a local HTTP server, and the pixmap test counts
 * DrawSystem's resources across threads.
 */
package com.brarivo.app.jbmplay.main;

import static com.brarivo.app.jbmplay.main.LiveViewer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.brarivo.app.jbmplay.draw.DrawSystem;
import com.brarivo.app.jbmplay.draw.ManagedPixmap;
import com.brarivo.app.jbmplay.global.UserConfig;
import com.brarivo.app.jbmplay.main.area.InformationArea;
import com.brarivo.lib.bldt.DifficultyTables;
import com.brarivo.lib.bldt.Presets;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bms.bemusic.BeMusicRatings;
import com.brarivo.lib.config.ConfigFile;
import com.sun.net.httpserver.SimpleFileServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The information panel of the running viewer: each cell and its toggle. */
class ViewerCellsTest {
	/**
	 * Set once in startViewer, after start has waited for the viewer to be playing, so the area
	 * exists by then.
	 */
	private static InformationArea sPanel;

	@BeforeAll
	static void startViewer() throws Exception {
		start("", Map.of());
		sPanel = area(InformationArea.class);
	}

	/**
	 * Looks up a cell by the private field name that InformationArea keeps it under.
	 */
	private static <T> T cell(String name) {
		return get(sPanel, name);
	}

	private static String text(Label label) {
		return label.getText().toString();
	}

	/** Every actor under a group, depth first. */
	private static Stream<Actor> all(Actor a) {
		// The group itself comes before its children, and nested groups are walked recursively; an
		// actor that is not a group yields only itself.
		return a instanceof Group g ? Stream.concat(Stream.of(a), Stream.of(g.getChildren().toArray()).flatMap(ViewerCellsTest::all)) : Stream.of(a);
	}

	private static boolean shown(Actor a) {
		// An actor counts as shown only when it and all its ancestors are visible, so a cell under
		// a folded parent reads as hidden.
		return onGdx(() -> a.isVisible() && a.ascendantsVisible());
	}

	@Test
	void eachCellIsShownAndHiddenByItsToggle() throws Exception {
		// Each container pairs a config flag, a content actor and a toggle button. The loop
		// expects every cell to start shown with its flag true, and clicks twice so each cell ends
		// as it began.
		java.util.List<?> containers = get(sPanel, "mContainers");
		for (var container : containers) {
			ConfigFile.BoolType config = get(container, "mConfig");
			Actor content = get(container, "mContent");
			assertTrue(config.get() && shown(content));
			click(get(container, "mToggleButton"));
			// waitFor polls every 50 ms for up to 15 s, because the click takes effect on a later
			// frame.
			waitFor("hidden " + get(container, "mName"), () -> !config.get() && !content.isVisible());
			click(get(container, "mToggleButton"));
			waitFor("shown " + get(container, "mName"), () -> config.get() && content.isVisible());
		}
	}

	@Test
	void playbackCellCountsAndItsGraphsSeek() throws Exception {
		play(charts.resolve("view.bms"), "LiveViewer chart");
		Label measure = get(cell("mPlaybackCell"), "mMeasureLabel");
		Label notes = get(cell("mPlaybackCell"), "mNotesLabel");
		// CHART has data up to measure 015, so the label reads current/last as three digits and
		// starts at 000.
		assertEquals("000/015", text(measure));
		assertEquals("%05d/%05d".formatted(pc().currentCombo, pc().chart.getNoteCount()), text(notes));
		// The test expects each F4 press to move ahead one measure, so two presses land on 002.
		key("F4");
		key("F4");
		waitFor("measure 2", () -> "002/015".equals(measure.getText().toString()));
		// Only the five-digit current combo is compared; measures 0 and 1 hold notes, so the combo
		// must be above zero.
		assertEquals("%05d".formatted(pc().currentCombo), text(notes).substring(0, 5));
		assertTrue(pc().currentCombo > 0);

		// Dragging on the density graph (then on the gimmick graph) seeks to where it is let go.
		var graphs = all(cell("mPlaybackCell")).filter(Image.class::isInstance).toList();
		var end = pc().chart.actualPlayTime;
		// Drags from 20% to 70% of the width; since the seek lands where the button is let go, the
		// wait allows 50% to 80% of the play time. The later click at the middle allows 30% to
		// 60%.
		drag(graphs.get(0), 0.2f, 0.5f, 0.7f, 0.5f);
		waitFor("seek by the density graph", () -> pc().currentTime > end * 0.5 && pc().currentTime < end * 0.8);
		click(graphs.get(1));
		waitFor("seek by the gimmick graph", () -> pc().currentTime > end * 0.3 && pc().currentTime < end * 0.6);
	}

	@Test
	void ratingChartShowsTheRatingsAndKeepsTheGuide() throws Exception {
		play(charts.resolve("view.bms"), "LiveViewer chart");
		Map<BeMusicRatingType, Label> labels = get(cell("mRatingChartCell"), "mRatingLabels");
		// A positive rating is shown with two decimals, zero-padded to six characters (3.5 becomes
		// "003.50"); zero or less shows "-".
		for (var type : BeMusicRatingType.tendencies()) {
			var value = pc().statistics.getRating(type);
			waitFor(type.name(), () -> labels.get(type).getText().toString()
					.equals(value > 0 ? "%06.2f".formatted(BeMusicRatings.tendencyAsDouble(value)) : "-"));
		}
		// The fresh home starts with the guide off, and the second click turns it off again.
		assertFalse(UserConfig.showRcGuide.get());
		click(get(cell("mRatingChartCell"), "mGuideCheck"));
		waitFor("guide on", () -> UserConfig.showRcGuide.get());
		click(get(cell("mRatingChartCell"), "mGuideCheck"));
		waitFor("guide off", () -> !UserConfig.showRcGuide.get());
	}

	@Test
	void layoutByKeysRegularMirrorAndShuffle() throws Exception {
		play(charts.resolve("view.bms"), "LiveViewer chart");
		Button[] switches = get(cell("mLayoutCell"), "mLayoutButtons");
		Button[] shuffles = get(cell("mLayoutCell"), "mShuffleButtons");
		// Kept so the check below can show that typed digits went to the layout and not to the
		// speed.
		var speed = UserConfig.chartSpeed.get();
		click(switches[0]);
		key("7");
		key("2");
		// Pressing 7 puts 7 in lane 1, so the displaced 1 moves to lane 7; pressing 2 leaves lane
		// 2 as it was, giving 7234561.
		waitFor("lane 1 takes 7, lane 2 then takes 2", () -> "7234561".equals(pc().layout.getPrimaryPattern()));
		assertEquals(speed, UserConfig.chartSpeed.get(), "digits go to the layout while a switch is on");
		click(switches[2]);
		key("ctrl", "m");
		waitFor("mirror", () -> "7654321".equals(pc().layout.getPrimaryPattern()));
		key("ctrl", "r");
		waitFor("regular", () -> "1234567".equals(pc().layout.getPrimaryPattern()));
		click(shuffles[4]);
		// Only shows that the pattern is no longer regular, since a shuffle's result isn't fixed.
		waitFor("strong shuffle", () -> !"1234567".equals(pc().layout.getPrimaryPattern()));
		var shuffled = pc().layout.getPrimaryPattern();
		key("ctrl", "r");
		key("ctrl", "5");
		waitFor("strong shuffle by key", () -> !"1234567".equals(pc().layout.getPrimaryPattern()));
		// Sorting the shuffled pattern's characters must give 1 to 7 once each, so the shuffle
		// only rearranged the lanes.
		assertTrue(shuffled.chars().sorted().boxed().toList().equals("1234567".chars().boxed().toList()));
	}

	@Test
	void detailShowsTheChartByCategory() throws Exception {
		play(charts.resolve("view.bms"), "LiveViewer chart");
		// get fails at once if no field holds the title; the md5 field must hold the loaded
		// chart's hash.
		var title = onGdx(() -> all(cell("mDetailCell")).filter(a -> a instanceof TextField t && t.getText().equals("LiveViewer chart")).findFirst().get());
		var md5 = onGdx(() -> all(cell("mDetailCell")).filter(a -> a instanceof TextField t && t.getText().equals(pc().meta.hashMd5)).findFirst());
		assertTrue(md5.isPresent());
		// Category 0 holds the title field and category 2 the analysis. Folding category 0 hides
		// the title through an ancestor, so ascendantsVisible is checked rather than isVisible.
		java.util.List<?> categories = get(cell("mDetailCell"), "mCategories");
		assertTrue(shown(title));
		click(get(categories.get(0), "toggleButton"));
		waitFor("meta folded", () -> !UserConfig.metaVisible.get() && !title.ascendantsVisible());
		click(get(categories.get(0), "toggleButton"));
		waitFor("meta open", () -> UserConfig.metaVisible.get() && title.ascendantsVisible());
		click(get(categories.get(2), "toggleButton"));
		waitFor("analysis folded", () -> !UserConfig.analysisVisible.get());
		click(get(categories.get(2), "toggleButton"));
		waitFor("analysis open", () -> UserConfig.analysisVisible.get());
	}

	@Test
	void errorCellListsTheChartsFaults() throws Exception {
		// An unknown header and two malformed channel lines, so loading yields several errors.
		Files.writeString(charts.resolve("faulty.bms"), "#PLAYER 1\n#TITLE Faulty\n#BOGUS x\n#00112:0\n#001XX:01\n#00211:01\n");
		play(charts.resolve("faulty.bms"), "Faulty");
		List<String> errors = get(cell("mErrorCell"), "mErrorList");
		// Waits until the list's size equals pc().errors, so it ends only after the list is
		// refreshed for this chart.
		waitFor("faults listed", () -> errors.getItems().size == pc().errors.size() && pc().errors.size() >= 3);
		assertTrue(onGdx(() -> errors.getItems().toString().contains("#BOGUS")));
		play(charts.resolve("view.bms"), "LiveViewer chart");
		Label none = get(cell("mErrorCell"), "mNoErrorLabel");
		waitFor("no error", () -> errors.getItems().isEmpty() && none.getText().toString().equals(texts("ui.main.info.error.noerror")));
	}

	private static String texts(String key) {
		return com.brarivo.app.jbmplay.global.Texts.get(key);
	}

	@Test
	void bldtCellShowsLevelsAndTheToolUpdatesThem() throws Exception {
		// The first start copied the bundled (empty) tables.
		var db = DifficultyTables.DEFAULT_LOCATION;
		// Before any update, the database folder holds one JSON file per preset.
		assertEquals(Presets.values().length, Files.list(db).filter(p -> p.toString().endsWith(".json")).count());
		var stubs = Path.of("..", "stubs", "bldt").toAbsolutePath().normalize();
		Files.copy(stubs.resolve("sp.bms"), charts.resolve("sp.bms"));
		play(charts.resolve("sp.bms"), "BLDT stand-in SP");
		Label notFound = get(cell("mBldtCell"), "mNotFoundLabel");
		Label updated = get(cell("mBldtCell"), "mUpdatedAtLabel");
		waitFor("not found", () -> notFound.isVisible() && notFound.getText().toString().equals(texts("ui.main.info.bldt.notfound")));

		// Port 0 on loopback takes a free port, and bldt.baseurl points the tool at it; the server
		// is stopped in finally even if the update fails.
		var server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), stubs, SimpleFileServer.OutputLevel.NONE);
		server.start();
		System.setProperty("bldt.baseurl", "http://localhost:" + server.getAddress().getPort());
		try {
			updateInTheTool("OK: ");
		} finally {
			server.stop(0);
		}
		Map<Presets, Record> rows = get(cell("mBldtCell"), "mRows");
		// GENOCIDE_INSANE shows ★12 and SATELLITE shows sl5, taken from the served tables.
		waitFor("levels shown", () -> !notFound.isVisible()
				&& "★12".equals(text(get(rows.get(Presets.GENOCIDE_INSANE), "levelLabel")))
				&& "sl5".equals(text(get(rows.get(Presets.SATELLITE), "levelLabel"))));
		var today = LocalDate.now();
		// The label must end with today's date as year/month/day with two-digit month and day, and
		// ldtLastUpdate must fall on today.
		assertTrue(text(updated).endsWith("%d/%02d/%02d".formatted(today.getYear(), today.getMonthValue(), today.getDayOfMonth())));
		assertEquals(LocalDate.now(), UserConfig.ldtLastUpdate.get().toLocalDate());
		try (var logs = Files.list(home.resolve(".com.brarivo/jbmplay"))) {
			assertTrue(logs.anyMatch(p -> p.getFileName().toString().endsWith("_ldtupdate.txt")));
		}

		// With the stand-in stopped every table fails and the database stays.
		var before = Files.readString(db.resolve("genocide_i.json"));
		updateInTheTool("NG: ");
		assertEquals(before, Files.readString(db.resolve("genocide_i.json")));
		waitFor("levels kept", () -> "★12".equals(text(get(rows.get(Presets.GENOCIDE_INSANE), "levelLabel"))));
	}

	/** The graph and rating-chart workers and the loaders make pixmaps while the window thread does. */
	@Test
	@Timeout(60)
	void pixmapsMadeOnSeveralThreadsAreAllAccountedFor() throws Exception {
		var system = DrawSystem.getInstance();
		var pool = Executors.newFixedThreadPool(4);
		// invokeAll returns only once every task has ended, so the count below sees all 4000
		// pixmaps as live; made keeps the futures for disposal.
		var made = pool.invokeAll(Collections.nCopies(4000, (Callable<Pixmap>)() -> new ManagedPixmap(1, 1, Pixmap.Format.RGBA8888, "test")));
		var before = system.activeResources().filter(i -> i.toString().contains("test")).count();
		pool.invokeAll(made.stream().map(f -> (Callable<Object>)() -> { f.get().dispose(); return null; }).toList());
		pool.shutdown();
		// All 4000 must have been registered while alive, and none may remain once each has been
		// disposed on the pool's threads.
		assertEquals(4000, before);
		assertEquals(0, system.activeResources().filter(i -> i.toString().contains("test")).count());
	}

	/** Opens the table tool by the cell's button, updates, checks the status line and closes it. */
	private static void updateInTheTool(String status) throws Exception {
		click(get(cell("mBldtCell"), "mBldtToolButton"));
		var tool = (JDialog)swing(w -> w instanceof JDialog d && d.getTitle().equals("Difficulty tables"));
		var update = find(tool, AbstractButton.class, b -> b.getText().equals("Update"));
		// The status line is found while it still reads a single space, before the update; the
		// same label is read afterwards.
		var line = find(tool, JLabel.class, l -> l.getText().equals(" "));
		// Selection and the click run on the Swing event thread, which owns the dialog's
		// components.
		SwingUtilities.invokeAndWait(() -> {
			find(tool, JList.class, l -> true).setSelectedValue(Presets.GENOCIDE_INSANE, false);
			update.doClick();
		});
		var deadline = System.currentTimeMillis() + 30_000;
		// Update being enabled again is taken as the end of the update. After 30 s the loop just
		// stops, and the status assertion reports the line.
		while (!update.isEnabled() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(line.getText().startsWith(status), line.getText());
		// Every table is listed with its count, and the chosen one's charts.
		assertEquals(Presets.values().length, find(tool, JList.class, l -> true).getModel().getSize());
		// The table lists the selected GENOCIDE_INSANE table's charts, two in the served files.
		assertEquals(2, find(tool, JTable.class, t -> true).getRowCount());
		SwingUtilities.invokeAndWait(find(tool, AbstractButton.class, b -> b.getText().equals("Close"))::doClick);
		waitFor("tool closed", () -> !tool.isShowing());
	}
}
