package com.brarivo.app.jbmplay.main;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.jbmplay.entrypoint.Main;
import com.brarivo.app.jbmplay.ipcimpl.AppPacketType;
import com.brarivo.app.jbmplay.ipcimpl.RequestPlayPacket;
import com.brarivo.app.jbmplay.ipcimpl.ResponsePacket;
import com.brarivo.lib.ipc.IpcClient;
import com.brarivo.lib.ipc.IpcPacket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The player in a child JVM started as ./jbmplay starts it, with its own user.home, debug log lines
 * and app.cachetime given. Needs a display with a window manager (wmctrl, xdotool).
 */
final class Viewer implements AutoCloseable {
	/** The app folder in the private home. */
	final Path app;
	private final Process mProcess;
	/** Log text already matched by {@link #await(String)}. */
	private int mSeen = 0;

	/**
	 * Starts the player.
	 * @param home private user.home
	 * @param cacheTime app.cachetime (minutes)
	 * @param userConfig lines for config_user.properties
	 * @param args command line
	 */
	Viewer(Path home, int cacheTime, List<String> userConfig, String... args) throws IOException {
		// Fails at once instead of timing out on every window wait.
		assertNotNull(System.getenv("DISPLAY"), "Needs a display (run under .ci/display)");
		app = Files.createDirectories(home.resolve(".com.brarivo/jbmplay"));
		Files.writeString(app.resolve("config_app.properties"), "app.cachetime=" + cacheTime + "\n");
		var lines = new ArrayList<>(userConfig);
		// Debug mode writes the log lines that await looks for.
		lines.add("user.debugmode=true");
		Files.write(app.resolve("config_user.properties"), lines);
		mProcess = java(home, args);
	}

	/** Runs Main in a new JVM with the properties ./jbmplay passes. */
	static Process java(Path home, String... args) throws IOException {
		// The child uses this JVM's binary, class path and library path, so it runs the same built
		// classes.
		var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--enable-native-access=ALL-UNNAMED", "-Duser.home=" + home,
				"-Dapp.library.native.7zip=native/7zip", "-Dapp.library.native.ffmpeg=native/ffmpeg",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(home.resolve("out-" + System.nanoTime() + ".txt").toFile()).start();
	}

	/** A second launch on the same home: its exit status. */
	static int launch(Path home, String... args) throws Exception {
		var process = java(home, args);
		try {
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "launch did not end");
			return process.exitValue();
		} finally {
			// Kills a launch that outlived the wait; after a normal exit it does nothing.
			process.destroyForcibly();
		}
	}

	/** The main log so far. */
	String log() throws IOException {
		try (Stream<Path> files = Files.list(app)) {
			var sb = new StringBuilder();
			// Sorted by name so the joined text keeps the same order on every read, which the
			// mSeen offsets depend on.
			for (var file : files.filter(f -> f.getFileName().toString().matches("log_main_.*\\.txt")).sorted().toList()) {
				sb.append(Files.readString(file, StandardCharsets.UTF_8));
			}
			return sb.toString();
		}
	}

	/**
	 * Waits for a log line holding the text after the line found last.
	 * @return the line
	 */
	String await(String text) throws Exception {
		var log = new String[1];
		until(() -> {
			try {
				log[0] = log();
			} catch (IOException e) {
				return false;
			}
			// Searching from mSeen skips lines already matched.
			return log[0].indexOf(text, mSeen) >= 0;
		}, () -> "no '" + text + "' in the log after:\n" + log[0].substring(Math.min(mSeen, log[0].length())));
		int at = log[0].indexOf(text, mSeen);
		int end = log[0].indexOf('\n', at);
		// For "a\nbX\nc" and "X": at 3, end 4, mSeen 4, and the line returned is "bX".
		mSeen = (end < 0) ? log[0].length() : end;
		return log[0].substring(log[0].lastIndexOf('\n', at) + 1, mSeen);
	}

	/** Sends one request over the viewer's socket and gives its reply. */
	ResponsePacket send(IpcPacket request) throws IOException {
		// A new connection for each request.
		try (var client = new IpcClient(app.resolve(".main.sock"))) {
			client.send(request);
			return (ResponsePacket)client.receive(AppPacketType.RESPONSE_RESOLVER);
		}
	}

	/** Asks the viewer to play a path, as a drop or a later launch does. */
	void play(Object path) throws Exception {
		assertTrue(send(new RequestPlayPacket(path.toString(), 0, false)).isSuccess());
	}

	/** Titles of the windows on the display. */
	static List<String> windows() throws Exception {
		return List.of(x("wmctrl", "-l").split("\n")).stream()
				.map(l -> l.split("\\s+", 4)).filter(f -> f.length == 4).map(f -> f[3]).collect(Collectors.toList());
	}

	/** Waits for a window whose title matches and gives the title. */
	static String awaitWindow(Predicate<String> title) throws Exception {
		var found = new String[1];
		until(() -> {
			try {
				found[0] = windows().stream().filter(title).findFirst().orElse(null);
			} catch (Exception e) {
				return false;
			}
			return found[0] != null;
		}, () -> "no such window");
		return found[0];
	}

	/** Gives the window with exactly this title the focus and types the keys into it. */
	static void keys(String title, String... keys) throws Exception {
		awaitWindow(title::equals);
		// xdotool takes the name as a regex, so metacharacters are escaped and it is anchored for
		// an exact match; --sync waits until the window is active.
		x("xdotool", "search", "--name", "^" + title.replaceAll("[.^$*+?()\\[\\]{}|\\\\]", "\\\\$0") + "$",
				"windowactivate", "--sync");
		Thread.sleep(300);
		for (var key : keys) {
			x("xdotool", "key", key);
			Thread.sleep(100);
		}
	}

	/** Closes the window with exactly this title as its close button does. */
	static void closeWindow(String title) throws Exception {
		awaitWindow(title::equals);
		// -F makes wmctrl match the title exactly.
		x("wmctrl", "-F", "-c", title);
	}

	/** Closes the viewer's window. */
	void closeMain() throws Exception {
		closeWindow(awaitWindow(t -> t.startsWith("jBMPlay v")));
	}

	/** Waits for the process to end and gives its status. */
	int exitValue() throws Exception {
		assertTrue(mProcess.waitFor(30, TimeUnit.SECONDS), "viewer did not end");
		return mProcess.exitValue();
	}

	boolean isAlive() {
		return mProcess.isAlive();
	}

	@Override
	public void close() throws Exception {
		// Children go first, so none is left running once the viewer dies.
		mProcess.descendants().forEach(ProcessHandle::destroyForcibly);
		mProcess.destroyForcibly();
		mProcess.waitFor(10, TimeUnit.SECONDS);
	}

	private static String x(String... command) throws Exception {
		var process = new ProcessBuilder(command).redirectErrorStream(true).start();
		var out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Output is read to its end before waiting, so a full pipe can't stall the child.
		process.waitFor();
		return out;
	}

	private static void until(BooleanSupplier done, Supplier<String> message) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				// fail throws, which ends the loop.
				fail(message.get());
			}
			Thread.sleep(100);
		}
	}
}
