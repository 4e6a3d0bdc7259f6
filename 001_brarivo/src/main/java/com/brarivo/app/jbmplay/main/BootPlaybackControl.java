/*
 * Sends one playback-control request over the main socket to the main process that is already
 * running, then reads one reply. The reply is logged but not inspected, so OK only means the
 * exchange finished without an IOException.
 */
package com.brarivo.app.jbmplay.main;

import com.brarivo.app.jbmplay.entrypoint.BootMode;
import com.brarivo.app.jbmplay.entrypoint.BootProgram;
import com.brarivo.app.jbmplay.entrypoint.ExitCode;
import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackAction;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackControlPacket;
import com.brarivo.lib.ipc.IpcClient;
import com.brarivo.lib.ipc.IpcPacket;
import com.brarivo.lib.logger.Log;

import java.io.IOException;
import java.util.Map;

/**
 * 再生機能の制御を行うブートプログラム。
 */
public class BootPlaybackControl implements BootProgram {
    /*
     * (Javadoc) ※メソッドの詳細はインターフェース定義を参照
     */
    @Override
    public ExitCode boot(BootMode bootMode, Map<String, String> bootArgs) {
        Log.start("bootMode=%s, bootArgs=%s", bootMode, bootArgs);

        try (var client = new IpcClient(AppHome.mainSocketPath())) {
            // 再生機能アクションコマンドを送信する
            String command = bootArgs.getOrDefault("command", "");
            // A missing "command" argument becomes an empty string, which matches UNKNOWN's
            // command, so an UNKNOWN packet is still sent.
            PlaybackAction action = PlaybackAction.fromCommand(command);
            var request = new PlaybackControlPacket(action);
            client.send(request);

            // レスポンスを受信する
            IpcPacket response = client.receive();

            Log.end("request=%s, response=%s", request, response);
            return ExitCode.OK;
        } catch (IOException e) {
            // Any IOException from connecting, sending or receiving ends as FAILED_REQUEST.
            Log.error("Failed to playback control: msg=%s", e.getMessage());
            Log.end("Failed");
            return ExitCode.FAILED_REQUEST;
        }
    }
}
