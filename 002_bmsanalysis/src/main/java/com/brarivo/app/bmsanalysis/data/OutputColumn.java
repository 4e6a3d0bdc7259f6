package com.brarivo.app.bmsanalysis.data;

/**
 * 出力項目のうち、解析処理の内容を左右するもの。
 * <p>各項目は、解析時に何を収集・計算する必要があるかを表す。</p>
 */
public enum OutputColumn {
    /** 映像の種類。#BMPxx を収集する。 */
    VISUAL_PRESENTATION,
    /** #WAVxx の数。#WAVxx を収集する。 */
    WAV_COUNT,
    /** ライブラリのハッシュ値 (解析したBMSの内容から計算)。 */
    DATA_HASH,
    /** ファイルのMD5。 */
    MD5,
    /** ファイルのSHA-1。 */
    SHA1,
    /** ファイルのSHA-256。 */
    SHA256,
    /** 譜面傾向 COMPLEX の値。 */
    COMPLEX,
    /** 譜面傾向 POWER の値。 */
    POWER,
    /** 譜面傾向 RHYTHM の値。 */
    RHYTHM,
    /** 譜面傾向 SCRATCH の値。 */
    SCRATCH,
    /** 譜面傾向 HOLDING の値。 */
    HOLDING,
    /** 譜面傾向 GIMMICK の値。 */
    GIMMICK;

    /** @return #WAVxx の収集が必要なら true */
    public boolean isCollectWav() { return this == WAV_COUNT; }
    /** @return #BMPxx の収集が必要なら true */
    public boolean isCollectBmp() { return this == VISUAL_PRESENTATION; }
    /** @return COMPLEX の計算が必要なら true */
    public boolean isComputeComplex() { return this == COMPLEX; }
    /** @return POWER の計算が必要なら true */
    public boolean isComputePower() { return this == POWER; }
    /** @return RHYTHM の計算が必要なら true */
    public boolean isComputeRhythm() { return this == RHYTHM; }
    /** @return SCRATCH の計算が必要なら true */
    public boolean isComputeScratch() { return this == SCRATCH; }
    /** @return HOLDING の計算が必要なら true */
    public boolean isComputeHolding() { return this == HOLDING; }
    /** @return GIMMICK の計算が必要なら true */
    public boolean isComputeGimmick() { return this == GIMMICK; }
    /** @return ライブラリのハッシュ値が必要なら true */
    public boolean isLibraryHashNecessary() { return this == DATA_HASH; }
    /** @return MD5 が必要なら true */
    public boolean isMd5Necessary() { return this == MD5; }
    /** @return SHA-1 が必要なら true */
    public boolean isSha1Necessary() { return this == SHA1; }
    /** @return SHA-256 が必要なら true */
    public boolean isSha256Necessary() { return this == SHA256; }
}
