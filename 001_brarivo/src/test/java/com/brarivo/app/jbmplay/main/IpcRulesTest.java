/*
 * Tests the viewer's socket protocol from both ends. The first test starts a MainServer on a
 * temporary socket and lock and records which callback each request reaches. Over one client it
 * sends a packet that won't parse, a packet of the wrong type and an incomplete one, then valid
 * ones, and checks that every packet gets a reply and the connection stays usable. The second test
 * parses a command line with Main's private parser and holds the app's lock itself, so Boot1stStep
 * acts as a client. It then checks the request that arrives and the exit code that follows each
 * reply, or no reply.
 */
package com.brarivo.app.jbmplay.main;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.jbmplay.entrypoint.BootMode;
import com.brarivo.app.jbmplay.entrypoint.ExitCode;
import com.brarivo.app.jbmplay.entrypoint.Main;
import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.ipcimpl.AppPacketType;
import com.brarivo.app.jbmplay.ipcimpl.ModifiedSettingsPacket;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackAction;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackControlPacket;
import com.brarivo.app.jbmplay.ipcimpl.RequestPlayPacket;
import com.brarivo.app.jbmplay.ipcimpl.ResponseCode;
import com.brarivo.app.jbmplay.ipcimpl.ResponsePacket;
import com.brarivo.app.jbmplay.ipcimpl.ShowScreenPacket;
import com.brarivo.lib.ipc.IpcClient;
import com.brarivo.lib.ipc.IpcPacket;
import com.brarivo.lib.ipc.IpcServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The rules of the viewer's socket: how MainServer's sessions answer, and how a second launch
 * (Boot1stStep) turns its command line into a request and its reply into an exit status.
 */
class IpcRulesTest {
	/**
	 * Blocks for the next packet on the same connection; the cast fails the test with
	 * ClassCastException if the resolver yields anything but a ResponsePacket.
	 */
	private static ResponsePacket ask(IpcClient client, IpcPacket request) throws IOException {
		client.send(request);
		return (ResponsePacket)client.receive(AppPacketType.RESPONSE_RESOLVER);
	}

	@Test
	void aSessionAnswersEveryRequestAndRejectsBadOnesWithoutClosing(@TempDir Path dir) throws Exception {
		var sock = dir.resolve("s.sock");
		var lock = dir.resolve("s.lock");
		// Synchronized so the server side can append while the test thread later reads the list,
		// without more locking.
		var received = Collections.synchronizedList(new ArrayList<String>());
		var server = new MainServer(new IpcServer(sock, lock));
		server.addCallback(new RequestCallback() {
			@Override
			public void onShowScreen(ShowScreenPacket request) {
				received.add("show");
			}

			@Override
			public void onRequestPlay(RequestPlayPacket request) {
				// For RequestPlayPacket("a.zip?x/b.bms", 12, true) this gives "a.zip?x/b.bms 12.0
				// true", since the position is printed with one decimal.
				received.add("%s %.1f %s".formatted(request.getPath(), request.getPosition(), request.isMeasurePosition()));
			}

			@Override
			public void onModifiedSettings(ModifiedSettingsPacket request) {
				received.add("settings");
			}

			@Override
			public void onPlaybackControl(PlaybackControlPacket request) {
				received.add(request.getAction().name());
			}
		});
		server.start();
		try (var client = new IpcClient(sock)) {
			// The type and JSON are ignored because toBytes is overridden to send truncated JSON
			// text, so the server gets bytes it can't parse.
			var garbage = new IpcPacket("SHOW_SCREEN", new JSONObject()) {
				@Override
				public byte[] toBytes() {
					return "{not json".getBytes(StandardCharsets.UTF_8);
				}
			};
			assertEquals(ResponseCode.BAD_REQUEST, ask(client, garbage).getResult());
			// Only viewers answer; a request must carry every key of its type.
			assertEquals(ResponseCode.BAD_REQUEST,
					ask(client, new IpcPacket("RESPONSE", new JSONObject().put("result", "OK"))).getResult());
			// Only a path, without the position and measure flag that the full RequestPlayPacket
			// below carries.
			assertEquals(ResponseCode.BAD_REQUEST,
					ask(client, new IpcPacket("REQUEST_PLAY", new JSONObject().put("path", "a.bms"))).getResult());

			// The same session goes on.
			assertTrue(ask(client, new ShowScreenPacket()).isSuccess());
			assertTrue(ask(client, new RequestPlayPacket("a.zip?x/b.bms", 12, true)).isSuccess());
			assertTrue(ask(client, new PlaybackControlPacket(PlaybackAction.PAUSE)).isSuccess());
			assertTrue(ask(client, new ModifiedSettingsPacket()).isSuccess());
			// The order matches the send order, so each valid request reached exactly one callback
			// and the three refused ones reached none.
			assertEquals(List.of("show", "a.zip?x/b.bms 12.0 true", "PAUSE", "settings"), received);

			// A second viewer can't take the lock, and leaves the first one's socket alone.
			assertThrows(IOException.class, () -> new IpcServer(sock, lock));
			try (var other = new IpcClient(sock)) {
				assertTrue(ask(other, new ShowScreenPacket()).isSuccess());
			}
		} finally {
			// In finally so the server is stopped even when an assertion above fails.
			server.stop();
		}
		// Connecting must fail once the server is stopped; close runs only if the constructor
		// unexpectedly succeeds.
		assertThrows(IOException.class, () -> new IpcClient(sock).close());
	}

	/** Main's own parser. */
	private static Map<String, String> bootArgs(BootMode mode, String line) throws Exception {
		// parseBootMode is private and static, so it is called by reflection with a null receiver;
		// it returns the mode and fills the given map.
		Method parse = Main.class.getDeclaredMethod("parseBootMode", String[].class, Map.class);
		parse.setAccessible(true);
		var args = new LinkedHashMap<String, String>();
		// The line is split on single spaces, so a CSV path can't contain one.
		assertEquals(mode, parse.invoke(null, line.split(" "), args));
		return args;
	}

	/**
	 * Columns: the command line, the viewer's reply (empty means null, so none is sent), the
	 * request the viewer should see, and the exit code. "-p 2.5" gives 2.5 false, "-m 3" gives 3.0
	 * true, and no option gives 0.0 false. Only an OK reply ends in OK.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"-m 3 -p 2.5 a.bms|OK|a.bms 2.5 false|OK",
			"-m 3 a.zip?x/a.bme|FAIL|a.zip?x/a.bme 3.0 true|FAILED_REQUEST",
			"a.zip|BAD_REQUEST|a.zip 0.0 false|FAILED_REQUEST",
			"a.bms||a.bms 0.0 false|FAILED_REQUEST" })
	void aSecondLaunchSendsItsChartAndEndsByTheViewersReply(String line, ResponseCode reply, String request,
			ExitCode exit) throws Exception {
		// Makes sure the app folder exists so the lock and socket paths inside it can be created.
		Files.createDirectories(AppHome.path());
		// A "?" means a chart inside an archive, a trailing "zip" means an archive file, and
		// anything else a chart file; bootArgs then checks that Main's parser agrees.
		var mode = line.contains("?") ? BootMode.BMS_IN_ARCHIVE : line.endsWith("zip") ? BootMode.ARCHIVE_FILE : BootMode.BMS_DIRECTLY;
		var args = bootArgs(mode, line);
		// This test is the viewer: it holds the lock, so the launch becomes a client.
		try (var viewer = new IpcServer(AppHome.mainSocketPath(), AppHome.mainLockPath())) {
			// Runs on another thread because boot blocks the test thread while it waits for a
			// reply. An IOException becomes a string, so it fails the final comparison instead of
			// hanging.
			var got = CompletableFuture.supplyAsync(() -> {
				try (var client = viewer.accept()) {
					var packet = (RequestPlayPacket)client.receive(AppPacketType.REQUEST_RESOLVER);
					if (reply != null) {
						client.send(new ResponsePacket(reply, "test"));
					}
					return "%s %.1f %s".formatted(packet.getPath(), packet.getPosition(), packet.isMeasurePosition());
				} catch (IOException e) {
					return e.toString();
				}
			});
			// The 10-second bound below keeps the test from waiting forever if no request arrived.
			assertEquals(exit, new Boot1stStep().boot(mode, args));
			assertEquals(request, got.get(10, TimeUnit.SECONDS));
		}
	}
}
