/*
 * Gives every information-area panel one base type: a scene2d Table that also takes disposal,
 * per-frame actions, window messages, window events, playback events and request callbacks, with
 * each of those methods left empty. A subclass overrides only the notifications it uses and
 * inherits silent no-ops for the rest. The class holds no state of its own, so it adds no required
 * order of calls.
 */
package com.brarivo.app.jbmplay.main.information;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.global.Actionable;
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
import com.brarivo.lib.util.Disposable;

/**
 * 情報領域のコンテンツとなる {@link Table}。
 * 各イベントの既定の処理は何もしません。
 */
public class InformationCell extends Table implements
	Disposable, Actionable, MessageHandler,
	WindowEvent, PlaybackEventHandler, RequestCallback {

    /**
     * Nothing is held here to release, so disposing a cell that keeps the default is harmless.
     */
    @Override
    public void dispose() {
    }

    @Override
    public void action(float delta) {
    }

    /**
     * The params array is empty, not null, when a varargs caller passes no extras.
     */
    @Override
    public void onProcessWindowMessage(WindowMessage what, Object who, Object... params) {
    }
    @Override
    public void onStatusChanged(MainStatus oldStatus, MainStatus newStatus) {
    }
    @Override
    public void onBmsUnloaded() {
    }
    @Override
    public void onBmsLoadingProgress(double progress) {
    }
    @Override
    public void onBmsLoadComplete(LoadResult result, Throwable thrown) {
    }
    @Override
    public void onBmsPlaybackStatusChanged(PlaybackStatus oldStatus, PlaybackStatus newStatus) {
    }
    @Override
    public void onBmsSeekComplete(double oldPosition, double newPosition) {
    }
    @Override
    public void onBmsPlaybackComplete() {
    }

    @Override
    public void onShowScreen(ShowScreenPacket request) {
    }
    @Override
    public void onRequestPlay(RequestPlayPacket request) {
    }
    @Override
    public void onModifiedSettings(ModifiedSettingsPacket request) {
    }
    @Override
    public void onPlaybackControl(PlaybackControlPacket request) {
    }

    /**
     * This belongs to none of the implemented interfaces; it is a plain hook that a subclass may
     * override.
     */
    public void onCellLoaded() {
    }
}
