/*
 * Receivers of the four request kinds that MainServer dispatches; each method gets the request
 * already cast to its packet class.
 */
package com.brarivo.app.jbmplay.main;

import com.brarivo.app.jbmplay.ipcimpl.ModifiedSettingsPacket;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackControlPacket;
import com.brarivo.app.jbmplay.ipcimpl.RequestPlayPacket;
import com.brarivo.app.jbmplay.ipcimpl.ShowScreenPacket;

public interface RequestCallback {
	void onShowScreen(ShowScreenPacket request);
	void onRequestPlay(RequestPlayPacket request);
	void onModifiedSettings(ModifiedSettingsPacket request);
	void onPlaybackControl(PlaybackControlPacket request);
}
