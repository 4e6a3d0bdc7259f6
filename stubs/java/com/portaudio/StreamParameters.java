// STAND-IN, not the real binding: see PortAudio.java. Only the fields the player sets.
package com.portaudio;

/**
 * Stand-in for the parameters of one direction of a stream.
 */
public class StreamParameters {
	public int device = 0;
	public int channelCount = 2;
	public int sampleFormat = PortAudio.FORMAT_INT16;
	public double suggestedLatency = 0.050;
}
