package com.brarivo.lib.bms.bemusic;

import java.util.Objects;

/**
 * 譜面上の1つの位置(楽曲位置)と、そこにある全要素です。
 */
public class BeMusicPoint {
    /**
     * 楽曲位置のサウンド値を受け取ります。
     */
    @FunctionalInterface
    public interface SoundConsumer {
        /**
         * サウンド値を受け取ります。
         * @param point 楽曲位置
         * @param value サウンド値 ({@link BeMusicSound}で解読する)
         */
        void accept(BeMusicPoint point, int value);
    }

    /** 種別の無いデバイスの配列 */
    private static final int[] NO_VALUES = new int[BeMusicDevice.COUNT];

    /** 小節番号 */
    int mMeasure;
    /** 小節内の刻み位置 */
    double mTick;
    /** 時間(秒) */
    double mTime;
    /** 現在BPM */
    double mBpm;
    /** 現在スクロール速度 */
    double mScroll = 1.0;
    /** 停止時間(秒) */
    double mStop;
    /** 小節線 */
    boolean mBarline;
    /** BPM変化 */
    boolean mHasBpm;
    /** スクロール速度変化 */
    boolean mHasScroll;
    /** BGA */
    int mBga;
    /** BGAレイヤー */
    int mLayer;
    /** ミス時のBGA */
    int mMiss;
    /** テキスト */
    String mText;
    /** 可視ノート種別 (nullは無し) */
    BeMusicNoteType[] mTypes;
    /** 可視ノートの値 */
    int[] mValues = NO_VALUES;
    /** 不可視ノートの値 (nullは無し) */
    int[] mInvisibles;
    /** BGMの値 (nullは無し) */
    int[] mBgms;

    /**
     * 空の楽曲位置を生成します。値は譜面の構築時に設定されます。
     */
    public BeMusicPoint() {
    }

    /**
     * 小節番号を取得します。
     * @return 小節番号 (0から)
     */
    public int getMeasure() {
        return mMeasure;
    }

    /**
     * 小節内の刻み位置を取得します。
     * @return 刻み位置 (4/4拍子の1小節を192とし、小節長に比例する)
     */
    public double getTick() {
        return mTick;
    }

    /**
     * 譜面先頭からの時間を取得します。
     * @return 時間(秒、BPM変化と停止を反映済み)
     */
    public double getTime() {
        return mTime;
    }

    /**
     * この位置から有効なBPMを取得します。
     * @return BPM
     */
    public double getCurrentBpm() {
        return mBpm;
    }

    /**
     * この位置から有効なスクロール速度を取得します。
     * @return スクロール速度 (1.0が通常)
     */
    public double getCurrentScroll() {
        return mScroll;
    }

    /**
     * この位置から始まる停止時間を取得します。
     * @return 停止時間(秒)
     */
    public double getStop() {
        return mStop;
    }

    /**
     * 小節線があるかを取得します。
     * @return 小節線がある場合true
     */
    public boolean hasBarline() {
        return mBarline;
    }

    /**
     * この位置でBPMが変化するかを取得します。
     * @return BPMが変化する場合true
     */
    public boolean hasBpm() {
        return mHasBpm;
    }

    /**
     * この位置で譜面が停止するかを取得します。
     * @return 停止する場合true
     */
    public boolean hasStop() {
        // A stop of zero or less counts as no stop.
        return mStop > 0.0;
    }

    /**
     * BGAがあるかを取得します。
     * @return BGAがある場合true
     */
    public boolean hasBga() {
        // Zero marks the absence of a BGA, and the same holds for the layer and the miss BGA.
        return mBga != 0;
    }

    /**
     * BGAレイヤーがあるかを取得します。
     * @return BGAレイヤーがある場合true
     */
    public boolean hasLayer() {
        return mLayer != 0;
    }

    /**
     * ミス時のBGAがあるかを取得します。
     * @return ミス時のBGAがある場合true
     */
    public boolean hasMiss() {
        return mMiss != 0;
    }

    /**
     * 視覚効果があるかを取得します。
     * @return BGA、BGAレイヤー、ミス時のBGA、テキスト、スクロール速度変化のいずれかがある場合true
     */
    public boolean hasVisualEffect() {
        // BPM changes and stops are not counted here, but scroll speed changes are.
        return hasBga() || hasLayer() || hasMiss() || Objects.nonNull(mText) || mHasScroll;
    }

    /**
     * BGAの値を取得します。
     * @return #BMPのインデックス、無い場合0
     */
    public int getBgaValue() {
        return mBga;
    }

    /**
     * BGAレイヤーの値を取得します。
     * @return #BMPのインデックス、無い場合0
     */
    public int getLayerValue() {
        return mLayer;
    }

    /**
     * ミス時のBGAの値を取得します。
     * @return #BMPのインデックス、無い場合0
     */
    public int getMissValue() {
        return mMiss;
    }

    /**
     * レーンに動きを伴う可視ノートがあるかを取得します。
     * @param lane レーン
     * @return 動きを伴うノートがある場合true
     */
    public boolean hasMovementNote(BeMusicLane lane) {
        // Assumes each lane's devices occupy 8 consecutive indexes starting at its base index.
        int base = BeMusicDevice.getBaseIndex(lane);
        for (int i = base; i < base + 8; i++) {
            if (getVisibleNoteType(BeMusicDevice.fromIndex(i)).hasMovement()) {
                return true;
            }
        }
        return false;
    }

    /**
     * デバイスの可視ノート種別を取得します。
     * @param device デバイス
     * @return ノート種別、ノートが無い場合{@link BeMusicNoteType#NONE}
     */
    public BeMusicNoteType getVisibleNoteType(BeMusicDevice device) {
        // mTypes is allocated on the first setNote. Before that, every device reads as NONE.
        return Objects.isNull(mTypes) ? BeMusicNoteType.NONE : mTypes[device.getIndex()];
    }

    /**
     * デバイスの可視ノートの値を取得します。
     * @param device デバイス
     * @return #WAVのインデックス(地雷はダメージ量)、ノートが無い場合0
     */
    public int getVisibleValue(BeMusicDevice device) {
        // Needs no null check: until the first setNote, mValues is the shared zero array, so this
        // returns 0.
        return mValues[device.getIndex()];
    }

    /**
     * 全種類のサウンド値を列挙します。
     * @param consumer サウンド値を受け取る処理
     */
    public void enumSounds(SoundConsumer consumer) {
        enumSounds(true, true, true, consumer);
    }

    /**
     * 指定種類のサウンド値を、可視ノート、不可視ノート、BGMの順に列挙します。地雷は音声を持ちません。
     * @param visible 可視ノートを含める場合true
     * @param invisible 不可視ノートを含める場合true
     * @param bgm BGMを含める場合true
     * @param consumer サウンド値を受け取る処理
     */
    public void enumSounds(boolean visible, boolean invisible, boolean bgm, SoundConsumer consumer) {
        if (visible && Objects.nonNull(mTypes)) {
            // Visible sounds are reported in device index order, before any invisible or BGM
            // sound.
            for (int i = 0; i < BeMusicDevice.COUNT; i++) {
                var type = mTypes[i];
                // Mines are skipped because their value is a damage amount, not a #WAV index.
                if ((type != BeMusicNoteType.NONE) && (type != BeMusicNoteType.MINE)) {
                    consumer.accept(this, BeMusicSound.make(BeMusicSound.VISIBLE, BeMusicDevice.fromIndex(i), type, mValues[i]));
                }
            }
        }
        if (invisible && Objects.nonNull(mInvisibles)) {
            for (int i = 0; i < BeMusicDevice.COUNT; i++) {
                // Zero in mInvisibles means no invisible note on that device.
                if (mInvisibles[i] != 0) {
                    consumer.accept(this, BeMusicSound.make(BeMusicSound.INVISIBLE, BeMusicDevice.fromIndex(i),
                            BeMusicNoteType.NONE, mInvisibles[i]));
                }
            }
        }
        if (bgm && Objects.nonNull(mBgms)) {
            for (int value : mBgms) {
                // BGM is not tied to a device, so null is passed.
                consumer.accept(this, BeMusicSound.make(BeMusicSound.BGM, null, BeMusicNoteType.NONE, value));
            }
        }
    }

    /**
     * 可視ノートを設定します。
     * @param device デバイス
     * @param type ノート種別
     * @param value 値
     */
    void setNote(BeMusicDevice device, BeMusicNoteType type, int value) {
        if (Objects.isNull(mTypes)) {
            // mValues must be replaced together with mTypes. Until then it points at the static
            // NO_VALUES array, which is shared by all points and must never be written.
            mTypes = new BeMusicNoteType[BeMusicDevice.COUNT];
            // Filled with NONE so that devices never set read as NONE rather than null.
            java.util.Arrays.fill(mTypes, BeMusicNoteType.NONE);
            mValues = new int[BeMusicDevice.COUNT];
        }
        mTypes[device.getIndex()] = type;
        mValues[device.getIndex()] = value;
    }

    /**
     * 不可視ノートを設定します。
     * @param device デバイス
     * @param value 値
     */
    void setInvisible(BeMusicDevice device, int value) {
        if (Objects.isNull(mInvisibles)) {
            mInvisibles = new int[BeMusicDevice.COUNT];
        }
        mInvisibles[device.getIndex()] = value;
    }

    /**
     * BGMを追加します。
     * @param value 値
     */
    void addBgm(int value) {
        // Both branches leave the last slot for value: a new one-element array, or a copy one
        // longer. Earlier values keep their order of addition.
        mBgms = Objects.isNull(mBgms) ? new int[] { value } : java.util.Arrays.copyOf(mBgms, mBgms.length + 1);
        mBgms[mBgms.length - 1] = value;
    }
}
