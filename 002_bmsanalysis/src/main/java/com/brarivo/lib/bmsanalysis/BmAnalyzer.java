/*
 * Reads one BMS chart from an archive and turns it into an AnalyzeResult, then post-processes the
 * full set of results. The constructor works out from the related output columns which header
 * data, hashes, ratings, statistics and graph sources are needed, and doAnalyze computes only
 * those. doAnalyze reads the entry's bytes and loads them into content, header and chart. It then
 * fills the result in a fixed order: file info, hashes, header fields with their resolved files,
 * note counts, split titles, statistics, graph sources, difficulty table levels and extra
 * missing-file errors. doAnalyzeOverall runs once over every result, groups them by title and then
 * drops their WAV lists.
 */
package com.brarivo.lib.bmsanalysis;

import com.brarivo.app.bmsanalysis.data.BasicOption;
import com.brarivo.app.bmsanalysis.data.OutputColumn;
import com.brarivo.app.bmsanalysis.data.OutputType;
import com.brarivo.app.bmsanalysis.data.VisualPresentation;
import com.brarivo.app.bmsanalysis.data.web.DoStatus;
import com.brarivo.app.bmsanalysis.toolkit.title.TitleSplitter;
import com.brarivo.app.bmsanalysis.util.Bundle;
import com.brarivo.app.bmsanalysis.util.Util;
import com.brarivo.app.bmsanalysis.util.grouping.Grouper;
import com.brarivo.lib.archive.Archive;
import com.brarivo.lib.bldt.ContentDatabase;
import com.brarivo.lib.bldt.ContentDescription;
import com.brarivo.lib.bldt.PlayStyle;
import com.brarivo.lib.bldt.Presets;
import com.brarivo.lib.bldt.parser.ScoreJsonParser;
import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.BmsException;
import com.brarivo.lib.bms.BmsInt;
import com.brarivo.lib.bms.BmsMeta;
import com.brarivo.lib.bms.BmsSpec;
import com.brarivo.lib.bms.bemusic.BeMusic;
import com.brarivo.lib.bms.bemusic.BeMusicChart;
import com.brarivo.lib.bms.bemusic.BeMusicChartBuilder;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicHeader;
import com.brarivo.lib.bms.bemusic.BeMusicMeta;
import com.brarivo.lib.bms.bemusic.BeMusicNoteLayout;
import com.brarivo.lib.bms.bemusic.BeMusicPlayer;
import com.brarivo.lib.bms.bemusic.BeMusicPoint;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bms.bemusic.BeMusicSpec;
import com.brarivo.lib.bms.bemusic.BeMusicStatistics;
import com.brarivo.lib.bms.bemusic.BeMusicStatisticsBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * 個別のBMSファイルの解析を行う機能を提供する。
 *
 */
public class BmAnalyzer {
    /**
     * One shared spec built once and handed to every loader that doAnalyze creates.
     */
    private static final BmsSpec BMS_SPEC = BeMusicSpec.create(0, null, null);
    /**
     * Lane layout given to the statistics builder. The strings are used as they stand.
     */
    private static final BeMusicNoteLayout LAYOUT = new BeMusicNoteLayout("1234567S", "ABCDEFGS");
    /**
     * The first entry also forms DEFAULT_PREVIEW, so reordering this list changes the fallback
     * preview name.
     */
    private static final List<String> AUDIO_EXTS = List.of("ogg", "wav", "mp3");
    private static final List<String> IMAGE_EXTS = List.of("png", "jpg", "bmp", "gif");
    private static final List<String> MOVIE_EXTS = List.of("mp4", "wmv", "mpg", "mpeg", "m4v", "webm", "m1v", "m2v", "avi");
    /**
     * Fallback name "preview.ogg", searched for when the PREVIEW header is empty.
     */
    private static final String DEFAULT_PREVIEW = String.format("preview.%s", AUDIO_EXTS.get(0));
    /**
     * Matches runs of two or more half-width spaces. Full-width spaces are converted before this
     * runs.
     */
    private static final Pattern TO_1SPC_PATTERN = Pattern.compile(" {2,}");
    /**
     * Maps a closing character to its opening one for indexOfTailBracket. '-' maps to itself, so a
     * trailing "-Remix-" style group counts as a bracket group.
     */
    private static final Map<Character, Character> BRACKETS = Map.of(
            ']', '[',
            ')', '(',
            '-', '-');

    private BasicOption mBasicOption;
    private Bundle mExtendOption;
    /**
     * Passed to BeMusicHeader. It starts at 1 and gains 2 when any related column collects BMP
     * definitions, giving 3 in that case.
     */
    private int mHeaderFlags;
    /**
     * When false, doAnalyze skips the statistics builder and the statistics stay null.
     */
    private boolean mStatisticsNecessary;
    private boolean mGraphSourceNecessary;
    private boolean mComputeVisualPresentation;
    /**
     * Filled by the constructor with only the rating types some column asks for. Statistics are
     * computed and stored for exactly these.
     */
    private BeMusicRatingType[] mRatingTypes = {};
    private boolean mLibHash;
    /**
     * The three digests are null when no column needs them. A null digest means its hash is
     * skipped for every file.
     */
    private MessageDigest mMd5;
    private MessageDigest mSha1;
    private MessageDigest mSha256;
    /**
     * May be null. getLdtLevel checks for that and returns "" for every table.
     */
    private ContentDatabase mLdtDb = null;

    /**
     * インスタンスを構築する。
     * @param basicOption BMS解析設定
     * @param extendOption 出力自由設定
     */
    public BmAnalyzer(BasicOption basicOption, Bundle extendOption) {
        mBasicOption = basicOption;
        mExtendOption = extendOption;

        var clms = mBasicOption.getRelatedColumns();

        // ヘッダ収集フラグ
        mHeaderFlags = 1;
        mHeaderFlags |= clms.stream().anyMatch(o -> o.isCollectWav()) ? 1 : 0;
        mHeaderFlags |= clms.stream().anyMatch(o -> o.isCollectBmp()) ? 2 : 0;

        // Graph sources are needed for ANALYSIS output. For WEB output they are needed only when
        // the extend option "data.outset.ext.web.detailoutgraph" resolves to DO.
        mGraphSourceNecessary = ((mBasicOption.getOutputType() == OutputType.ANALYSIS) ||
                ((mBasicOption.getOutputType() == OutputType.WEB) &&
                        (mExtendOption.getValue("data.outset.ext.web.detailoutgraph", DoStatus::of) == DoStatus.DO)));
        // Graph sources force statistics because generateNoteSource and generateMineSource read
        // spans from the statistics object.
        mStatisticsNecessary = (mGraphSourceNecessary || mBasicOption.isStatisticsNecessary());

        // Types are appended in a fixed order. For example, if only the power and holding columns
        // are related, the array becomes [POWER, HOLDING].
        var rts = new ArrayList<BeMusicRatingType>();
        if (clms.stream().anyMatch(o -> o.isComputeComplex())) { rts.add(BeMusicRatingType.COMPLEX); }
        if (clms.stream().anyMatch(o -> o.isComputePower())) { rts.add(BeMusicRatingType.POWER); }
        if (clms.stream().anyMatch(o -> o.isComputeRhythm())) { rts.add(BeMusicRatingType.RHYTHM); }
        if (clms.stream().anyMatch(o -> o.isComputeScratch())) { rts.add(BeMusicRatingType.SCRATCH); }
        if (clms.stream().anyMatch(o -> o.isComputeHolding())) { rts.add(BeMusicRatingType.HOLDING); }
        if (clms.stream().anyMatch(o -> o.isComputeGimmick())) { rts.add(BeMusicRatingType.GIMMICK); }
        mRatingTypes = rts.toArray(i -> new BeMusicRatingType[i]);

        // Visual presentation is computed only when that exact column is among the related
        // columns. Otherwise computeVisualPresentation returns NONE at once.
        mComputeVisualPresentation = clms.stream().anyMatch(o -> o == OutputColumn.VISUAL_PRESENTATION);

        try {
            // MessageDigest.getInstance is called only for a digest that some column needs. A
            // missing algorithm makes construction fail with an unchecked exception.
            mLibHash = clms.stream().anyMatch(c -> c.isLibraryHashNecessary());
            mMd5 = clms.stream().anyMatch(c -> c.isMd5Necessary()) ? MessageDigest.getInstance("MD5") : null;
            mSha1 = clms.stream().anyMatch(c -> c.isSha1Necessary()) ? MessageDigest.getInstance("SHA-1") : null;
            mSha256 = clms.stream().anyMatch(c -> c.isSha256Necessary()) ? MessageDigest.getInstance("SHA-256") : null;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to create message digest algorithm", e);
        }

        // The result may be null, and getLdtLevel treats null as no database.
        mLdtDb = LdtDatabase.get();
    }

    /**
     * BMSファイルの解析処理を行う。
     * @param archive 入力元
     * @param content 解析対象のBMSファイルパス
     * @return 解析結果
     * @throws IOException 入出力エラー、または想定外のエラーが発生した
     */
    public AnalyzeResult doAnalyze(Archive archive, Path content) throws IOException, BmsException {
        // A missing entry, or one that is not BMS content, fails before any reading. This
        // exception is thrown outside the try block, so it reaches the caller unwrapped.
        var entryInfo = archive.getEntry(content);
        if (entryInfo == null || !entryInfo.isContent()) {
            throw new FileNotFoundException(String.format("%s: No such BMS file.", content));
        }

        // BMS解析処理
        var result = new AnalyzeResult();
        try {
            // ファイル情報
            result.setInputSource(archive);
            result.setInputSourceType(archive.getArchiveType());
            result.setInputSourcePath(archive.getPath());
            result.setFilePath(content);
            result.setFileSize(entryInfo.getSize());
            result.setFileMTime(entryInfo.getLastModified());

            // データ本体読込
            final var location = result.getFileLocationPath();
            // These are declared outside the try-with-resources so they remain usable after the
            // stream is closed. Every later step works on these in-memory values.
            BmsContent bms = null;
            BeMusicHeader header = null;
            BeMusicChart chart = null;
            BmLoadHandler handler = null;
            byte[] bmsData = null;
            try (var bmsStream = archive.openContent(content)) {
                // The whole entry is read into memory once. The same bytes feed both the loader
                // and the MD5/SHA digests.
                bmsData = bmsStream.readAllBytes();

                // BMS読込
                handler = new BmLoadHandler();
                // Control flow is enabled, with a forced random value of 1 instead of a random
                // draw. The handler also records whether control flow was seen, and that flag is
                // stored later as hasControlFlow.
                handler.setEnableControlFlow(true).setForceRandomValue(1L);
                // Unknown metas, unknown channels and wrong data are not ignored and spec
                // violations are not fixed, so such problems reach the handler. The handler's
                // error list is later stored as the result's errors.
                var loader = BeMusic.createLoaderFor(content)
                        .setSpec(BMS_SPEC)
                        .setHandler(handler)
                        .setSyntaxErrorEnable(true)
                        .setAllowRedefine(true)
                        .setFixSpecViolation(false)
                        .setIgnoreUnknownMeta(false)
                        .setIgnoreUnknownChannel(false)
                        .setIgnoreWrongData(false)
                        .setSkipReadTimeline(false);
                bms = loader.load(bmsData);
                header = new BeMusicHeader(bms, mHeaderFlags);
                // The chart keeps bar lines, visible notes, mines and BGA, and skips invisible
                // notes, BGM and text. computeVisualPresentation relies on the BGA points, and the
                // mine counts and graphs rely on the mines.
                chart = new BeMusicChartBuilder(bms)
                        .setSeekBarline(true)
                        .setSeekVisible(true)
                        .setSeekInvisible(false)
                        .setSeekMine(true)
                        .setSeekBgm(false)
                        .setSeekBga(true)
                        .setSeekText(false)
                        .createChart();

                // The charset and BOM are read from the loader after load, because the loader
                // reports the values from its last run.
                result.setCharset(loader.getLastProcessedCharset());
                result.setHasBom(loader.getLastProcessedHasBom());
            }

            // ハッシュ計算
            if (mLibHash) {
                // The library hash is generated from the parsed content. The digests below are
                // taken over the raw file bytes.
                result.setDataHash(Util.byteArrayToString(bms.generateHash(), false));
            }
            if (mMd5 != null) {
                // digest(byte[]) completes the hash and resets the digest, so each file starts
                // from a clean state.
                result.setMd5(Util.byteArrayToString(mMd5.digest(bmsData), false));
            }
            if (mSha1 != null) {
                result.setSha1(Util.byteArrayToString(mSha1.digest(bmsData), false));
            }
            if (mSha256 != null) {
                result.setSha256(Util.byteArrayToString(mSha256.digest(bmsData), false));
            }

            // 基本情報
            {
                result.setBase(header.getBase());
                result.setGenre(header.getGenre());
                result.setTitle(header.getTitle());
                result.setSubTitle(header.getSubTitle());
                result.setArtist(header.getArtist());
                // Multiple sub-artists are joined with " / ".
                result.setSubArtist(header.getSubArtist(" / "));

                result.setJacket(header.getStageFile());
                // Each referenced file is searched for in the archive with the allowed extensions.
                // The actual name is "" when nothing is found, when the header is empty, or when
                // the path is invalid.
                result.setActualJacket(findActualFile(archive, location, header.getStageFile(), null, IMAGE_EXTS));
                result.setBanner(header.getBanner());
                result.setActualBanner(findActualFile(archive, location, header.getBanner(), null, IMAGE_EXTS));
                result.setBackground(header.getBackBmp());
                result.setActualBackground(findActualFile(archive, location, header.getBackBmp(), null, IMAGE_EXTS));
                result.setPreview(header.getPreview());
                // Unlike the image headers, an empty PREVIEW falls back to DEFAULT_PREVIEW, so a
                // preview file present in the archive is found even without the header.
                result.setActualPreview(findActualFile(archive, location, header.getPreview(), DEFAULT_PREVIEW, AUDIO_EXTS));
                // The movie is BMP01 only when its extension is a movie extension. Otherwise it is
                // "", and findActualFile then returns "" as well.
                result.setMovie(getMovieFile(header));
                result.setActualMovie(findActualFile(archive, location, result.getMovie(), null, MOVIE_EXTS));
                result.setVisualPresentation(computeVisualPresentation(header, chart));

                result.setUrl(header.getUrl());
                result.setMail(header.getEmail());

                result.setPlayer(header.getPlayer());
                result.setDifficulty(header.getDifficulty());
                result.setPlayLevel(header.getPlayLevel());
                result.setInitialBpm(header.getInitialBpm());
                result.setRank(header.getRank());
                result.setScratchMode(chart.getScratchMode());
                result.setLnMode(header.getLnMode());
                // The casts to long drop any fractional part; for example, 260.7 becomes 260.
                result.setTotal((long) header.getTotal());
                result.setRecommendTotal1((long) chart.getRecommendTotal1());
                result.setRecommendTotal2((long) chart.getRecommendTotal2());
                result.setPlayTime(chart.getPlayTime());
                result.setMinBpm(bms.getMinBpm());
                result.setMaxBpm(bms.getMaxBpm());
                result.setChgScrollCount(chart.getChangeScrollCount());
                result.setChgBpmCount(chart.getChangeBpmCount());
                result.setStopCount(chart.getStopCount());
                result.setMineCount(chart.getMineCount());
                result.setWavCount(header.getWavs().size());
                result.setBmpCount(header.getBmps().size());
                result.setErrors(handler.getErrors());
                // The WAV values are kept on the result only until doAnalyzeOverall clears them.
                result.setWavs(header.getWavs().values());
            }

            // チャート情報
            {
                result.setTotalNotes(chart.getNoteCount());
                result.setLongNoteCount(chart.getLongNoteCount());
                result.setHasLn(chart.hasLongNote());
                result.setHasMine(chart.hasMine());
                result.setHasGimmick(chart.hasGimmick());
                result.setHasControlFlow(handler.isControlFlowDetected());
                // Stores per-device note counts for device indices 0 through 15.
                for (var i = 0; i < 16; i++) {
                    var dev = BeMusicDevice.fromIndex(i);
                    result.setNoteCount(dev, chart.getNoteCount(dev));
                }
            }

            // 細分化タイトル情報
            var titleSplitter = new TitleSplitter(header.getTitle(), header.getSubTitle());
            result.setTitle2(titleSplitter.getTitle());
            result.setSubTitle2(titleSplitter.getSubTitle());

            // 解析値
            BeMusicStatistics stat = null;
            // When statistics are skipped, stat stays null. The graph block below runs only when
            // mGraphSourceNecessary is true, which forces mStatisticsNecessary, so stat is never
            // null there.
            if (mStatisticsNecessary) {
                stat = new BeMusicStatisticsBuilder(header, chart)
                        .setNoteLayout(LAYOUT)
                        .setSpanLength(0.7)
                        .addRating(mRatingTypes)
                        .statistics();
                result.setAverageDensity(stat.getAverageDensity());
                result.setMaxDensity(stat.getMaxDensity());
                result.setGazePoint(stat.getAverageGazePoint(), stat.getAverageGazePointR());
                result.setGazeSwingley(stat.getAverageGazeSwingley(), stat.getAverageGazeSwingleyR());
                result.setViewWidth(stat.getAverageViewWidth(), stat.getAverageViewWidthR());
                result.setViewSwingley(stat.getAverageViewSwingley(), stat.getAverageViewSwingleyR());
                result.setMainTheme(stat.getPrimaryTendency());
                result.setSubTheme(stat.getSecondaryTendency());
                // Only the requested rating types are stored on the result.
                for (var ratingType : mRatingTypes) {
                    result.setRating(ratingType, stat.getRating(ratingType));
                }
            }

            // グラフソース
            if (mGraphSourceNecessary) {
                result.setNotes(generateNoteSource(chart, stat));
                result.setBpms(generateBpmSource(chart, stat));
                result.setStops(generateStopSource(chart, stat));
                result.setMines(generateMineSource(chart, stat));
            }

            // 難易度表情報
            {
                final var title = result.getFullTitle();
                // The sub-artist is appended after a space and trailing spaces are stripped. For
                // example, "A" with an empty sub-artist gives "A", not "A ".
                final var artist = String.format("%s %s", result.getArtist(), result.getSubArtist()).stripTrailing();
                final var player = result.getPlayer();
                final var md5 = result.getMd5();
                final var sha256 = result.getSha256();
                // Each table is queried independently. A file missing from a table gets "" for
                // that table.
                result.setGenocideNormal(getLdtLevel(Presets.GENOCIDE_NORMAL, title, artist, player, md5, sha256));
                result.setGenocideInsane(getLdtLevel(Presets.GENOCIDE_INSANE, title, artist, player, md5, sha256));
                result.setDeltaNormal(getLdtLevel(Presets.DELTA_NORMAL, title, artist, player, md5, sha256));
                result.setDeltaInsane(getLdtLevel(Presets.DELTA_INSANE, title, artist, player, md5, sha256));
                result.setNewGenerationNormal(getLdtLevel(Presets.NEW_GENERATION_NORMAL, title, artist, player, md5, sha256));
                result.setNewGenerationInsane(getLdtLevel(Presets.NEW_GENERATION_INSANE, title, artist, player, md5, sha256));
                result.setSatellite(getLdtLevel(Presets.SATELLITE, title, artist, player, md5, sha256));
                result.setStella(getLdtLevel(Presets.STELLA, title, artist, player, md5, sha256));
                result.setSolar(getLdtLevel(Presets.SOLAR, title, artist, player, md5, sha256));
                result.setSupernova(getLdtLevel(Presets.SUPERNOVA, title, artist, player, md5, sha256));
                result.setOverjoy(getLdtLevel(Presets.OVERJOY, title, artist, player, md5, sha256));
                result.setLn(getLdtLevel(Presets.LONG_NOTE, title, artist, player, md5, sha256));
                result.setScramble(getLdtLevel(Presets.SCRAMBLE, title, artist, player, md5, sha256));
                result.setUnique(getLdtLevel(Presets.UNIQUE, title, artist, player, md5, sha256));
            }

            // 独自のバリデーションチェック
            checkAdditionalErrors(result);

            return result;
        } catch (IOException e) {
            // IOExceptions, including missing-entry errors raised while reading, pass through
            // unchanged. Any other exception is wrapped in an IOException that names the content
            // path.
            throw e;
        } catch (Exception e) {
            throw new IOException(String.format("%s: Thrown unexpected exception.", content), e);
        }
    }

    /**
     * 解析結果データ全件に対する処理を行う。
     * @param allResults 解析結果データリスト。全BMSファイルのデータが含まれている
     */
    public void doAnalyzeOverall(List<AnalyzeResult> allResults) {
        // タイトルグループ分け
        var groupByTitle = new Grouper<>(new TitleGrouping()).put(allResults).fix();
        for (var entry : groupByTitle.values()) {
            var members = entry.getList();
            final var memberCount = members.size();
            var tag = entry.getTag();
            for (var i = 0; i < memberCount; i++) {
                var result = members.get(i);
                result.setSongGroupId(tag.getGroupId());
                // The report is chosen by the member's position within its group, so member order
                // affects the stored value.
                result.setGroupReport1(tag.getReport(i));
            }
        }

        // WAVリストをクリア
        allResults.forEach(a -> a.setWavs(null));
    }

    /**
     * VisualPresentationの取得
     * @param header 取り込み済みヘッダ情報
     * @param chart 読み込み済み譜面情報
     * @return VisualPresentation
     */
    private VisualPresentation computeVisualPresentation(BeMusicHeader header, BeMusicChart chart) {
        // The cases are checked in order. For example, with three BMPs, no movie in BMP01, and BGA
        // events only at measures 0 and 2, bgaCount is 1, giving PICTURE.
        if (!mComputeVisualPresentation) {
            return VisualPresentation.NONE;
        }
        var bmps = header.getBmps();
        if (bmps.size() == 0) {
            return VisualPresentation.NONE;
        }
        // A movie in BMP01 wins over any picture or animation check.
        if (!getMovieFile(header).isEmpty()) {
            return VisualPresentation.MOVIE;
        }
        // A single BMP definition cannot animate, so no chart points are scanned.
        if (bmps.size() < 2) {
            return VisualPresentation.PICTURE;
        }
        // BGA points in measure 0 are excluded. At least two BGA points from measure 1 onward are
        // needed for ANIMATION.
        var bgaCount = chart.points()
                .filter(p -> ((p.getMeasure() >= 1) && p.hasBga()))
                .count();
        return (bgaCount >= 2) ? VisualPresentation.ANIMATION : VisualPresentation.PICTURE;
    }

    /**
     * 動画ファイル情報の取得
     * @param header 取り込み済みヘッダ情報
     * @return 動画ファイル名。動画ファイルの設定がない場合、または動画ファイルの拡張子でない場合は空文字列
     */
    private String getMovieFile(BeMusicHeader header) {
        var bmp01 = header.getBmp(1);
        if (bmp01 == null) {
            return "";
        }
        // The extension is the text after the last '.', lower-cased. "clip.MP4" gives "mp4" and is
        // returned. ".mp4" has its dot at index 0, so it gets no extension and returns "".
        var extPos = bmp01.lastIndexOf('.');
        var extStr = (extPos > 0) ? bmp01.substring(extPos + 1) : "";
        extStr = extStr.toLowerCase();
        return MOVIE_EXTS.contains(extStr) ? bmp01 : "";
    }

    /**
     * LDTレベルの取得
     * @param preset 難易度表プリセット値
     * @param title タイトル
     * @param artist アーティスト名
     * @param player プレイヤー数
     * @param md5 MD5
     * @param sha256 SHA256
     * @return 得られたデータ。情報が得られなかった場合は空文字列
     */
    private String getLdtLevel(Presets preset, String title, String artist, BeMusicPlayer player, String md5, String sha256) {
        // LDTデータベースが取れていなかったら何もせず返す
        if (Objects.isNull(mLdtDb)) {
            // Without a database every table level is "", and the other steps of doAnalyze still
            // run.
            return "";
        }

        // 難易度表データベースにクエリする
        var td = preset.getTableDescription();
        var ps = player.isDoublePlay() ? PlayStyle.DOUBLE : PlayStyle.SINGLE;
        var col = mLdtDb.get(td.getId());
        ContentDescription cd = null;

        // スコアJSON形式の難易度表の場合はハッシュ値で検索する
        if (td.getParser() instanceof ScoreJsonParser) {
            // Tables read by ScoreJsonParser are searched by MD5/SHA-256 only, with empty title
            // and artist. If the digests were not computed, these values are whatever the result
            // holds.
            cd = col.query("", "", ps, md5, sha256);
            return Objects.nonNull(cd) ? ValueUtil.makeLdtLevel(preset, cd) : "";
        }

        // そのまま検索する。情報が取得できれば返す。
        cd = col.query(title, artist, ps, null, null);
        if (Objects.nonNull(cd)) {
            return ValueUtil.makeLdtLevel(preset, cd);
        }

        // 上手く見つからない場合、タイトルとアーティスト名を調整した後で
        // 難易度表DBにクエリする。
        String adjustedTitle = makeLdtQueryString(title);
        String adjustedArtist = makeLdtQueryString(artist);
        cd = col.query(adjustedTitle, adjustedArtist, ps, null, null);
        return Objects.nonNull(cd) ? ValueUtil.makeLdtLevel(preset, cd) : "";
    }

    /**
     * Title またはArtist文字列を渡してLDTクエリ用の文字列に調整する。
     *
     * <ol>
     * <li>文字列末尾が ダブルクォーテーションの場合はそれを除去する。</li>
     * <li>ダブルクォーテーションを全てシングルクォーテーションに変換する。</li>
     * <li>全角スペースを半角スペースに変換する。</li>
     * <li>連続するスペースを1つのスペースにまとめる。</li>
     * <li>末尾にカッコグループがある場合、カッコの前にスペースを入れる。</li>
     * </ol>
     *
     * @param str 調整前の文字列
     * @return 調整後の文字列
     */
    private static String makeLdtQueryString(String str) {
        // 末尾の半角 ""(ダブルクォーテーション)を除去する
        String adjusted = str.endsWith("\"") ? str.substring(0, str.length() - 1) : str;

        // 半角 ""(ダブルクォーテーション)を全て ''(シングルクォーテーション) に変換する
        adjusted = adjusted.replace('"', '\'');

        // 全角スペースを半角スペースに変換する
        adjusted = adjusted.replace('　', ' ');

        // 連続するスペースが存在する場合、それらのスペースを全て1つのスペースに変換する
        var m1 = TO_1SPC_PATTERN.matcher(adjusted);
        // find() only skips replaceAll when there is nothing to collapse. The result is the same
        // either way.
        if (m1.find()) {
            adjusted = m1.replaceAll(" ");
        }

        // 末尾にカッコグループが見つかった場合、カッコの前にスペースを挿入する
        int posTailBracket = indexOfTailBracket(adjusted);
        // A space is inserted only when the group is not at index 0 and is not already preceded by
        // a space. For example, "Title(Another)" has its group at 5 and becomes "Title (Another)",
        // while "(Another)" stays unchanged.
        if ((posTailBracket > 0) && (adjusted.charAt(posTailBracket - 1) != ' ')) {
            adjusted = String.format("%s %s", adjusted.substring(0, posTailBracket), adjusted.substring(posTailBracket));
        }

        return adjusted;
    }

    /**
     * 文字列の末尾にカッコグループが存在した場合のインデックスを返す。
     * @param str 文字列
     * @return カッコグループが見つかった場合はその出現インデックス。存在しない場合-1。
     */
    private static int indexOfTailBracket(String str) {
        final var length = str.length();

        // A string shorter than 2 cannot hold both an opener and a closer.
        if (length < 2) { return -1; }
        var head = BRACKETS.get(str.charAt(length - 1));
        // Searches backward from the character before the closer for the nearest matching opener.
        // For example, "Song-Remix-" has length 11, its last '-' maps to '-', lastIndexOf('-', 9)
        // gives 4, and makeLdtQueryString then makes it "Song -Remix-".
        return Objects.nonNull(head) ? str.lastIndexOf(head, length - 2) : -1;
    }

    /**
     * 入力元に存在する実ファイル名を取得する。
     * @param inputSource 入力元
     * @param location 検索場所
     * @param value 対象ヘッダ項目の設定値
     * @param insteadValue ヘッダ項目の設定値が無い場合に使用する値
     * @param exts 有効な拡張子リスト
     * @return 実ファイル名
     */
    private static String findActualFile(Archive inputSource, Path location, String value, String insteadValue, Collection<String> exts) {
        // 検索ファイル名
        var fileName = value.isEmpty() ? insteadValue : value;
        if (fileName == null) {
            return "";
        }

        // 同名のファイルを指定の拡張子で検索する。
        String actualFile = "";
        try {
            // A file name that cannot form a path raises InvalidPathException, which is treated as
            // not found.
            var filePath = location.resolve(fileName);
            actualFile = Util.getActuallyExistsFileName(inputSource, filePath, exts);
        } catch (InvalidPathException e) {
            // ファイル名の指定がおかしくて検索できなかったのだろう
            return "";
        }

        // 見つかった実ファイル名を返す
        return Objects.requireNonNullElse(actualFile, "");
    }

    /**
     * 独自のエラー情報付加処理
     */
    private void checkAdditionalErrors(AnalyzeResult ar) {
        // Each header that is set but has no actual file adds one message. The movie is reported
        // under BMP with index 1, because getMovieFile reads BMP01.
        var ers = ar.getErrors();
        checkFileExist(ers, BeMusicMeta.STAGEFILE, 0, ar.getJacket(), ar.getHasJacket(), ar.getHasActualJacket());
        checkFileExist(ers, BeMusicMeta.BANNER, 0, ar.getBanner(), ar.getHasBanner(), ar.getHasActualBanner());
        checkFileExist(ers, BeMusicMeta.BACKBMP, 0, ar.getBackground(), ar.getHasBackground(), ar.getHasActualBackground());
        checkFileExist(ers, BeMusicMeta.PREVIEW, 0, ar.getPreview(), ar.getHasPreview(), ar.getHasActualPreview());
        checkFileExist(ers, BeMusicMeta.BMP, 1, ar.getMovie(), ar.getHasMovie(), ar.getHasActualMovie());
    }

    private static void checkFileExist(List<String> errors, BmsMeta meta, int index, String def, boolean has, boolean hasActual) {
        // Nothing is added when the header is unset, even if a fallback such as DEFAULT_PREVIEW
        // was searched for.
        if (has && !hasActual) {
            var sb = new StringBuilder();
            // The message is the upper-cased meta name, the base-36 index when it is non-zero, a
            // space, the header value, then ": File not found".
            sb.append(meta.getName().toUpperCase());
            sb.append((index == 0) ? "" : BmsInt.to36s(index));
            sb.append(" ");
            sb.append(def);
            sb.append(": File not found");
            errors.add(sb.toString());
        }
    }

    /**
     * NOTEの分布状況グラフのソース値を生成する。
     * @param chart 譜面解析情報
     * @param stat 統計情報
     * @return グラフソース値
     */
    private static String generateNoteSource(BeMusicChart chart, BeMusicStatistics stat) {
        // Joins the note count of each statistics span with commas before compressing; for
        // example, spans with 3, 0 and 5 notes give "3,0,5". stat must not be null.
        return Util.compressString(IntStream.range(0, stat.getSpanCount())
                .mapToObj(i -> String.valueOf(stat.getSpan(i).getNoteCount()))
                .collect(Collectors.joining(",")));
    }

    /**
     * BPMの変化状況グラフのソース値を生成する。
     * @param chart 譜面解析情報
     * @param stat 統計情報
     * @return グラフソース値
     */
    private static String generateBpmSource(BeMusicChart chart, BeMusicStatistics stat) {
        // Returns "" when the BPM never changes. Otherwise each BPM point becomes "time:bpm", and
        // the joined string is compressed.
        return !chart.hasChangeBpm() ? "" : Util.compressString(chart.points()
                .filter(BeMusicPoint::hasBpm)
                .map(p -> String.format("%s:%s", p.getTime(), p.getCurrentBpm()))
                .collect(Collectors.joining(",")));
    }

    /**
     * STOPの発生状況グラフのソース値を生成する。
     * @param chart 譜面解析情報
     * @param stat 統計情報
     * @return グラフソース値
     */
    private static String generateStopSource(BeMusicChart chart, BeMusicStatistics stat) {
        // Returns "" when there are no stops. Otherwise each stop point becomes "time:stop", and
        // the joined string is compressed.
        return !chart.hasStop() ? "" : Util.compressString(chart.points()
                .filter(BeMusicPoint::hasStop)
                .map(p -> String.format("%s:%s", p.getTime(), p.getStop()))
                .collect(Collectors.joining(",")));
    }

    /**
     * MINEの分布状況グラフのソース値を生成する。
     * @param chart 譜面解析情報
     * @param stat 統計情報
     * @return グラフソース値
     */
    private static String generateMineSource(BeMusicChart chart, BeMusicStatistics stat) {
        // Returns "" when there are no mines. Otherwise each span becomes "beginTime:mineCount",
        // so spans without mines still appear with a count of 0.
        return !chart.hasMine() ? "" : Util.compressString(IntStream.range(0, stat.getSpanCount())
                .mapToObj(i -> stat.getSpan(i))
                .map(s -> String.format("%s:%s", s.getBeginTime(), s.getMineCount()))
                .collect(Collectors.joining(",")));
    }
}
