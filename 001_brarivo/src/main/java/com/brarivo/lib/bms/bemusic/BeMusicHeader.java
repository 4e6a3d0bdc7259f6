package com.brarivo.lib.bms.bemusic;

import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.BmsNote;

import java.util.Map;
import java.util.function.Supplier;

/**
 * BMSコンテンツから取り出した楽曲のヘッダ情報です。文字列は未定義の場合空文字列になります。
 * <p>フラグは 1: #WAV を収集、2: #BMP を収集 です。生成器を使う生成では両方を収集します。</p>
 */
public class BeMusicHeader {
    /** フラグ: #WAV を収集 */
    private static final int FLAG_WAV = 1;
    /** フラグ: #BMP を収集 */
    private static final int FLAG_BMP = 2;

    /** #BASE */
    private int mBase = 36;
    /** #GENRE */
    private String mGenre = "";
    /** #TITLE */
    private String mTitle = "";
    /** #SUBTITLE */
    private String mSubTitle = "";
    /** #ARTIST */
    private String mArtist = "";
    /** #SUBARTIST */
    private java.util.List<String> mSubArtists = java.util.List.of();
    /** #STAGEFILE */
    private String mStageFile = "";
    /** #BANNER */
    private String mBanner = "";
    /** #BACKBMP */
    private String mBackBmp = "";
    /** #PREVIEW */
    private String mPreview = "";
    /** #URL */
    private String mUrl = "";
    /** #EMAIL */
    private String mEmail = "";
    /** プレイヤー数 */
    private BeMusicPlayer mPlayer = BeMusicPlayer.SINGLE;
    /** 難易度 */
    private BeMusicDifficulty mDifficulty = BeMusicDifficulty.OTHER;
    /** #PLAYLEVEL の文字列 */
    private String mPlayLevelRaw = "";
    /** #PLAYLEVEL の数値 */
    private double mPlayLevel;
    /** 初期BPM */
    private double mInitialBpm;
    /** 判定ランク */
    private BeMusicRank mRank = BeMusicRank.NORMAL;
    /** ロングノーツ種別 */
    private BeMusicLongNoteMode mLnMode = BeMusicLongNoteMode.LN;
    /** #TOTAL */
    private double mTotal;
    /** #WAV */
    private Map<Integer, String> mWavs = Map.of();
    /** #BMP */
    private Map<Integer, String> mBmps = Map.of();

    /**
     * 空のヘッダ情報を生成します。{@link #of(BmsContent, Supplier)}が値を設定します。
     */
    public BeMusicHeader() {
    }

    /**
     * BMSコンテンツからヘッダ情報を生成します。
     * @param content BMSコンテンツ
     * @param flags 収集フラグ (1: #WAV, 2: #BMP)
     */
    public BeMusicHeader(BmsContent content, int flags) {
        // setup fills every field before onCreate runs. onCreate is overridable and runs from this
        // constructor, before a subclass's field initializers; the Supplier form of of calls it
        // only after construction.
        setup(content, flags);
        onCreate(content, flags);
    }

    /**
     * BMSコンテンツからヘッダ情報を生成します。
     * @param content BMSコンテンツ
     * @param flags 収集フラグ (1: #WAV, 2: #BMP)
     * @return ヘッダ情報
     */
    public static BeMusicHeader of(BmsContent content, int flags) {
        return new BeMusicHeader(content, flags);
    }

    /**
     * 生成器で作ったオブジェクトにBMSコンテンツのヘッダ情報(#WAV, #BMP を含む)を設定します。
     * @param content BMSコンテンツ
     * @param creator ヘッダ情報の生成器
     * @return 生成器が作ったヘッダ情報
     */
    public static BeMusicHeader of(BmsContent content, Supplier<? extends BeMusicHeader> creator) {
        // The Supplier path always collects both #WAV and #BMP, whatever flags other callers use.
        int flags = FLAG_WAV | FLAG_BMP;
        BeMusicHeader header = creator.get();
        header.setup(content, flags);
        header.onCreate(content, flags);
        return header;
    }

    /**
     * ヘッダ情報の設定後に呼ばれます。
     * @param content BMSコンテンツ
     * @param flags 収集フラグ
     */
    protected void onCreate(BmsContent content, int flags) {
        // 既定では何もしない
    }

    /**
     * BMSコンテンツから値を設定します。
     * @param content BMSコンテンツ
     * @param flags 収集フラグ
     */
    private void setup(BmsContent content, int flags) {
        // #BASE is read as Long and narrowed to int.
        mBase = ((Long) content.getMeta(BeMusicMeta.BASE)).intValue();
        mGenre = content.getMeta(BeMusicMeta.GENRE);
        mTitle = content.getMeta(BeMusicMeta.TITLE);
        mSubTitle = content.getMeta(BeMusicMeta.SUBTITLE);
        mArtist = content.getMeta(BeMusicMeta.ARTIST);
        mSubArtists = content.getMultipleMetas(BeMusicMeta.SUBARTIST);
        mStageFile = content.getMeta(BeMusicMeta.STAGEFILE);
        mBanner = content.getMeta(BeMusicMeta.BANNER);
        mBackBmp = content.getMeta(BeMusicMeta.BACKBMP);
        mPreview = content.getMeta(BeMusicMeta.PREVIEW);
        mUrl = content.getMeta(BeMusicMeta.URL);
        mEmail = content.getMeta(BeMusicMeta.EMAIL);
        // An unknown #DIFFICULTY value becomes OTHER.
        mDifficulty = BeMusicDifficulty.fromNativeValue(content.<Long>getMeta(BeMusicMeta.DIFFICULTY));
        mPlayLevelRaw = content.getMeta(BeMusicMeta.PLAYLEVEL);
        // The raw text is kept as is, and the number comes only from its leading numeric part.
        mPlayLevel = parseLevel(mPlayLevelRaw);
        mInitialBpm = content.getMeta(BeMusicMeta.BPM);
        mRank = BeMusicRank.fromNativeValue(content.<Long>getMeta(BeMusicMeta.RANK));
        mLnMode = BeMusicLongNoteMode.fromNativeValue(content.<Long>getMeta(BeMusicMeta.LNMODE));
        mTotal = content.getMeta(BeMusicMeta.TOTAL);
        // Without the flag, the map is an immutable empty one, so getBmp returns null for every
        // index.
        mWavs = ((flags & FLAG_WAV) != 0) ? content.getIndexedMetas(BeMusicMeta.WAV) : Map.of();
        mBmps = ((flags & FLAG_BMP) != 0) ? content.getIndexedMetas(BeMusicMeta.BMP) : Map.of();

        // #PLAYER が無い場合は2P側のノートの有無で判定する
        BeMusicPlayer player = content.containsMeta(BeMusicMeta.PLAYER)
                ? BeMusicPlayer.fromNativeValue(content.<Long>getMeta(BeMusicMeta.PLAYER)) : null;
        // A null player, whether #PLAYER is absent or fromNativeValue yields null, falls back to
        // scanning every note. One 2P note is enough for DOUBLE.
        mPlayer = (player != null) ? player
                : content.getNotes().stream().anyMatch(BeMusicHeader::isSecondaryNote) ? BeMusicPlayer.DOUBLE
                : BeMusicPlayer.SINGLE;
    }

    /**
     * 2P側のノートかを判定します。
     * @param note ノート
     * @return 2P側の可視・不可視・LN・地雷チャンネルの場合true
     */
    private static boolean isSecondaryNote(BmsNote note) {
        int hi = note.channel() / 36;
        // High digits 2, 4, 6 and 14 are the 2P visible, invisible, LN and mine channels. They are
        // even, matching the 2P lane rule in the chart builder.
        return (hi == 2) || (hi == 4) || (hi == 6) || (hi == 14);
    }

    /**
     * #PLAYLEVEL の先頭の数値部分を取り出します。
     * @param raw #PLAYLEVEL の文字列
     * @return 数値、数値で始まらない場合0
     */
    private static double parseLevel(String raw) {
        // Surrounding whitespace is stripped, and only a leading signed integer or decimal counts.
        // For example, "12+" gives 12, "+3.5x" gives 3.5, and ".5" or "x5" give 0.
        var m = java.util.regex.Pattern.compile("^[+-]?\\d+(\\.\\d+)?").matcher(raw.strip());
        return m.find() ? Double.parseDouble(m.group()) : 0.0;
    }

    /** @return #BASE (36または62) */
    public int getBase() {
        return mBase;
    }

    /** @return #GENRE */
    public String getGenre() {
        return mGenre;
    }

    /** @return #TITLE */
    public String getTitle() {
        return mTitle;
    }

    /** @return #SUBTITLE */
    public String getSubTitle() {
        return mSubTitle;
    }

    /** @return #ARTIST */
    public String getArtist() {
        return mArtist;
    }

    /**
     * 全ての #SUBARTIST を連結して取得します。
     * @param separator 区切り文字列
     * @return 連結した文字列、無い場合空文字列
     */
    public String getSubArtist(String separator) {
        // An empty list yields an empty string for any separator.
        return String.join(separator, mSubArtists);
    }

    /** @return #STAGEFILE */
    public String getStageFile() {
        return mStageFile;
    }

    /** @return #BANNER */
    public String getBanner() {
        return mBanner;
    }

    /** @return #BACKBMP */
    public String getBackBmp() {
        return mBackBmp;
    }

    /** @return #PREVIEW */
    public String getPreview() {
        return mPreview;
    }

    /** @return #URL */
    public String getUrl() {
        return mUrl;
    }

    /** @return #EMAIL */
    public String getEmail() {
        return mEmail;
    }

    /** @return プレイヤー数 (#PLAYER、無い場合は2P側のノートがあればDOUBLE) */
    public BeMusicPlayer getPlayer() {
        return mPlayer;
    }

    /** @return 難易度 */
    public BeMusicDifficulty getDifficulty() {
        return mDifficulty;
    }

    /** @return #PLAYLEVEL の数値 (先頭の数値部分、無い場合0) */
    public double getPlayLevel() {
        return mPlayLevel;
    }

    /** @return #PLAYLEVEL の文字列 */
    public String getPlayLevelRaw() {
        return mPlayLevelRaw;
    }

    /** @return 初期BPM */
    public double getInitialBpm() {
        return mInitialBpm;
    }

    /** @return 判定ランク */
    public BeMusicRank getRank() {
        return mRank;
    }

    /** @return ロングノーツ種別 */
    public BeMusicLongNoteMode getLnMode() {
        return mLnMode;
    }

    /** @return #TOTAL */
    public double getTotal() {
        return mTotal;
    }

    /** @return #WAV のインデックスとファイル名 (収集しない場合は空) */
    public Map<Integer, String> getWavs() {
        return mWavs;
    }

    /** @return #BMP のインデックスとファイル名 (収集しない場合は空) */
    public Map<Integer, String> getBmps() {
        return mBmps;
    }

    /**
     * #BMP のファイル名を取得します。
     * @param index インデックス
     * @return ファイル名、未定義または収集しない場合null
     */
    public String getBmp(int index) {
        // This is null both for an undefined index and when #BMP was not collected, and the two
        // cases cannot be told apart here.
        return mBmps.get(index);
    }
}
