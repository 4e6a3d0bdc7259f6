/*
 * Boots the app settings screen as a single instance. It loads configs and starts a logger, then
 * takes a lock file; if another boot already holds the lock, it logs a warning and exits with OK.
 * Only after the lock is held does it set up Swing, locale, fonts and texts and launch
 * AppSettingsFrame. Log.start is matched by a Log.end on each path after the logger is running.
 */
package com.brarivo.app.jbmplay.appsettings;

import com.brarivo.app.jbmplay.entrypoint.BootMode;
import com.brarivo.app.jbmplay.entrypoint.BootProgram;
import com.brarivo.app.jbmplay.entrypoint.ExitCode;
import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.global.InitFunction;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.LockFile;

import java.util.Map;

/**
 * アプリケーション設定画面の起動用クラス。
 */
public class AppSettings implements BootProgram {

    /** ヘッダーフォントサイズ。 */
    public static final int HEADER_FONT_SIZE = 18;

    /** デバイス設定名の幅。 */
    public static final int NAME_WIDTH = 140;

    /** デバイス設定値の幅。 */
    public static final int VALUE_WIDTH = 110;

    /** スクロールの速度。 */
    public static final int SCROLL_SPEED = 24;

    /** 排他目的のロックファイル。 */
    private static LockFile sLockFile = new LockFile(AppHome.appSettingsLockPath());

    /**
     * コンストラクタ。
     */
    public AppSettings() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExitCode boot(BootMode bootMode, Map<String, String> bootArgs) {
        InitFunction.initConfigs();
        // The logger is set up before any Log call; if it fails, boot stops here, so Log.start is
        // never called on this path.
        if (!InitFunction.initLogger(AppHome.appSettingsLogPattern())) {
            return ExitCode.FAILED_INIT_LOGGER;
        }
        Log.start();
        InitFunction.initGlobalConfig();

        // ロック獲得
        if (!sLockFile.lock()) {
            // A lock held by another boot is treated as a normal exit, not a failure, so the
            // caller gets ExitCode.OK.
            Log.warn("App settings are already booted");
            Log.end("reason=Already booted");
            return ExitCode.OK;
        }

        // GUI初期化
        InitFunction.initSwingUiAndLocale();
        // GUI setup runs only after the lock is taken, so a duplicate boot never touches Swing.
        InitFunction.initAwtCommonFont();
        InitFunction.initTexts();

        // メイン処理
        Log.debug("Start show app settings screen");
        AppSettingsFrame.launch();
        // This line is logged once AppSettingsFrame.launch() has returned.
        Log.debug("End show app settings screen");
        Log.end();
        return null;
    }
}
