package com.brarivo.lib.ipc;

/**
 * A received packet is malformed or of an unknown type; the session may continue.
 */
public class InvalidPacketException extends IpcException {
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown for a single bad packet, while the session carrying it can go on.
	 */
	public InvalidPacketException(String message){
		super(message);
	}

	/**
	 * Keeps the lower-level failure as the cause of this one.
	 */
	public InvalidPacketException(String message, Throwable cause){
		super(message, cause);
	}
}
