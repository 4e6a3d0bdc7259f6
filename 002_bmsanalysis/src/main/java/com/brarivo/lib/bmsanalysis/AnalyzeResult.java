/*
 * Mutable holder for the analysis values of one BMS file, made mostly of plain getters and
 * setters. No setter checks its value, so a getter returns whatever was last set. Unset fields
 * keep the Java defaults: null for objects, 0 for numbers and false for flags. Note counts and
 * ratings live in EnumMaps that read 0 for any key never set. A few getters derive values: the
 * full title, the file's folder, and the Has flags that test whether a header or actual file name
 * is non-empty.
 */
package com.brarivo.lib.bmsanalysis;

import com.brarivo.app.bmsanalysis.data.VisualPresentation;
import com.brarivo.lib.archive.Archive;
import com.brarivo.lib.archive.ArchiveType;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicDifficulty;
import com.brarivo.lib.bms.bemusic.BeMusicLongNoteMode;
import com.brarivo.lib.bms.bemusic.BeMusicPlayer;
import com.brarivo.lib.bms.bemusic.BeMusicRank;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bms.bemusic.BeMusicScratchMode;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 1つのBMSファイルの解析結果。
 *
 * <p>{@link BmAnalyzer#doAnalyze} が値を設定し、{@link BmAnalyzer#doAnalyzeOverall} が曲グループの情報を加える。
 * 設定されなかった文字列の項目は null。</p>
 */
public class AnalyzeResult {
    // ファイル情報
    private Archive mInputSource;
    /**
     * The kind of input source, which Example prints beside the source path.
     */
    private ArchiveType mInputSourceType;
    /**
     * The path of the input source itself, printed before the file path.
     */
    private Path mInputSourcePath;
    /**
     * The path of the BMS file from the input source's root; getFileLocationPath derives the
     * folder from it.
     */
    private Path mFilePath;
    /**
     * The size in bytes.
     */
    private long mFileSize;
    /**
     * The modification time as epoch milliseconds, which Example converts with
     * Instant.ofEpochMilli.
     */
    private long mFileMTime;
    /**
     * The character set recorded for the file, printed by Example.
     */
    private Charset mCharset;
    /**
     * Whether the file starts with a byte order mark; Example prints it as BOM.
     */
    private boolean mHasBom;
    /**
     * The list is stored by reference: the list given to setErrors is the one getErrors returns,
     * so an addition by any holder shows up for all of them.
     */
    private List<String> mErrors;
    // ハッシュ値
    private String mDataHash;
    /**
     * The data hash and the MD5, SHA-1 and SHA-256 file hashes are kept as strings, and Example
     * prints all four.
     */
    private String mMd5;
    private String mSha1;
    private String mSha256;
    // ヘッダ情報
    private int mBase;
    private String mGenre;
    /**
     * The raw title and subtitle have setters, but this class reads them only through
     * getFullTitle.
     */
    private String mTitle;
    private String mSubTitle;
    private String mArtist;
    private String mSubArtist;
    private String mUrl;
    private String mMail;
    /**
     * Each image or sound header value is paired with an actual name in its own field. The two may
     * differ, and Example prints them as header -> actual.
     */
    private String mJacket;
    private String mActualJacket;
    private String mBanner;
    private String mActualBanner;
    private String mBackground;
    private String mActualBackground;
    private String mPreview;
    private String mActualPreview;
    private String mMovie;
    private String mActualMovie;
    /**
     * The kind of visual presentation as a VisualPresentation constant, or null if never set.
     */
    private VisualPresentation mVisualPresentation;
    /**
     * Player, difficulty, rank, scratch mode and long-note mode use the library's enum types and
     * are null until set.
     */
    private BeMusicPlayer mPlayer;
    private BeMusicDifficulty mDifficulty;
    /**
     * The play level is a double, so a fractional level can be held.
     */
    private double mPlayLevel;
    private double mInitialBpm;
    private BeMusicRank mRank;
    private BeMusicScratchMode mScratchMode;
    private BeMusicLongNoteMode mLnMode;
    /**
     * TOTAL and the two recommended TOTAL values are longs, and Example prints all three with %d.
     */
    private long mTotal;
    private long mRecommendTotal1;
    private long mRecommendTotal2;
    /**
     * The play time in seconds, which Example prints with three decimals.
     */
    private double mPlayTime;
    /**
     * The minimum and maximum BPM, printed next to the initial BPM.
     */
    private double mMinBpm;
    private double mMaxBpm;
    // 譜面情報
    private int mChgScrollCount;
    /**
     * The BPM change, stop, mine, #WAV and #BMP counts, like the scroll change count, are plain
     * ints with no check on their range.
     */
    private int mChgBpmCount;
    private int mStopCount;
    private int mMineCount;
    private int mWavCount;
    private int mBmpCount;
    private Collection<String> mWavs;
    /**
     * The total note count; the per-device counts live in mNoteCounts.
     */
    private int mTotalNotes;
    private int mLongNoteCount;
    /**
     * These flags stay false until set, so a result never given them reads as having no LN, no
     * mines, no gimmick and no control flow.
     */
    private boolean mHasLn;
    private boolean mHasMine;
    private boolean mHasGimmick;
    private boolean mHasControlFlow;
    /**
     * An EnumMap keyed by device; a device that was never set reads as 0 through getNoteCount.
     */
    private Map<BeMusicDevice, Integer> mNoteCounts = new EnumMap<>(BeMusicDevice.class);
    // 細分化タイトル
    private String mTitle2;
    /**
     * The refined subtitle, paired with mTitle2. Setting the refined pair does not touch the raw
     * mTitle and mSubTitle.
     */
    private String mSubTitle2;
    // 解析値
    private double mAverageDensity;
    /**
     * The maximum and average note density, which Example prints with two decimals.
     */
    private double mMaxDensity;
    /**
     * Each of the four gaze and view measures has a plain field and an R field, and each setter
     * below takes both values at once.
     */
    private double mGazePoint;
    private double mGazePointR;
    private double mGazeSwingley;
    private double mGazeSwingleyR;
    private double mViewWidth;
    private double mViewWidthR;
    private double mViewSwingley;
    private double mViewSwingleyR;
    /**
     * The main and sub themes are BeMusicRatingType values, the same type used as keys of
     * mRatings.
     */
    private BeMusicRatingType mMainTheme;
    private BeMusicRatingType mSubTheme;
    /**
     * An EnumMap of rating values; Example prints each one divided by 100, so 5678 shows as 56.78.
     */
    private Map<BeMusicRatingType, Integer> mRatings = new EnumMap<>(BeMusicRatingType.class);
    // グラフソース (圧縮済み)
    private String mNotes;
    /**
     * The graph source strings, which Example prints as they are stored.
     */
    private String mBpms;
    private String mStops;
    private String mMines;
    // 難易度表のレベル
    private String mGenocideNormal;
    /**
     * The difficulty table levels are text, and Example prints only the non-empty ones.
     */
    private String mGenocideInsane;
    private String mDeltaNormal;
    private String mDeltaInsane;
    private String mNewGenerationNormal;
    private String mNewGenerationInsane;
    private String mSatellite;
    private String mStella;
    private String mSolar;
    private String mSupernova;
    private String mOverjoy;
    private String mLn;
    private String mScramble;
    private String mUnique;
    // 曲グループ
    private int mSongGroupId;
    private String mGroupReport1;

    public void setInputSource(Archive inputSource) { mInputSource = inputSource; }
    public ArchiveType getInputSourceType() { return mInputSourceType; }
    public void setInputSourceType(ArchiveType inputSourceType) { mInputSourceType = inputSourceType; }
    public Path getInputSourcePath() { return mInputSourcePath; }
    public void setInputSourcePath(Path inputSourcePath) { mInputSourcePath = inputSourcePath; }
    public Path getFilePath() { return mFilePath; }
    public void setFilePath(Path filePath) { mFilePath = filePath; }
    public long getFileSize() { return mFileSize; }
    public void setFileSize(long fileSize) { mFileSize = fileSize; }
    public long getFileMTime() { return mFileMTime; }
    public void setFileMTime(long fileMTime) { mFileMTime = fileMTime; }

    /**
     * BMSファイルのある場所 (入力元のルートからのフォルダ) を取得する。
     * @return ファイルパスの親。ルートにある場合は空のパス
     */
    public Path getFileLocationPath() {
        // For example, "dir/song.bms" gives "dir", while "song.bms" has no parent and gives the
        // empty path. setFilePath must have been called first, or getParent is called on null.
        return Objects.requireNonNullElse(mFilePath.getParent(), Path.of(""));
    }

    public Charset getCharset() { return mCharset; }
    public void setCharset(Charset charset) { mCharset = charset; }
    public boolean getHasBom() { return mHasBom; }
    public void setHasBom(boolean hasBom) { mHasBom = hasBom; }
    /** @return 読み込みエラーと独自のエラー (変更可能な一覧) */
    public List<String> getErrors() { return mErrors; }
    public void setErrors(List<String> errors) { mErrors = errors; }

    public String getDataHash() { return mDataHash; }
    public void setDataHash(String dataHash) { mDataHash = dataHash; }
    public String getMd5() { return mMd5; }
    public void setMd5(String md5) { mMd5 = md5; }
    public String getSha1() { return mSha1; }
    public void setSha1(String sha1) { mSha1 = sha1; }
    public String getSha256() { return mSha256; }
    public void setSha256(String sha256) { mSha256 = sha256; }

    public int getBase() { return mBase; }
    public void setBase(int base) { mBase = base; }
    public String getGenre() { return mGenre; }
    public void setGenre(String genre) { mGenre = genre; }
    public void setTitle(String title) { mTitle = title; }
    public void setSubTitle(String subTitle) { mSubTitle = subTitle; }

    /**
     * タイトルとサブタイトルを空白1つでつないだものを取得する。
     * @return フルタイトル (サブタイトルが空なら末尾の空白は付かない)
     */
    public String getFullTitle() {
        // For example, title "Song" with subtitle "[A]" gives "Song [A]", and with subtitle "" the
        // joining space is stripped, giving "Song". Trailing spaces of the subtitle are stripped
        // too. An empty title leaves a leading space, as in " [A]", and a null part prints as
        // "null".
        return String.format("%s %s", mTitle, mSubTitle).stripTrailing();
    }

    public String getArtist() { return mArtist; }
    public void setArtist(String artist) { mArtist = artist; }
    public String getSubArtist() { return mSubArtist; }
    public void setSubArtist(String subArtist) { mSubArtist = subArtist; }
    public String getUrl() { return mUrl; }
    public void setUrl(String url) { mUrl = url; }
    public String getMail() { return mMail; }
    public void setMail(String mail) { mMail = mail; }

    // "Has" は設定値が空でないこと、"HasActual" は実ファイルが見つかったこと
    public String getJacket() { return mJacket; }
    public void setJacket(String jacket) { mJacket = jacket; }
    public boolean getHasJacket() { return isNotEmpty(mJacket); }
    public String getActualJacket() { return mActualJacket; }
    public void setActualJacket(String actualJacket) { mActualJacket = actualJacket; }
    public boolean getHasActualJacket() { return isNotEmpty(mActualJacket); }
    public String getBanner() { return mBanner; }
    public void setBanner(String banner) { mBanner = banner; }
    public boolean getHasBanner() { return isNotEmpty(mBanner); }
    public String getActualBanner() { return mActualBanner; }
    public void setActualBanner(String actualBanner) { mActualBanner = actualBanner; }
    public boolean getHasActualBanner() { return isNotEmpty(mActualBanner); }
    public String getBackground() { return mBackground; }
    public void setBackground(String background) { mBackground = background; }
    public boolean getHasBackground() { return isNotEmpty(mBackground); }
    public String getActualBackground() { return mActualBackground; }
    public void setActualBackground(String actualBackground) { mActualBackground = actualBackground; }
    public boolean getHasActualBackground() { return isNotEmpty(mActualBackground); }
    public String getPreview() { return mPreview; }
    public void setPreview(String preview) { mPreview = preview; }
    public boolean getHasPreview() { return isNotEmpty(mPreview); }
    public String getActualPreview() { return mActualPreview; }
    public void setActualPreview(String actualPreview) { mActualPreview = actualPreview; }
    public boolean getHasActualPreview() { return isNotEmpty(mActualPreview); }
    public String getMovie() { return mMovie; }
    public void setMovie(String movie) { mMovie = movie; }
    public boolean getHasMovie() { return isNotEmpty(mMovie); }
    public String getActualMovie() { return mActualMovie; }
    public void setActualMovie(String actualMovie) { mActualMovie = actualMovie; }
    public boolean getHasActualMovie() { return isNotEmpty(mActualMovie); }
    public VisualPresentation getVisualPresentation() { return mVisualPresentation; }
    public void setVisualPresentation(VisualPresentation visualPresentation) { mVisualPresentation = visualPresentation; }

    public BeMusicPlayer getPlayer() { return mPlayer; }
    public void setPlayer(BeMusicPlayer player) { mPlayer = player; }
    public BeMusicDifficulty getDifficulty() { return mDifficulty; }
    public void setDifficulty(BeMusicDifficulty difficulty) { mDifficulty = difficulty; }
    public double getPlayLevel() { return mPlayLevel; }
    public void setPlayLevel(double playLevel) { mPlayLevel = playLevel; }
    public double getInitialBpm() { return mInitialBpm; }
    public void setInitialBpm(double initialBpm) { mInitialBpm = initialBpm; }
    public BeMusicRank getRank() { return mRank; }
    public void setRank(BeMusicRank rank) { mRank = rank; }
    public BeMusicScratchMode getScratchMode() { return mScratchMode; }
    public void setScratchMode(BeMusicScratchMode scratchMode) { mScratchMode = scratchMode; }
    public BeMusicLongNoteMode getLnMode() { return mLnMode; }
    public void setLnMode(BeMusicLongNoteMode lnMode) { mLnMode = lnMode; }
    public long getTotal() { return mTotal; }
    public void setTotal(long total) { mTotal = total; }
    /**
     * Both recommended TOTAL values are stored apart from mTotal, and nothing here derives one
     * from another.
     */
    public long getRecommendTotal1() { return mRecommendTotal1; }
    public void setRecommendTotal1(long recommendTotal1) { mRecommendTotal1 = recommendTotal1; }
    public long getRecommendTotal2() { return mRecommendTotal2; }
    public void setRecommendTotal2(long recommendTotal2) { mRecommendTotal2 = recommendTotal2; }
    public double getPlayTime() { return mPlayTime; }
    public void setPlayTime(double playTime) { mPlayTime = playTime; }
    public double getMinBpm() { return mMinBpm; }
    public void setMinBpm(double minBpm) { mMinBpm = minBpm; }
    public double getMaxBpm() { return mMaxBpm; }
    public void setMaxBpm(double maxBpm) { mMaxBpm = maxBpm; }

    public int getChgScrollCount() { return mChgScrollCount; }
    public void setChgScrollCount(int chgScrollCount) { mChgScrollCount = chgScrollCount; }
    public int getChgBpmCount() { return mChgBpmCount; }
    public void setChgBpmCount(int chgBpmCount) { mChgBpmCount = chgBpmCount; }
    public int getStopCount() { return mStopCount; }
    public void setStopCount(int stopCount) { mStopCount = stopCount; }
    public int getMineCount() { return mMineCount; }
    public void setMineCount(int mineCount) { mMineCount = mineCount; }
    public int getWavCount() { return mWavCount; }
    public void setWavCount(int wavCount) { mWavCount = wavCount; }
    public int getBmpCount() { return mBmpCount; }
    /**
     * The #BMP count is separate from mVisualPresentation, so setting one does not update the
     * other.
     */
    public void setBmpCount(int bmpCount) { mBmpCount = bmpCount; }
    /** @return #WAVxx のファイル名。全件の処理 ({@link BmAnalyzer#doAnalyzeOverall}) の後は null */
    public Collection<String> getWavs() { return mWavs; }
    /**
     * Stores the collection by reference, so the getter hands back the same object.
     */
    public void setWavs(Collection<String> wavs) { mWavs = wavs; }
    public int getTotalNotes() { return mTotalNotes; }
    public void setTotalNotes(int totalNotes) { mTotalNotes = totalNotes; }
    public int getLongNoteCount() { return mLongNoteCount; }
    public void setLongNoteCount(int longNoteCount) { mLongNoteCount = longNoteCount; }
    /**
     * The LN and mine flags are set on their own, not derived from mLongNoteCount or mMineCount.
     */
    public boolean getHasLn() { return mHasLn; }
    public void setHasLn(boolean hasLn) { mHasLn = hasLn; }
    public boolean getHasMine() { return mHasMine; }
    public void setHasMine(boolean hasMine) { mHasMine = hasMine; }
    public boolean getHasGimmick() { return mHasGimmick; }
    public void setHasGimmick(boolean hasGimmick) { mHasGimmick = hasGimmick; }
    public boolean getHasControlFlow() { return mHasControlFlow; }
    public void setHasControlFlow(boolean hasControlFlow) { mHasControlFlow = hasControlFlow; }
    /**
     * Reads 0 for a device that was never set, the same as for one set to 0.
     */
    public int getNoteCount(BeMusicDevice device) { return mNoteCounts.getOrDefault(device, 0); }
    /**
     * put replaces any earlier count for the device.
     */
    public void setNoteCount(BeMusicDevice device, int count) { mNoteCounts.put(device, count); }

    public String getTitle2() { return mTitle2; }
    public void setTitle2(String title2) { mTitle2 = title2; }
    public String getSubTitle2() { return mSubTitle2; }
    public void setSubTitle2(String subTitle2) { mSubTitle2 = subTitle2; }

    public double getAverageDensity() { return mAverageDensity; }
    public void setAverageDensity(double averageDensity) { mAverageDensity = averageDensity; }
    public double getMaxDensity() { return mMaxDensity; }
    public void setMaxDensity(double maxDensity) { mMaxDensity = maxDensity; }
    // 以下の4項目は1P側の値と "R" (2P側) の値を持つ
    public double getGazePoint() { return mGazePoint; }
    /**
     * The R getters return the second value given to each paired setter.
     */
    public double getGazePointR() { return mGazePointR; }
    /**
     * Both sides are set in one call, so neither can be updated alone.
     */
    public void setGazePoint(double gazePoint, double gazePointR) { mGazePoint = gazePoint; mGazePointR = gazePointR; }
    public double getGazeSwingley() { return mGazeSwingley; }
    public double getGazeSwingleyR() { return mGazeSwingleyR; }
    public void setGazeSwingley(double gazeSwingley, double gazeSwingleyR) { mGazeSwingley = gazeSwingley; mGazeSwingleyR = gazeSwingleyR; }
    public double getViewWidth() { return mViewWidth; }
    public double getViewWidthR() { return mViewWidthR; }
    public void setViewWidth(double viewWidth, double viewWidthR) { mViewWidth = viewWidth; mViewWidthR = viewWidthR; }
    public double getViewSwingley() { return mViewSwingley; }
    public double getViewSwingleyR() { return mViewSwingleyR; }
    public void setViewSwingley(double viewSwingley, double viewSwingleyR) { mViewSwingley = viewSwingley; mViewSwingleyR = viewSwingleyR; }
    /** @return 主な譜面傾向。無い場合は null */
    public BeMusicRatingType getMainTheme() { return mMainTheme; }
    public void setMainTheme(BeMusicRatingType mainTheme) { mMainTheme = mainTheme; }
    /** @return 次の譜面傾向。無い場合は null */
    public BeMusicRatingType getSubTheme() { return mSubTheme; }
    public void setSubTheme(BeMusicRatingType subTheme) { mSubTheme = subTheme; }
    /** @return 譜面傾向の値。計算しなかった種類は 0 */
    public int getRating(BeMusicRatingType type) { return mRatings.getOrDefault(type, 0); }
    public void setRating(BeMusicRatingType type, int rating) { mRatings.put(type, rating); }

    public String getNotes() { return mNotes; }
    public void setNotes(String notes) { mNotes = notes; }
    public String getBpms() { return mBpms; }
    public void setBpms(String bpms) { mBpms = bpms; }
    public String getStops() { return mStops; }
    public void setStops(String stops) { mStops = stops; }
    public String getMines() { return mMines; }
    public void setMines(String mines) { mMines = mines; }

    public String getGenocideNormal() { return mGenocideNormal; }
    /**
     * Every table level setter takes the level as text, and an empty string makes Example leave
     * that table out.
     */
    public void setGenocideNormal(String level) { mGenocideNormal = level; }
    public String getGenocideInsane() { return mGenocideInsane; }
    public void setGenocideInsane(String level) { mGenocideInsane = level; }
    public String getDeltaNormal() { return mDeltaNormal; }
    public void setDeltaNormal(String level) { mDeltaNormal = level; }
    public String getDeltaInsane() { return mDeltaInsane; }
    public void setDeltaInsane(String level) { mDeltaInsane = level; }
    public String getNewGenerationNormal() { return mNewGenerationNormal; }
    public void setNewGenerationNormal(String level) { mNewGenerationNormal = level; }
    public String getNewGenerationInsane() { return mNewGenerationInsane; }
    public void setNewGenerationInsane(String level) { mNewGenerationInsane = level; }
    public String getSatellite() { return mSatellite; }
    public void setSatellite(String level) { mSatellite = level; }
    public String getStella() { return mStella; }
    public void setStella(String level) { mStella = level; }
    public String getSolar() { return mSolar; }
    public void setSolar(String level) { mSolar = level; }
    public String getSupernova() { return mSupernova; }
    public void setSupernova(String level) { mSupernova = level; }
    public String getOverjoy() { return mOverjoy; }
    public void setOverjoy(String level) { mOverjoy = level; }
    public String getLn() { return mLn; }
    public void setLn(String level) { mLn = level; }
    public String getScramble() { return mScramble; }
    public void setScramble(String level) { mScramble = level; }
    public String getUnique() { return mUnique; }
    public void setUnique(String level) { mUnique = level; }

    /** @return 曲グループID (1から)。全件の処理の前は 0 */
    public int getSongGroupId() { return mSongGroupId; }
    public void setSongGroupId(int songGroupId) { mSongGroupId = songGroupId; }
    /** @return 曲グループ内でのこの譜面の報告 ({@link TitleGrouping}) */
    public String getGroupReport1() { return mGroupReport1; }
    public void setGroupReport1(String groupReport1) { mGroupReport1 = groupReport1; }

    /**
     * Null and "" both give false, while a string of spaces counts as present, so " " gives true.
     */
    private static boolean isNotEmpty(String value) {
        return Objects.nonNull(value) && !value.isEmpty();
    }
}
