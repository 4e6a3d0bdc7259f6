/*
 * Builds the BmsSpec for the BeMusic format from the metas in BeMusicMeta.ALL, a fixed list of
 * channels, and any extra metas and channels, which are appended after the built-in ones. LATEST
 * is made once, when the class loads, by create(0, null, null). Channel numbers are two base-36
 * digits stored as high * 36 + low, e.g. "SC" is 28 * 36 + 12 = 1020 and "99" is 9 * 36 + 9 = 333.
 */
package com.brarivo.lib.bms.bemusic;

import com.brarivo.lib.bms.BmsChannel;
import com.brarivo.lib.bms.BmsMeta;
import com.brarivo.lib.bms.BmsSpec;
import com.brarivo.lib.bms.BmsType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * BeMusic(BMS)の仕様(メタ情報とチャンネルの集合)を提供します。
 */
public final class BeMusicSpec {
    /** BGM */
    static final int CH_BGM = 1;
    /** 小節長 */
    static final int CH_LENGTH = 2;
    /** BPM変更 (16進数の値) */
    static final int CH_BPM_LEGACY = 3;
    /** BGA */
    static final int CH_BGA = 4;
    /** ミス時のBGA */
    static final int CH_BGA_MISS = 6;
    /** BGAレイヤー */
    static final int CH_BGA_LAYER = 7;
    /** BPM変更 (#BPMxx 参照) */
    static final int CH_BPM = 8;
    /** 譜面停止 (#STOPxx 参照) */
    static final int CH_STOP = 9;
    /** テキスト (#TEXTxx 参照) */
    static final int CH_TEXT = 9 * 36 + 9;
    /** スクロール速度 (#SCROLLxx 参照、"SC") */
    static final int CH_SCROLL = 28 * 36 + 12;
    /** ノートチャンネルの上位桁: 1P可視, 2P可視, 1P不可視, 2P不可視, 1P LN, 2P LN, 1P地雷, 2P地雷 */
    static final int[] NOTE_HIGH = { 1, 2, 3, 4, 5, 6, 13, 14 };
    /** ノートチャンネルの下位桁 (スイッチ1-5, スクラッチ, スイッチ6-7) */
    static final int[] NOTE_LOW = { 1, 2, 3, 4, 5, 6, 8, 9 };
    /** 小節長の最小値 */
    static final double LENGTH_MIN = 0.00001;
    /** 小節長の最大値 */
    static final double LENGTH_MAX = 1000.0;

    /** 最新のBeMusic仕様 */
    public static final BmsSpec LATEST = create(0, null, null);

    private BeMusicSpec() {
    }

    /**
     * BeMusic仕様を生成します。
     * @param version 仕様のバージョン (現在は0のみ)
     * @param extraMetas 追加するメタ情報 (nullは無し)
     * @param extraChannels 追加するチャンネル (nullは無し)
     * @return BMS仕様
     * @throws IllegalArgumentException バージョンが不正
     */
    public static BmsSpec create(int version, BmsMeta[] extraMetas, BmsChannel[] extraChannels) {
        // Only version 0 exists; any other number throws before anything is built.
        if (version != 0) {
            throw new IllegalArgumentException("version: " + version);
        }
        // Copying BeMusicMeta.ALL into a new list means appending the extras does not touch the
        // shared collection.
        var metas = new ArrayList<BmsMeta>(BeMusicMeta.ALL);
        var channels = new ArrayList<BmsChannel>();
        // BGM is the only channel here built with multiple set to true.
        channels.add(array(CH_BGM, BeMusicMeta.WAV, true));
        // Bar length is a single FLOAT value limited to LENGTH_MIN..LENGTH_MAX; the other channels
        // pass 0, 0 as their range.
        channels.add(new BmsChannel(CH_LENGTH, BmsType.FLOAT, null, false, false, LENGTH_MIN, LENGTH_MAX));
        channels.add(new BmsChannel(CH_BPM_LEGACY, BmsType.ARRAY16, null, false, true, 0, 0));
        channels.add(array(CH_BGA, BeMusicMeta.BMP, false));
        channels.add(array(CH_BGA_MISS, BeMusicMeta.BMP, false));
        channels.add(array(CH_BGA_LAYER, BeMusicMeta.BMP, false));
        channels.add(new BmsChannel(CH_BPM, BmsType.ARRAY, BeMusicMeta.EXBPM, false, true, 0, 0));
        channels.add(array(CH_STOP, BeMusicMeta.STOP, false));
        channels.add(array(CH_TEXT, BeMusicMeta.TEXT, false));
        channels.add(array(CH_SCROLL, BeMusicMeta.SCROLL, false));
        // Makes 8 × 8 = 64 note channels, e.g. high 1 and low 6 give 42; the high digits 13 and 14
        // (the mine rows) get no WAV reference.
        for (int hi : NOTE_HIGH) {
            for (int lo : NOTE_LOW) {
                channels.add(array(hi * 36 + lo, (hi >= 13) ? null : BeMusicMeta.WAV, false));
            }
        }
        // A null array adds nothing; List.of throws NullPointerException if the array holds a null
        // element.
        if (Objects.nonNull(extraMetas)) {
            metas.addAll(List.of(extraMetas));
        }
        if (Objects.nonNull(extraChannels)) {
            channels.addAll(List.of(extraChannels));
        }
        return new BmsSpec(metas, channels, BeMusicMeta.BPM);
    }

    /**
     * Shared shape of the reference channels: ARRAY type, the given meta and multiple flag, the
     * other flag false and no range.
     */
    private static BmsChannel array(int number, BmsMeta ref, boolean multiple) {
        return new BmsChannel(number, BmsType.ARRAY, ref, multiple, false, 0, 0);
    }
}
