/*
 * Stores one parsed BMS file: single, multiple-valued and indexed meta values, measure lengths and
 * notes. The loader fills it through package-private putters and then freezes it with seal. While
 * loading, note data sits in per-measure, per-channel lines keyed by fractional position. seal
 * flattens these into BmsNote records sorted by measure, position, channel and line, and from then
 * on every putter throws. The public readers, the BPM range and the content hash read the sealed
 * state, so before seal getNotes is empty.
 */
package com.brarivo.lib.bms;

import com.brarivo.lib.util.Assertion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * 1つのBMSファイルを解析した結果(メタ情報とタイムライン)です。
 * <p>ローダーが構築し、読み込み完了後は変更されません。</p>
 */
public class BmsContent {
    /** ノートの並び順 (小節, 位置, チャンネル, 行) */
    private static final Comparator<BmsNote> NOTE_ORDER = Comparator.comparingInt(BmsNote::measure)
            .thenComparingDouble(BmsNote::position)
            .thenComparingInt(BmsNote::channel)
            .thenComparingInt(BmsNote::line);

    /** BMS仕様 */
    private final BmsSpec mSpec;
    /** 単体メタ情報 */
    private final Map<BmsMeta, Object> mSingles = new HashMap<>();
    /** 複数値メタ情報 */
    private final Map<BmsMeta, List<Object>> mMultiples = new HashMap<>();
    /** 索引付きメタ情報 */
    private final Map<BmsMeta, TreeMap<Integer, Object>> mIndexed = new HashMap<>();
    /** 小節長 */
    private final TreeMap<Integer, Double> mLengths = new TreeMap<>();
    /** 読み込み中のノート (小節 → チャンネル → 行 → 位置と値) */
    private final Map<Integer, Map<Integer, List<TreeMap<Double, Integer>>>> mLines = new HashMap<>();
    /** ノート */
    private final List<BmsNote> mNotes = new ArrayList<>();
    /** 小節数 */
    private int mMeasureCount = 0;
    /** 読み込み完了済みか */
    private boolean mSealed = false;

    /**
     * 空のコンテンツを生成します。
     * @param spec BMS仕様
     */
    public BmsContent(BmsSpec spec) {
        Assertion.assertArgNotNull(spec, "spec");
        mSpec = spec;
    }

    /**
     * 単体メタ情報の値を取得します。
     * @param <T> 値の型
     * @param meta メタ情報
     * @return 値、未定義の場合は仕様の既定値
     */
    @SuppressWarnings("unchecked")
    public <T> T getMeta(BmsMeta meta) {
        // An absent meta yields the spec's default. The unchecked cast means a wrong T surfaces as
        // a ClassCastException at the caller's assignment, not here.
        return (T) mSingles.getOrDefault(meta, meta.getDefaultValue());
    }

    /**
     * メタ情報が定義されているかを取得します。
     * @param meta メタ情報
     * @return 1つ以上の値が定義されている場合true
     */
    public boolean containsMeta(BmsMeta meta) {
        return mSingles.containsKey(meta) || mMultiples.containsKey(meta) || mIndexed.containsKey(meta);
    }

    /**
     * 複数値メタ情報の値を出現順に取得します。
     * @param <T> 値の型
     * @param meta メタ情報
     * @return 値のリスト (未定義の場合は空)
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getMultipleMetas(BmsMeta meta) {
        return Collections.unmodifiableList((List<T>) mMultiples.getOrDefault(meta, List.of()));
    }

    /**
     * 索引付きメタ情報の値をインデックス順に取得します。
     * @param <T> 値の型
     * @param meta メタ情報
     * @return インデックスと値のマップ (未定義の場合は空)
     */
    @SuppressWarnings("unchecked")
    public <T> Map<Integer, T> getIndexedMetas(BmsMeta meta) {
        var map = mIndexed.get(meta);
        // The stored map is a TreeMap, so entries iterate in ascending index order.
        return Objects.isNull(map) ? Map.of() : Collections.unmodifiableMap((Map<Integer, T>) map);
    }

    /**
     * 索引付きメタ情報の値を取得します。
     * @param <T> 値の型
     * @param meta メタ情報
     * @param index インデックス
     * @return 値、未定義の場合null
     */
    @SuppressWarnings("unchecked")
    public <T> T getIndexedMeta(BmsMeta meta, int index) {
        var map = mIndexed.get(meta);
        // Returns null both when the meta has no entries at all and when only this index is
        // missing.
        return Objects.isNull(map) ? null : (T) map.get(index);
    }

    /**
     * 小節数を取得します。
     * @return 小節数 (データのある最後の小節番号+1、タイムラインが無い場合0)
     */
    public int getMeasureCount() {
        // Raised by both putMeasureLength and putLine, e.g. data only in measure 5 gives 6.
        return mMeasureCount;
    }

    /**
     * 小節長を取得します。
     * @param measure 小節番号
     * @return 小節長 (4/4拍子を1とする比率、未指定の場合1)
     */
    public double getMeasureLength(int measure) {
        return mLengths.getOrDefault(measure, 1.0);
    }

    /**
     * 全ノートを(小節, 位置, チャンネル, 行)の順に取得します。
     * @return ノートのリスト
     */
    public List<BmsNote> getNotes() {
        return Collections.unmodifiableList(mNotes);
    }

    /**
     * 最小BPMを取得します。
     * @return 初期BPMとBPM変更の中での最小値
     */
    public double getMinBpm() {
        // The stream always holds at least the initial BPM, so the result comes from the values
        // gathered by bpms().
        return bpms().min().orElse(0.0);
    }

    /**
     * 最大BPMを取得します。
     * @return 初期BPMとBPM変更の中での最大値
     */
    public double getMaxBpm() {
        return bpms().max().orElse(0.0);
    }

    /**
     * 初期BPMとタイムライン上のBPM変更値を列挙します。
     * @return BPMのストリーム
     */
    private java.util.stream.DoubleStream bpms() {
        var builder = java.util.stream.DoubleStream.builder();
        // Read through getMeta so the spec default applies when the file has no initial BPM. The
        // value must be a Number.
        builder.add(((Number) getMeta(mSpec.getInitialBpmMeta())).doubleValue());
        for (var note : mNotes) {
            var bpm = resolveBpm(note);
            if (Objects.nonNull(bpm)) {
                builder.add(bpm);
            }
        }
        return builder.build();
    }

    /**
     * BPM変更チャンネルのノートからBPM値を解決します。
     * @param note ノート
     * @return BPM値、BPM変更でない、または参照先が未定義の場合null
     */
    public Double resolveBpm(BmsNote note) {
        // Notes on channels unknown to the spec, or not marked as BPM, contribute nothing.
        var channel = mSpec.getChannel(note.channel());
        if (Objects.isNull(channel) || !channel.isBpm()) {
            return null;
        } else if (Objects.isNull(channel.getRef())) {
            // Without a referenced meta, the note value itself is the BPM, e.g. value 180 gives
            // 180.0.
            return (double) note.value();
        } else {
            // With a referenced meta, the note value is an index into it, e.g. value 3 reads entry
            // 3. A missing or non-numeric entry gives null, so bpms skips it.
            Object v = getIndexedMeta(channel.getRef(), note.value());
            return (v instanceof Number n) ? n.doubleValue() : null;
        }
    }

    /**
     * 全内容のハッシュ値を生成します。
     * @return SHA-256 のハッシュ値
     */
    public byte[] generateHash() {
        return generateHash(true, true, true);
    }

    /**
     * 解析した内容からハッシュ値(SHA-256)を生成します。
     * <p>元ファイルのバイト列ではなく解析結果を使うため、文字コードや記述順だけが違うファイルは同じ値になります。</p>
     * @param metas 単体・複数値のメタ情報を含める場合true
     * @param indexedMetas 索引付きのメタ情報(#WAVxx 等)を含める場合true
     * @param timeline タイムライン(小節長とノート)を含める場合true
     * @return ハッシュ値
     */
    public byte[] generateHash(boolean metas, boolean indexedMetas, boolean timeline) {
        // Builds a canonical text of name=value lines in spec meta order, then hashes it, so map
        // iteration order cannot change the result.
        var sb = new StringBuilder();
        for (var meta : mSpec.getMetas()) {
            // Indexed entries are written as name, index, "=", value, in ascending index order.
            if (meta.getUnit() == BmsUnit.INDEXED) {
                if (indexedMetas) {
                    getIndexedMetas(meta).forEach((i, v) -> sb.append(meta.getName()).append(i).append('=').append(v).append('\n'));
                }
            } else if (metas) {
                // Only explicitly set single values are included, not spec defaults, so an omitted
                // meta and one set to its default value hash differently.
                if (mSingles.containsKey(meta)) {
                    sb.append(meta.getName()).append('=').append(mSingles.get(meta)).append('\n');
                }
                getMultipleMetas(meta).forEach(v -> sb.append(meta.getName()).append('=').append(v).append('\n'));
            }
        }
        if (timeline) {
            // Lengths come out in ascending measure order from the TreeMap, and notes in
            // NOTE_ORDER as sorted by seal.
            mLengths.forEach((m, len) -> sb.append(m).append(":len=").append(len).append('\n'));
            for (var n : mNotes) {
                sb.append(n.measure()).append(':').append(n.channel()).append(':').append(n.line()).append(':')
                        .append(n.position()).append('=').append(n.value()).append('\n');
            }
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked so callers need no catch.
            throw new BmsException("SHA-256 is not available");
        }
    }

    // ---- 以下はローダーが読み込み中に使用する ----

    /**
     * 編集可能かを確認します。
     */
    private void checkEditable() {
        if (mSealed) {
            throw new BmsException("Content is already loaded");
        }
    }

    /**
     * 単体メタ情報が定義済みかを取得します。
     * @param meta メタ情報
     * @param index インデックス (索引付きのみ)
     * @return 定義済みの場合true
     */
    boolean isDefined(BmsMeta meta, int index) {
        // For non-indexed metas only the single-value map is consulted and index is ignored.
        return (meta.getUnit() == BmsUnit.INDEXED)
                ? (mIndexed.containsKey(meta) && mIndexed.get(meta).containsKey(index))
                : mSingles.containsKey(meta);
    }

    /**
     * メタ情報の値を設定します。複数値は末尾に追加します。
     * @param meta メタ情報
     * @param index インデックス (索引付きのみ)
     * @param value 値
     */
    void putMeta(BmsMeta meta, int index, Object value) {
        checkEditable();
        switch (meta.getUnit()) {
        // A later single value replaces the earlier one, a multiple value is appended in call
        // order, and an indexed value replaces any entry at the same index.
        case SINGLE -> mSingles.put(meta, value);
        case MULTIPLE -> mMultiples.computeIfAbsent(meta, k -> new ArrayList<>()).add(value);
        case INDEXED -> mIndexed.computeIfAbsent(meta, k -> new TreeMap<>()).put(index, value);
        }
    }

    /**
     * 小節長が定義済みかを取得します。
     * @param measure 小節番号
     * @return 定義済みの場合true
     */
    boolean hasMeasureLength(int measure) {
        return mLengths.containsKey(measure);
    }

    /**
     * 小節長を設定します。
     * @param measure 小節番号
     * @param length 小節長
     */
    void putMeasureLength(int measure, double length) {
        checkEditable();
        mLengths.put(measure, length);
        // Extends the measure count even when a measure has a length but no notes.
        mMeasureCount = Math.max(mMeasureCount, measure + 1);
    }

    /**
     * 指定小節・チャンネルの行数を取得します。
     * @param measure 小節番号
     * @param channel チャンネル番号
     * @return 行数
     */
    int countLines(int measure, int channel) {
        // Map.of() as default lets this query run without creating entries in mLines.
        var lines = mLines.getOrDefault(measure, Map.of()).get(channel);
        return Objects.isNull(lines) ? 0 : lines.size();
    }

    /**
     * 1行分のノートを追加します。同じ位置・チャンネル・行の既存ノートは置き換えます。
     * @param measure 小節番号
     * @param channel チャンネル番号
     * @param line 行番号
     * @param values 行の値 (0は空)
     */
    void putLine(int measure, int channel, int line, int[] values) {
        checkEditable();
        mMeasureCount = Math.max(mMeasureCount, measure + 1);
        var lines = mLines.computeIfAbsent(measure, k -> new HashMap<>()).computeIfAbsent(channel, k -> new ArrayList<>());
        while (lines.size() <= line) {
            lines.add(new TreeMap<>());
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] != 0) {
                // Position is the slot's fraction of the measure, e.g. slot 1 of 4 values is 0.25.
                // Zero slots are skipped. A later line at the same position overwrites, even
                // across lengths: slot 1 of 2 and slot 2 of 4 are both 0.5.
                lines.get(line).put((double) i / values.length, values[i]);
            }
        }
    }

    /**
     * 読み込みを完了し、以後の変更を禁止します。
     */
    void seal() {
        mLines.forEach((m, chs) -> chs.forEach((ch, lines) -> {
            for (int l = 0; l < lines.size(); l++) {
                // The loop counter is copied into a final variable so the lambda can capture it.
                final int line = l;
                lines.get(l).forEach((pos, v) -> mNotes.add(new BmsNote(ch, line, m, pos, v)));
            }
        }));
        // Clearing frees the loading structure, so countLines returns 0 for every measure after
        // seal.
        mLines.clear();
        // Sorting is needed because the HashMap iteration above gives no defined measure or
        // channel order.
        mNotes.sort(NOTE_ORDER);
        mSealed = true;
    }
}
