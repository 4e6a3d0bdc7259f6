/*
 * Decides whether this launch becomes the main process or a companion, and which exit code
 * results. boot first turns the boot mode and arguments into one request packet, then tries to
 * create the IPC server on the main socket and lock paths. If that succeeds, the request goes to
 * BootAsMain as the first request to run. If it throws IOException, the request is sent to the
 * running main process instead, and that process's single response decides the exit code.
 */
package com.brarivo.app.jbmplay.main;

import com.brarivo.app.jbmplay.entrypoint.BootMode;
import com.brarivo.app.jbmplay.entrypoint.BootProgram;
import com.brarivo.app.jbmplay.entrypoint.ExitCode;
import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.ipcimpl.AppPacketType;
import com.brarivo.app.jbmplay.ipcimpl.RequestPlayPacket;
import com.brarivo.app.jbmplay.ipcimpl.ResponsePacket;
import com.brarivo.app.jbmplay.ipcimpl.ShowScreenPacket;
import com.brarivo.lib.ipc.IpcClient;
import com.brarivo.lib.ipc.IpcPacket;
import com.brarivo.lib.ipc.IpcServer;
import com.brarivo.lib.logger.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * 第一ブートステップ。
 * <p>
 * メインプロセス起動かコンパニオンプロセス起動かの判定、{@link ExitCode}の決定のみを行う。
 * </p>
 */
public class Boot1stStep implements BootProgram {
    /*
     * (Javadoc) ※メソッドの詳細はインターフェース定義を参照
     */
    @Override
    public ExitCode boot(BootMode bootMode, Map<String, String> bootArgs) {
        Log.start("bootMode=%s, bootArgs=%s", bootMode, bootArgs);

        // クライアントからのリクエストパケットを決定する
        IpcPacket request = createRequestPacket(bootMode, bootArgs);

        // メインプロセスのプロセス排他チェックを行う
        IpcServer ipcServer = null;
        try {
            // An IOException here leaves ipcServer null, and that null is the only signal used
            // below to choose the companion path.
            ipcServer = new IpcServer(AppHome.mainSocketPath(), AppHome.mainLockPath());
        } catch (IOException e) {
            // サーバーを作成できなかった場合は null のまま
        }

        ExitCode exitCode = null;
        if (Objects.nonNull(ipcServer)) {
            // ロック可能＝メインプロセス未起動
            // メインプロセスとして第二ブートステップを実行する
            exitCode = new BootAsMain().boot(ipcServer, request);
        } else {
            // ロック不可能＝既にメインプロセス起動済
            // コンパニオンプロセスとして既に起動済のメインプロセスにリクエストを送信する
            try (var client = new IpcClient(AppHome.mainSocketPath())) {
                // リクエスト送信
                client.send(request);

                // レスポンス受信
                ResponsePacket response = (ResponsePacket) client.receive(AppPacketType.RESPONSE_RESOLVER);
                // receive returning null is treated as the main process closing the connection
                // without replying.
                if (Objects.isNull(response)) {
                    // レスポンスが戻ってこない場合は接続が切断された
                    Log.warn("Connection reset by viewer");
                    exitCode = ExitCode.FAILED_REQUEST;
                } else if (response.isFail()) {
                    // レスポンスが失敗結果ならその旨をログ出しする
                    Log.error("Viewer responded error: %s", response.getDetail());
                    exitCode = ExitCode.FAILED_REQUEST;
                } else {
                    // レスポンスが成功結果なら正常終了とみなす
                    Log.debug("Viewer accepted request: %s", response.getDetail());
                    exitCode = ExitCode.OK;
                }
            } catch (IOException e) {
                // Failures to connect, send or receive all end as FAILED_REQUEST, and
                // try-with-resources closes the client either way.
                Log.stackTrace("Failed to send request", e);
                exitCode = ExitCode.FAILED_REQUEST;
            }
        }

        Log.end("exitCode=%s", exitCode);
        return exitCode;
    }

    /**
     * 指定した起動モードと起動引数に応じたクライアントリクエストパケットを作成する。
     *
     * @param bootMode 起動モード
     * @param bootArgs 起動引数テーブル
     * @return クライアントリクエストパケットを返す。
     * @throws IllegalArgumentException 未サポートの起動モードが指定された
     */
    private static IpcPacket createRequestPacket(BootMode bootMode, Map<String, String> bootArgs) {
        Log.start("bootMode=%s, bootArgs=%s", bootMode, bootArgs);

        IpcPacket packet = null;
        // An unsupported mode throws before any server or client is created, so there is nothing
        // to clean up.
        switch (bootMode) {
        case SIMPLE_BOOT:
            // 画面表示リクエストを作成する
            packet = new ShowScreenPacket();
            break;
        case BMS_IN_ARCHIVE:
        case BMS_DIRECTLY:
        case ARCHIVE_FILE:
            // BMS再生リクエストを作成する
            Integer measure = bootArgs.containsKey("measure") ? Integer.valueOf(bootArgs.get("measure")) : null;
            Double position = bootArgs.containsKey("position") ? Double.valueOf(bootArgs.get("position")) : null;
            double actualPos = 0;
            boolean isMeasure = false;
            // Example: position "12.5" with measure "3" gives 12.5 as a time; measure "3" alone
            // gives 3.0 as a measure; with neither, the request is time 0.
            if (Objects.nonNull(position)) {
                // 開始時間は開始小節数より優先する
                actualPos = position;
                isMeasure = false;
            } else if (Objects.nonNull(measure)) {
                actualPos = measure;
                isMeasure = true;
            }

            // The path is taken as is from the "path" boot argument.
            packet = new RequestPlayPacket(bootArgs.get("path"), actualPos, isMeasure);
            break;

        default:
            throw new IllegalArgumentException("Un-supported boot mode");
        }

        Log.end("packet=%s", packet);
        return packet;
    }
}
