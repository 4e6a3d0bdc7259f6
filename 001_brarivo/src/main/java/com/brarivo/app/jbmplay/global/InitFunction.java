/*
 * Collects the startup steps as static methods: loading configs, updating the shared global
 * config, setting up the logger, font, Swing look and locale, and texts, and deleting stale BMS
 * info files. Each step catches its own failures and logs them, or prints them in initLogger's
 * case, so one failed step does not stop the steps that follow. Some steps depend on others having
 * run first. initLogger reads UserConfig.debugMode, and initSwingUiAndLocale and initTexts read
 * AppConfig.displayLanguage, so both settings files are loaded by initConfigs beforehand.
 */
package com.brarivo.app.jbmplay.global;

import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.app.jbmplay.util.swing.CommonFont;
import com.brarivo.lib.config.ConfigFile;
import com.brarivo.lib.config.GlobalConfig;
import com.brarivo.lib.logger.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;

import javax.swing.UIManager;

/**
 * 初期化関数一覧
 *
 */
public class InitFunction {
    /**
     * 設定値クラス初期化
     */
    public static void initConfigs() {
        try {
            // A failed load, such as a missing file on first start, is only logged, and the
            // entries keep their defaults.
            AppConfig.file().load(AppHome.appConfigPath());
        } catch (IOException e) {
            Log.warn("Skip load app config: cause=%s", e);
        } finally {
            // 表示言語が未設定であれば、OS言語をデフォルトとする
            if (!AppConfig.displayLanguage.contains()) {
                // This runs in the finally block, so the language is filled in from the OS locale
                // even when loading failed.
                Language lang = Language.fromLocale(Locale.getDefault());
                AppConfig.displayLanguage.set(lang);
            }
        }
        try {
            // The user settings are loaded separately, so a failure here does not undo a
            // successful app config load.
            UserConfig.file().load(AppHome.userConfigPath());
        } catch (IOException e) {
            Log.warn("Skip load user config: cause=%s", e);
        }
    }

    /**
     * jBMPlay用の共通設定値の初期化
     */
    public static void initGlobalConfig() {
        // try-with-resources closes the acquired GlobalConfig on every path, including when
        // updateJbmplayConfig or save throws.
        try (GlobalConfig config = GlobalConfig.acquire()) {
            // The location is the parent of the parent of the path that Util.getModulePath returns
            // for this class.
            Path location = Util.getModulePath(InitFunction.class).getParent().getParent();
            int revision = AppSpec.APP_REVISION;
            int updateType = config.updateJbmplayConfig(location, revision);
            // A return of 0 means nothing changed, so saving is skipped. Any other value is logged
            // as the update type and triggers a save.
            if (updateType == 0) {
                Log.debug("Do not update location/revision");
            } else {
                Log.info("Updated location/revision: type=%d: %s, Rev=%d", updateType, location, revision);
                config.save();
            }
        } catch (IOException e) {
            Log.warn("Failed to update global config: cause=%s", e);
        }
    }

    /**
     * ロガー初期化
     * @param fileNamePattern ログファイルパターン
     * @return ログファイル初期化に成功したか
     */
    public static boolean initLogger(String fileNamePattern) {
        try {
            @SuppressWarnings("boxing")
            boolean debugMode = UserConfig.debugMode.get();
            Path logPath = AppHome.path();
            String logPattern = fileNamePattern;
            long maxBytes = AppSpec.LOG_MAX_BYTES;
            int maxRotate = AppSpec.LOG_MAX_ROTATE;
            Log.genericSetup(logPath, logPattern, maxBytes, maxRotate, debugMode);
            return true;
        } catch (IOException e) {
            // The error goes to stderr because the logger failed to set up and can't record it.
            System.err.println("Failed to setup logger for app settings!");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 共通フォントセットアップ
     */
    public static void initAwtCommonFont() {
        try {
            Log.debug("Start load common font: file=%s", AppSpec.COMMON_FONT_PATH);
            CommonFont.setup(AppSpec.COMMON_FONT_PATH, AppSpec.COMMON_FONT_STYLE, AppSpec.COMMON_FONT_SIZE);
            Log.debug("End load common font");
        } catch (Exception e) {
            Log.stackTrace("Failed to load common font", e);
        }
    }

    /**
     * Swing UIマネージャとロケール初期化
     */
    public static void initSwingUiAndLocale() {
        try {
            // 設定値のロケールをデフォルトのロケールとする。
            Locale locale = AppConfig.displayLanguage.get().getLocale();

            // 外観を変更
            String lafName = UIManager.getSystemLookAndFeelClassName();
            Log.debug("Set UI design: START: locale=%s, lafName=%s", locale.getDisplayName(), lafName);
            // The JVM default locale and the UIManager default locale are both set before the look
            // and feel, so components created afterwards pick up the configured language.
            Locale.setDefault(locale);
            UIManager.getDefaults().setDefaultLocale(locale);
            UIManager.setLookAndFeel(lafName);
            Log.debug("Set UI design: DONE");
        } catch (Exception e) {
            Log.stackTrace("Failed to set look and feel.", e);
        }
    }

    /**
     * テキストリソースのロード
     */
    public static void initTexts() {
        try {
            Log.debug("Start load text resources");
            ConfigFile.ValueType<Language> dispLang = AppConfig.displayLanguage;
            // If the language was never set, for example because initConfigs didn't run, the
            // platform default is used without writing it back to the config.
            Language lang = dispLang.contains() ? dispLang.get() : Language.getPlatformDefault();
            Texts.setup(lang);
            Log.debug("End load text resources: language=%s", lang);
        } catch (Exception e) {
            Log.stackTrace("Failed to load text resource", e);
        }
    }

    /**
     * 未使用BMS情報の回収
     * @return 回収したBMS情報数
     */
    public static int gcBmsInfo() {
        Log.debug("Start collect unused BMS info");

        int numDelete = 0;
        try {
            // ホームフォルダ＞bmsinfo配下の全ファイルリストアップ
            List<Path> files = Files.list(AppHome.bmsInfoPath())
                    .filter(f -> Files.isRegularFile(f))
                    .toList();

            // 削除判定期限
            Instant expire = ZonedDateTime.now().minusDays(AppSpec.BMS_INFO_EXPIRE).toInstant();

            // 削除
            for (Path filePath : files) {
                // A file is deleted when its last modification is older than now minus 30 days.
                // For example, a file last modified 31 days ago is deleted, while one modified 29
                // days ago is kept.
                Instant lastMod = Files.getLastModifiedTime(filePath).toInstant();
                if (lastMod.isBefore(expire)) {
                    try {
                        // A failed delete is caught per file, so the loop continues. A failure in
                        // getLastModifiedTime, however, is outside that catch and ends the whole
                        // pass.
                        Files.delete(filePath);
                        numDelete++;
                    } catch (IOException e) {
                        // 削除に失敗した場合は警告を出力して続行する
                        Log.warn("Failed to delete %s: %s", filePath, e);
                    }
                }
            }
        } catch (NoSuchFileException e) {
            // A missing bmsinfo folder only means nothing was ever saved, so it is logged at debug
            // level and 0 is returned.
            Log.debug("BMS info folder is not found");
        } catch (IOException | UncheckedIOException e) {
            // UncheckedIOException is caught as well as IOException, since the stream returned by
            // Files.list can throw it while toList reads entries.
            Log.stackTrace("Failed to collect unused BMS info", e);
        } finally {
            // The finally block logs the count on every path, including after a failure part-way
            // through.
            Log.debug("End collect unused BMS info: numDelete=%s", numDelete);
        }

        // The count includes only files that were actually deleted before any failure stopped the
        // pass.
        return numDelete;
    }
}
