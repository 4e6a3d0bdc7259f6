package com.brarivo.app.jbmplay.util;

import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 値に関するユーティリティ。
 *
 */
public class ValueUtil
{
    /**
     * この文字が数字[0-9]か。
     *
     * @param c キャラクタ
     * @return true...数字, false...数字以外
     */
    public static boolean isDigit(char c)
    {
        return (c >= '0' && c <= '9');
    }

    /**
     * double の表記文字列を得る。
     * @param val 値
     * @return 表記文字列
     */
    public static String decimalString(double val)
    {
        return decimalString(val, MAX_FRACTION_DIGITS);
    }

    /**
     * double の表記文字列を得る。
     * @param val 値
     * @param maxFractionDigits 小数点以下桁数
     * @return 表記文字列
     */
    public static String decimalString(double val, int maxFractionDigits)
    {
        // Locale.US fixes '.' as the decimal point and ',' as the grouping separator, whatever the
        // default locale is.
        var fmt = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
        fmt.setMinimumIntegerDigits(MIN_INTEGER_DIGITS);
        fmt.setMaximumFractionDigits(maxFractionDigits);
        return fmt.format(val);
    }

    /**
     * 時間の単位をナノ秒から秒に変換する。
     * @param nanos ナノ秒単位の時間
     * @return 秒単位の時間
     */
    public static double nanosToSec(long nanos)
    {
        // For example, 1,500,000,000 ns gives 1.5 s.
        return nanos / 1e9;
    }

    /**
     * 単位 M Bytes の値を Bytes に直す。
     * @param mbytes MBytes の値
     * @return Bytes の値
     */
    public static long megaBytesToBytes(long mbytes)
    {
        // There is no overflow check; values above about 8 TiB (2^43 MiB) wrap around.
        return mbytes * (1024L * 1024L);
    }

    /**
     * 単位 Bytes の値を Kilo Bytes に直す。
     * @param bytes Bytes の値
     * @return KBytes の値
     */
    public static long bytesToKiloBytes(long bytes)
    {
        // Integer division truncates toward zero, so 1,023 bytes gives 0.
        return bytes / (1024L);
    }

    /**
     * ファイル拡張子を得る。
     *
     * @param path ファイルパス
     * @return ファイル拡張子
     */
    public static String getFileExtension(Path path)
    {
        return getFileExtension(path.toString());
    }

    /**
     * ファイル拡張子を得る。
     *
     * @param fileName ファイル名
     * @return ファイル拡張子
     */
    public static String getFileExtension(String fileName)
    {
        int dotPos = fileName.lastIndexOf('.');
        // The result is lowercased, so the isXxxFileExtension checks compare against lowercase
        // literals only.
        String extension = (dotPos == -1) ? "" : fileName.substring(dotPos + 1).toLowerCase();
        return extension;
    }

    /**
     * bms ファイル拡張子
     * @param ext 拡張子
     * @return bms ファイル拡張子であれば真。
     */
    public static boolean isBmsFileExtension(String ext)
    {
        return ext.equals("bms") || ext.equals("bme") || ext.equals("bml");
    }

    /**
     * アーカイブファイル拡張子
     * @param ext 拡張子
     * @return アーカイブファイル拡張子であれば真。
     */
    public static boolean isArchiveFileExtension(String ext)
    {
        return ext.equals("zip") || ext.equals("rar") || ext.equals("7z");
    }

    /**
     * 未サポートのファイル拡張子
     * @param ext 拡張子
     * @return 未サポートのファイル拡張子であれば真。
     */
    public static boolean isUnsupportFileExtension(String ext)
    {
        return ext.equals("pms") || ext.equals("bmson");
    }

    /**
     * 論理座標から実サイズ座標に変換する。
     * @param logical 論理座標の値（0.0 - 1.0）
     * @param realSize 実サイズ
     * @return 実サイズに対する座標値
     */
    public static float realCoord(float logical, float realSize)
    {
        return logical * realSize;
    }

    /**
     * 実サイズ座標から論理座標に変換する。
     * @param real 実サイズに対する座標値
     * @param realSize 実サイズ
     * @return 論理座標の値（0.0 - 1.0）
     */
    public static float logicalCoord(float real, float realSize)
    {
        // A zero size gives 0 instead of Infinity or NaN.
        return (realSize == 0.0f) ? 0.0f : (real / realSize);
    }

    /** 表示する小数点以下の最大桁数。 */
    private static final int MAX_FRACTION_DIGITS = 340;
    /** 表示する整数部の最低桁数。 */
    private static final int MIN_INTEGER_DIGITS = 1;
}
