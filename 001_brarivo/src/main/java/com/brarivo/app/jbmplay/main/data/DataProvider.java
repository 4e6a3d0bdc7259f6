/*
 * Static, non-instantiable access points to application-wide objects. The process context is the
 * MainProcess singleton itself, the window, settings and playback contexts come from its getters,
 * and fonts come from the FontContext singleton.
 */
package com.brarivo.app.jbmplay.main.data;

import com.brarivo.app.jbmplay.main.MainProcess;

/**
 * <p>データプロバイダ。</p>
 *
 * <p>アプリケーションのさまざまなデータにアクセスするための情報を提供する。</p>
 *
 */
public class DataProvider {
    /**
     * コンストラクタ。
     */
    private DataProvider() {}

    /**
     * プロセスのデータアクセスを提供する。
     * @return プロセスコンテキスト
     */
    public static ProcessContext process() {
        return MainProcess.getInstance();
    }

    /**
     * メインウィンドウ制御のデータアクセスを提供する。
     * @return ウィンドウコンテキスト
     */
    public static WindowContext window() {
        // Nothing is cached here; each call fetches the window again from the MainProcess
        // instance.
        return MainProcess.getInstance().getMainWindow();
    }

    /**
     * フォントのデータアクセスを提供する。
     * @return フォントコンテキスト
     */
    public static FontContext font() {
        return FontContext.getInstance();
    }

    /**
     * 設定情報のデータアクセスを提供する。
     * @return 設定コンテキスト
     */
    public static SettingsContext settings() {
        return MainProcess.getInstance().getSettings();
    }

    /**
     * 演奏画面コンテキストのデータアクセスを提供する。
     * @return 演奏画面コンテキスト
     */
    public static PlaybackContext playback() {
        return MainProcess.getInstance().getPlayback();
    }
}
