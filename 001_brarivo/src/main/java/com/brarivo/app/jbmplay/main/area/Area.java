/*
 * Abstract base for one region of a libGDX screen. Its lifecycle methods take the outer Screen,
 * and it gives no-op defaults for window messages, status changes, playback events and IPC
 * requests, so a subclass overrides only the events it uses. The region's placement is held in one
 * Rectangle: subclasses say how to fill it through bounds, and updateBounds refills it.
 */
package com.brarivo.app.jbmplay.main.area;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Disposable;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.ipcimpl.ModifiedSettingsPacket;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackControlPacket;
import com.brarivo.app.jbmplay.ipcimpl.RequestPlayPacket;
import com.brarivo.app.jbmplay.ipcimpl.ShowScreenPacket;
import com.brarivo.app.jbmplay.main.RequestCallback;
import com.brarivo.app.jbmplay.main.WindowEvent;
import com.brarivo.app.jbmplay.main.data.MainStatus;
import com.brarivo.app.jbmplay.main.message.MessageHandler;
import com.brarivo.app.jbmplay.main.message.WindowMessage;
import com.brarivo.app.jbmplay.playback.PlaybackEventHandler;
import com.brarivo.app.jbmplay.playback.PlaybackStatus;

public abstract class Area implements Disposable, MessageHandler, WindowEvent, PlaybackEventHandler, RequestCallback {
	/**
	 * Reused for the object's whole life; updateBounds fills and returns this same instance, so
	 * callers holding it see later updates.
	 */
	protected Rectangle bounds;
	protected Area() {
		bounds = new Rectangle();
	}
	/**
	 * Writes the result into outBounds rather than returning a new Rectangle, which avoids an
	 * allocation on each resize.
	 */
	protected abstract void bounds(int screenWidth, int screenHeight, Rectangle outBounds);
	public abstract void create();
	public abstract void show(Screen outerScreen);
	public abstract void render(Screen outerScreen, float delta);
	public abstract void resize(Screen outerScreen, int width, int height);
	public abstract void pause(Screen outerScreen);
	public abstract void resume(Screen outerScreen);
	public abstract void hide(Screen outerScreen);
	@Override
	public abstract void dispose();
	@Override
	public void onProcessWindowMessage(WindowMessage what, Object who, Object... params) {
		// nop
	}
	@Override
	public void onStatusChanged(MainStatus oldStatus, MainStatus newStatus) {
		// nop
	}
	@Override
	public void onBmsUnloaded() {
		// nop
	}
	@Override
	public void onBmsLoadingProgress(double progress) {
		// nop
	}
	@Override
	public void onBmsLoadComplete(LoadResult result, Throwable error) {
		// nop
	}
	@Override
	public void onBmsPlaybackStatusChanged(PlaybackStatus oldStatus, PlaybackStatus newStatus) {
		// nop
	}
	@Override
	public void onBmsSeekComplete(double from, double to) {
		// nop
	}
	@Override
	public void onBmsPlaybackComplete() {
		// nop
	}
	@Override
	public void onShowScreen(ShowScreenPacket request) {
		// nop
	}
	@Override
	public void onRequestPlay(RequestPlayPacket request) {
		// nop
	}
	@Override
	public void onModifiedSettings(ModifiedSettingsPacket request) {
		// nop
	}
	@Override
	public void onPlaybackControl(PlaybackControlPacket request) {
		// nop
	}
	protected Rectangle updateBounds() {
		// Reads the current window size from Gdx.graphics, so it works only after libGDX has
		// started.
		bounds(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), bounds);
		return bounds;
	}
	/**
	 * Overload for callers that already have the size, such as a resize handler, instead of
	 * reading Gdx.graphics.
	 */
	protected Rectangle updateBounds(int screenWidth, int screenHeight) {
		bounds(screenWidth, screenHeight, bounds);
		return bounds;
	}
}
