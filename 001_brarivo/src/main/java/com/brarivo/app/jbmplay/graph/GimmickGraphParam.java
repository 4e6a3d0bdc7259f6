package com.brarivo.app.jbmplay.graph;

import java.util.Arrays;

/**
 * ギミックグラフを作成するための各種パラメーターを保持するクラス。
 * <p>BPM、STOP、地雷は「時間:値」をカンマで区切った文字列で受け取り、[時間, 値] の配列にする。</p>
 */
public class GimmickGraphParam {
    /** グラフ描画可否 */
    private boolean mDrawableGraph;
    /** BPM変化 [秒, BPM] */
    private double[][] mBpms;
    /** STOP [秒, 停止時間(秒)] */
    private double[][] mStops;
    /** スパンごとの地雷 [開始時間(秒), 地雷数] */
    private double[][] mMines;
    /** 演奏時間 [秒] */
    private double mTime;
    /** 初期BPM */
    private double mInitialBpm;
    /** スパン長 [秒] */
    private double mSpanLength;
    /** SoFLAN数 */
    private int mSoflanCount;
    /** STOP数 */
    private int mStopCount;
    /** 地雷数 */
    private int mMineCount;
    /** ギミック (表示値) */
    private double mGimmick;
    /** DPかどうか */
    private boolean mIsDp;

    /**
     * ギミックグラフパラメーターのビルダー。
     */
    public static class Builder {
        /** グラフ描画可否 */
        private boolean mDrawableGraph;
        /** BPM変化 (カンマ区切り) */
        private String mBpms = "";
        /** STOP (カンマ区切り) */
        private String mStops = "";
        /** スパンごとの地雷 (カンマ区切り) */
        private String mMines = "";
        /** 演奏時間 [秒] */
        private double mTime;
        /** 初期BPM */
        private double mInitialBpm;
        /** スパン長 [秒] */
        private double mSpanLength = 0.7;
        /** SoFLAN数 */
        private int mSoflanCount;
        /** STOP数 */
        private int mStopCount;
        /** 地雷数 */
        private int mMineCount;
        /** ギミック (表示値) */
        private double mGimmick;
        /** DPかどうか */
        private boolean mIsDp;

        /**
         * グラフ描画可否を設定する。
         *
         * @param drawableGraph グラフを描画する場合 true (false では枠のみ)
         * @return このビルダー
         */
        public Builder setDrawableGraph(boolean drawableGraph) {
            // With false, the creator draws only the frame, units and values.
            mDrawableGraph = drawableGraph;
            return this;
        }

        /**
         * BPM変化を設定する。
         *
         * @param bpms 「時間:BPM」のカンマ区切り、空文字列は変化なし
         * @return このビルダー
         */
        public Builder setBpms(String bpms) {
            // This must not be null. Parsing happens in create(), so bad text throws there and not
            // here.
            mBpms = bpms;
            return this;
        }

        /**
         * STOPを設定する。
         *
         * @param stops 「時間:停止時間(秒)」のカンマ区切り、空文字列はSTOPなし
         * @return このビルダー
         */
        public Builder setStops(String stops) {
            mStops = stops;
            return this;
        }

        /**
         * スパンごとの地雷数を設定する。
         *
         * @param mines 「開始時間:地雷数」のカンマ区切り、空文字列は地雷なし
         * @return このビルダー
         */
        public Builder setMines(String mines) {
            mMines = mines;
            return this;
        }

        /**
         * 演奏時間を設定する。
         *
         * @param time 演奏時間 [秒]
         * @return このビルダー
         */
        public Builder setTime(double time) {
            mTime = time;
            return this;
        }

        /**
         * 初期BPMを設定する。
         *
         * @param initialBpm 初期BPM
         * @return このビルダー
         */
        public Builder setInitialBpm(double initialBpm) {
            // The BPM line starts from this value, and it also counts toward the top of the BPM
            // scale.
            mInitialBpm = initialBpm;
            return this;
        }

        /**
         * スパン長を設定する。
         *
         * @param spanLength スパン長 [秒]
         * @return このビルダー
         */
        public Builder setSpanLength(double spanLength) {
            // Mine bars are half of this wide, starting at each mine span's start time.
            mSpanLength = spanLength;
            return this;
        }

        /**
         * SoFLAN数を設定する。
         *
         * @param soflanCount SoFLAN数
         * @return このビルダー
         */
        public Builder setSoflanCount(int soflanCount) {
            mSoflanCount = soflanCount;
            return this;
        }

        /**
         * STOP数を設定する。
         *
         * @param stopCount STOP数
         * @return このビルダー
         */
        public Builder setStopCount(int stopCount) {
            mStopCount = stopCount;
            return this;
        }

        /**
         * 地雷数を設定する。
         *
         * @param mineCount 地雷数
         * @return このビルダー
         */
        public Builder setMineCount(int mineCount) {
            mMineCount = mineCount;
            return this;
        }

        /**
         * ギミックを設定する。
         *
         * @param gimmick ギミック (表示値)
         * @return このビルダー
         */
        public Builder setGimmick(double gimmick) {
            mGimmick = gimmick;
            return this;
        }

        /**
         * DPかどうかを設定する。
         *
         * @param isDp DPの場合 true (地雷の目盛りがレーン数に合わせて倍になる)
         * @return このビルダー
         */
        public Builder setIsDp(boolean isDp) {
            // The mine bar reaches full height at 16 mines per span in DP and 8 in SP.
            mIsDp = isDp;
            return this;
        }

        /**
         * パラメーターを生成する。
         *
         * @return ギミックグラフパラメーター
         * @throws NumberFormatException 数値でない値がある
         */
        public GimmickGraphParam create() {
            var param = new GimmickGraphParam();
            param.mDrawableGraph = mDrawableGraph;
            // All three lists are parsed here, so a malformed entry in any of them fails the whole
            // create().
            param.mBpms = parsePairs(mBpms);
            param.mStops = parsePairs(mStops);
            param.mMines = parsePairs(mMines);
            param.mTime = mTime;
            param.mInitialBpm = mInitialBpm;
            param.mSpanLength = mSpanLength;
            param.mSoflanCount = mSoflanCount;
            param.mStopCount = mStopCount;
            param.mMineCount = mMineCount;
            param.mGimmick = mGimmick;
            param.mIsDp = mIsDp;
            return param;
        }

        /**
         * 「時間:値」のカンマ区切りを [時間, 値] の配列にする。
         *
         * @param csv 文字列 (数値は Double.parseDouble の書式)
         * @return [時間, 値] の配列
         */
        private static double[][] parsePairs(String csv) {
            // An empty string gives a zero-length array. "1.5:180,3:90" gives {{1.5, 180}, {3,
            // 90}}. An empty item throws NumberFormatException. An item without ":" fails on the
            // missing second field. Fields after the second are ignored. Order is kept as given,
            // so time order has to come from the input.
            return csv.isEmpty() ? new double[0][] : Arrays.stream(csv.split(","))
                    .map(e -> e.split(":"))
                    .map(e -> new double[] { Double.parseDouble(e[0]), Double.parseDouble(e[1]) })
                    .toArray(double[][]::new);
        }
    }

    /**
     * グラフ描画可否を取得する。
     *
     * @return グラフを描画する場合 true
     */
    public final boolean isDrawableGraph() {
        return mDrawableGraph;
    }

    /**
     * BPM変化を取得する。
     *
     * @return [時間(秒), BPM] の時間順の配列 (コピー)
     */
    public final double[][] getBpms() {
        // A deep copy: the caller may change the result without affecting this parameter.
        return copy(mBpms);
    }

    /**
     * STOPを取得する。
     *
     * @return [時間(秒), 停止時間(秒)] の時間順の配列 (コピー)
     */
    public final double[][] getStops() {
        return copy(mStops);
    }

    /**
     * スパンごとの地雷数を取得する。
     *
     * @return [開始時間(秒), 地雷数] のスパン順の配列 (コピー)
     */
    public final double[][] getMines() {
        return copy(mMines);
    }

    /**
     * 演奏時間を取得する。
     *
     * @return 演奏時間 [秒]
     */
    public final double getTime() {
        return mTime;
    }

    /**
     * 初期BPMを取得する。
     *
     * @return 初期BPM
     */
    public final double getInitialBpm() {
        return mInitialBpm;
    }

    /**
     * スパン長を取得する。
     *
     * @return スパン長 [秒]
     */
    public final double getSpanLength() {
        return mSpanLength;
    }

    /**
     * SoFLAN数を取得する。
     *
     * @return SoFLAN数
     */
    public final int getSoflanCount() {
        return mSoflanCount;
    }

    /**
     * STOP数を取得する。
     *
     * @return STOP数
     */
    public final int getStopCount() {
        return mStopCount;
    }

    /**
     * 地雷数を取得する。
     *
     * @return 地雷数
     */
    public final int getMineCount() {
        return mMineCount;
    }

    /**
     * ギミックを取得する。
     *
     * @return ギミック (表示値)
     */
    public final double getGimmick() {
        return mGimmick;
    }

    /**
     * DPかどうかを取得する。
     *
     * @return DPの場合 true
     */
    public final boolean isDp() {
        return mIsDp;
    }

    /**
     * [時間, 値] の配列をコピーする。
     *
     * @param pairs 配列
     * @return コピー
     */
    private static double[][] copy(double[][] pairs) {
        // Each pair is cloned as well. Copying only the outer array would still share the rows.
        return Arrays.stream(pairs).map(double[]::clone).toArray(double[][]::new);
    }
}
