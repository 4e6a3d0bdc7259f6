/*
 * Lists each launch mode with a label used in the boot log and the fully qualified name of the
 * BootProgram class that Main loads by reflection. Four modes share one target class and are told
 * apart only by the mode passed to boot.
 */
package com.brarivo.app.jbmplay.entrypoint;

/**
 * アプリ起動を行う際の、起動モードを定義する列挙型。<br>
 * 起動引数なしで通常起動を行う場合はSIMPLE_BOOTを用いる。
 */
public enum BootMode {
    // アプリを普通に起動する。
    SIMPLE_BOOT("Boot jBMPlay", "com.brarivo.app.jbmplay.main.Boot1stStep"),
    // アプリ設定画面を起動する。
    APP_SETTINGS("Boot app settings", "com.brarivo.app.jbmplay.appsettings.AppSettings"),
    // 単一のBMS
    BMS_DIRECTLY("Play specified BMS", "com.brarivo.app.jbmplay.main.Boot1stStep"),
    // 圧縮ファイルに含まれるBMS
    // パスには、圧縮ファイルのパスと"?"に続けて圧縮ファイル内のBMSのエントリ名を指定する。
    BMS_IN_ARCHIVE("Play archived BMS", "com.brarivo.app.jbmplay.main.Boot1stStep"),
    // 圧縮ファイル、もしくはフォルダ。
    ARCHIVE_FILE("Search BMS file", "com.brarivo.app.jbmplay.main.Boot1stStep"),
    // 起動済みのアプリに、何かしらのコマンドを送信したい場合に用いられる。
    PLAYBACK_CONTROL("Playback control", "com.brarivo.app.jbmplay.main.BootPlaybackControl"),
    // 起動引数の誤り等によるエラーのダイアログを表示する。
    SHOW_ERROR("Show error", "com.brarivo.app.jbmplay.entrypoint.PopupShower");

    public final String actionName;
    /**
     * Must name a BootProgram with an accessible no-argument constructor; otherwise Main returns
     * ExitCode.BUG.
     */
    public final String targetClass;

    private BootMode(String actionName, String targetClass) {
        this.actionName = actionName;
        this.targetClass = targetClass;
    }
}
