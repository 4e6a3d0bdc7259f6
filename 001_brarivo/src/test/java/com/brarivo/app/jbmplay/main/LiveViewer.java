package com.brarivo.app.jbmplay.main;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.entrypoint.BootMode;
import com.brarivo.app.jbmplay.main.area.Area;
import com.brarivo.app.jbmplay.main.area.PresentationArea;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.MainStatus;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;

import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.lwjgl.glfw.GLFWNativeX11;

/**
 * The viewer as Main starts it (Boot1stStep), in this JVM, on a private user.home, used as a person
 * uses it: xdotool presses keys in its window and clicks where the widgets are drawn. Needs a
 * display with a window manager (.ci/display), xdotool, and a JVM per test class (pom: reuseForks).
 */
final class LiveViewer {
	/**
	 * Set by start; every test of the class shares them, since start runs once per JVM.
	 */
	static Path home;
	static Path charts;
	/**
	 * The X11 window id as decimal text, as xdotool takes it.
	 */
	private static String sWindow;

	/** BPM 120, 4/4: measure m starts at 2m seconds; 16 measures of notes, long notes, a mine, BPM changes and a stop near the end. */
	static final String CHART = """
			#PLAYER 1
			#TITLE LiveViewer chart
			#ARTIST junit
			#BPM 120
			#PLAYLEVEL 3
			#LNTYPE 1
			#BPM01 180
			#STOP01 96
			#00151:0100000001000000
			#01208:01
			#01303:F0
			#01309:01
			#005D2:0001
			""" + "#%03d11:0101010101010101\n#%03d14:00010001\n#%03d16:01000000\n".repeat(16).formatted(
					Stream.iterate(0, i -> i + 1).limit(48).map(i -> i / 3).toArray());

	/** Starts the viewer playing CHART (charts/view.bms), with files put in its home first, and waits until it plays. */
	static void start(String userConfig, Map<String, String> files) throws Exception {
		home = Files.createTempDirectory("vw");
		for (var f : files.entrySet()) {
			// Keys are paths relative to home; parent folders are made first.
			Files.writeString(Files.createDirectories(home.resolve(f.getKey()).getParent()).resolve(Path.of(f.getKey()).getFileName()), f.getValue());
		}
		charts = Files.createDirectories(home.resolve("charts"));
		Files.writeString(charts.resolve("view.bms"), CHART);
		// Set before boot so the app folder resolves inside the temp home; this is why each test
		// class needs its own JVM.
		System.setProperty("user.home", home.toString());
		// Relative to the folder holding the classes, as ./jbmplay passes them.
		System.setProperty("app.library.native.7zip", "native/7zip");
		System.setProperty("app.library.native.ffmpeg", "native/ffmpeg");
		var app = Files.createDirectories(home.resolve(".com.brarivo/jbmplay"));
		Files.writeString(app.resolve("config_app.properties"), "app.cachetime=0\napp.verifyaudio=false\n");
		Files.writeString(app.resolve("config_user.properties"),
				"user.mainwindow.x=0\nuser.mainwindow.y=0\nuser.mainwindow.width=1600\nuser.mainwindow.height=1050\n" + userConfig);
		var main = new Thread(() -> new Boot1stStep().boot(BootMode.BMS_DIRECTLY, Map.of("path", charts.resolve("view.bms").toString())), "viewer");
		// A daemon thread doesn't keep the test JVM from exiting when the viewer is still running.
		main.setDaemon(true);
		main.start();
		waitFor("playing", () -> status() == MainStatus.PLAYING);
		// Read on the libGDX thread, once the viewer plays and its window exists.
		sWindow = onGdx(() -> "" + GLFWNativeX11.glfwGetX11Window(((Lwjgl3Graphics)Gdx.graphics).getWindow().getWindowHandle()));
	}

	/** Loads a chart as the open-file button does (a request to its own socket) and pauses it at the start. */
	static void play(Path chart, String title) throws Exception {
		DataProvider.process().sendRequestPlay(chart.toString(), "TEST");
		waitFor("loaded " + title, () -> status() == MainStatus.PLAYING && title.equals(pc().meta.getTitle()));
		// Pausing and going to the start leaves each test at time 0, whatever the last test left.
		key("F3");
		waitFor("paused", () -> status() == MainStatus.PAUSING);
		key("Home");
		waitFor("at start", () -> pc().currentTime == 0.0);
	}

	static MainStatus status() {
		return DataProvider.window().getStatus();
	}

	static PlaybackContext pc() {
		return DataProvider.playback();
	}

	static <T extends Area> T area(Class<T> type) {
		// get() throws if no area of this type is shown.
		return DataProvider.window().getAreas().stream().filter(type::isInstance).map(type::cast).findFirst().get();
	}

	/** A private field of an object (a widget the code keeps). */
	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) {
		// Widgets keep fields in superclasses too; the subclass's field is found first if names
		// repeat.
		for (var c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				var f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T)f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("No field " + name);
	}

	/** Runs on the libGDX thread and returns its result. */
	static <T> T onGdx(Supplier<T> task) {
		var result = new CompletableFuture<T>();
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(task.get());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		// A stalled render loop fails after 10 s instead of hanging; join rethrows the task's
		// exception wrapped.
		return result.orTimeout(10, TimeUnit.SECONDS).join();
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		var deadline = System.currentTimeMillis() + 15_000;
		// Gdx.app and the window are null until boot makes them, so they are checked before onGdx
		// is used.
		while (!(Gdx.app != null && DataProvider.window() != null && onGdx(condition::getAsBoolean))) {
			assertTrue(System.currentTimeMillis() < deadline, "Timed out waiting: " + what);
			Thread.sleep(50);
		}
	}

	static void xdotool(String... args) throws IOException, InterruptedException {
		var command = Stream.concat(Stream.of("xdotool"), Stream.of(args)).toArray(String[]::new);
		var p = new ProcessBuilder(command).redirectErrorStream(true).start();
		var out = new String(p.getInputStream().readAllBytes());
		// A nonzero status fails with xdotool's output in the message.
		assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + out);
		// Gives the viewer time to handle the input before the next step.
		Thread.sleep(150);
	}

	/** Presses a key, or with "shift"/"ctrl" first, a key while the modifier is held. */
	static void key(String... keys) throws IOException, InterruptedException {
		if (keys.length == 1) {
			// Activating first sends the key to the viewer, not to whatever has focus.
			xdotool("windowactivate", sWindow, "sleep", "0.1", "key", keys[0]);
		} else {
			// The pauses let the viewer see the modifier down before the key and still down during
			// it.
			xdotool("windowactivate", sWindow, "sleep", "0.1", "keydown", keys[0], "sleep", "0.2", "key", keys[1], "sleep", "0.2", "keyup", keys[0]);
		}
	}

	/** Screen point of a place in an actor, given as fractions of its size from its bottom left. */
	static int[] at(Actor a, float fx, float fy) {
		return onGdx(() -> {
			var v = a.localToScreenCoordinates(new Vector2(a.getWidth() * fx, a.getHeight() * fy));
			var w = ((Lwjgl3Graphics)Gdx.graphics).getWindow();
			// Stage screen points count from the window's top left, y down; adding the window
			// position gives desktop points for xdotool.
			return new int[] { w.getPositionX() + Math.round(v.x), w.getPositionY() + Math.round(v.y) };
		});
	}

	/** Scrolls the information panel to an actor in it, as a person would with the wheel. */
	private static void reveal(Actor a) throws InterruptedException {
		onGdx(() -> {
			for (Group g = a.getParent(); g != null; g = g.getParent()) {
				if (g instanceof ScrollPane pane) {
					var v = a.localToActorCoordinates(pane.getActor(), new Vector2());
					// Without animation, and updateVisualScroll applies the scroll at once, so the
					// points read afterwards are final.
					pane.scrollTo(v.x, v.y, a.getWidth(), a.getHeight(), false, true);
					pane.updateVisualScroll();
				}
			}
			return null;
		});
		Thread.sleep(200);
	}

	/** Clicks the middle of an actor. */
	static void click(Actor a) throws IOException, InterruptedException {
		reveal(a);
		var p = at(a, 0.5f, 0.5f);
		xdotool("mousemove", "" + p[0], "" + p[1], "click", "1");
	}

	/** Drags with the left button between two places of an actor (fractions as in {@link #at}). */
	static void drag(Actor a, float fx1, float fy1, float fx2, float fy2) throws IOException, InterruptedException {
		reveal(a);
		var p = at(a, fx1, fy1);
		var q = at(a, fx2, fy2);
		// The midway move makes the motion a drag: from x 100 to x 300 it passes x 200 with the
		// button held.
		xdotool("mousemove", "" + p[0], "" + p[1], "mousedown", "1", "sleep", "0.2",
				"mousemove", "" + (p[0] + q[0]) / 2, "" + (p[1] + q[1]) / 2, "sleep", "0.2",
				"mousemove", "" + q[0], "" + q[1], "sleep", "0.2", "mouseup", "1");
	}

	/** Where a sprite of the primary lane ("chart", "speedSettings") is on the chart canvas. */
	static Rectangle sprite(String name) {
		return onGdx(() -> LiveViewer.<BasicSprite>get(get(DataProvider.window().getCanvas(), "primary"), name).getSpriteBounds());
	}

	/**
	 * Screen point of a place on the chart canvas (its own 1920x1080 space, y up), where the
	 * presentation area draws it.
	 */
	static int[] onCanvas(Rectangle sprite, float fx, float fy) {
		return onGdx(() -> {
			Rectangle shown = get(area(PresentationArea.class), "mPresentationBounds");
			var canvas = DataProvider.window().getCanvas();
			var w = ((Lwjgl3Graphics)Gdx.graphics).getWindow();
			float cx = sprite.x + sprite.width * fx, cy = sprite.y + sprite.height * fy;
			// The canvas is scaled into the shown rectangle and y is flipped: with 1920 canvas
			// wide shown as 960 at x 10, cx 480 lands at 250; cy 1080 lands at shown.y.
			return new int[] { w.getPositionX() + Math.round(shown.x + cx / canvas.getWidth() * shown.width),
					w.getPositionY() + Math.round(shown.y + (1 - cy / canvas.getHeight()) * shown.height) };
		});
	}

	/** A component in a Swing container (found depth first), or null. */
	static <T> T find(Container c, Class<T> type, Predicate<T> match) {
		for (var child : c.getComponents()) {
			if (type.isInstance(child) && match.test(type.cast(child))) {
				return type.cast(child);
			}
			var found = child instanceof Container cc ? find(cc, type, match) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A showing Swing window (chooser, table tool) that matches, waiting for it. */
	static Window swing(Predicate<Window> match) throws Exception {
		var deadline = System.currentTimeMillis() + 15_000;
		while (true) {
			var found = new Window[1];
			// The window list is read on Swing's event thread.
			SwingUtilities.invokeAndWait(() -> found[0] = Stream.of(Window.getWindows())
					.filter(w -> w.isShowing() && match.test(w)).findFirst().orElse(null));
			if (found[0] != null) {
				return found[0];
			}
			assertTrue(System.currentTimeMillis() < deadline, "No such window");
			Thread.sleep(100);
		}
	}
}
