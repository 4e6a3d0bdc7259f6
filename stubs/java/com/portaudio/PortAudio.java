// STAND-IN, not the real binding: the PortAudio Java binding (com.portaudio) is served by no
// registry and needs a sound device. This replacement keeps only the members the player calls. It
// reports one host API, of the type the player's PaHostApi lists as MME, with one default output
// device on it, and opens BlockingStreams that pace and discard what is written to them.
package com.portaudio;

/**
 * Stand-in for the PortAudio entry point (see the note at the top of the file).
 */
public class PortAudio {
	/** Sample format: signed 16-bit integers (the value of PortAudio's paInt16). */
	public static final int FORMAT_INT16 = 8;

	/** Host API type of Windows MME (PortAudio's paMME), the one host API reported here. */
	private static final int HOST_API_TYPE_MME = 2;

	private static boolean sInitialized = false;

	private PortAudio() {
	}

	/**
	 * Calls are not counted: one terminate() ends it however many initialize() calls came first,
	 * unlike PortAudio, where each initialize needs its own terminate.
	 */
	public static synchronized void initialize() {
		sInitialized = true;
	}

	public static synchronized void terminate() {
		sInitialized = false;
	}

	/** @return -1: there is no input device */
	public static int getDefaultInputDevice() {
		checkInitialized();
		return -1;
	}

	/** @return 0, the one output device */
	public static int getDefaultOutputDevice() {
		checkInitialized();
		return 0;
	}

	/** @return 1 */
	public static int getDeviceCount() {
		checkInitialized();
		return 1;
	}

	public static DeviceInfo getDeviceInfo(int deviceIndex) {
		checkInitialized();
		checkDevice(deviceIndex);
		DeviceInfo info = new DeviceInfo();
		info.name = "Stand-in output";
		info.version = 2;
		info.hostApi = 0;
		info.maxInputChannels = 0;
		info.maxOutputChannels = 2;
		info.defaultSampleRate = 44100.0;
		info.defaultLowOutputLatency = 0.01;
		info.defaultHighOutputLatency = 0.1;
		return info;
	}

	public static HostApiInfo getHostApiInfo(int hostApiIndex) {
		checkInitialized();
		if (hostApiIndex != 0) {
			throw new IllegalArgumentException("No host API " + hostApiIndex);
		}
		HostApiInfo info = new HostApiInfo();
		info.type = HOST_API_TYPE_MME;
		return info;
	}

	/**
	 * Opens an output stream on the one device.
	 * @param inputParameters must be null (no input device)
	 * @param outputParameters device 0, 1 or 2 channels, {@link #FORMAT_INT16}
	 * @param sampleRate frames per second
	 * @param framesPerBuffer frames per buffer (unused)
	 * @param flags stream flags (unused)
	 * @return the stream
	 */
	public static BlockingStream openStream(StreamParameters inputParameters, StreamParameters outputParameters,
			int sampleRate, int framesPerBuffer, int flags) {
		checkInitialized();
		if (inputParameters != null) {
			throw new IllegalArgumentException("No input device");
		}
		checkDevice(outputParameters.device);
		if (outputParameters.channelCount < 1 || outputParameters.channelCount > 2
				|| outputParameters.sampleFormat != FORMAT_INT16 || sampleRate <= 0) {
			throw new IllegalArgumentException("Unsupported stream parameters");
		}
		return new BlockingStream(outputParameters.channelCount, sampleRate);
	}

	private static synchronized void checkInitialized() {
		if (!sInitialized) {
			throw new IllegalStateException("PortAudio not initialized");
		}
	}

	private static void checkDevice(int deviceIndex) {
		if (deviceIndex != 0) {
			throw new IllegalArgumentException("No device " + deviceIndex);
		}
	}
}
