/*
 * Drives one running viewer by key presses, button clicks, mouse wheel and drags sent with
 * xdotool, and Swing file choosers, then waits for the playback status, position or user settings
 * to reach the expected value. The viewer is started once for the class, and every test shares it,
 * along with the playback bar looked up after start. Before each test the chart is loaded again if
 * the viewer isn't pausing, then rewound to time zero. Tests that change a setting read its value
 * first, or return it to where they found it.
 */
package com.brarivo.app.jbmplay.main;

import static com.brarivo.app.jbmplay.main.LiveViewer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.brarivo.app.jbmplay.draw.ImageFile;
import com.brarivo.app.jbmplay.global.AppSpec;
import com.brarivo.app.jbmplay.global.UserConfig;
import com.brarivo.app.jbmplay.main.area.PlaybackCtrlArea;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.MainStatus;

import java.nio.file.Files;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The playback bar and the chart view of the running viewer, by key and by mouse. */
class ViewerControlsTest {
	private static PlaybackCtrlArea sBar;

	@BeforeAll
	static void startViewer() throws Exception {
		// Started once for the whole class, so settings changed by one test are still in effect in
		// the next.
		start("", Map.of());
		sBar = area(PlaybackCtrlArea.class);
	}

	@BeforeEach
	void pausedAtTheStart() throws Exception {
		// A test that ends playing, stopped or closed gets the chart loaded again here; a paused
		// one is only rewound.
		if (status() != MainStatus.PAUSING) {
			play(charts.resolve("view.bms"), "LiveViewer chart");
		}
		key("Home");
		waitFor("at start", () -> pc().currentTime == 0.0);
	}

	/**
	 * Looks up one of the bar's controls by the field name passed, such as "mPlayButton".
	 */
	private static Actor bar(String name) {
		return get(sBar, name);
	}

	private static void measure(String action, int expected) throws InterruptedException {
		waitFor(action + " -> measure " + expected, () -> pc().currentMeasure == expected);
	}

	@Test
	void transportByKeysAndButtons() throws Exception {
		// From measure 0: F4 gives 1, Right gives 2, F2 gives 1, forward button 2, backward button
		// 1, Left 0, so F4, Right and forward step on one measure and F2, Left and backward step
		// back one.
		key("F4");
		measure("F4", 1);
		key("Right");
		measure("Right", 2);
		key("F2");
		measure("F2", 1);
		click(bar("mForwardButton"));
		measure("forward button", 2);
		click(bar("mBackwardButton"));
		measure("backward button", 1);
		key("Left");
		measure("Left", 0);
		// Shift with an arrow moves by seconds, not measures: 0 s becomes 3 s, then 0 s again.
		key("shift", "Right");
		waitFor("Shift+Right: 3 s on", () -> pc().currentTime == 3.0);
		key("shift", "Left");
		waitFor("Shift+Left: 3 s back", () -> pc().currentTime == 0.0);

		key("F3");
		// The time above 0.5 s shows playback actually advances, not only that the status changed.
		waitFor("F3 plays", () -> status() == MainStatus.PLAYING && pc().currentTime > 0.5);
		key("Return");
		waitFor("Enter pauses", () -> status() == MainStatus.PAUSING);
		click(bar("mPlayButton"));
		waitFor("play button plays", () -> status() == MainStatus.PLAYING);
		click(bar("mPlayButton"));
		waitFor("play button pauses", () -> status() == MainStatus.PAUSING);
		key("F1");
		waitFor("F1 stops at the start", () -> status() == MainStatus.STOPPED && pc().currentTime == 0.0);
		key("F3");
		waitFor("plays again", () -> status() == MainStatus.PLAYING);
		click(bar("mStopButton"));
		waitFor("stop button stops", () -> status() == MainStatus.STOPPED);

		// The seek bar seeks where it is let go; the wheel over the lanes skips measures (up = next).
		click(bar("mPlaybackSlider"));
		// The expected position is half the chart's actual play time, within one second.
		waitFor("seek bar", () -> Math.abs(pc().currentTime - pc().chart.actualPlayTime / 2) < 1.0);
		key("Home");
		// X11 button 4 is wheel up and 5 is wheel down; the pause between the two ups keeps them
		// as two separate wheel steps. From measure 0, two ups give measure 2 and one down gives
		// 1.
		var lane = sprite("chart");
		var p = onCanvas(lane, 0.5f, 0.5f);
		xdotool("mousemove", "" + p[0], "" + p[1], "click", "4", "sleep", "0.3", "click", "4");
		measure("wheel up twice", 2);
		xdotool("click", "5");
		measure("wheel down", 1);
	}

	@Test
	void volumeBySliderAndKeys() throws Exception {
		// The device is taken first; after a key press its master volume must equal AppSpec's
		// computed volume for the new setting, not the setting itself.
		var device = DataProvider.process().getAudioDevice();
		click(bar("mVolumeSlider"));
		waitFor("slider at its middle", () -> Math.abs(UserConfig.masterVolume.get() - 0.5) < 0.05);
		var v = DataProvider.settings().masterVolume;
		key("ctrl", "Right");
		// Each Ctrl+Right adds 0.05 and each Ctrl+Left takes it away: v+0.05, then two lefts give
		// v-0.05.
		waitFor("Ctrl+Right", () -> DataProvider.settings().masterVolume == v + 0.05f);
		assertEquals(AppSpec.computeActualMasterVolume(v + 0.05f), device.getMasterVolume(), 1e-6);
		key("ctrl", "Left");
		key("ctrl", "Left");
		waitFor("Ctrl+Left twice", () -> Math.abs(DataProvider.settings().masterVolume - (v - 0.05f)) < 1e-6);
		assertEquals(DataProvider.settings().masterVolume, UserConfig.masterVolume.get(), 1e-6);
		// Kept inside 0..1
		var slider = bar("mVolumeSlider");
		// The drag ends half a slider width past its right end; the volume stops at 1.0.
		drag(slider, 0.5f, 0.5f, 1.5f, 0.5f);
		waitFor("dragged past the end", () -> DataProvider.settings().masterVolume == 1.0f);
		key("ctrl", "Right");
		// Time for a change to show, so the check that Ctrl+Right at 1.0 leaves it there isn't run
		// too early.
		Thread.sleep(300);
		assertEquals(1.0f, DataProvider.settings().masterVolume);
	}

	@Test
	void chartSpeedAndLaneCover() throws Exception {
		// Read first, so the steps hold whatever speed earlier tests left: 2 adds one and two
		// presses of 1 take two away, ending at speed-1.
		var speed = DataProvider.settings().chartSpeed;
		key("2");
		waitFor("2 is faster", () -> DataProvider.settings().chartSpeed == speed + 1);
		key("1");
		key("1");
		waitFor("1 is slower", () -> DataProvider.settings().chartSpeed == speed - 1);
		// The speed panel: each cursor step upwards is one speed more, the lowest is the minimum.
		var panel = sprite("speedSettings");
		var p = onCanvas(panel, 0.3f, 0.04f);
		xdotool("mousemove", "" + p[0], "" + p[1], "click", "1");
		waitFor("lowest step of the panel", () -> DataProvider.settings().chartSpeed == UserConfig.chartSpeed.min());

		// No other test here changes the cover, and this test brings it back to 0 before it ends.
		assertEquals(0.0f, DataProvider.settings().coverExposure);
		// Each Down adds 0.05 of cover and each Up takes 0.05 away: two Downs give 0.1, one Up
		// 0.05.
		key("Down");
		key("Down");
		waitFor("Down covers", () -> Math.abs(DataProvider.settings().coverExposure - 0.1f) < 1e-6);
		key("Up");
		waitFor("Up uncovers", () -> Math.abs(DataProvider.settings().coverExposure - 0.05f) < 1e-6);
		var lane = sprite("chart");
		var from = onCanvas(lane, 0.5f, 0.7f);
		var to = onCanvas(lane, 0.5f, 0.4f);
		// The drag goes from 0.7 to 0.4 of the lane's height with the button held, and must raise
		// the cover above 0.2.
		xdotool("mousemove", "" + from[0], "" + from[1], "mousedown", "1", "sleep", "0.2",
				"mousemove", "" + to[0], "" + to[1], "sleep", "0.2", "mouseup", "1");
		waitFor("dragged down", () -> DataProvider.settings().coverExposure > 0.2f);
		assertEquals(DataProvider.settings().coverExposure, UserConfig.coverExposure.get(), 1e-6);
		key("Up");
		while (DataProvider.settings().coverExposure > 0.0f) {
			key("Up");
		}
		// An animation is as large as one frame until a layout gives it other bounds.
		ImageFile image = get(DataProvider.window(), "mBackgroundSp");
		// The frame is 64 by 32, and the sprite bounds must be that frame's size.
		var frame = onGdx(() -> image.animeLoop(0.1f, 0, 0, 64, 32, 2, 1).getSpriteBounds());
		assertEquals(64, frame.width);
		assertEquals(32, frame.height);
	}

	@Test
	void openFileAndFolderAndClose() throws Exception {
		// A second chart in its own folder, with a different title so the checks can tell which
		// one plays.
		var other = Files.createDirectories(charts.resolve("other"));
		Files.writeString(other.resolve("other.bms"), CHART.replace("LiveViewer chart", "Other chart"));

		key("F9");
		var chooser = chooser();
		assertTrue(onGdx(() -> ((Button)bar("mPlayButton")).isDisabled()), "no playing while choosing");
		// Swing components are driven on Swing's event thread, so the chooser is changed through
		// invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(other.resolve("other.bms").toFile());
			chooser.approveSelection();
		});
		waitFor("the chosen chart plays", () -> status() == MainStatus.PLAYING && "Other chart".equals(pc().meta.getTitle()));
		// The remembered folder becomes the chosen file's folder.
		assertEquals(other, UserConfig.lastOpenFolder.get());

		// Cancelled, the chart plays on; a folder with one chart plays it.
		key("F10");
		var folderChooser = chooser();
		waitFor("paused while choosing", () -> status() == MainStatus.PAUSING);
		SwingUtilities.invokeAndWait(folderChooser::cancelSelection);
		waitFor("plays again", () -> status() == MainStatus.PLAYING);
		click(bar("mOpenFolderButton"));
		var again = chooser();
		assertEquals(JFileChooser.DIRECTORIES_ONLY, again.getFileSelectionMode());
		SwingUtilities.invokeAndWait(() -> {
			again.setSelectedFile(other.toFile());
			again.approveSelection();
		});
		waitFor("the folder's chart plays", () -> status() == MainStatus.PLAYING && "Other chart".equals(pc().meta.getTitle()));

		// Closed means status NEUTRAL with no chart loaded.
		key("F11");
		waitFor("F11 closes", () -> status() == MainStatus.NEUTRAL && !pc().isLoaded());
		click(bar("mOpenFileButton"));
		var byButton = chooser();
		SwingUtilities.invokeAndWait(() -> {
			byButton.setSelectedFile(charts.resolve("view.bms").toFile());
			byButton.approveSelection();
		});
		waitFor("plays", () -> status() == MainStatus.PLAYING && "LiveViewer chart".equals(pc().meta.getTitle()));
		click(bar("mCloseButton"));
		waitFor("close button closes", () -> status() == MainStatus.NEUTRAL);
	}

	@Test
	void closingInTheFrameTheStatusChangesKeepsTheViewerRunning() throws Exception {
		// The status change's listeners run a frame later, after F11 has already closed the chart.
		onGdx(() -> {
			// Both the status change and F11 happen within one onGdx call; the check after 300 ms
			// shows the late listeners leave the status at NEUTRAL.
			DataProvider.window().setStatus(MainStatus.PLAYING);
			return Gdx.input.getInputProcessor().keyDown(Keys.F11);
		});
		waitFor("closed, and the viewer still runs", () -> status() == MainStatus.NEUTRAL && !pc().isLoaded());
		Thread.sleep(300);
		assertEquals(MainStatus.NEUTRAL, onGdx(LiveViewer::status));
	}

	private static JFileChooser chooser() throws Exception {
		// swing is given a test that a window holds a JFileChooser, and find then takes any
		// JFileChooser from the window it returns.
		return find(swing(w -> find(w, JFileChooser.class, c -> true) != null), JFileChooser.class, c -> true);
	}
}
