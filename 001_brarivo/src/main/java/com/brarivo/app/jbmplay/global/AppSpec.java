/*
 * Holds the application's fixed values: identity strings, layout sizes, frame rates, size and
 * count limits, resource locations, fonts, sound and media-manager options, and display ranges.
 * Some values are derived from others. MIN_WINDOW_WIDTH is 630 + 370 = 1000 and MIN_WINDOW_HEIGHT
 * is 355 + 70 = 425. TIME_PER_FRAME is 1/240, about 0.004167 seconds. KEY_SOUND_POLYPHONY is 1 * 3
 * = 3. The MB-based sizes are multiplied in int and then widened to long; for example,
 * MAX_VIDEO_SIZE is 256 * 1048576 = 268435456, which is well below the int limit. The static
 * methods at the end scale the master volume and clamp chart values into the display ranges.
 */
package com.brarivo.app.jbmplay.global;

import com.brarivo.app.jbmplay.mms.StartOption;

import java.awt.Font;
import java.time.Duration;
import java.util.List;

/**
 * jBMPlay アプリケーション仕様値一覧
 *
 */
public class AppSpec {
    /** アプリケーション名 */
    public static final String APP_NAME = "jBMPlay";
    /** アプリケーションバージョン */
    public static final String APP_VERSION = "1.1.0";
    /** データバージョン */
    public static final String DATA_VERSION = "1.0.1";
    /** リビジョン */
    public static final int APP_REVISION = 2;
    /** 著作権年 */
    public static final String COPYRIGHT_YEAR = "2026";
    /** 著作権名 */
    public static final String COPYRIGHT_NAME = "ExampleDev";

    /** 1MiBあたりのbyte数 */
    private static final int MB = 1_048_576;

    /** 右側情報幅 */
    public static final int INFORMATION_WIDTH = 370;
    /** 演奏コントロール高さ */
    public static final int PLAYBACK_CTRL_HEIGHT = 70;

    /** プレゼンテーション領域最小幅 */
    public static final int MIN_PRESENTATION_WIDTH = 630;
    /** プレゼンテーション領域最小高さ */
    public static final int MIN_PRESENTATION_HEIGHT = 355;
    /** 最小ウィンドウ幅 */
    public static final int MIN_WINDOW_WIDTH = MIN_PRESENTATION_WIDTH + INFORMATION_WIDTH;
    /** 最小ウィンドウ高さ */
    public static final int MIN_WINDOW_HEIGHT = MIN_PRESENTATION_HEIGHT + PLAYBACK_CTRL_HEIGHT;

    /** プレゼンテーション領域描画FPS：未ロード状態 */
    public static final int FPS_UNLOADED     = 24;
    /** プレゼンテーション領域描画FPS：停止状態 */
    public static final int FPS_STOPPED      = 60;
    /** プレゼンテーション領域描画FPS：演奏中 */
    public static final int FPS_PLAYING      = 240;
    /** 1フレームあたりの時間（秒）：演奏中FPS基準 */
    public static final float TIME_PER_FRAME = 1.0f / FPS_PLAYING;

    /** マスターボリューム最大値 */
    public static final float MAX_MASTER_VOLUME = 0.5f;
    /** アーカイブ内で管理可能なBMSの上限数 */
    public static final int MAX_BMS_COUNT_IN_ARCHIVE = 50;
    /** フォルダ内探索エントリ数上限 */
    public static final int MAX_FOLDER_ENTRY_COUNT = 100_000;
    /** アーカイブ内部探索上限 */
    public static final int MAX_ARCHIVE_ENTRY_COUNT = 500_000;
    /** BMSファイルサイズ上限：32MB */
    public static final long MAX_BMS_SIZE = 32 * MB;
    /** 動画ファイルサイズ上限：256MB */
    public static final long MAX_VIDEO_SIZE = 256 * MB;

    /** ログファイル・ログローテーション最大容量 5MB */
    public static final long LOG_MAX_BYTES = 5 * MB;
    /** ログファイル・ログローテーション最大ファイル数 */
    public static final int LOG_MAX_ROTATE = 5;

    /** テキストリソースのベースロケーション */
    public static final String TEXT_RESOURCE_LOCATION = "/assets/common";
    /** アプリケーション設定アプリのテキストリソースのベースロケーション */
    public static final String APP_SETTINGS_RESOURCE_LOCATION = "/assets/appsettings";
    /** チャートグラフリソースロケーション */
    public static final String CHART_GRAPH_RESOURCE_LOCATION = "/assets/chartgraph";
    /** 譜面難易度表リソースロケーション */
    public static final String RATING_CHART_RESOURCE_LOCATION = "/assets/ratingchart";

    /** アプリアイコン画像パス：LibGDX用 */
    public static final String APP_ICON_PATH_GDX = "assets/presentation/app_icon.png";
    /** アプリアイコン画像パス */
    public static final String APP_ICON_PATH = "/assets/presentation/app_icon.png";

    /** LibGDX用SKINリソースロケーション */
    public static final String GDX_SKIN_RESOURCE_LOCATION = "assets/gdxskin";

    /** プレゼンテーションアセットリソースロケーション */
    public static final String PRESENTATION_RESOURCE_LOCATION = "assets/presentation";

    /** BLDTスナップショット定義リソースロケーション */
    public static final String BLDT_SNAPSHOT_RESOURCE_LOCATION = "/assets/bldt-snapshot";

    /** キー音リソースロケーション */
    public static final String KEY_SOUND_RESOURCE_LOCATION = "/assets/key-sound";


    /** 共通フォント：NotoSansCJKjp-Medium */
    public static final String COMMON_FONT_PATH = "/assets/common/NotoSansCJKjp-Medium.otf";
    /** 共通フォント：スタイル定数（PLAIN） */
    public static final int COMMON_FONT_STYLE = Font.PLAIN;
    /** 共通フォント：サイズPt */
    public static final float COMMON_FONT_SIZE = 12f;

    /** 数値用フォント1：TjfOptikSansBlack */
    public static final String NUMERIC1_FONT_PATH = "assets/common/TjfOptikSansBlack.ttf";
    /** 数値用フォント2：OneSlot */
    public static final String NUMERIC2_FONT_PATH = "assets/common/OneSlot.ttf";
    /** 数値用フォント3：LTBinaryNeueRound-Bold */
    public static final String NUMERIC3_FONT_PATH = "assets/common/LTBinaryNeueRound-Bold.ttf";


    /** BLDT更新タイムアウト */
    public static final Duration BLDT_UPDATE_TIMEOUT = Duration.ofSeconds(30);


    /** BMS情報有効日数：最終更新からこの日数を超えたBMS情報ファイルは回収対象 */
    public static final int BMS_INFO_EXPIRE = 30;


    /** キー操作1回あたりのカバーオフセット */
    public static final float COVER_OFFSET_BY_KEY = 0.05f;


    /** 音対象拡張子 */
    public static final List<String> SOUND_EXTS  = List.of("wav", "ogg", "mp3");
    /** 画像対象拡張子 */
    public static final List<String> IMAGE_EXTS  = List.of("bmp", "png", "jpg", "gif");
    /** 動画対象拡張子 */
    public static final List<String> VIDEO_EXTS  = List.of("mp4", "wmv", "mpg", "mpeg", "m4v", "webm", "m1v", "m2v", "avi");

    /** 無音判定閾値 */
    public static final double NO_SOUND_THRESHOLD = 0.002;

    /** サウンドシステムの同時音数上限 */
    public static final int SOUND_POLYPHONY_DEVICE = 160;
    /** 1種類の音の同時音数上限 */
    public static final int SOUND_POLYPHONY_EACH_SOUND = 1;
    /** サウンドストリームバッファ時間（ミリ秒） */
    public static final int SOUND_STREAM_BUFFER_TIME_MS = 10;
    /** キー音同時音数上限 */
    public static final int KEY_SOUND_POLYPHONY = SOUND_POLYPHONY_EACH_SOUND * 3;


    /** サウンドマネージャ起動オプション */
    public static final StartOption SOUND_MANAGER_OPTION = new StartOption.Builder()
                            .setDataLoaderTaskCount(1)
                            .setDataLoaderName("mms-sound-loader")
                            .setDataCapacity(1 * MB)
                            .setMaterialCreatorTaskCount(4)
                            .setMaterialCreatorName("mms-sound-creator")
                            .setMaterialCapacity(0)
                            .create();
    /** 画像マネージャ起動オプション */
    public static final StartOption IMAGE_MANAGER_OPTION = new StartOption.Builder()
                            .setDataLoaderTaskCount(1)
                            .setDataLoaderName("mms-image-loader")
                            .setDataCapacity(1 * MB)
                            .setMaterialCreatorTaskCount(2)
                            .setMaterialCreatorName("mms-image-creator")
                            .setMaterialCapacity(0)
                            .create();

    /** プレイレベルの表示範囲 */
    public static final int MIN_SHOWABLE_PLAYLEVEL = 0;
    /**
     * Together with MIN_SHOWABLE_PLAYLEVEL (0), this bounds normalizeDisplayPlayLevel to 0..99.
     * The 0 constant is also the lower bound used by normalizeDisplayNotes and
     * normalizeDisplayDensity, so changing it shifts all three methods.
     */
    public static final int MAX_SHOWABLE_PLAYLEVEL = 99;
    /** スクロール速度の表示範囲 */
    public static final double MIN_SHOWABLE_SCROLL = 0.01;
    /**
     * This scroll range runs from 0.01 to 999.99 and is not applied by any method in this class.
     */
    public static final double MAX_SHOWABLE_SCROLL = 999.99;
    /** BPMの表示範囲 */
    public static final double MIN_SHOWABLE_BPM = 0.0;
    /**
     * This BPM range runs from 0.0 to 9999.0 and, like the scroll range, is only declared here,
     * not applied by the methods below.
     */
    public static final double MAX_SHOWABLE_BPM = 9999.0;
    /** ノーツ数の表示範囲 */
    public static final int MAX_SHOWABLE_NOTES = 99999;
    /** キー数の表示範囲 */
    public static final int MAX_SHOWABLE_KEY_COUNT = 9999;
    /** ノーツ密度の表示範囲 */
    public static final double MAX_SHOWABLE_DENSITY = 999.99;


    /**
     * 論理的なマスターボリューム値から実際に適用する音量を計算する。
     *
     * @param  logicalVolume マスターボリューム参照値
     * @return 実際に適用するマスターボリューム
     */
    public static float computeActualMasterVolume(float logicalVolume) {
        // The scaling is linear with no clamping. For example, 1.0 becomes 0.5 and 0.4 becomes
        // 0.2. An input above 1.0 gives a result above MAX_MASTER_VOLUME, and a negative input
        // stays negative.
        return logicalVolume * MAX_MASTER_VOLUME;
    }

    /**
     * 譜面難易度を表示用に丸める
     * @param playLevel 譜面属性の難易度
     * @return 譜面難易度
     */
    public static int normalizeDisplayPlayLevel(double playLevel) {
        // The value is clamped to 0..99 and then cast to int, which truncates toward zero. For
        // example, 12.7 gives 12, -3 gives 0 and 150.0 gives 99. For NaN, both Math.max and
        // Math.min return NaN, and the cast then gives 0.
        return (int) Math.min(MAX_SHOWABLE_PLAYLEVEL, Math.max(MIN_SHOWABLE_PLAYLEVEL, playLevel));
    }

    /**
     * 譜面難易度を表示用文字列に変換する
     * @param playLevel 譜面属性の難易度
     * @return 譜面難易度
     */
    public static String computeDisplayPlayLevel(double playLevel) {
        // This returns the clamped, truncated level as decimal text, so 12.7 becomes "12" and
        // 150.0 becomes "99".
        return Integer.toString(normalizeDisplayPlayLevel(playLevel));
    }

    /**
     * ノーツ数を表示用に丸める
     * @param notes 譜面属性のノート数
     * @return ノート数
     */
    public static int normalizeDisplayNotes(int notes) {
        // The note count is clamped to 0..99999, so -5 gives 0 and 123456 gives 99999. The lower
        // bound comes from MIN_SHOWABLE_PLAYLEVEL, which is 0.
        return Math.min(MAX_SHOWABLE_NOTES, Math.max(MIN_SHOWABLE_PLAYLEVEL, notes));
    }

    /**
     * ノーツ密度を表示用に丸める
     * @param density 譜面属性のノーツ密度
     * @return ノーツ密度
     */
    public static double normalizeDisplayDensity(double density) {
        // The density is clamped only; the fraction is not rounded. For example, 1234.5 gives
        // 999.99, 12.345 stays 12.345 and -1.0 gives 0.0. A NaN input passes through as NaN,
        // because both Math.max and Math.min return NaN.
        return Math.min(MAX_SHOWABLE_DENSITY, Math.max(MIN_SHOWABLE_PLAYLEVEL, density));
    }
}
