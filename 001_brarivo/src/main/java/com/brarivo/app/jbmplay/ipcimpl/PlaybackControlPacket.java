/*
 * Carries one playback action. The sending constructor writes the action's command string under
 * "action", and decodeContent maps that string back to a PlaybackAction.
 */
package com.brarivo.app.jbmplay.ipcimpl;

import com.brarivo.lib.ipc.IpcPacket;

import org.json.JSONObject;

/**
 * 再生機能操作パケット。
 */
public class PlaybackControlPacket extends IpcPacket {
    /** 再生機能アクション */
    private PlaybackAction mAction;

    /**
     * パケットタイプを指定して作成する、ただし初期化は行わない。
     * IPCサーバー側からIPCクライアントとして受信するときに使用する。
     */
    public PlaybackControlPacket() {
        super(AppPacketType.PLAYBACK_CONTROL.name());
    }

    /**
     * 再生機能アクションを指定してパケットを初期化する。
     *
     * @param action 再生機能アクション
     */
    public PlaybackControlPacket(PlaybackAction action) {
        var content = new JSONObject()
                .put("action", action.command);

        initializePacket(AppPacketType.PLAYBACK_CONTROL.name(), content);
    }

    /**
     * 再生機能アクションを取得する。
     *
     * @return 再生機能アクションを返す。
     */
    public PlaybackAction getAction() {
        return mAction;
    }

    @Override
    protected void decodeContent(JSONObject content) {
        // A command string that matches no constant's command yields UNKNOWN instead of failing,
        // while a missing "action" key makes getString throw.
        mAction = PlaybackAction.fromCommand(content.getString("action"));
    }
}
