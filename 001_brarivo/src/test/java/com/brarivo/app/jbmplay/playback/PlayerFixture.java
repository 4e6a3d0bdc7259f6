package com.brarivo.app.jbmplay.playback;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.brarivo.app.jbmplay.audio.ArchitectureType;
import com.brarivo.app.jbmplay.audio.AudioDevice;
import com.brarivo.app.jbmplay.audio.AudioSystem;
import com.brarivo.app.jbmplay.audio.DeviceOption;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.draw.DrawSystem;
import com.brarivo.app.jbmplay.main.MainProcess;
import com.brarivo.app.jbmplay.util.Util;

/**
 * Sets the process up as MainProcess and MainWindow do before a chart is loaded (native libraries,
 * managers, a GL context for images, an audio device), and makes a chart with its materials.
 * Needs sox and ffmpeg on the PATH and a display (Xvfb) for the GL context.
 */
class PlayerFixture implements PlaybackEventSender {
	/** The chart plays its sounds at these times (BPM 240: one measure per second). */
	static final double[] SOUND_TIMES = { 0.0, 0.5, 1.0 };

	/**
	 * Static, so native libraries, managers and the GL thread are set up once per JVM and shared
	 * by every test in it.
	 */
	private static boolean sSetUp = false;
	private static AudioDevice sDevice = null;

	/** Events received, as "name" or "name:arguments". */
	final List<String> events = new ArrayList<>();

	/**
	 * Makes the process ready and opens a device of the given architecture.
	 * @param type the architecture
	 * @return the device the sound manager loads into
	 */
	static synchronized AudioDevice useAudio(ArchitectureType type) throws Throwable {
		var process = MainProcess.getInstance();
		if (!sSetUp) {
			startGl();
			// Relative to the folder holding the classes, as ./jbmplay passes them.
			System.setProperty("app.library.native.7zip", "native/7zip");
			System.setProperty("app.library.native.ffmpeg", "native/ffmpeg");
			process.firstSetup();
			AudioSystem.getInstance().initialize(ArchitectureType.DUMMY, ArchitectureType.PORT_AUDIO);
			sSetUp = true;
		}
		// A device change drops the sounds made for the old one.
		process.getSoundManager().disposeAll(true);
		process.setMmsGroupName(null);
		// The old device is released before the new one is made.
		sDevice = Util.dispose(sDevice);
		var desc = AudioSystem.getInstance().getAllDescriptions().stream()
				.filter(d -> d.getArchitectureType() == type && (type == ArchitectureType.DUMMY || d.isDefaultOutput()))
				.findFirst().get();
		// The device runs at its own default rate, so sounds at other rates have to be resampled
		// to it.
		sDevice = AudioSystem.getInstance().createDevice(desc, new DeviceOption(desc.getDefaultSampleRate(), 2, 160, 1, 10));
		process.getSoundManager().setAudioDevice(sDevice);
		return sDevice;
	}

	/** Runs a hidden libGDX window, whose thread sets DrawSystem up, as MainWindow.create does. */
	private static void startGl() throws InterruptedException {
		// The GL thread counts down either when create() runs or when it fails; failure[0] is
		// written before countDown, so it is visible after await returns.
		var ready = new CountDownLatch(1);
		var failure = new Throwable[1];
		var thread = new Thread(() -> {
			var config = new Lwjgl3ApplicationConfiguration();
			config.setInitialVisible(false);
			// libGDX's own audio stays off; sound goes through AudioSystem.
			config.disableAudio(true);
			config.setWindowedMode(64, 64);
			try {
				new Lwjgl3Application(new ApplicationAdapter() {
					@Override
					public void create() {
						DrawSystem.getInstance().initialize();
						ready.countDown();
					}
				}, config);
			} catch (Throwable e) {
				failure[0] = e;
				ready.countDown();
			}
		}, "test-gl");
		// Lwjgl3Application runs its loop inside its constructor and does not return while the
		// window lives, so it gets its own daemon thread, which cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		ready.await();
		assertNull(failure[0], "No GL context (run under Xvfb)");
	}

	/**
	 * Makes a folder "song" with chart.bms, two WAV and one OGG sound (the chart names the OGG
	 * one "s3.wav"), a PNG for the stagefile and for #BMP02 and an MPEG video for #BMP01.
	 * @param parent where the folder goes
	 * @return the folder
	 */
	static Path makeSong(Path parent) throws Exception {
		var song = Files.createDirectories(parent.resolve("song"));
		run(song, "sox", "-n", "-r", "44100", "-c", "2", "s1.wav", "synth", "0.3", "sine", "440");
		// 22050 Hz mono, unlike the other sounds, so loading must resample it to the device's
		// rate.
		run(song, "sox", "-n", "-r", "22050", "-c", "1", "s2.wav", "synth", "0.3", "sine", "660");
		run(song, "sox", "-n", "-r", "44100", "-c", "2", "s3.ogg", "synth", "0.3", "sine", "880");
		run(song, "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=25", "-t", "1",
				"-c:v", "mpeg1video", "movie.mpg");
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", song.resolve("stage.png").toFile());
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", song.resolve("bga.png").toFile());
		// BGM s1 at 0 s, a note with sound 2 at 0.5 s, sound 3 at 1.0 s; #BMP01 shown at 0 s,
		// #BMP02 at 1.0 s. Written as UTF-8 for the charset check.
		Files.writeString(song.resolve("chart.bms"), """
				#PLAYER 1
				#GENRE test
				#TITLE メディア
				#ARTIST sox
				#BPM 240
				#PLAYLEVEL 1
				#RANK 2
				#TOTAL 200
				#STAGEFILE stage.png
				#WAV01 s1.wav
				#WAV02 s2.wav
				#WAV03 s3.wav
				#BMP01 movie.mpg
				#BMP02 bga.png
				#00001:01
				#00004:01
				#00011:0002
				#00101:03
				#00104:02
				""", StandardCharsets.UTF_8);
		return song;
	}

	static void run(Path dir, String... command) throws IOException, InterruptedException {
		var process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is read before waitFor so a full pipe cannot stall the tool; stderr is merged
		// in for the failure message.
		var output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), String.join(" ", command) + ": " + output);
	}

	@Override
	public void sendPlaybackEvent(java.util.function.Consumer<PlaybackEventHandler> handler) {
		handler.accept(new PlaybackEventHandler() {
			@Override
			public void onBmsUnloaded() {
				add("unloaded");
			}

			@Override
			public void onBmsLoadingProgress(double progress) {
				// not looked at
			}

			@Override
			public void onBmsLoadComplete(LoadResult result, Throwable err) {
				add("loaded:" + result);
			}

			@Override
			public void onBmsPlaybackStatusChanged(PlaybackStatus prevState, PlaybackStatus state) {
				add("status:" + state);
			}

			@Override
			public void onBmsSeekComplete(double requestedPos, double seekedPos) {
				add("seeked:%.3f".formatted(seekedPos));
			}

			@Override
			public void onBmsPlaybackComplete() {
				add("complete");
			}
		});
	}

	/** @return whether the event came and was not taken yet */
	synchronized boolean seen(String event) {
		return events.contains(event);
	}

	/**
	 * Synchronized because await reads the same list from the test thread.
	 */
	private synchronized void add(String event) {
		events.add(event);
		// Wakes any await waiting for a new event.
		notifyAll();
	}

	/**
	 * Waits for an event and takes it and those before it off the list.
	 * @param match the event
	 * @return the event
	 */
	synchronized String await(Predicate<String> match) throws InterruptedException {
		// Gives up after 20 s in all, however many unrelated events arrive meanwhile.
		var deadline = System.currentTimeMillis() + 20_000;
		while (true) {
			for (int i = 0; i < events.size(); i++) {
				if (match.test(events.get(i))) {
					var found = events.get(i);
					// The match and everything before it go, so a later await needs a newer event.
					events.subList(0, i + 1).clear();
					return found;
				}
			}
			var left = deadline - System.currentTimeMillis();
			// fail throws here, so wait is never called with 0, which would wait forever.
			if (left <= 0) {
				fail("No such event; got " + events);
			}
			wait(left);
		}
	}

	/** Loads a chart as MainWindow does (unloading the one before) and waits for the result. */
	LoadResult load(BmsPlayer player, com.brarivo.lib.archive.Archive archive, Path bmsPath) throws InterruptedException {
		player.unload();
		player.load(archive, bmsPath);
		// 7 is the length of "loaded:".
		return LoadResult.valueOf(await(e -> e.startsWith("loaded:")).substring(7));
	}
}
