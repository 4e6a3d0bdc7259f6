// STAND-IN, not the real binding: see PortAudio.java. Only the field the player reads.
package com.portaudio;

/**
 * Stand-in for the description of one host API.
 */
public class HostApiInfo {
	/** Host API type id (PortAudio's PaHostApiTypeId). */
	public int type;
}
