/*
 * Launches the settings screen through Main with the settings flag.
 */
package com.brarivo.app.jbmplay.entrypoint;

// アプリ設定画面を直接起動するためのエントリポイント。
public class Settings {
    public static void main(String[] args) {
        // "-s" alone is the only form Main accepts for the settings mode.
        Main.main(new String[] {"-s"});
    }
}
