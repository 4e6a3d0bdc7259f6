/*
 * Error-reporting boot program. It loads the app config, the display-language texts and the system
 * look and feel, and on failure each step only prints its exception. It then shows a popup with
 * the text for the "msgKey" argument and blocks on a semaphore until the popup callback releases
 * it. It returns OK even though it reports an error.
 */
package com.brarivo.app.jbmplay.entrypoint;

import com.brarivo.app.jbmplay.global.AppConfig;
import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.util.swing.Popup;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.UIManager;

/**
 * エラー表示用の起動プログラム。<br>
 * 起動引数の"msgKey"に対応するメッセージをポップアップで表示し、閉じられるまで待機する。
 */
public class PopupShower implements BootProgram {

    /**
     * 設定の読み込みやテキストの初期化を行い、エラーポップアップを表示する。
     * @param mode BootProgramへ移行時の要求モード
     * @param args BootProgramへ移行時の起動引数
     */
    @Override
    public ExitCode boot(BootMode mode, Map<String, String> args) {

        // Config/Texts初期化
        try {
            // The config is loaded first because the display language used for the texts is read
            // from it.
            AppConfig.file().load(AppHome.appConfigPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Texts.setup(AppConfig.displayLanguage.get());
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String lafName = UIManager.getSystemLookAndFeelClassName();
            UIManager.setLookAndFeel(lafName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ポップアップが閉じられるまで待機するためのセマフォ
        Semaphore waiter = new Semaphore(1);
        // Takes the only permit so that the later acquire blocks until the popup callback releases
        // it; a release before acquire lets acquire return at once.
        waiter.tryAcquire();
        // Main puts "msgKey" before every SHOW_ERROR return, so the key is present in that mode.
        String message = Texts.get(args.get("msgKey"));
        Popup popup = new Popup((integer) -> waiter.release())
             .setPopupType(2)
             .setTitle("jBMPlay")
             .setMessage(message)
             .setYesNoButton(false)
             .setCancelButton(false);

        popup.show();

        try {
            waiter.acquire();
        } catch (InterruptedException e) {
            // 割り込みだったとしても、特に復旧はせずにそのまま終了する。
        } finally {
            // Also runs after an interrupt, so the permit is left available in either case.
            waiter.release();
        }

        return ExitCode.OK;
    }

}
