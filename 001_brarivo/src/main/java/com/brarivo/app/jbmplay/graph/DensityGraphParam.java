package com.brarivo.app.jbmplay.graph;

import java.util.Arrays;

/**
 * ノート密度グラフを作成するための各種パラメーターを保持するクラス。
 */
public class DensityGraphParam {
    /** スパンごとのノート数 */
    private int[] mNotes;
    /** スパン長 [秒] */
    private double mSpanLength;
    /** 演奏時間 [秒] */
    private double mTime;
    /** 平均密度 [notes/s] */
    private double mAverage;
    /** 最大密度 [notes/s] */
    private double mPeak;
    /** パワー (表示値) */
    private double mPower;

    /**
     * ノート密度グラフパラメーターのビルダー。
     */
    public static class Builder {
        /** スパンごとのノート数 (カンマ区切り) */
        private String mNotes = "";
        /** スパン長 [秒] */
        private double mSpanLength = 0.7;
        /** 演奏時間 [秒] */
        private double mTime;
        /** 平均密度 [notes/s] */
        private double mAverage;
        /** 最大密度 [notes/s] */
        private double mPeak;
        /** パワー (表示値) */
        private double mPower;

        /**
         * スパンごとのノート数を設定する。
         *
         * @param notes スパン順のノート数をカンマで区切った文字列、空文字列はデータなし
         * @return このビルダー
         */
        public Builder setNotes(String notes) {
            // This must not be null, because create() calls isEmpty() on it. It is only parsed in
            // create(), so the setter accepts any text.
            mNotes = notes;
            return this;
        }

        /**
         * スパン長を設定する。
         *
         * @param spanLength スパン長 [秒]
         * @return このビルダー
         */
        public Builder setSpanLength(double spanLength) {
            // The creator divides note counts by this and starts a span every half of it, so it
            // should be positive.
            mSpanLength = spanLength;
            return this;
        }

        /**
         * 演奏時間を設定する。
         *
         * @param time 演奏時間 [秒]
         * @return このビルダー
         */
        public Builder setTime(double time) {
            // With 0 the creator draws only the frame, units and values.
            mTime = time;
            return this;
        }

        /**
         * 平均密度を設定する。
         *
         * @param average 平均密度 [notes/s]
         * @return このビルダー
         */
        public Builder setAverage(double average) {
            mAverage = average;
            return this;
        }

        /**
         * 最大密度を設定する。
         *
         * @param peak 最大密度 [notes/s]
         * @return このビルダー
         */
        public Builder setPeak(double peak) {
            // This sets the vertical scale of the graph, not just the displayed PEAK value.
            mPeak = peak;
            return this;
        }

        /**
         * パワーを設定する。
         *
         * @param power パワー (表示値)
         * @return このビルダー
         */
        public Builder setPower(double power) {
            mPower = power;
            return this;
        }

        /**
         * パラメーターを生成する。
         *
         * @return ノート密度グラフパラメーター
         * @throws NumberFormatException ノート数が整数でない
         */
        public DensityGraphParam create() {
            var param = new DensityGraphParam();
            // An empty string gives no spans. Otherwise each comma-separated item goes through
            // Integer.parseInt: "3,5,0" gives [3, 5, 0]. An empty or spaced item such as "3,,5" or
            // "3, 5" throws NumberFormatException. Trailing commas are dropped by split.
            param.mNotes = mNotes.isEmpty() ? new int[0] : Arrays.stream(mNotes.split(",")).mapToInt(Integer::parseInt).toArray();
            param.mSpanLength = mSpanLength;
            param.mTime = mTime;
            param.mAverage = mAverage;
            param.mPeak = mPeak;
            param.mPower = mPower;
            return param;
        }
    }

    /**
     * スパンごとのノート数を取得する。
     *
     * @return スパン順のノート数 (コピー)
     */
    public final int[] getNotes() {
        // The array is cloned, so changes by the caller never reach this parameter.
        return mNotes.clone();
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
     * 演奏時間を取得する。
     *
     * @return 演奏時間 [秒]
     */
    public final double getTime() {
        return mTime;
    }

    /**
     * 平均密度を取得する。
     *
     * @return 平均密度 [notes/s]
     */
    public final double getAverage() {
        return mAverage;
    }

    /**
     * 最大密度を取得する。
     *
     * @return 最大密度 [notes/s]
     */
    public final double getPeak() {
        return mPeak;
    }

    /**
     * パワーを取得する。
     *
     * @return パワー (表示値)
     */
    public final double getPower() {
        return mPower;
    }
}
