/*
 * Content-free packet whose MODIFIED_SETTINGS type name alone signals that the settings were
 * changed.
 */
package com.brarivo.app.jbmplay.ipcimpl;

import com.brarivo.lib.ipc.IpcPacket;

/**
 * Settingが更新されたことを通知するためのパケット。
 */
public class ModifiedSettingsPacket extends IpcPacket {
    /**
     * パケットタイプを指定して作成する、ただし初期化は行わない。
     * IPCサーバー側からIPCクライアントとして受信するときに使用する。
     */
    public ModifiedSettingsPacket() {
        super(AppPacketType.MODIFIED_SETTINGS.name());
    }
}
