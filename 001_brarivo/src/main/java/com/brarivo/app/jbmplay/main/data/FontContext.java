/*
 * Builds and holds, as one shared instance, every bitmap font the viewer draws with. create()
 * opens four font files, registers each FontData through fontData() so it lands in mFontDatas,
 * then builds them all; collect() runs the same build over that list again, and release() disposes
 * the datas, then the files, and empties both lists. Each FontData gets a supplier of character
 * strings; the text ones read DataProvider.playback() and always start from printable ASCII via
 * texts(). The public fields are only usable after create(), and create() must follow release()
 * before reuse.
 */
package com.brarivo.app.jbmplay.main.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.brarivo.app.jbmplay.draw.FontData;
import com.brarivo.app.jbmplay.draw.FontFile;
import com.brarivo.app.jbmplay.global.AppSpec;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.lib.bldt.PlayStyle;
import com.brarivo.lib.bldt.Presets;
import com.brarivo.lib.bms.BmsError;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.Assertion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <p>フォントコンテキスト。</p>
 *
 * <p>ビューアが使用する全フォントファイルと FontData を保持する。
 * create() で全 FontData の BitmapFont を生成し、collect() で現在必要な文字(ロード済みBMSのテキスト等)で
 * 再生成し、release() で全て破棄する。ウィンドウを開くたびにこの流れを繰り返す。</p>
 *
 * <p>Font files: the CJK font (AppSpec.COMMON_FONT_PATH) for every text font (title, genre, artist, UI),
 * NUMERIC1 for the BPM and gauge numbers, NUMERIC2 for key counts and UI numbers, NUMERIC3 for the
 * play level, scroll and speed values. Sizes fit the boxes the sprites and widgets draw into.</p>
 */
public class FontContext {
    /** 数字 */
    private static final String DIGITS = "0123456789";

    /** 印字可能なASCII文字 */
    private static final String ASCII;
    static {
        // Runs from 0x20 (space) to 0x7e (tilde), 95 characters; 0x7f is excluded because the loop
        // stops before it.
        var sb = new StringBuilder();
        for (char c = 0x20; c < 0x7f; c++) {
            sb.append(c);
        }
        ASCII = sb.toString();
    }

    /** 白鍵のキーカウント色 */
    private static final Color C_KEY_COUNT_WHITE = new Color(0xffffffff);
    /** 黒鍵のキーカウント色 */
    private static final Color C_KEY_COUNT_BLACK = new Color(0x9ab4ffff);
    /** スクラッチのキーカウント色 */
    private static final Color C_KEY_COUNT_SCRATCH = new Color(0xff9a9aff);

    /**
     * Created eagerly at class load; with the constructor private, getInstance() is the only way
     * to reach it.
     */
    private static FontContext sInstance = new FontContext();

    /** ジャンル */
    public FontData genre;
    /** アーティスト */
    public FontData artist;
    /** タイトル(サブタイトル含む) */
    public FontData title;
    /** 最小・最大BPM */
    public FontData presNumericM;
    /** 現在BPM、ゲージ値 */
    public FontData presNumericL;
    /** プレイレベル */
    public FontData playLevel;
    /** 現在スクロール量 */
    public FontData scroll;
    /** 譜面速度の表示値 */
    public FontData speedValue;
    /** UI共通(小) */
    public FontData uiCommonS;
    /** UI共通(中) */
    public FontData uiCommonM;
    /** UI共通(大) */
    public FontData uiCommonL;
    /** UI数値 */
    public FontData uiNumeric;

    /** 白鍵・黒鍵・スクラッチのキーカウント */
    private FontData mKeyCountWhite;
    /**
     * Private, so callers reach the key count fonts only through keyCountOf().
     */
    private FontData mKeyCountBlack;
    private FontData mKeyCountScratch;

    /** フォントファイル(FontData の再生成に必要なので release() まで保持する) */
    private List<FontFile> mFontFiles = new ArrayList<>();
    /** 全 FontData */
    private List<FontData> mFontDatas = new ArrayList<>();

    public static FontContext getInstance() {
        return sInstance;
    }

    private FontContext() {
    }

    /**
     * 全フォントを生成する。描画システム初期化後、GLスレッドで呼び出すこと。
     */
    public void create() {
        Log.start();
        // Only the common path has its first character dropped; the three numeric paths are passed
        // whole.
        var common = fontFile(AppSpec.COMMON_FONT_PATH.substring(1));
        var numeric1 = fontFile(AppSpec.NUMERIC1_FONT_PATH);
        var numeric2 = fontFile(AppSpec.NUMERIC2_FONT_PATH);
        var numeric3 = fontFile(AppSpec.NUMERIC3_FONT_PATH);

        // create() never clears the lists, so calling it twice without release() in between would
        // register every file and FontData a second time.
        genre = fontData(new FontData(common, 22, this::collectGenre));
        artist = fontData(new FontData(common, 22, this::collectArtist));
        title = fontData(new FontData(common, 30, this::collectTitle));
        presNumericM = fontData(new FontData(numeric1, 26, () -> List.of(DIGITS)));
        // ゲージ値 "73.4"
        presNumericL = fontData(new FontData(numeric1, 34, () -> List.of(DIGITS, ".")));
        playLevel = fontData(new FontData(numeric3, 22, () -> List.of(DIGITS, "Lv.")));
        // "x%.2f" の小数点はロケールに従う
        scroll = fontData(new FontData(numeric3, 18, () -> List.of(DIGITS, "x%.2f".formatted(0.0))));
        speedValue = fontData(new FontData(numeric3, 18, () -> List.of(DIGITS)));
        uiCommonS = fontData(new FontData(common, 12, this::collectUiTexts));
        uiCommonM = fontData(new FontData(common, 14, this::collectUiTexts));
        uiCommonL = fontData(new FontData(common, 18, this::collectUiTexts));
        // "%06.2f/%06.2f" 等の数値ラベル、値なしは "-"
        uiNumeric = fontData(new FontData(numeric2, 15, () -> List.of(DIGITS, "%.2f/-".formatted(0.0))));
        // Only the key count fonts take an explicit colour: white 22, black 18 and scratch 32
        // points, all built from numeric2 with digits only.
        mKeyCountWhite = fontData(new FontData(numeric2, 22, C_KEY_COUNT_WHITE, 0.0f, null, () -> List.of(DIGITS)));
        mKeyCountBlack = fontData(new FontData(numeric2, 18, C_KEY_COUNT_BLACK, 0.0f, null, () -> List.of(DIGITS)));
        mKeyCountScratch = fontData(new FontData(numeric2, 32, C_KEY_COUNT_SCRATCH, 0.0f, null, () -> List.of(DIGITS)));

        // Built only after all fourteen FontData are registered, so a single pass covers every
        // font.
        mFontDatas.forEach(FontData::buildBitmapFont);
        Log.end("fontFiles=%d, fontDatas=%d", mFontFiles.size(), mFontDatas.size());
    }

    /**
     * 現在必要な文字でフォントを再生成する。新たな文字が無い FontData は再生成されない。
     */
    public void collect() {
        Log.start();
        mFontDatas.forEach(FontData::buildBitmapFont);
        Log.end();
    }

    /**
     * 全フォントを破棄する。
     */
    public void release() {
        Log.start();
        // After this the public fields still point at disposed FontData until the next create()
        // assigns new ones.
        mFontDatas.forEach(FontData::dispose);
        mFontDatas.clear();
        mFontFiles.forEach(FontFile::dispose);
        mFontFiles.clear();
        Log.end();
    }

    /**
     * 入力デバイスのキー色(白鍵・黒鍵・スクラッチ)に合ったキーカウント用フォントを取得する。
     * @param device 入力デバイス
     * @return キーカウント用フォント
     */
    public FontData keyCountOf(BeMusicDevice device) {
        Assertion.assertArgNotNull(device, "device");
        // KeyCountSprite のサイズ選択と同じ振り分け
        return switch (device.getSwitchNumber()) {
            case 1, 3, 5, 7 -> mKeyCountWhite;
            case 2, 4, 6 -> mKeyCountBlack;
            default -> mKeyCountScratch;
        };
    }

    private FontFile fontFile(String path) {
        var fontFile = new FontFile(Gdx.files.internal(path));
        mFontFiles.add(fontFile);
        return fontFile;
    }

    private FontData fontData(FontData fontData) {
        mFontDatas.add(fontData);
        return fontData;
    }

    private List<String> collectGenre() {
        var pc = DataProvider.playback();
        // When nothing is loaded null is passed, texts() drops it, and the result is ASCII alone.
        return texts(pc.isLoaded() ? pc.meta.getGenre() : null);
    }

    private List<String> collectArtist() {
        var pc = DataProvider.playback();
        // The sub artists come joined with " / ", so those three characters also reach the font
        // through ASCII.
        return texts(pc.isLoaded() ? pc.meta.getArtist() : null, pc.isLoaded() ? pc.meta.getSubArtist(" / ") : null);
    }

    private List<String> collectTitle() {
        var pc = DataProvider.playback();
        return texts(pc.isLoaded() ? pc.meta.getTitle() : null, pc.isLoaded() ? pc.meta.getSubTitle() : null);
    }

    /**
     * UIのテキスト: 表示言語の全テキスト、難易度表の名前と記号、ロード済みBMSの詳細・エラー表示のテキスト。
     */
    private List<String> collectUiTexts() {
        // Starts as a mutable list holding ASCII, so the addAll and add calls below can extend it.
        var list = texts();
        list.addAll(Texts.getAll().values());
        // Every preset adds its table name plus the symbol of each play style it describes; play
        // styles without a description are skipped.
        for (var preset : Presets.values()) {
            var td = preset.getTableDescription();
            list.add(td.getName());
            for (var ps : PlayStyle.values()) {
                var psDesc = td.getPlayStyleDescription(ps);
                if (Objects.nonNull(psDesc)) {
                    list.add(psDesc.getSymbol());
                }
            }
        }
        var pc = DataProvider.playback();
        if (pc.isLoaded()) {
            var meta = pc.meta;
            list.addAll(texts(meta.getGenre(), meta.getTitle(), meta.getSubTitle(), meta.getArtist(),
                    meta.getSubArtist(" / "), meta.actualPreview, meta.getUrl(), meta.getEmail(), meta.charsetName));
            // Error lines are added only when the error list exists; each error contributes its
            // toString() text.
            if (Objects.nonNull(pc.errors)) {
                pc.errors.stream().map(BmsError::toString).forEach(list::add);
            }
        }
        // texts() already filters nulls from its own arguments, but the Texts values, table names
        // and symbols are added directly, so any null among them is removed here.
        list.removeIf(Objects::isNull);
        return list;
    }

    /**
     * 印字可能なASCII文字に指定テキスト(null は除く)を加えたリストを返す。
     * ASCII文字を必ず含むので、未ロード時も空リストにはならない。
     */
    private static List<String> texts(String... texts) {
        var list = new ArrayList<String>();
        list.add(ASCII);
        // Called with no arguments (as collectUiTexts does) the loop is skipped and the list is
        // just [ASCII].
        for (var text : texts) {
            if (Objects.nonNull(text)) {
                list.add(text);
            }
        }
        return list;
    }
}
