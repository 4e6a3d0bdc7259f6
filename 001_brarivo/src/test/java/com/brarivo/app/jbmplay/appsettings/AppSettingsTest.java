/*
 * Drives the settings window end to end through the `-s` boot path. Each test first disposes every
 * window and writes a config that holds only an English display language. It then boots the
 * settings program and polls the event dispatch thread until the frame shows, reading the frame's
 * private fields by reflection. The tests cover labels and preview images, saving and cancelling
 * against the config file, and the input rules of the numeric fields. They also check that a
 * second launch exits with 0, and that save and cancel send MODIFIED_SETTINGS to an IpcServer
 * bound to the main socket.
 */
package com.brarivo.app.jbmplay.appsettings;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.jbmplay.entrypoint.BootMode;
import com.brarivo.app.jbmplay.entrypoint.Main;
import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.global.BgaType;
import com.brarivo.app.jbmplay.global.Language;
import com.brarivo.app.jbmplay.ipcimpl.AppPacketType;
import com.brarivo.lib.ipc.IpcServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the settings window as `-s` boots it (needs a display with a window manager). */
class AppSettingsTest {
	/**
	 * Locale captured at class load and put back once all tests have run.
	 */
	private static final Locale LOCALE = Locale.getDefault();
	/**
	 * Names of private JLabel fields on the frame that show design previews; the combo boxes
	 * sharing each label's parent drive it.
	 */
	private static final String[] PREVIEWS = { "mBgaImage", "mSpDisplayImage", "mLaneImage", "mNotesImage",
			"mKeybeamImage", "mBombImage", "mJudgementImage" };

	@AfterAll
	static void restoreLocale(){
		Locale.setDefault(LOCALE);
	}

	@BeforeEach
	void freshConfig() throws Exception{
		// Leftover windows from an earlier test are disposed so that open and click find only this
		// test's frame.
		onEdt(() -> { for (var w : Window.getWindows()) w.dispose(); return null; });
		Files.createDirectories(AppHome.path());
		// Overwriting the config gives each test English texts, which the bundle("en") lookups
		// below depend on.
		Files.writeString(AppHome.appConfigPath(), "app.displaylanguage=ENGLISH\n");
	}

	/**
	 * Runs s on the event dispatch thread and blocks until it ends; the AtomicReference carries
	 * its result back, and anything s throws surfaces from invokeAndWait as an
	 * InvocationTargetException.
	 */
	private static <T> T onEdt(Supplier<T> s) throws Exception{
		var ref = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> ref.set(s.get()));
		return ref.get();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(AppSettingsFrame f, String name){
		try {
			var fd = AppSettingsFrame.class.getDeclaredField(name);
			fd.setAccessible(true);
			return (T)fd.get(f);
		}catch(ReflectiveOperationException e){
			throw new AssertionError(e);
		}
	}

	/** Boots the settings program and waits until its frame has opened. */
	private static AppSettingsFrame open() throws Exception{
		// boot must return null; the frame is then polled up to 200 times at 100 ms, about 20
		// seconds, until it is showing and its mDesigns field is set.
		assertNull(new AppSettings().boot(BootMode.APP_SETTINGS, Map.of()));
		for (int i = 0; i < 200; i++){
			var f = onEdt(() -> {
				for (var w : Window.getWindows())
					if (w instanceof AppSettingsFrame a && a.isShowing() && field(a, "mDesigns") != null) return a;
				return null;
			});
			if (f != null) return f;
			Thread.sleep(100);
		}
		// fail always throws, so this return only satisfies the compiler.
		return fail("settings frame did not open");
	}

	private static void click(AppSettingsFrame f, String textKeyValue) throws Exception{
		onEdt(() -> {
			// Buttons are matched by exact displayed text, so the key must be looked up in the
			// frame's current language; orElseThrow fails the test when none matches.
			texts(f).stream().filter(c -> c instanceof JButton b && b.getText().equals(textKeyValue))
					.map(JButton.class::cast).findFirst().orElseThrow().doClick();
			return null;
		});
	}

	/**
	 * Depth-first walk; a JComboBox is itself a Container, so its children are searched as well.
	 */
	private static List<Component> texts(Container c){
		var list = new ArrayList<Component>();
		for (var child : c.getComponents()){
			if (child instanceof JLabel || child instanceof AbstractButton || child instanceof JComboBox) list.add(child);
			if (child instanceof Container cc) list.addAll(texts(cc));
		}
		return list;
	}

	private static Properties bundle(String lang) throws Exception{
		var p = new Properties();
		// The bundle is read as UTF-8 so Japanese texts compare equal to what the frame shows.
		try (var in = AppSettingsTest.class.getResourceAsStream("/assets/common/Texts_" + lang + ".properties")){
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static Properties savedConfig() throws Exception{
		var p = new Properties();
		try (var r = Files.newBufferedReader(AppHome.appConfigPath())){
			p.load(r);
		}
		return p;
	}

	@Test
	void opensWithEveryControlLabelledAndEveryPreviewImage() throws Exception{
		var f = open();
		var en = bundle("en");
		onEdt(() -> {
			assertEquals(en.getProperty("ui.as.title"), f.getTitle());
			var shown = new ArrayList<String>();
			for (var c : texts(f)){
				if (c instanceof JLabel l && !l.getText().isEmpty()) shown.add(l.getText());
				if (c instanceof AbstractButton b) shown.add(b.getText());
				if (c instanceof JComboBox<?> cb) shown.add(String.valueOf(cb.getSelectedItem()));
			}
			assertTrue(shown.size() > 40, shown::toString);
			shown.forEach(t -> assertFalse(t.contains("???") || t.startsWith("*"), t));
			// Every choice of every design loads its own preview image.
			for (String name : PREVIEWS){
				JLabel image = field(f, name);
				var cbs = texts((Container)image.getParent()).stream()
						.filter(JComboBox.class::isInstance).map(c -> (JComboBox<?>)c).toList();
				var cb1 = cbs.get(0);
				var cb2 = (cbs.size() > 1) ? cbs.get(1) : null;
				// For each pair of choices, the second combo is set first and then the first; the
				// icon must be a new object after each first-combo selection, and with a single
				// combo the inner loop runs once.
				for (int i = 0; i < cb1.getItemCount(); i++){
					for (int j = 0; j < ((cb2 == null) ? 1 : cb2.getItemCount()); j++){
						if (cb2 != null) cb2.setSelectedIndex(j);
						var before = image.getIcon();
						cb1.setSelectedIndex(i);
						assertNotSame(before, image.getIcon(), name + " " + i + " " + j);
					}
				}
			}
			return null;
		});
	}

	@Test
	void saveWritesTheChoicesAndTheNextOpenShowsThemInJapanese() throws Exception{
		var f = open();
		onEdt(() -> {
			AppSettingsTest.<JComboBox<Language>>field(f, "mLanguageCombo").setSelectedItem(Language.JAPANESE);
			AppSettingsTest.<JTextField>field(f, "mCacheTimeText").setText("60");
			AppSettingsTest.<JComboBox<BgaType>>field(f, "mBgaTypeCombo").setSelectedItem(BgaType.MISS);
			return null;
		});
		// The config was written in English, so the save button is found by its English text.
		click(f, bundle("en").getProperty("ui.as.save.button"));
		assertFalse(onEdt(f::isDisplayable));
		var saved = savedConfig();
		assertEquals("JAPANESE", saved.getProperty("app.displaylanguage"));
		assertEquals("60", saved.getProperty("app.cachetime"));
		assertEquals("MISS", saved.getProperty("app.bgatype"));

		var f2 = open();
		var ja = bundle("ja");
		onEdt(() -> {
			assertEquals(ja.getProperty("ui.as.title"), f2.getTitle());
			assertEquals(Language.JAPANESE, AppSettingsTest.<JComboBox<?>>field(f2, "mLanguageCombo").getSelectedItem());
			assertEquals("60", AppSettingsTest.<JTextField>field(f2, "mCacheTimeText").getText());
			assertEquals(BgaType.MISS, AppSettingsTest.<JComboBox<?>>field(f2, "mBgaTypeCombo").getSelectedItem());
			AppSettingsTest.<JTextField>field(f2, "mCacheTimeText").setText("5");
			return null;
		});
		// Snapshot taken after editing the cache time to 5; cancel must leave the file identical
		// byte for byte.
		var before = Files.readAllBytes(AppHome.appConfigPath());
		// The reopened frame is in Japanese, so cancel is looked up in the Japanese bundle.
		click(f2, ja.getProperty("ui.com.cancel"));
		assertFalse(onEdt(f2::isDisplayable));
		assertArrayEquals(before, Files.readAllBytes(AppHome.appConfigPath()));
	}

	@Test
	void numericFieldsTakeDigitsInTheirRangeAndRefillWhenLeftEmpty() throws Exception{
		var f = open();
		onEdt(() -> {
			JTextField time = field(f, "mCacheTimeText"), cap = field(f, "mCacheCapacityText");
			// Out-of-range text is rejected: 10081 leaves 30 and 1025 leaves 256, while 10080 and
			// 1024, the largest values tried, are kept.
			time.setText("10081");
			cap.setText("1025");
			assertEquals("30", time.getText());
			assertEquals("256", cap.getText());
			time.setText("6a");
			assertEquals("30", time.getText());
			time.setText("10080");
			cap.setText("1024");
			assertEquals("10080", time.getText());
			assertEquals("1024", cap.getText());
			time.setText("");
			// Focus-lost listeners are called directly instead of moving focus, so refilling the
			// empty field to 30 does not depend on real focus changes.
			for (var l : time.getFocusListeners()) l.focusLost(new FocusEvent(time, FocusEvent.FOCUS_LOST));
			assertEquals("30", time.getText());
			return null;
		});
	}

	@Test
	void aSecondLaunchEndsWithZeroWhileOneIsOpen() throws Exception{
		open();
		// A second JVM with the same user home and classpath runs Main with -s while this test's
		// frame is open.
		var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		var p = new ProcessBuilder(java, "-Duser.home=" + System.getProperty("user.home"),
				"-cp", System.getProperty("java.class.path"), Main.class.getName(), "-s")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A launch that opened a frame would keep running.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	@Test
	void saveAndCancelNotifyTheRunningPlayer() throws Exception{
		var received = new LinkedBlockingQueue<String>();
		// The server takes the player's socket and lock paths; closing it at the end of the try
		// makes accept throw, which ends the loop below.
		try (var server = new IpcServer(AppHome.mainSocketPath(), AppHome.mainLockPath())){
			var t = new Thread(() -> {
				try {
					while (true){
						try (var client = server.accept()){
							// One packet is read per connection and its type name queued for the
							// test thread.
							received.add(client.receive(AppPacketType.REQUEST_RESOLVER).getPacketType());
						}
					}
				}catch(Exception e){
					// server closed
				}
			});
			// Daemon, so a thread blocked in accept cannot keep the JVM alive.
			t.setDaemon(true);
			t.start();
			var en = bundle("en");
			for (var button : List.of("ui.as.save.button", "ui.com.cancel")){
				click(open(), en.getProperty(button));
				// poll waits up to 10 seconds and returns null on timeout, failing the check with
				// the button key as its message.
				assertEquals("MODIFIED_SETTINGS", received.poll(10, TimeUnit.SECONDS), button);
			}
		}
	}
}
