package com.brarivo.app.jbmplay.entrypoint;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.jbmplay.global.Texts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MainTest {
	/** Runs Main's own argument parser. */
	private static BootMode parse(Map<String, String> out, String... args) throws Exception{
		Method m = Main.class.getDeclaredMethod("parseBootMode", String[].class, Map.class);
		m.setAccessible(true);
		return (BootMode)m.invoke(null, args, out);
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"-m|boot.error.valuenotfound",
			"-m 1000 a.bms|boot.error.invalidvalue",
			"-p -1 a.bms|boot.error.invalidvalue",
			"-m 1 -m 2 a.bms|boot.error.redefinemeasure",
			"-p 1 -p 2 a.bms|boot.error.redefineposition",
			"-x 1 a.bms|boot.error.unknownoption",
			"a.pms|boot.error.unsupportbmstype",
			"a.zip?b.bmson|boot.error.unsupportbmstype",
			"a.txt|boot.error.unknowninput",
			"a.zip?b.txt|boot.error.unknowninput",
			"a.bms b.bms|boot.error.multiplepath",
			"-m 1|boot.error.noinput",
			"-s extra|boot.error.unnecessaryoption",
			"-c:pause extra|boot.error.unnecessaryoption",
			"-c:stop|boot.error.unknownoption",
			"a\u0000.bms|boot.error.invalidpath" })
	void badCommandLinesShowTheirMessage(String line, String msgKey) throws Exception{
		var out = new LinkedHashMap<String, String>();
		assertEquals(BootMode.SHOW_ERROR, parse(out, line.split(" ")));
		assertEquals(msgKey, out.get("msgKey"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"|SIMPLE_BOOT",
			"--settings|APP_SETTINGS",
			"--ctrl:pause|PLAYBACK_CONTROL",
			"-m 3 -p 2.5 a.bme|BMS_DIRECTLY",
			"a.7z?x/b.bml|BMS_IN_ARCHIVE",
			"a.rar|ARCHIVE_FILE",
			".|ARCHIVE_FILE" })
	void goodCommandLinesPickTheirBootMode(String line, BootMode mode) throws Exception{
		var out = new LinkedHashMap<String, String>();
		assertEquals(mode, parse(out, line == null ? new String[0] : line.split(" ")));
		assertNull(out.get("msgKey"));
	}

	@Test
	void errorPopupShowsTheMessageAndOkEndsWithZero() throws Exception{
		var args = new LinkedHashMap<String, String>();
		assertEquals(BootMode.SHOW_ERROR, parse(args, "-m", "1", "-m", "2", "a.bms"));
		var result = new CompletableFuture<ExitCode>();
		new Thread(() -> result.complete(new PopupShower().boot(BootMode.SHOW_ERROR, args))).start();

		JOptionPane pane = null;
		for (int i = 0; i < 100 && pane == null; i++){
			Thread.sleep(100);
			pane = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog)
					.map(w -> (JOptionPane)find(w, JOptionPane.class)).filter(p -> p != null).findFirst().orElse(null);
		}
		assertNotNull(pane);
		assertEquals(JOptionPane.WARNING_MESSAGE, pane.getMessageType());
		assertEquals(Texts.get("boot.error.redefinemeasure"), pane.getMessage());
		assertNotEquals("???", pane.getMessage());
		assertFalse(result.isDone());
		var ok = (JButton)find(pane, JButton.class);
		SwingUtilities.invokeAndWait(ok::doClick);
		assertEquals(ExitCode.OK, result.get(10, TimeUnit.SECONDS));
	}

	private static Component find(Component c, Class<?> type){
		if (type.isInstance(c)) return c;
		if (c instanceof Container parent){
			for (var child : parent.getComponents()){
				var found = find(child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	void pauseWithNoPlayerFailsTheRequestAfterWritingTheBootLog(@TempDir Path home) throws Exception{
		var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		var process = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				Main.class.getName(), "-c:pause").inheritIO().start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(ExitCode.FAILED_REQUEST.value & 0xff, process.exitValue());
		var appHome = home.resolve(".com.brarivo/jbmplay");
		assertTrue(Files.readString(appHome.resolve("log_boot_0_0.txt")).contains("Playback control"));
	}
}
