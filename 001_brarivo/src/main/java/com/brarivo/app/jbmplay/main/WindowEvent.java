/*
 * Receives the previous and the new MainStatus when a status change is reported.
 */
package com.brarivo.app.jbmplay.main;

import com.brarivo.app.jbmplay.main.data.MainStatus;

public interface WindowEvent {
	void onStatusChanged(MainStatus oldStatus, MainStatus newStatus);
}
