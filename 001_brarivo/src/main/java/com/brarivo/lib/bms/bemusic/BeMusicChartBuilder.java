package com.brarivo.lib.bms.bemusic;

import com.brarivo.lib.bms.BmsContent;

import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * BMSコンテンツから譜面({@link BeMusicChart})を構築します。
 */
public class BeMusicChartBuilder {
    /** BMSコンテンツ */
    private final BmsContent mContent;
    /** 小節線 */
    private boolean mSeekBarline;
    /** 可視ノート */
    private boolean mSeekVisible;
    /** 不可視ノート */
    private boolean mSeekInvisible;
    /** 地雷 */
    private boolean mSeekMine;
    /** BGM */
    private boolean mSeekBgm;
    /** BGA */
    private boolean mSeekBga;
    /** テキスト */
    private boolean mSeekText;
    /** 楽曲位置の生成器 */
    private Supplier<? extends BeMusicPoint> mPointCreator = BeMusicPoint::new;
    /** 譜面の生成器 */
    private Supplier<? extends BeMusicChart> mChartCreator = BeMusicChart::new;

    /**
     * 譜面ビルダーを生成します。既定ではどの要素も含めません。
     * @param content BMSコンテンツ
     */
    public BeMusicChartBuilder(BmsContent content) {
        mContent = content;
    }

    /**
     * 小節線を含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekBarline(boolean seek) {
        mSeekBarline = seek;
        return this;
    }

    /**
     * 可視ノートを含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekVisible(boolean seek) {
        mSeekVisible = seek;
        return this;
    }

    /**
     * 不可視ノートを含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekInvisible(boolean seek) {
        mSeekInvisible = seek;
        return this;
    }

    /**
     * 地雷を含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekMine(boolean seek) {
        mSeekMine = seek;
        return this;
    }

    /**
     * BGMを含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekBgm(boolean seek) {
        mSeekBgm = seek;
        return this;
    }

    /**
     * BGA(BGA, レイヤー, ミス時)を含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekBga(boolean seek) {
        mSeekBga = seek;
        return this;
    }

    /**
     * テキストを含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekText(boolean seek) {
        mSeekText = seek;
        return this;
    }

    /**
     * 楽曲位置の生成器を設定します。全楽曲位置がこの生成器で作られます。
     * @param creator 生成器
     * @return このビルダー
     */
    public BeMusicChartBuilder setPointCreator(Supplier<? extends BeMusicPoint> creator) {
        mPointCreator = creator;
        return this;
    }

    /**
     * 譜面の生成器を設定します。
     * @param creator 生成器
     * @return このビルダー
     */
    public BeMusicChartBuilder setChartCreator(Supplier<? extends BeMusicChart> creator) {
        mChartCreator = creator;
        return this;
    }

    /**
     * 譜面を構築します。最後に{@link BeMusicChart#onCreate()}を呼びます。
     * @return 譜面
     */
    public BeMusicChart createChart() {
        BeMusicChart chart = mChartCreator.get();
        chart.setup(new ArrayList<>(), BeMusicLongNoteMode.LN, mContent.<Double>getMeta(BeMusicMeta.BPM));
        chart.onCreate();
        return chart;
    }
}
