package com.brarivo.app.jbmplay.audio.portaudio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ShortBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.brarivo.app.jbmplay.audio.DeviceOption;

class PaMixerTest {
	/** A track adds its samples to the mix scaled by its volume, over every channel, up to its end. */
	@Test
	void tracksAreMixedAtTheirVolume() throws Exception {
		var arch = new PaArchitecture();
		arch.initialize();
		try {
			// The player picks the default output when its host API is useful (MainProcess.chooseAudioDescription).
			var desc = arch.listDevices().stream().filter(d -> d.isDefaultOutput()).findFirst().get();
			assertTrue(desc.canOutput() && desc.isUseful());
			var device = (PaDevice) arch.createDevice(desc, new DeviceOption(44100, 2, 8, 2, 10));
			try {
				// 1200 samples form 600 two-channel frames, each sample 1000.
				var pcm = new short[2 * 600];
				Arrays.fill(pcm, (short) 1000);
				var buffer = (PaSoundBuffer) device.loadSound(ShortBuffer.wrap(pcm), (d, s) -> s);
				// 441 frames is 10 ms at 44100 Hz; acc holds two values per frame, 882 in all.
				var period = 441;

				var track = new SoundTrack(0);
				track.attach(0, 1, buffer, 0.0, 0.5f, 1.0f, false);
				var acc = new double[period * 2];
				track.accumulatePcm(acc, period);
				// Volume 0.5 halves every sample: 1000 becomes 500 in all 882 values.
				assertTrue(Arrays.stream(acc).allMatch(v -> v == 500.0), Arrays.toString(acc));

				// Full volume takes the plain path; near the end only what is left is added.
				track.attach(0, 2, buffer, buffer.getDuration() / 2, 1.0f, 1.0f, false);
				acc = new double[period * 2];
				track.accumulatePcm(acc, period);
				assertEquals(600, Arrays.stream(acc).limit(600).filter(v -> v == 1000.0).count());
				assertEquals(period * 2 - 600, Arrays.stream(acc).skip(600).filter(v -> v == 0.0).count());

				// Volumes out of range are clamped per playback; the master volume must be in range.
				var id = buffer.play(0.0, 2.0f);
				// A requested 2.0 is stored as 1.0, and later -1.0 as 0.0.
				assertEquals(1.0f, buffer.getVolume(id));
				buffer.setVolume(id, -1.0f);
				assertEquals(0.0f, buffer.getVolume(id));
				// The master volume is not clamped; 1.5 is refused.
				assertThrows(IllegalArgumentException.class, () -> device.setMasterVolume(1.5f));
			} finally {
				device.dispose();
			}
		} finally {
			arch.terminate();
		}
	}
}
