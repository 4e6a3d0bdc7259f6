package com.brarivo.lib.ipc;

import java.io.IOException;

/**
 * Failure of inter-process communication: a held server lock, a broken packet or a failed exchange.
 */
public class IpcException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Extends IOException, so a catch of IOException also catches every IPC failure.
	 */
	public IpcException(String message){
		super(message);
	}

	public IpcException(String message, Throwable cause){
		super(message, cause);
	}
}
