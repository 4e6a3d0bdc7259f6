/*
 * Fixes where the application keeps its files: a jbmplay folder under .com.brarivo in the
 * directory named by the user.home system property. Each path is resolved once, when the class is
 * initialized, and never changes afterwards. Nothing here creates folders or files.
 * BmsInfo.saveToFile creates the bmsinfo folder when it first writes to it.
 */
package com.brarivo.app.jbmplay.global;

import java.nio.file.Path;

/**
 * アプリケーションのホームフォルダ
 *
 */
public class AppHome {
    /** ホームフォルダ：ユーザーホームフォルダ配下 */
    private static final Path PATH =
            Path.of(System.getProperty("user.home"), ".com.brarivo", "jbmplay");
    /** BMS情報保存フォルダ */
    private static final Path BMS_INFO_PATH = PATH.resolve("bmsinfo");
    /** アプリケーション設定値ファイル */
    private static final Path APP_CONFIG_PATH = PATH.resolve("config_app.properties");
    /** ユーザー設定値ファイル */
    private static final Path USER_CONFIG_PATH = PATH.resolve("config_user.properties");
    /** アプリケーション設定プロセス二重起動検知用ロックファイル */
    private static final Path APP_SETTINGS_LOCK_PATH = PATH.resolve(".settings.lock");
    /**
     * Unlike the other fields, this is a plain String and is not resolved against PATH.
     * InitFunction.initLogger receives a pattern and passes it to Log.genericSetup together with
     * AppHome.path() as a separate argument.
     */
    private static final String APP_SETTINGS_LOG_PATTERN = "log_settings_%u_%g.txt";
    /** メインプロセス用ソケットファイル */
    private static final Path MAIN_SOCKET_PATH = PATH.resolve(".main.sock");
    /** メインプロセス二重起動検知用ロックファイル */
    private static final Path MAIN_LOCK_PATH = PATH.resolve(".main.lock");
    /**
     * This pattern is handled the same way as the settings log pattern: a String that is paired
     * with AppHome.path() only when the logger is set up.
     */
    private static final String MAIN_LOG_PATTERN = "log_main_%u_%g.txt";

    /**
     * アプリケーションホームフォルダを取得する。
     * @return アプリケーションホームフォルダ
     */
    public static Path path() {
        return PATH;
    }

    /**
     * BMS情報保存フォルダ
     * @return BMS情報保存フォルダ
     */
    public static Path bmsInfoPath() {
        return BMS_INFO_PATH;
    }

    /**
     * アプリケーション設定値ファイル
     * @return アプリケーション設定値ファイル
     */
    public static Path appConfigPath() {
        return APP_CONFIG_PATH;
    }

    /**
     * ユーザー設定値ファイル
     * @return ユーザー設定値ファイル
     */
    public static Path userConfigPath() {
        return USER_CONFIG_PATH;
    }

    /**
     * アプリケーション設定プロセス二重起動検知用ロックファイル
     * @return アプリケーション設定プロセス二重起動検知用ロックファイル
     */
    public static Path appSettingsLockPath() {
        return APP_SETTINGS_LOCK_PATH;
    }

    /**
     * アプリケーション設定用ログファイルパターン
     * @return パターン
     */
    public static String appSettingsLogPattern() {
        return APP_SETTINGS_LOG_PATTERN;
    }

    /**
     * メインプロセス用ソケットファイル
     * @return メインプロセス用ソケットファイル
     */
    public static Path mainSocketPath() {
        return MAIN_SOCKET_PATH;
    }

    /**
     * メインプロセス二重起動検知用ロックファイル
     * @return パス
     */
    public static Path mainLockPath() {
        return MAIN_LOCK_PATH;
    }

    /**
     * メインプロセス用ログファイルパターン
     * @return パターン
     */
    public static String mainLogPattern() {
        return MAIN_LOG_PATTERN;
    }
}
