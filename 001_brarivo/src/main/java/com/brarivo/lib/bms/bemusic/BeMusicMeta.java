/*
 * Defines the BeMusic header entries as shared constants, each built from a name, a unit (single,
 * multiple or indexed), a value type, a default and, for some, a min/max range. The two private
 * helpers build the plain single and indexed shapes, and entries that need a range or a non-single
 * unit call the constructor directly. BPM and EXBPM share the name "#bpm" and differ only in unit,
 * and both use BPM_MIN and BPM_MAX as their range. ALL gathers every entry into one immutable list
 * in declaration order. ALL must stay below the constants, because static fields initialise in
 * textual order and List.of throws NullPointerException on any element that is still null.
 */
package com.brarivo.lib.bms.bemusic;

import com.brarivo.lib.bms.BmsMeta;
import com.brarivo.lib.bms.BmsType;
import com.brarivo.lib.bms.BmsUnit;

import java.util.List;

/**
 * BeMusic(BMS)のメタ情報の定義です。
 */
public final class BeMusicMeta {
    /** BPMの最小値 */
    static final double BPM_MIN = 0.00001;
    /** BPMの最大値 */
    static final double BPM_MAX = 1000000.0;

    /** #GENRE */
    public static final BmsMeta GENRE = single("#genre", BmsType.STRING, "");
    /** #TITLE */
    public static final BmsMeta TITLE = single("#title", BmsType.STRING, "");
    /** #SUBTITLE */
    public static final BmsMeta SUBTITLE = single("#subtitle", BmsType.STRING, "");
    /** #ARTIST */
    public static final BmsMeta ARTIST = single("#artist", BmsType.STRING, "");
    /** #SUBARTIST (複数) */
    public static final BmsMeta SUBARTIST = new BmsMeta("#subartist", BmsUnit.MULTIPLE, BmsType.STRING, "");
    /** #BPM (初期BPM、未指定は130) */
    public static final BmsMeta BPM = new BmsMeta("#bpm", BmsUnit.SINGLE, BmsType.FLOAT, 130.0, BPM_MIN, BPM_MAX);
    /** #PLAYLEVEL (数値以外も許容するため文字列) */
    public static final BmsMeta PLAYLEVEL = single("#playlevel", BmsType.STRING, "");
    /** #DIFFICULTY (0-5) */
    public static final BmsMeta DIFFICULTY = new BmsMeta("#difficulty", BmsUnit.SINGLE, BmsType.INTEGER, 0L, 0, 5);
    /** #RANK (0-4、未指定は2) */
    public static final BmsMeta RANK = new BmsMeta("#rank", BmsUnit.SINGLE, BmsType.INTEGER, 2L, 0, 4);
    /** #DEFEXRANK */
    public static final BmsMeta DEFEXRANK = new BmsMeta("#defexrank", BmsUnit.SINGLE, BmsType.FLOAT, 100.0, 0, Double.MAX_VALUE);
    /** #TOTAL (未指定は160) */
    public static final BmsMeta TOTAL = new BmsMeta("#total", BmsUnit.SINGLE, BmsType.FLOAT, 160.0, 0, Double.MAX_VALUE);
    /** #VOLWAV */
    public static final BmsMeta VOLWAV = new BmsMeta("#volwav", BmsUnit.SINGLE, BmsType.INTEGER, 100L, 0, Double.MAX_VALUE);
    /** #STAGEFILE */
    public static final BmsMeta STAGEFILE = single("#stagefile", BmsType.STRING, "");
    /** #BANNER */
    public static final BmsMeta BANNER = single("#banner", BmsType.STRING, "");
    /** #BACKBMP */
    public static final BmsMeta BACKBMP = single("#backbmp", BmsType.STRING, "");
    /** #PREVIEW */
    public static final BmsMeta PREVIEW = single("#preview", BmsType.STRING, "");
    /** #PLAYER (1-4) */
    public static final BmsMeta PLAYER = new BmsMeta("#player", BmsUnit.SINGLE, BmsType.INTEGER, 1L, 1, 4);
    /** #LNOBJ (複数) */
    public static final BmsMeta LNOBJ = new BmsMeta("#lnobj", BmsUnit.MULTIPLE, BmsType.INDEX, 0L);
    /** #LNTYPE (1-2) */
    public static final BmsMeta LNTYPE = new BmsMeta("#lntype", BmsUnit.SINGLE, BmsType.INTEGER, 1L, 1, 2);
    /** #LNMODE (1:LN, 2:CN, 3:HCN) */
    public static final BmsMeta LNMODE = new BmsMeta("#lnmode", BmsUnit.SINGLE, BmsType.INTEGER, 1L, 1, 3);
    /** #URL */
    public static final BmsMeta URL = single("#url", BmsType.STRING, "");
    /** #EMAIL */
    public static final BmsMeta EMAIL = single("#email", BmsType.STRING, "");
    /** #COMMENT */
    public static final BmsMeta COMMENT = single("#comment", BmsType.STRING, "");
    /** #MAKER */
    public static final BmsMeta MAKER = single("#maker", BmsType.STRING, "");
    /** #BASE (36または62) */
    public static final BmsMeta BASE = new BmsMeta("#base", BmsUnit.SINGLE, BmsType.INTEGER, 36L, 36, 62);
    /** #WAVxx */
    public static final BmsMeta WAV = indexed("#wav", BmsType.STRING);
    /** #BMPxx */
    public static final BmsMeta BMP = indexed("#bmp", BmsType.STRING);
    /** #BPMxx (拡張BPM) */
    public static final BmsMeta EXBPM = new BmsMeta("#bpm", BmsUnit.INDEXED, BmsType.FLOAT, null, BPM_MIN, BPM_MAX);
    /** #STOPxx (1/192小節単位の停止時間) */
    public static final BmsMeta STOP = new BmsMeta("#stop", BmsUnit.INDEXED, BmsType.FLOAT, null, 0, Double.MAX_VALUE);
    /** #SCROLLxx (スクロール速度の倍率) */
    public static final BmsMeta SCROLL = indexed("#scroll", BmsType.FLOAT);
    /** #TEXTxx */
    public static final BmsMeta TEXT = indexed("#text", BmsType.STRING);
    /** #EXRANKxx */
    public static final BmsMeta EXRANK = indexed("#exrank", BmsType.FLOAT);
    /** #RANDOM */
    public static final BmsMeta RANDOM = new BmsMeta("#random", BmsUnit.SINGLE, BmsType.INTEGER, 0L, 1, Double.MAX_VALUE);
    /** #SETRANDOM */
    public static final BmsMeta SETRANDOM = new BmsMeta("#setrandom", BmsUnit.SINGLE, BmsType.INTEGER, 0L, 1, Double.MAX_VALUE);
    /** #IF */
    public static final BmsMeta IF = single("#if", BmsType.INTEGER, 0L);
    /** #ELSEIF */
    public static final BmsMeta ELSEIF = single("#elseif", BmsType.INTEGER, 0L);
    /** #ELSE */
    public static final BmsMeta ELSE = single("#else", BmsType.NONE, null);
    /** #ENDIF */
    public static final BmsMeta ENDIF = single("#endif", BmsType.NONE, null);
    /** #ENDRANDOM */
    public static final BmsMeta ENDRANDOM = single("#endrandom", BmsType.NONE, null);

    /** 全メタ情報 */
    static final List<BmsMeta> ALL = List.of(GENRE, TITLE, SUBTITLE, ARTIST, SUBARTIST, BPM, PLAYLEVEL, DIFFICULTY,
            RANK, DEFEXRANK, TOTAL, VOLWAV, STAGEFILE, BANNER, BACKBMP, PREVIEW, PLAYER, LNOBJ, LNTYPE, LNMODE, URL,
            EMAIL, COMMENT, MAKER, BASE, WAV, BMP, EXBPM, STOP, SCROLL, TEXT, EXRANK, RANDOM, SETRANDOM, IF, ELSEIF,
            ELSE, ENDIF, ENDRANDOM);

    /**
     * The private constructor blocks instances, so the class is only a holder of static
     * definitions.
     */
    private BeMusicMeta() {
    }

    /**
     * Builds a SINGLE-unit entry with no min/max arguments, which is why entries that need a
     * range, such as RANK or PLAYER, call the six-argument constructor instead.
     */
    private static BmsMeta single(String name, BmsType type, Object defaultValue) {
        // The IF and ELSEIF entries pass an INTEGER default of 0L here, while ELSE, ENDIF and
        // ENDRANDOM pass NONE with a null default, because they carry no value.
        return new BmsMeta(name, BmsUnit.SINGLE, type, defaultValue);
    }

    /**
     * Builds an INDEXED entry with a null default, used for WAV, BMP, SCROLL, TEXT and EXRANK;
     * EXBPM and STOP are also indexed with a null default but are built directly to add their
     * ranges.
     */
    private static BmsMeta indexed(String name, BmsType type) {
        return new BmsMeta(name, BmsUnit.INDEXED, type, null);
    }
}
