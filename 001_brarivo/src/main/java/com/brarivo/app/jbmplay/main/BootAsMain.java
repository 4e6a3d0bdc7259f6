/*
 * Runs the main-process boot in order: it loads configuration, starts logging, loads global
 * settings and fonts, and installs the database snapshot. It then starts the IPC server loop and
 * the main process, and blocks in the event loop. The main process is registered as the server's
 * callback before the server starts. Fatal setup errors and any other Throwable are shown to the
 * user in a popup and mapped to BUG. For every path that enters the try, the finally block stops
 * the server and disposes MainProcess.
 */
package com.brarivo.app.jbmplay.main;

import com.brarivo.app.jbmplay.entrypoint.ExitCode;
import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.global.FatalInitializeError;
import com.brarivo.app.jbmplay.global.InitFunction;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.migration.BldtDatabaseSnapshot;
import com.brarivo.app.jbmplay.util.swing.Popup;
import com.brarivo.lib.ipc.IpcPacket;
import com.brarivo.lib.ipc.IpcServer;
import com.brarivo.lib.logger.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

/**
 * 第二ブートステップ（メインプロセス実行時）。
 * <p>
 * IPCサーバー起動、設定ファイル・パラメータ類の初期化、GUI画面初期化、イベントループ開始（メインプロセス終了） が第二ブートステップの担当。<br>
 * 本クラスは機能の範囲を絞るために第二ブートステップの一部機能のみを担う。
 * </p>
 */
public class BootAsMain {
    /**
     * ブートします。
     *
     * <p>
     * このメソッドはイベントループの前処理・イベントループの順で処理を行います。<br>
     * したがって処理が終了した時点でイベントループまで処理が完了します。<br>
     * 設定ファイルなどの初期化はこのメソッド中で行います。
     * </p>
     *
     * @param ipcServer 開始リクエストを分配するためのIPCサーバーインスタンス
     * @param firstRequest 最初に処理されるべきクライアントリクエスト
     * @return ブートに成功した場合は {@link ExitCode#OK}, エラーが発生した場合はエラー内容に応じた終了コードを返す。
     */
    public ExitCode boot(IpcServer ipcServer, IpcPacket firstRequest) {
        // 設定定数をファイルから読み出す
        InitFunction.initConfigs();

        // ログ機能を初期化する
        if (!InitFunction.initLogger(AppHome.mainLogPattern())) {
            // ログ設定が不正の場合は、異常終了
            return ExitCode.FAILED_INIT_LOGGER;
        }

        // ※以降、ログの利用が可能になる
        Log.start();

        // グローバル設定を読み込む
        InitFunction.initGlobalConfig();

        // AWTフォント設定を初期化する
        InitFunction.initAwtCommonFont();

        // BLDT-Databaseのスナップショットを設定する
        try {
            // A failure to install the snapshot is only logged, and boot continues without it.
            BldtDatabaseSnapshot.setup("/assets/bldt-snapshot");
        } catch (IOException e) {
            Log.stackTrace("Failed to install BLDT database snapshot", e);
        }

        // メインサーバーインスタンス
        MainServer server = null;

        try {
            // メインプロセスを取得する
            var mainProc = MainProcess.getInstance();

            // サーバーインスタンスを作成してイベント通知先に登録する
            server = new MainServer(ipcServer);
            // The callback is registered before start, so it is in place when the server loop
            // begins.
            server.addCallback(mainProc);

            // サーバーループを開始する
            server.start();

            // メインプロセスの初期セットアップを行う
            mainProc.firstSetup();

            // メインウィンドウをセットアップする
            mainProc.setupMainWindow(firstRequest);

            // ！！イベントループを開始する！！
            mainProc.loop();

            return ExitCode.OK;
        } catch (FatalInitializeError e) {
            Log.stackTrace("Occurred fatal initialize error", e);
            // The texts are initialized here so that Texts.get can read the message format.
            InitFunction.initTexts();

            // ユーザーにポップアップで直接エラーを通知
            String format = Texts.get("boot.error.fatalinitialize");
            // The {} placeholder in the format is replaced with the message of the error's cause.
            showErrorPopup(format.replace("{}", e.getCause().getMessage()));

            return ExitCode.BUG;
        } catch (Throwable e) {
            // まさかの未知の例外発生。通っちゃダメ
            Log.stackTrace("BUG!! Occurred un-expected error in main loop", e);
            InitFunction.initTexts();

            // ユーザーが分かりやすいように、スタックトレースをポップアップで直接通知
            String format = Texts.get("boot.error.unexpect");
            // The stack trace is printed into a string so that the whole trace becomes the popup
            // text.
            var sw = new StringWriter();
            try (var pw = new PrintWriter(sw)) {
                e.printStackTrace(pw);
                pw.flush();
                showErrorPopup(format.replace("{}", sw.toString()));
            }

            return ExitCode.BUG;
        } finally {
            // サーバーが作成されていれば停止する
            Optional.ofNullable(server)
                    .ifPresent(MainServer::stop);
            
            // メインプロセスを終了する
            MainProcess.getInstance().dispose();
            
            // Before this last log line, the finally block has stopped the server if one was
            // created and disposed MainProcess, whichever return was taken.
            Log.end();
        }
    }

    /**
     * エラーメッセージをポップアップ表示する。
     *
     * @param message エラーメッセージ
     */
    private void showErrorPopup(String message) {
        new Popup(result -> {
        }).setTitle("jBMPlay")
                .setMessage(message)
                .setPopupType(0)
                .setYesNoButton(false)
                .setCancelButton(false)
                .showAndWait();
    }
}
