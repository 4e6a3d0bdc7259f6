/*
 * Content-free packet whose SHOW_SCREEN type name alone asks the receiver to show its initial
 * screen.
 */
package com.brarivo.app.jbmplay.ipcimpl;

import com.brarivo.lib.ipc.IpcPacket;

/**
 * 初期画面を表示するためのパケット。
 */
public class ShowScreenPacket extends IpcPacket {
    /**
     * パケットタイプを指定して作成する、ただし初期化は行わない。
     * IPCサーバー側からIPCクライアントとして受信するときに使用する。
     */
    public ShowScreenPacket() {
        super(AppPacketType.SHOW_SCREEN.name());
    }
}
