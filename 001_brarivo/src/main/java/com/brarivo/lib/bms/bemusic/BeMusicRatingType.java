package com.brarivo.lib.bms.bemusic;

import java.util.List;

/**
 * 譜面の傾向を表すレーティングの種別です。
 * <p>値はすべて四捨五入して0-20000に収めた整数(100分の1単位、{@link BeMusicRatings#tendencyAsDouble(int)}で表示値)で、
 * {@link BeMusicStatisticsBuilder}が譜面を1度走査して算出します。以下の式で、Nは総ノート数(譜面のノート数と同じ数え方)、
 * 押下は通常ノートとロングノート開始、位置はノートレイアウト適用後のレーン上の位置(1P側: スクラッチ0、スイッチ1-7 /
 * 2P側: スイッチ1-7、スクラッチ8)、手は1P側が左(スクラッチ, 1-3)と右(4-7)、2P側が左(1-4)と右(5-7, スクラッチ)です。
 * 位置と手を使うCOMPLEXとHOLDINGはノートレイアウトで変わります。
 * インデックスは1-6で、0は傾向でない種別のために空けてあります。</p>
 */
public enum BeMusicRatingType {
    /**
     * 複雑さ: 2500 × (同じ側の直前の和音と異なる和音の、中心位置の移動 + 和音の幅 + 押下数の変化) の和 / 和音の数。
     * <p>和音は楽曲位置1つの片側の押下の組です。同じ和音の繰り返しは0です。</p>
     */
    COMPLEX(1),
    /** パワー: 400 × 最大密度 (最もノートの多いスパンのノート数 / スパン長、50 notes/sで上限)。 */
    POWER(2),
    /** リズム: 10000 × 押下のある楽曲位置の連続する2つの間隔の比について min(2, |log2(間隔 / 直前の間隔)|) の平均。 */
    RHYTHM(3),
    /** スクラッチ: 10000 × スクラッチのノート数 / N + 1000 × スクラッチの最大密度 (notes/s)。 */
    SCRATCH(4),
    /**
     * 保持率: 10000 × (ロングノート開始の数 + ロングノートを押し続けている間の押下の数) / 押下の数。
     * <p>押し続けている手と同じ手の押下は2と数えます。</p>
     */
    HOLDING(5),
    /** ギミック: 20000 × E / (E + 50)。E = BPM変化数 + スクロール速度変化数 + 停止数 + 地雷数 / 4。 */
    GIMMICK(6);

    /** 傾向を表すレーティング種別 */
    private static final List<BeMusicRatingType> TENDENCIES = List.of(values());

    /** インデックス */
    private final int mIndex;

    private BeMusicRatingType(int index) {
        mIndex = index;
    }

    /**
     * インデックスを取得します。
     * @return 1-6 (種別ごとに異なる)
     */
    public int getIndex() {
        // Indexes start at 1 because 0 stays free for types that are not tendencies.
        return mIndex;
    }

    /**
     * 傾向を表すレーティング種別の一覧を取得します。
     * @return 全6種別の変更不可リスト (COMPLEX, POWER, RHYTHM, SCRATCH, HOLDING, GIMMICK の順)
     */
    public static List<BeMusicRatingType> tendencies() {
        // The same unmodifiable instance is returned every time. Its order follows declaration,
        // which matches index order 1-6.
        return TENDENCIES;
    }
}
