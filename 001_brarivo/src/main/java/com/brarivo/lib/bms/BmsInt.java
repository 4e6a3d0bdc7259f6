package com.brarivo.lib.bms;

import com.brarivo.lib.util.Assertion;

/**
 * BMSで使われる2文字のインデックス値(16進数, 36進数, 62進数)の変換を行います。
 * <p>16進数と36進数は大文字小文字を区別せず、62進数は 0-9, A-Z, a-z の順に区別します。</p>
 */
public final class BmsInt {
    /** 数字の並び */
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /** ボックス化したインデックス値のキャッシュ (62進数2文字の全範囲) */
    private static final Integer[] BOXES = new Integer[62 * 62];
    /** 16進数 */
    private static final BmsInt BASE16 = new BmsInt(16);
    /** 36進数 */
    private static final BmsInt BASE36 = new BmsInt(36);
    /** 62進数 */
    private static final BmsInt BASE62 = new BmsInt(62);

    static {
        // The cache is filled once when the class loads and is never changed after that.
        for (int i = 0; i < BOXES.length; i++) {
            BOXES[i] = Integer.valueOf(i);
        }
    }

    /** 基数 */
    private final int mBase;

    private BmsInt(int base) {
        mBase = base;
    }

    /**
     * 基数に応じた変換オブジェクトを取得します。
     * @param base 基数 (16, 36, 62)
     * @return 変換オブジェクト
     * @throws IllegalArgumentException 基数が16, 36, 62以外
     */
    public static BmsInt of(int base) {
        return switch (base) {
        case 16 -> BASE16;
        case 36 -> BASE36;
        case 62 -> BASE62;
        default -> throw new IllegalArgumentException("base: " + base);
        };
    }

    /**
     * 値をこの基数の2文字に変換します。
     * @param value 値 (0 から 基数の2乗-1)
     * @return 2文字の文字列
     * @throws IllegalArgumentException 値が範囲外
     */
    public String tos(int value) {
        Assertion.assertArgRange(value, 0, mBase * mBase - 1, "value");
        // For example, in base 36, 71 gives "1Z" and 1295 gives "ZZ".
        return new String(new char[] { DIGITS.charAt(value / mBase), DIGITS.charAt(value % mBase) });
    }

    /**
     * 2文字をこの基数の値に変換します。
     * @param s 文字列
     * @param offset 変換開始位置
     * @return 値、この基数の2文字でない場合は-1
     */
    public int toi(CharSequence s, int offset) {
        // If there are fewer than two characters from the offset, the result is -1.
        if (offset + 2 > s.length()) {
            return -1;
        }
        int hi = digit(s.charAt(offset));
        int lo = digit(s.charAt(offset + 1));
        // For example, in base 36, "1Z" gives 1 × 36 + 35 = 71.
        return ((hi < 0) || (lo < 0)) ? -1 : hi * mBase + lo;
    }

    /**
     * 1文字をこの基数の数字に変換します。
     * @param c 文字
     * @return 数字の値、この基数の数字でない場合は-1
     */
    private int digit(char c) {
        int d;
        if (c >= '0' && c <= '9') {
            d = c - '0';
        } else if (c >= 'A' && c <= 'Z') {
            d = c - 'A' + 10;
        } else if (c >= 'a' && c <= 'z') {
            // Only base 62 gives lowercase its own values, starting at 36. In base 16 and 36,
            // lowercase equals uppercase. For example, 'f' is 15 in base 16 and 41 in base 62.
            d = c - 'a' + ((mBase == 62) ? 36 : 10);
        } else {
            return -1;
        }
        // Digits at or above the base are rejected. For example, 'G' is -1 in base 16.
        return (d < mBase) ? d : -1;
    }

    /**
     * 値を36進数の2文字に変換します。
     * @param value 値 (0-1295)
     * @return 2文字の文字列 (1は"01")
     */
    public static String to36s(int value) {
        return BASE36.tos(value);
    }

    /**
     * 値をボックス化します。インデックス値の範囲はキャッシュを返します。
     * @param value 値
     * @return {@link Integer#valueOf(int)}と等価な値
     */
    public static Integer box(int value) {
        // Values outside the cache fall back to Integer.valueOf, so the result is always equal to
        // it.
        return ((value >= 0) && (value < BOXES.length)) ? BOXES[value] : Integer.valueOf(value);
    }
}
