/*
 * Checks one or two pattern strings and turns them into a table from lane-side devices to
 * chart-side devices. The constructor first fills the table with an identity mapping, then applies
 * each lane's pattern with one shared used-flag array, so no chart switch can be placed twice
 * across both lanes. get is a single array lookup into that table. generateAllPatterns lists every
 * seven-switch ordering for one lane by recursive permutation.
 */
package com.brarivo.lib.bms.bemusic;

import com.brarivo.lib.util.Assertion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * レーン上のスイッチに、譜面のどのスイッチのノートを表示するかを表す不変のノートレイアウトです。
 * <p>パターンのi文字目がレーンのスイッチi+1に表示する譜面のスイッチで、'1'-'7'は1P側、'A'-'G'は2P側です。
 * 8文字目を付ける場合は'S'(そのレーンのスクラッチ)のみで、スクラッチは常にそのままです。</p>
 */
public final class BeMusicNoteLayout {
    /** ダブルプレイの正規レイアウト */
    public static final BeMusicNoteLayout DP_REGULAR = new BeMusicNoteLayout("1234567", "ABCDEFG");

    /** 1P側のパターン */
    private final String mPrimary;
    /** 2P側のパターン */
    private final String mSecondary;
    /** デバイスの対応 (インデックスはレーン側デバイス) */
    private final BeMusicDevice[] mMap = new BeMusicDevice[BeMusicDevice.COUNT];

    /**
     * シングルプレイのノートレイアウトを生成します。
     * @param primary 1P側のパターン
     * @throws IllegalArgumentException パターンが不正
     */
    public BeMusicNoteLayout(String primary) {
        this(primary, null);
    }

    /**
     * ノートレイアウトを生成します。
     * @param primary 1P側のパターン
     * @param secondary 2P側のパターン、シングルプレイの場合null
     * @throws IllegalArgumentException パターンが不正 (長さ、文字、重複)
     */
    public BeMusicNoteLayout(String primary, String secondary) {
        Assertion.assertArgNotNull(primary, "primary");
        // The identity fill covers scratches, which apply never touches, and, in single play, the
        // whole secondary lane.
        for (int i = 0; i < BeMusicDevice.COUNT; i++) {
            mMap[i] = BeMusicDevice.fromIndex(i);
        }
        // One array spans both lanes, so "1234567" with "1BCDEFG" fails on '1' as a duplicate.
        var used = new boolean[BeMusicDevice.COUNT];
        // With no secondary pattern, primaryOnly is true, so any 'A'-'G' character is rejected.
        apply(BeMusicLane.PRIMARY, primary, Objects.isNull(secondary), used);
        if (Objects.nonNull(secondary)) {
            apply(BeMusicLane.SECONDARY, secondary, false, used);
        }
        // The patterns are only stored after both have passed apply, because any failure throws
        // out of the constructor first.
        mPrimary = primary;
        mSecondary = secondary;
    }

    /**
     * 1レーン分のパターンを検査して対応表に反映します。
     * @param lane レーン
     * @param pattern パターン
     * @param primaryOnly 1P側の文字のみ許可する場合true
     * @param used 使用済みの譜面側デバイス
     */
    private void apply(BeMusicLane lane, String pattern, boolean primaryOnly, boolean[] used) {
        int len = pattern.length();
        // Accepts length 7, or length 8 ending in 'S', as in "7654321S"; the eighth character has
        // no other effect.
        if ((len != 7) && !((len == 8) && (pattern.charAt(7) == 'S'))) {
            throw new IllegalArgumentException("Invalid pattern: " + pattern);
        }
        for (int i = 0; i < 7; i++) {
            char c = pattern.charAt(i);
            BeMusicDevice dev;
            if ((c >= '1') && (c <= '7')) {
                // '3' - '0' gives switch 3 on the primary side.
                dev = BeMusicDevice.of(BeMusicLane.PRIMARY, c - '0');
            } else if ((c >= 'A') && (c <= 'G') && !primaryOnly) {
                // 'C' - 'A' + 1 gives switch 3 on the secondary side.
                dev = BeMusicDevice.of(BeMusicLane.SECONDARY, c - 'A' + 1);
            } else {
                throw new IllegalArgumentException("Invalid pattern: " + pattern);
            }
            if (used[dev.getIndex()]) {
                throw new IllegalArgumentException("Duplicate switch in pattern: " + pattern);
            }
            used[dev.getIndex()] = true;
            // Lane switch i+1 shows dev; for the primary pattern "7654321", i = 0 makes lane
            // switch 1 show chart switch 7.
            mMap[BeMusicDevice.of(lane, i + 1).getIndex()] = dev;
        }
    }

    /**
     * レーン側のデバイスに表示する譜面側のデバイスを取得します。
     * @param device レーン側のデバイス
     * @return 譜面側のデバイス
     */
    public BeMusicDevice get(BeMusicDevice device) {
        return mMap[device.getIndex()];
    }

    /**
     * 1P側のパターンを取得します。
     * @return 1P側のパターン
     */
    public String getPrimaryPattern() {
        return mPrimary;
    }

    /**
     * 2P側のパターンを取得します。
     * @return 2P側のパターン、シングルプレイの場合null
     */
    public String getSecondaryPattern() {
        return mSecondary;
    }

    /**
     * レーンの全パターン(7! = 5040通り)を辞書順に生成します。
     * @param lane レーン (PRIMARYは'1'-'7'、SECONDARYは'A'-'G')
     * @return パターンのリスト
     */
    public static List<String> generateAllPatterns(BeMusicLane lane) {
        // The capacity of 5040 is 7!, the exact number of results.
        var out = new ArrayList<String>(5040);
        permute((lane == BeMusicLane.PRIMARY) ? "1234567" : "ABCDEFG", "", out);
        return out;
    }

    private static void permute(String rest, String prefix, List<String> out) {
        // When rest is empty the loop below runs zero times, so the recursion ends here. Picking
        // characters left to right from a sorted rest gives dictionary order; for example, "12"
        // yields "12" and then "21".
        if (rest.isEmpty()) {
            out.add(prefix);
        }
        for (int i = 0; i < rest.length(); i++) {
            permute(rest.substring(0, i) + rest.substring(i + 1), prefix + rest.charAt(i), out);
        }
    }

    @Override
    public String toString() {
        // Gives "1234567/ABCDEFG" for DP_REGULAR, or the primary pattern alone in single play.
        return Objects.isNull(mSecondary) ? mPrimary : (mPrimary + "/" + mSecondary);
    }
}
