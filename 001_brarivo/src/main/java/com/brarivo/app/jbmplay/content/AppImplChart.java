/*
 * Extends the chart type with an actual play time and two display flags, and, when the chart is
 * created, records whether any of its points reports a miss.
 */
package com.brarivo.app.jbmplay.content;

import com.brarivo.lib.bms.bemusic.BeMusicChart;

/**
 * アプリケーション用 BMS譜面データ拡張実装
 */
public class AppImplChart extends BeMusicChart {
    /** 実プレイ時間 */
    public double actualPlayTime;

    /** 最小/最大BPMを表示するか */
    public boolean showMinMaxBpm;

    /** SCROLLを表示するか */
    public boolean showScroll;

    /** ミスを含むか */
    public boolean hasMiss;

    /**
     * indexOf yields -1 when no point matches, so hasMiss is false for a chart with no miss
     * points.
     */
    @Override
    protected void onCreate() {
        // ミスを含む楽曲位置があるかチェックする
        this.hasMiss = this.indexOf(p -> p.hasMiss()) != -1;
    }
}
