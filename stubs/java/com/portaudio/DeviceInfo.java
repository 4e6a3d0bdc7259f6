// STAND-IN, not the real binding: see PortAudio.java. Only the fields the player reads.
package com.portaudio;

/**
 * Stand-in for the description of one device.
 */
public class DeviceInfo {
	public int version;
	public String name;
	public int hostApi;
	public int maxInputChannels;
	public int maxOutputChannels;
	public double defaultLowInputLatency;
	public double defaultHighInputLatency;
	public double defaultLowOutputLatency;
	public double defaultHighOutputLatency;
	public double defaultSampleRate;
}
