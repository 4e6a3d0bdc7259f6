/*
 * Holds a snapshot of an audio device's counters as public mutable fields for a device to fill.
 * toString(delimiter) joins the fifteen values in a fixed order, and header(delimiter) joins the
 * fifteen field names in the same order. Called with the same delimiter, they give a matching
 * header line and data row, e.g. for CSV-style logging. The int fields are widened to long in the
 * value array. The order of the values array and the headers array must be kept in step when a
 * field is added or moved, or columns will be misaligned.
 */
package com.brarivo.app.jbmplay.audio;

import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * 音声デバイスの統計情報クラス。
 */
public class DeviceStatistics {

    //@formatter:off
    /** このデータがスナップショットされた（≒当該処理時点の）Unixタイムスタンプ（ミリ秒）。 */
    public long  snapshotTimeMs;                    // スナップショット時刻
    /**
     * A new instance has every counter at zero until filled, which is why a snapshot can read as
     * all zeros.
     */
    public long  mixingCount;                       // ミキシング実行回数
    public long  mixingAvgTimeNs;                   // ミキシング平均時間（ナノ秒）
    public long  mixingMinTimeNs;                   // ミキシング最小時間（ナノ秒）
    public long  mixingMaxTimeNs;                   // ミキシング最大時間（ナノ秒）
    public long  writeCount;                        // バッファ書き込み回数
    public long  writeAvgTimeNs;                    // バッファ書き込み平均時間（ナノ秒）
    public long  writeMinTimeNs;                    // バッファ書き込み最小時間（ナノ秒）
    public long  writeMaxTimeNs;                    // バッファ書き込み最大時間（ナノ秒）
    /**
     * This and soundCount are int but are written into the long value array, so they print like
     * the others.
     */
    public int   polyphonyMax;                      // ポリフォニー最大数。同時再生の最大数
    public long  publishedPlaybackIdCount;          // 発行された再生IDの数（≒処理の累計数）
    public long  lostPlaybackCountDevice;           // ロスト数。ポリフォニー数超過に起因する再生失敗
    public long  lostPlaybackCountSound;            // ロスト数。（単一音の）同時再生数超過に起因する再生失敗
    public int   soundCount;                        // ロードされているサウンドの数
    public long  soundTotalBytes;                   // ロードされているサウンドの総サイズ（バイト）
    //@formatter:on

    /**
     * カンマ区切りの文字列表現にして返却する。
     * @return カンマ区切り文字列
     */
    @Override
    public String toString() {
        // The comma default matches a header built with header(",").
        return toString(",");
    }

    /**
     * 指定した区切り文字列で表現を返却する。
     * @param delimiter 区切り文字列
     * @return 区切り文字列で連結した文字列表現
     */
    public String toString(String delimiter) {
        //@formatter:off
        var values = new long[] {
                snapshotTimeMs,
                mixingCount,
                mixingAvgTimeNs,
                mixingMinTimeNs,
                mixingMaxTimeNs,
                writeCount,
                writeAvgTimeNs,
                writeMinTimeNs,
                writeMaxTimeNs,
                polyphonyMax,
                publishedPlaybackIdCount,
                lostPlaybackCountDevice,
                lostPlaybackCountSound,
                soundCount,
                soundTotalBytes,
                };
        //@formatter:on
        return LongStream.of(values).mapToObj(Long::toString).collect(Collectors.joining(delimiter));
    }

    /**
     * 統計情報ヘッダを文字列表現にして返却する。
     * @param delimiter <em>toString(String)</em> と同じ区切り文字列
     * @return ヘッダの文字列表現
     */
    public static String header(String delimiter) {
        //@formatter:off
        var headers = new String[] {
                "snapshotTimeMs",
                "mixingCount",
                "mixingAvgTimeNs",
                "mixingMinTimeNs",
                "mixingMaxTimeNs",
                "writeCount",
                "writeAvgTimeNs",
                "writeMinTimeNs",
                "writeMaxTimeNs",
                "polyphonyMax",
                "publishedPlaybackIdCount",
                "lostPlaybackCountDevice",
                "lostPlaybackCountSound",
                "soundCount",
                "soundTotalBytes",
                };
        //@formatter:on
        return Stream.of(headers).collect(Collectors.joining(delimiter));
    }
}
