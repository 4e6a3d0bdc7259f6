/*
 * Declares every application setting as a static typed entry, all registered on one shared
 * ConfigFile that InitFunction.initConfigs loads from AppHome.appConfigPath(). Each entry has a
 * property key and a default value. The integer entries also have an allowed minimum and maximum;
 * for example, cacheTime runs from 0 to 60 * 24 * 7 = 10080. The enum-valued entries are stored by
 * their enum name and read back through fromName, which returns the enum's DEFAULT when the text
 * matches no constant.
 */
package com.brarivo.app.jbmplay.global;

import com.brarivo.lib.config.ConfigFile;

/**
 * jBMPlay アプリケーション設定値一覧
 *
 */
public class AppConfig {
    /**
     * 設定値ファイル
     */
    private static ConfigFile FILE = new ConfigFile();

    /**
     * アプリケーション設定値ファイルを取得する。
     * @return アプリケーション設定値ファイル
     */
    public static ConfigFile file() {
        // Static fields are initialized in textual order, so FILE is already set when the entry
        // fields below call this method. If FILE were moved below them, this method would return
        // null during class initialization.
        return FILE;
    }

    /** 表示言語 */
    public static final ConfigFile.ValueType<Language> displayLanguage =
            file().valueType("app.displaylanguage", Language.DEFAULT, Language::fromName, Language::name);

    /** BMSキャッシュ　期限 */
    public static final ConfigFile.IntType cacheTime = file().intType("app.cachetime", 30, 0, 60 * 24 * 7);
    /** BMSキャッシュ　容量 */
    public static final ConfigFile.IntType cacheCapacity = file().intType("app.cachecapacity", 256, 0, 1024);

    /** 音声検証 */
    public static final ConfigFile.BoolType verifyAudio = file().boolType("app.verifyaudio", true);

    /** 通常鍵盤　効果音選択 */
    public static final ConfigFile.IntType keySoundSwitch = file().intType("app.keysound.switch", 0, 0, 2);
    /** スクラッチ　効果音選択 */
    public static final ConfigFile.IntType keySoundScratch = file().intType("app.keysound.scratch", 0, 0, 2);

    /** BGA種別 */
    public static final ConfigFile.ValueType<BgaType> bgaType =
            file().valueType("app.bgatype", BgaType.DEFAULT, BgaType::fromName, BgaType::name);
    /** SP鍵盤表示位置 */
    public static final ConfigFile.ValueType<SpDisplay> spDisplay =
            file().valueType("app.spdisplay", SpDisplay.DEFAULT, SpDisplay::fromName, SpDisplay::name);

    /** レーン輝度 */
    public static final ConfigFile.IntType laneBrightness = file().intType("app.lanebrightness", 2, 0, 4);
    /** ノート太さ */
    public static final ConfigFile.IntType noteThickness = file().intType("app.notethickness", 2, 0, 4);
    /** キービーム長さ */
    public static final ConfigFile.IntType keybeamLength = file().intType("app.keybeamlength", 2, 0, 4);
    /** キービーム透明度 */
    public static final ConfigFile.IntType keybeamOpacity = file().intType("app.keybeamopacity", 4, 0, 4);
    /** BOMBエフェクト大きさ */
    public static final ConfigFile.IntType bombSize = file().intType("app.bombsize", 2, 0, 4);
    /** BOMBエフェクト透明度 */
    public static final ConfigFile.IntType bombOpacity = file().intType("app.bombopacity", 4, 0, 4);
    /** 判定位置 */
    public static final ConfigFile.IntType judgementPosition = file().intType("app.judgementposition", 0, 0, 7);
}
