package com.brarivo.lib.bms.bemusic;

/**
 * レーティング値の変換を提供します。
 */
public final class BeMusicRatings {
    private BeMusicRatings() {
    }

    /**
     * 傾向レーティングの値を表示用の値に変換します。
     * @param rating レーティング値 (100分の1単位、0-20000)
     * @return rating / 100 (例: 12345は123.45)
     */
    public static double tendencyAsDouble(int rating) {
        // Dividing by 100.0 keeps the fraction: 12345 gives 123.45, not 123.
        return rating / 100.0;
    }
}
