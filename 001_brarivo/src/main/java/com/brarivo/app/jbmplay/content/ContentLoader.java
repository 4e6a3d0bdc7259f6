/*
 * Loads one BMS chart from an archive and gathers what playback needs: the parsed content, header
 * and chart objects, meta images, sounds, images, at most one video, chart statistics and a
 * combined error list. processLoad runs every step in a fixed order and writes the public fields
 * only once all steps have succeeded. Sounds and images are requested from the process context's
 * managers under one group name built from the archive path and the BMS location, and are then
 * polled until they finish. Progress is counted in a shared AtomicInteger against a total fixed
 * after parsing, and is sent through the sender at most once per interval. An interrupt or any
 * other failure disposes the new group's materials and rethrows the exception.
 */
package com.brarivo.app.jbmplay.content;

import com.brarivo.app.jbmplay.global.AppSpec;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.ProcessContext;
import com.brarivo.app.jbmplay.material.ImageManager;
import com.brarivo.app.jbmplay.material.ImageMaterial;
import com.brarivo.app.jbmplay.material.MaterialFinder;
import com.brarivo.app.jbmplay.material.MaterialKey;
import com.brarivo.app.jbmplay.material.SoundManager;
import com.brarivo.app.jbmplay.material.SoundMaterial;
import com.brarivo.app.jbmplay.material.VideoMaterial;
import com.brarivo.app.jbmplay.mms.LoadOption;
import com.brarivo.app.jbmplay.mms.Material;
import com.brarivo.app.jbmplay.mms.MaterialManager;
import com.brarivo.app.jbmplay.mms.MaterialStatistics;
import com.brarivo.app.jbmplay.playback.PlaybackEventSender;
import com.brarivo.app.jbmplay.util.InfoLog;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.app.jbmplay.util.ValueUtil;
import com.brarivo.lib.archive.Archive;
import com.brarivo.lib.archive.ArchiveEntry;
import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.BmsError;
import com.brarivo.lib.bms.BmsInt;
import com.brarivo.lib.bms.BmsLoader;
import com.brarivo.lib.bms.BmsStandardLoader;
import com.brarivo.lib.bms.bemusic.BeMusicChart;
import com.brarivo.lib.bms.bemusic.BeMusicChartBuilder;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicHeader;
import com.brarivo.lib.bms.bemusic.BeMusicNoteLayout;
import com.brarivo.lib.bms.bemusic.BeMusicNoteType;
import com.brarivo.lib.bms.bemusic.BeMusicPoint;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bms.bemusic.BeMusicSound;
import com.brarivo.lib.bms.bemusic.BeMusicSpec;
import com.brarivo.lib.bms.bemusic.BeMusicStatistics;
import com.brarivo.lib.bms.bemusic.BeMusicStatisticsBuilder;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.StopWatch;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * <p>
 * BMSコンテンツの読み込み処理を実装するクラスです。
 * </p>
 * <p>
 * このクラスのメソッドの大部分に対して、
 * {@link DataProvider#process()}で作成される{@link ProcessContext}、
 * 特にそのMMS関連のオブジェクトが呼び出し元で初期化済みであることを期待します。
 * </p>
 */
public class ContentLoader {
    /** 読み込み進捗通知を送信する最小の時間間隔 (ミリ秒単位) */
    private static final long MIN_PROGRESS_INTERVAL_MS = 50;

    /** 読み込まれたBMSコンテンツ */
    public BmsContent loadedContent;
    /** 読み込まれた楽曲情報内のヘッダ部情報 */
    public AppImplMeta loadedMeta;
    /** 読み込まれた楽曲情報内の制御情報 */
    public AppImplChart loadedChart;
    /** 譜面統計情報 */
    public BeMusicStatistics statistics;
    /** 譜面読み込み中に発生したエラー情報リスト */
    public List<BmsError> occurredErrors;

    /** 再生イベント通知の送信 */
    private PlaybackEventSender mSender;
    /** 前回通知をした時刻 */
    private long mLastNotifyTime;

    /**
     * インスタンスを生成します。<br>
     * 
     * @param sender 再生イベント通知の送信
     */
    public ContentLoader(PlaybackEventSender sender) {
        // The sender is used only by publishLoadingProgress, which sends each progress value
        // through it.
        mSender = sender;
        // Starting at zero means the first non-forced progress call always passes the interval
        // check, because the current time minus zero is far above the minimum interval.
        mLastNotifyTime = 0;
    }

    /**
     * 指定されたコンテンツを読み込みます。
     * 
     * @param archive アーカイブ
     * @param bmsPath アーカイブ内のBMSファイルパス
     * @throws ContentLoadException 処理に失敗
     */
    public void processLoad(Archive archive, Path bmsPath) throws ContentLoadException {
        // Log.start is paired with Log.end in the finally block, so the two stay balanced on
        // success and on failure.
        Log.start("archive=%s, bmsPath=%s", archive.getPath(), bmsPath);

        // The sound and image managers are fetched once here and used both to dispose the previous
        // group and, in the catch block, to dispose materials that are only partly loaded.
        ProcessContext pctx = DataProvider.process();
        SoundManager soundManager = pctx.getSoundManager();
        ImageManager imageManager = pctx.getImageManager();

        // newGroupName stays null until the group name is built after parsing. The catch block
        // disposes materials only when it is non-null, so a failure in verifyInput or loadBmsFile
        // disposes nothing.
        String newGroupName = null;
        try {
            /* 開始通知 */
            publishLoadingProgress(0, 1, true);

            /* BMSファイル確認 */
            ArchiveEntry bmsEntry = verifyInput(archive, bmsPath);

            /* 処理時間計測 */
            StopWatch sw = new StopWatch();

            /* BMS解析 */
            Log.debug("Load & Analyze BMS: START");
            // Each sw.delta() call returns the time since the previous mark, and the result is
            // later passed to nanosToSec, so each phase time is taken as nanoseconds.
            sw.start();
            // These holders stand in for return values, because loadBmsFile produces content,
            // header, chart and errors together. They stay null if parsing throws.
            AtomicReference<BmsContent> bmsContent = new AtomicReference<>(null);
            AtomicReference<AppImplMeta> header = new AtomicReference<>(null);
            AtomicReference<AppImplChart> chart = new AtomicReference<>(null);
            List<BmsError> bmsErrors = new ArrayList<>();
            loadBmsFile(archive, bmsEntry, bmsContent, header, chart, bmsErrors);
            long tmParseBms = sw.delta();
            Log.debug("Load & Analyze BMS: DONE");

            /* 進捗通知に使用するリソース読み込み総数を取得
             * #WAV/#BMPは要求と完了の2段階で数え、#STAGEFILE, #BANNER, #BACKBMPの3つを加える */
            Map<Integer, String> wavs = header.get().getWavs();
            Map<Integer, String> bmps = header.get().getBmps();
            // Each WAV and BMP counts as two steps, one when it is requested and one when it
            // finishes, and each of the three meta images counts as one step. For example, 10 WAVs
            // and 4 BMPs give 10*2 + 4*2 + 3 = 31.
            int numRes = wavs.size() * 2 + bmps.size() * 2 + 3;
            // The counter is shared by every loading helper below, and each helper adds its own
            // steps to it.
            AtomicInteger numLoaded = new AtomicInteger(0);

            /* #BASEに応じた数値フォーマッタを取得 */
            BmsInt intObj = BmsInt.of(header.get().getBase());

            /* 相対パスの指定ファイルは、BMSファイルのある場所をベースの位置とする。 */
            Path bmsLocation = Objects.isNull(bmsPath.getParent()) ? Path.of("") : bmsPath.getParent();

            /* MMSリソースグループ名を作成 */
            {
                // The group name is compared without regard to case. Materials of the previous
                // load are disposed only when a previous group exists and differs from the new
                // one, so reloading from the same location leaves them in place.
                String oldGroupName = pctx.getMmsGroupName();
                newGroupName = makeMmsGroupName(archive, bmsLocation);
                if (Objects.nonNull(oldGroupName) && !oldGroupName.equalsIgnoreCase(newGroupName)) {
                    /* 直前のリソースを破棄 */
                    int numDisposedSounds = soundManager.disposeByGroup(oldGroupName, false).size();
                    int numDisposedImages = imageManager.disposeByGroup(oldGroupName, false).size();
                    Log.debug("Disposed materials: sound=%dfiles, image=%dfiles", numDisposedSounds,
                            numDisposedImages);
                    // The name is cleared because the old group is gone and the new group is
                    // recorded only at the end of a successful load.
                    pctx.setMmsGroupName(null);
                }
            }

            /* メタ画像リソースの読み込み */
            Log.debug("Load meta resources: START");
            // This delta is discarded so that the gap since the previous phase is not counted in
            // tmMetaImages.
            sw.delta();
            AtomicReference<ImageMaterial> stagefile = new AtomicReference<>(null);
            AtomicBoolean stagefileErr = new AtomicBoolean(false);
            AtomicReference<ImageMaterial> banner = new AtomicReference<>(null);
            AtomicBoolean bannerErr = new AtomicBoolean(false);
            AtomicReference<ImageMaterial> backbmp = new AtomicReference<>(null);
            AtomicBoolean backbmpErr = new AtomicBoolean(false);
            List<BmsError> metaErrors = new ArrayList<>();
            // The three meta images load one after another, and each call blocks until its image
            // has finished or failed.
            loadMetaImage(archive, bmsLocation, "#STAGEFILE", numRes, header.get().getStageFile(), stagefile,
                    stagefileErr, metaErrors, numLoaded);
            loadMetaImage(archive, bmsLocation, "#BANNER", numRes, header.get().getBanner(), banner, bannerErr,
                    metaErrors, numLoaded);
            loadMetaImage(archive, bmsLocation, "#BACKBMP", numRes, header.get().getBackBmp(), backbmp, backbmpErr,
                    metaErrors, numLoaded);
            long tmMetaImages = sw.delta();
            Log.debug("Load meta resources: DONE");

            /* #PREVIEWが指定ファイルであるかの確認 */
            Log.debug("Confirm #PREVIEW file: START");
            // Checking the preview adds only errors and a display string; it adds no progress
            // steps.
            String actualPreview = analyzePreview(archive, bmsLocation, header.get(), metaErrors);
            Log.debug("Confirm #PREVIEW file: DONE");

            /* 音声リソースの読み込みリクエスト */
            Log.debug("Load sound request: START");
            // This resets the mark so that tmReqSounds covers only the request loop.
            sw.delta();
            Map<Integer, SoundMaterial> wavLoadings = new HashMap<>();
            List<BmsError> wavErrors = new ArrayList<>();
            // The predicate accepts every index, so every #WAV definition is requested.
            requestResourcesLoad(archive, bmsLocation, "#WAV", intObj, numRes, wavs, i -> true, AppSpec.SOUND_EXTS,
                    soundManager, wavLoadings, wavErrors, numLoaded);
            long tmReqSounds = sw.delta();
            Log.debug("Load sound request: DONE: loading=%d, errors=%d", wavLoadings.size(), wavErrors.size());

            /* 音声リソースがすべて読み込み終わるのを待つ */
            Log.debug("Load sound wait: START");
            Map<Integer, SoundMaterial> wavLoaded = new HashMap<>();
            // This blocks, polling, until every requested sound has left the loading state.
            // Materials that failed are turned into errors and left out of wavLoaded.
            waitResourcesLoaded("#WAV", intObj, numRes, wavLoadings, wavLoaded, wavErrors, numLoaded);
            long tmWaitSounds = sw.delta();
            Log.debug("Load sound wait: DONE: loaded=%d", wavLoaded.size());

            /* 動画リソースの読み込み */
            Log.debug("Load video resource: START");
            // The video is handled before images because the image request below uses videoIndex
            // to skip the #BMP entry that holds the video.
            AtomicInteger videoIndex = new AtomicInteger();
            AtomicReference<Double> videoTopPos = new AtomicReference<>();
            AtomicReference<VideoMaterial> videoMaterial = new AtomicReference<>();
            List<BmsError> videoErrors = new ArrayList<>();
            loadVideo(archive, bmsLocation, numRes, header.get(), chart.get(), videoIndex, videoTopPos, videoMaterial,
                    videoErrors, numLoaded);
            long tmVideo = sw.delta();
            Log.debug("Load video resource: DONE");

            /* 画像リソースの読み込みリクエスト */
            Log.debug("Load image request: START");
            Map<Integer, ImageMaterial> bmpLoadings = new HashMap<>();
            List<BmsError> bmpErrors = new ArrayList<>();
            // When no video was found, videoIndex stays 0, so the predicate also skips a
            // definition at index 0.
            requestResourcesLoad(archive, bmsLocation, "#BMP", intObj, numRes, bmps, i -> i != videoIndex.get(),
                    AppSpec.IMAGE_EXTS, imageManager, bmpLoadings, bmpErrors, numLoaded);
            long tmReqImages = sw.delta();
            Log.debug("Load image request: DONE: loading=%d, errors=%d", bmpLoadings.size(), bmpErrors.size());

            /* 画像リソースがすべて読み込み終わるのを待つ */
            Log.debug("Load image wait: START");
            Map<Integer, ImageMaterial> bmpLoaded = new HashMap<>();
            waitResourcesLoaded("#BMP", intObj, numRes, bmpLoadings, bmpLoaded, bmpErrors, numLoaded);
            long tmWaitImages = sw.delta();
            Log.debug("Load image wait: DONE: loaded=%d", bmpLoaded.size());

            /* 総演奏時間の特定 (BGMが最後の音声のとき用)
             * 読み込めなかった音声はmapにないため、nullの可能性あり */
            double wavTime = chart.get().computeActualPlayTime(pt -> {
                SoundMaterial wav = BeMusicSound.isInvisible(pt) ? null : wavLoaded.get(BeMusicSound.getTrackId(pt));
                return Objects.isNull(wav) ? 0 : wav.get().getDuration();
            });

            /* 譜面構成上の情報を解析 */
            boolean showScroll = false; // 楽曲期間中、scrollの変化があるか
            boolean showMinMaxBpm = false; // 楽曲期間中、初期BPM以外のBPMが使用されるか
            double initialBpm = header.get().getInitialBpm();
            double termTime = 0;
            // Each point of the chart is visited once to find when the effects end and whether
            // scroll or BPM ever changes.
            for (BeMusicPoint pt : chart.get()) {
                /* 演出の影響が収まる時刻を取得 */
                if (pt.hasVisualEffect() || pt.hasBga() || pt.hasLayer() || pt.hasMiss()) {
                    // A visual effect, BGA, layer or miss image keeps the song running one second
                    // past its point. For example, a BGA change at 95.0 s makes termTime at least
                    // 96.0.
                    termTime = Math.max(termTime, pt.getTime() + 1.0);
                }
                /* 動画表示の影響が収まる時刻を取得 */
                if ((pt.getBgaValue() == videoIndex.get()) && Objects.nonNull(videoMaterial.get())) {
                    // A point showing the loaded video keeps the song running for the whole video.
                    // For example, a video started at 10.0 s that lasts 120.0 s gives at least
                    // 130.0.
                    termTime = Math.max(termTime, pt.getTime() + videoMaterial.get().getDuration());
                }
                /* scroll/bpmの使用チェック */
                showScroll = showScroll || (pt.getCurrentScroll() != 1.0);
                // Both checks use exact floating comparison, so any scroll other than 1.0, or any
                // BPM different from the header's initial BPM, turns the flag on for good.
                showMinMaxBpm = showMinMaxBpm || (pt.getCurrentBpm() != initialBpm);
            }

            /* 実際に楽曲が終わる時刻を算出
             * 音の鳴らない終端オブジェクトの影響を受けることがある */
            double actualPlayTime = Math.max(wavTime, termTime);

            /* 有無音ノートの解析 */
            int[] playSounds = computePlaySoundCounts(intObj, wavLoaded, chart.get());

            /* ノート配置情報を作成 */
            boolean isDp = header.get().getPlayer().isDoublePlay();
            // The right-side layout is given only for double play; single play passes null.
            BeMusicNoteLayout layout = new BeMusicNoteLayout(
            /* left */"1234567",
            /* right */isDp ? "ABCDEFG" : null);

            /* 譜面統計情報を作成 */
            Log.debug("Analyze statistics: START");
            sw.delta();
            // Statistics are built from the raw BMS content with the note layout above, not from
            // the AppImplChart.
            BeMusicStatistics statistics = new BeMusicStatisticsBuilder(bmsContent.get())
                    .setNoteLayout(layout)
                    .setSpanLength(0.7)
                    .addRating(BeMusicRatingType.tendencies())
                    .statistics();
            long tmAnalysis = sw.delta();
            Log.debug("Analyze statistics: DONE");

            // The value returned by stop() is logged as the total time of the whole load.
            long tmTotal = sw.stop();

            /* 出力情報をまとめ上げ */
            this.loadedContent = bmsContent.get();
            this.loadedMeta = header.get();
            this.loadedMeta.numNoSound = playSounds[0];
            this.loadedMeta.numHasSound = playSounds[1];
            this.loadedMeta.stagefileImage = stagefile.get();
            this.loadedMeta.stagefileError = stagefileErr.get();
            this.loadedMeta.bannerImage = banner.get();
            this.loadedMeta.bannerError = bannerErr.get();
            this.loadedMeta.backbmpImage = backbmp.get();
            this.loadedMeta.backbmpError = backbmpErr.get();
            this.loadedMeta.actualPreview = actualPreview;
            // These maps hold only materials that loaded. Indices that were missing, invalid or
            // failed are absent, so lookups on them return null.
            this.loadedMeta.sounds = wavLoaded;
            this.loadedMeta.images = bmpLoaded;
            this.loadedMeta.videoIndex = videoIndex.get();
            this.loadedMeta.videoTopPos = videoTopPos.get();
            this.loadedMeta.video = videoMaterial.get();
            this.loadedChart = chart.get();
            this.loadedChart.actualPlayTime = actualPlayTime;
            this.loadedChart.showScroll = showScroll;
            this.loadedChart.showMinMaxBpm = showMinMaxBpm;
            this.statistics = statistics;

            /* 発生したエラー情報をまとめ上げ */
            List<BmsError> errors = new ArrayList<>();
            errors.addAll(bmsErrors);
            errors.addAll(metaErrors);
            errors.addAll(wavErrors);
            errors.addAll(videoErrors);
            errors.addAll(bmpErrors);
            this.occurredErrors = Collections.unmodifiableList(errors);

            /* 読み込んだリソースのグループ名を記録 */
            pctx.setMmsGroupName(newGroupName);

            /* ログ用 */
            MaterialStatistics sndStat = soundManager.snapshotStatistics();
            MaterialStatistics imgStat = imageManager.snapshotStatistics();

            /* 譜面情報出力 */
            List<Object> kv = new ArrayList<>();
            kv.addAll(List.of(
                    "fileInfo", "{",
                    "archivePath", archive.getPath(),
                    "contentPath", bmsPath,
                    "sha256", this.loadedMeta.hashSha256,
                    "}",
                    "songInfo", "{",
                    "title", this.loadedMeta.getTitle(),
                    "subTitle", this.loadedMeta.getSubTitle(),
                    "artist", this.loadedMeta.getArtist(),
                    "playStyle", this.loadedMeta.getPlayer().isDoublePlay() ? "DP" : "SP",
                    "difficulty", this.loadedMeta.getDifficulty().name(),
                    "chartTimeSec", this.loadedChart.getPlayTime(),
                    "totalTimeSec", actualPlayTime,
                    "ratings", "{",
                    "complex", statistics.getRating(BeMusicRatingType.COMPLEX),
                    "power", statistics.getRating(BeMusicRatingType.POWER),
                    "rhythm", statistics.getRating(BeMusicRatingType.RHYTHM),
                    "scratch", statistics.getRating(BeMusicRatingType.SCRATCH),
                    "holding", statistics.getRating(BeMusicRatingType.HOLDING),
                    "gimmick", statistics.getRating(BeMusicRatingType.GIMMICK),
                    "}",
                    "}",
                    "materialInfo", "{",
                    "numSound", wavLoaded.size(),
                    "numImage", bmpLoaded.size(),
                    "video"));
            // The "video" key always needs a value, so Optional.empty() fills that place when
            // there is no video.
            if (Objects.isNull(this.loadedMeta.video)) {
                kv.add(Optional.empty());
            } else {
                kv.addAll(List.of(
                        "{",
                        "fileName", this.loadedMeta.getBmp(this.loadedMeta.videoIndex),
                        "index", this.loadedMeta.videoIndex,
                        "topPos", this.loadedMeta.videoTopPos,
                        "width", this.loadedMeta.video.getSourceWidth(),
                        "height", this.loadedMeta.video.getSourceHeight(),
                        "fps", this.loadedMeta.video.getSourceFps(),
                        "durationSec", this.loadedMeta.video.getDuration(),
                        "}"));
            }
            // Dividing by 1024 turns the byte sizes into whole kilobytes. Integer division drops
            // the remainder, so 1500 bytes log as 1.
            kv.addAll(List.of(
                    "}",
                    "mmsStats", "{",
                    "sound", "{",
                    "numCache", sndStat.numCachedData,
                    "numObject", sndStat.numLoaded,
                    "usedCacheKb", sndStat.sizeDataUsed / 1024,
                    "usedObjectKb", sndStat.sizeMaterialUsed / 1024,
                    "timeLoadFile", "{",
                    "avg", ValueUtil.nanosToSec(sndStat.timeLoadDataAvgNanos),
                    "min", ValueUtil.nanosToSec(sndStat.timeLoadDataMinNanos),
                    "max", ValueUtil.nanosToSec(sndStat.timeLoadDataMaxNanos),
                    "}",
                    "timeCreateObject", "{",
                    "avg", ValueUtil.nanosToSec(sndStat.timeCreateMaterialAvgNanos),
                    "min", ValueUtil.nanosToSec(sndStat.timeCreateMaterialMinNanos),
                    "max", ValueUtil.nanosToSec(sndStat.timeCreateMaterialMaxNanos),
                    "}",
                    "}",
                    "image", "{",
                    "numCache", imgStat.numCachedData,
                    "numObject", imgStat.numLoaded,
                    "usedCacheKb", imgStat.sizeDataUsed / 1024,
                    "usedObjectKb", imgStat.sizeMaterialUsed / 1024,
                    "timeLoadFile", "{",
                    "avg", ValueUtil.nanosToSec(imgStat.timeLoadDataAvgNanos),
                    "min", ValueUtil.nanosToSec(imgStat.timeLoadDataMinNanos),
                    "max", ValueUtil.nanosToSec(imgStat.timeLoadDataMaxNanos),
                    "}",
                    "timeCreateObject", "{",
                    "avg", ValueUtil.nanosToSec(imgStat.timeCreateMaterialAvgNanos),
                    "min", ValueUtil.nanosToSec(imgStat.timeCreateMaterialMinNanos),
                    "max", ValueUtil.nanosToSec(imgStat.timeCreateMaterialMaxNanos),
                    "}",
                    "}",
                    "}",
                    "loadTimes", "{",
                    "parseBms", ValueUtil.nanosToSec(tmParseBms),
                    "metaImages", ValueUtil.nanosToSec(tmMetaImages),
                    "requestSounds", ValueUtil.nanosToSec(tmReqSounds),
                    "waitSounds", ValueUtil.nanosToSec(tmWaitSounds),
                    "requestImages", ValueUtil.nanosToSec(tmReqImages),
                    "waitImages", ValueUtil.nanosToSec(tmWaitImages),
                    "video", ValueUtil.nanosToSec(tmVideo),
                    "analysis", ValueUtil.nanosToSec(tmAnalysis),
                    "total", ValueUtil.nanosToSec(tmTotal),
                    "}"));
            // The summary is logged only after a successful load.
            InfoLog.out("Loaded BMS", kv);

            /* 完了通知 */
            publishLoadingProgress(numRes, numRes, true);
        } catch (Throwable e) {
            /* リソース読み込み中断に伴う後処理 */
            if (Objects.nonNull(newGroupName)) {
                // Catching Throwable means errors and runtime exceptions, as well as
                // ContentLoadException, dispose the materials already requested under the new
                // group.
                Log.debug("Dispose loading materials: START");
                int numSound = soundManager.disposeByGroup(newGroupName, false).size();
                int numImage = imageManager.disposeByGroup(newGroupName, false).size();
                Log.debug("Dispose loading materials: DONE: numSound=%d, numImage=%d", numSound, numImage);
            }

            /* 例外を再送出 */
            throw e;
        } finally {
            // This runs on both the success and the failure path, closing the Log.start above.
            Log.end();
        }
    }

    /**
     * 入力アーカイブとコンテンツパスの妥当性を確認します。<br>
     * 
     * @param archive 入力アーカイブ
     * @param bmsPath コンテンツパス
     * @return BMSファイル情報
     * @throws ContentLoadException 読み込みエラー
     */
    private ArchiveEntry verifyInput(Archive archive, Path bmsPath) throws ContentLoadException {
        /* ファイルの存在確認 */
        ArchiveEntry bmsEntry = archive.getEntry(bmsPath);
        // A null entry means the path is not in the archive. A location entry is a directory,
        // which cannot be parsed.
        if (Objects.isNull(bmsEntry) || bmsEntry.isLocation()) {
            /* ファイルが存在しなかった、または場所（ディレクトリ）だった → エラー */
            throw new ContentLoadException(LoadResult.FAIL_NOT_FOUND, null);
        }

        /* ファイル拡張子確認 */
        String ext = ValueUtil.getFileExtension(bmsPath);
        // Unsupported extensions are checked before BMS extensions, so a known unsupported format
        // is reported as FAIL_UNSUPPORT rather than FAIL_NOT_BMS.
        if (ValueUtil.isUnsupportFileExtension(ext)) {
            /* 非対応ファイルだった → エラー */
            throw new ContentLoadException(LoadResult.FAIL_UNSUPPORT, null);
        }
        // This runs only for extensions not rejected above. Anything that is not a BMS extension
        // is refused before any bytes are read.
        if (!ValueUtil.isBmsFileExtension(ext)) {
            /* BMSファイルではない → エラー */
            throw new ContentLoadException(LoadResult.FAIL_NOT_BMS, null);
        }

        /* ファイルサイズ確認 (32MB以下) */
        if (bmsEntry.getSize() > 33554432L) {
            /* BMSファイルとして読み込むには巨大すぎる → エラー */
            throw new ContentLoadException(LoadResult.FAIL_TOO_LARGE, null);
        }

        // The entry returned here has passed the existence, directory, extension and size checks.
        return bmsEntry;
    }

    /**
     * BMSファイル読み込み・解析を行います。<br>
     * 
     * @param archive     入力アーカイブ
     * @param bmsEntry    BMSファイルのエントリ情報
     * @param outContent  生成されたBMSコンテンツの保存先
     * @param outHeader   ロードしたBMSファイルのヘッダ情報の保存先
     * @param outChart    生成された譜面情報の保存先
     * @param outErrors   発生したエラー情報の保存先
     * @throws ContentLoadException 処理に失敗
     */
    private void loadBmsFile(
            Archive archive,
            ArchiveEntry bmsEntry,
            AtomicReference<BmsContent> outContent,
            AtomicReference<AppImplMeta> outHeader,
            AtomicReference<AppImplChart> outChart,
            List<BmsError> outErrors) throws ContentLoadException {
        /* BMSファイル読み出し */
        byte[] bmsBytes = null;
        // A read failure becomes FAIL_IO_ERROR with the IOException kept as its cause.
        try {
            bmsBytes = archive.readAllBytes(bmsEntry);
        } catch (IOException e) {
            throw new ContentLoadException(LoadResult.FAIL_IO_ERROR, e);
        }

        /* ここから先はBMSファイルが正常に読み込めたことを前提とする */
        try {
            /* loaderの設定値 */
            boolean syntaxError = true;
            // The loader below is set up with syntax errors enabled, redefinition not allowed, and
            // unknown meta, unknown channels and wrong data not ignored.
            boolean redefineError = false;
            boolean unknownMetaError = false;
            boolean unknownChannelError = false;
            boolean wrongDataError = false;

            /* ロードハンドラ */
            LoadHandler loadHandler = new LoadHandler();

            /* BMSファイル読み込み、および基本解析を実行 */
            BmsLoader bmsLoader = new BmsStandardLoader()
                    .setSpec(BeMusicSpec.LATEST)
                    .setHandler(loadHandler)
                    .setSyntaxErrorEnable(syntaxError)
                    .setFixSpecViolation(false)
                    .setAllowRedefine(redefineError)
                    .setIgnoreUnknownMeta(unknownMetaError)
                    .setIgnoreUnknownChannel(unknownChannelError)
                    .setIgnoreWrongData(wrongDataError)
                    .setSkipReadTimeline(false);
            // The charset and BOM read afterwards come from getLastProcessed calls, so they
            // describe this load call.
            BmsContent bmsContent = bmsLoader.load(bmsBytes);

            /* 楽曲情報を生成 */
            AppImplMeta header = (AppImplMeta) BeMusicHeader.of(bmsContent, AppImplMeta::new);
            // Every seek flag is on, including barlines, mines, BGM, BGA and text, so the chart
            // holds every point kind that processLoad and computePlaySoundCounts inspect.
            AppImplChart chart = (AppImplChart) new BeMusicChartBuilder(bmsContent)
                    .setSeekBarline(true)
                    .setSeekVisible(true)
                    .setSeekInvisible(true)
                    .setSeekMine(true)
                    .setSeekBgm(true)
                    .setSeekBga(true)
                    .setSeekText(true)
                    .setPointCreator(AppImplPoint::new)
                    .setChartCreator(AppImplChart::new)
                    .createChart();

            /* 読み込み関連情報を追加 */
            header.inputArchive = archive;
            header.inputPath = bmsEntry.getPath();
            header.fileSize = bmsEntry.getSize();
            header.lastModified = bmsEntry.getLastModified();
            // hashBms is taken from the parsed content and hashAudio from the chart together with
            // the WAV definitions. MD5 and SHA-256 are computed over the raw file bytes.
            header.hashBms = Util.byteArrayToString(bmsContent.generateHash(false, true, true), false);
            header.hashAudio = Util.byteArrayToString(chart.generateAudioHash(header.getWavs()), false);
            header.hashMd5 = Util.generateMd5(bmsBytes);
            header.hashSha256 = Util.generateSha256(bmsBytes);
            header.charsetName = bmsLoader.getLastProcessedCharset().displayName();
            header.hasBom = bmsLoader.getLastProcessedHasBom();
            // The occupancy is worked out from the finished chart and the header's initial BPM.
            header.primaryBpmOccupancy = computePrimaryBpmOccupancy(header.getInitialBpm(), chart);
            // The control flow flag and the error list are read from the handler only after load
            // has returned, once it has seen the whole file.
            header.hasCtrlFlow = loadHandler.detectControlFlow;

            /* 返却 */
            outContent.set(bmsContent);
            // The output holders are filled only after every step above has succeeded, so an
            // exception leaves them all unset.
            outHeader.set(header);
            outChart.set(chart);
            outErrors.addAll(loadHandler.errors);
        } catch (IOException e) {
            // Only IOException is converted here; other exceptions from parsing propagate
            // unchanged to processLoad.
            throw new ContentLoadException(LoadResult.FAIL_IO_ERROR, e);
        }
    }

    /**
     * メタ画像の読み込みを行います。<br>
     * 
     * @param archive     入力アーカイブ
     * @param bmsLocation BMSファイルが存在する場所
     * @param metaName    メタ画像の定義名
     * @param numAllRes   読み込み対象となる全リソース数
     * @param fileName    ファイル名
     * @param outImage    画像ファイルが存在した場合の画像の保存先
     * @param outIsError  エラーが発生した場合のエラー状態の保存先
     * @param outErrors   発生したエラー情報の保存先
     * @param refNumLoaded 読み込み済リソース数の参照先
     * @throws ContentLoadException 処理に失敗
     */
    private void loadMetaImage(Archive archive,
            Path bmsLocation,
            String metaName,
            int numAllRes,
            String fileName,
            AtomicReference<ImageMaterial> outImage,
            AtomicBoolean outIsError,
            List<BmsError> outErrors,
            AtomicInteger refNumLoaded) throws ContentLoadException {
        /* 指定がない場合は読み込み不要 */
        if (fileName.isEmpty()) {
            // An undefined image still counts one progress step, so the three meta steps in the
            // total are always used up. fileName must not be null.
            Log.debug("%s: Skip because undefined", metaName);
            refNumLoaded.incrementAndGet();
            publishLoadingProgress(refNumLoaded.get(), numAllRes, false);
            return;
        }

        /* ファイル存在確認 */
        MaterialFinder finder = new MaterialFinder(AppSpec.IMAGE_EXTS, fn -> (archive.getEntry(bmsLocation.resolve(fn)) != null));
        String actualFileName = finder.find(fileName);
        if (Objects.isNull(actualFileName)) {
            /* ファイルが存在しなかった場合 → エラー */
            Log.debug("%s %s: Not found", metaName, fileName);
            // Not finding the file is a soft error: the flag and message are recorded and loading
            // continues.
            outIsError.set(true);
            outErrors.add(new BmsError("%s %s: File not found".formatted(metaName, fileName)));
            refNumLoaded.incrementAndGet();
            publishLoadingProgress(refNumLoaded.get(), numAllRes, false);
            return;
        }

        /* リソース読み込み要求を送信 */
        ImageManager imageManager = DataProvider.process().getImageManager();
        MaterialKey key = new MaterialKey(archive, bmsLocation.resolve(actualFileName));
        String groupName = makeMmsGroupName(archive, bmsLocation);
        // The group name is built the same way as in processLoad, so this image is disposed
        // together with the rest of the group.
        LoadOption loadOption = LoadOption.builder().setGroupName(groupName).setLock(true).create();
        ImageMaterial material = imageManager.load(key, loadOption);
        /* 画像が読み込み終わるまでWAIT */
        while (material.isLoading()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.debug("USER ABORT WAS DETECTED in Loading %s image", metaName);
                throw new ContentLoadException(LoadResult.FAIL_USER_ABORT, null);
            }
        }
        // One step is counted once loading ends, whether the image loaded or failed.
        refNumLoaded.incrementAndGet();
        if (material.isLoaded()) {
            /* ロードされた */
            Log.debug("%s %s: Loaded", metaName, actualFileName);
            outImage.set(material);
        } else {
            /* ロード時に例外発生 → エラー */
            Throwable exc = material.getCaughtException();
            String msg = "";
            // The name that was actually found appears in the message only when it differs from
            // the defined name, ignoring case.
            if (fileName.equalsIgnoreCase(actualFileName)) {
                msg = "%s %s: Failed to load: %s".formatted(metaName, fileName, exc.getMessage());
            } else {
                msg = "%s %s(%s): Failed to load: %s".formatted(metaName, fileName, actualFileName, exc.getMessage());
            }
            Log.debug(msg);
            outImage.set(null);
            outIsError.set(true);
            outErrors.add(new BmsError(msg));
        }
    }

    /**
     * 動画ファイルの読み込みを行います。<br>
     * 
     * @param archive        入力アーカイブ
     * @param bmsLocation    BMSファイルが存在する場所
     * @param numAllRes      読み込み対象となる全リソース数
     * @param meta           楽曲情報
     * @param chart          譜面情報
     * @param outVideoIndex  ロードされた動画のBMS値の保存先
     * @param outVideoTopPos ロードされた動画の表示開始位置の保存先
     * @param outVideo       ロードされた動画の保存先
     * @param outErrors      発生したエラー情報の保存先
     * @param refNumLoaded   読み込み済リソース数の参照先
     * @throws ContentLoadException 処理に失敗
     */
    private void loadVideo(
            Archive archive,
            Path bmsLocation,
            int numAllRes,
            AppImplMeta meta,
            AppImplChart chart,
            AtomicInteger outVideoIndex,
            AtomicReference<Double> outVideoTopPos,
            AtomicReference<VideoMaterial> outVideo,
            List<BmsError> outErrors,
            AtomicInteger refNumLoaded) throws ContentLoadException {
        // The outputs are reset first, so every early return leaves index 0, top position 0.0 and
        // no video.
        outVideoIndex.set(0);
        outVideoTopPos.set(0.0);
        outVideo.set(null);

        /* #BMPの定義から、最初に見つかった動画ファイルを読み込み対象とする */
        int videoIndex = 0;
        Map<Integer, String> bmps = meta.getBmps();

        MaterialFinder finder = new MaterialFinder(AppSpec.VIDEO_EXTS, fn -> (archive.getEntry(bmsLocation.resolve(fn)) != null));
        String videoFileName = null;
        // The first match in the map's iteration order wins; later definitions are not examined.
        for (Map.Entry<Integer, String> entry : bmps.entrySet()) {
            Integer index = entry.getKey();
            String fileName = entry.getValue();
            // #BMP01 is searched using the video extensions whatever its own extension is, and the
            // result is kept only if it has a video extension. Other indices are considered only
            // when their defined name already has one.
            if (index == 1) {
                /* #BMP01は動画拡張子で探索し、見つかったファイルが動画の場合のみ採用する */
                videoFileName = finder.find(fileName);
                if (Objects.isNull(videoFileName)) {
                    Log.debug("#BMP01: Defined and no video");
                } else if (Util.isExtensionMatch(videoFileName, AppSpec.VIDEO_EXTS)) {
                    Log.debug("#BMP01: Defined and found video: %s", videoFileName);
                } else {
                    Log.debug("#BMP01: Defined, but it is not video: %s", videoFileName);
                    videoFileName = null;
                }
            } else if (Util.isExtensionMatch(fileName, AppSpec.VIDEO_EXTS)) {
                videoFileName = finder.find(fileName);
                if (Objects.isNull(videoFileName)) {
                    Log.debug("#BMP index=%d, file=%s: Explicitly specified, but not found", index, fileName);
                } else {
                    Log.debug("#BMP index=%d, file=%s: Found '%s'", index, fileName, videoFileName);
                }
            }
            // videoFileName is non-null only for an accepted video, so the loop stops at the first
            // one and records its index.
            if (Objects.nonNull(videoFileName)) {
                videoIndex = index;
                break;
            }
        }

        if (Objects.isNull(videoFileName)) {
            Log.debug("Video file is not found");
            return;
        }

        /* 動画の使用範囲を調べる */
        final int constVideoIndex = videoIndex;
        // The top position is the time of the first point whose BGA value is the video index. For
        // example, first use at 12.5 s gives 12.5, and no use gives 0.0.
        int ptIndex = chart.indexOf(p -> p.getBgaValue() == constVideoIndex);
        double videoTopPos = 0.0;
        if (ptIndex == -1) {
            /* BMSで使用されていない */
            Log.debug("Found a video file and not used. Video top pos set to 0");
            videoTopPos = 0.0;
        } else {
            /* 動画表示開始時刻を確認 */
            videoTopPos = chart.getPoint(ptIndex).getTime();
        }

        /* 動画ファイルの現在の状態を確認 (256MB以下) */
        Path videoPath = bmsLocation.resolve(videoFileName);
        // The finder has already confirmed that this entry exists.
        ArchiveEntry videoEntry = archive.getEntry(videoPath);
        long videoSize = videoEntry.getSize();
        // The limit is 256 * 1024 * 1024 bytes; a file of exactly that size is still read. A
        // larger file adds an error and the load goes on without a video.
        if (videoSize > 268435456L) {
            String msg = "%s: Too large loaded video (%dBytes)".formatted(videoPath, videoSize);
            outErrors.add(new BmsError(msg));
        } else {
            try {
                // The whole file is read into memory before the material is built, and the outputs
                // are set only after both have succeeded.
                byte[] videoBytes = archive.readAllBytes(videoEntry);
                VideoMaterial videoMaterial = new VideoMaterial(videoBytes);
                outVideoIndex.set(videoIndex);
                outVideoTopPos.set(videoTopPos);
                outVideo.set(videoMaterial);
                Log.debug(
                        "Loaded video file: #BMP-index=%d, topPos=%.3f, size=%dKB",
                        videoIndex, videoTopPos, videoSize / 1024);
            } catch (IOException e) {
                String msg = "%s: Failed to read: %s".formatted(videoPath, e.getMessage());
                outErrors.add(new BmsError(msg));
            } catch (OutOfMemoryError e) {
                // Running out of memory is recorded as an error and the load goes on without a
                // video, after asking for a garbage collection.
                System.gc();
                String msg = "%s: Out of memory (%dBytes)".formatted(videoPath, videoSize);
                outErrors.add(new BmsError(msg));
            }
        }
        // Checked after the video attempt, so an interrupt during the read ends the load here.
        checkUserAbort("Load video");

        // This step is counted only when a video file was found; the early return above skips it.
        refNumLoaded.incrementAndGet();
        publishLoadingProgress(refNumLoaded.get(), numAllRes, false);
    }

    /**
     * #PREVIEWが指定ファイルの存在確認をします。<br>
     * 
     * @param header BMSファイルのヘッダ情報
     * @return 指定ファイルの存在確認結果
     */
    private String analyzePreview(Archive archive, Path bmsLocation, AppImplMeta header, List<BmsError> outErrors) {
        String actualPreview = "";
        String definedPreview = header.getPreview();

        // A name that cannot form a valid path is treated as absent, so the finder never throws on
        // bad input.
        MaterialFinder finder = new MaterialFinder(AppSpec.SOUND_EXTS, fn -> {
            try {
                return (archive.getEntry(bmsLocation.resolve(fn)) != null);
            } catch (InvalidPathException e) {
                /* 無効な相対パス文字列が指定された場合は存在しないものとする */
                return false;
            }
        });

        if (definedPreview.isEmpty()) {
            /* 指定がない → preview.wav指定として確認 (拡張子は動作環境でサポートしている拡張子を自動探索) */
            actualPreview = finder.find("preview.wav");
            // With no definition, a found file "X" is shown as "(X)", and nothing found gives an
            // empty string with no error.
            actualPreview = Objects.isNull(actualPreview) ? "" : "(%s)".formatted(actualPreview);
        } else {
            /* 指定あり → その指定ファイルの存在確認 (拡張子は動作環境でサポートしている拡張子を自動探索) */
            actualPreview = finder.find(definedPreview);
            // A defined file that is not found keeps the defined name and adds an error. A match
            // ignoring case shows the defined name, and a different match "B" for defined "A"
            // shows "A (B)".
            if (Objects.isNull(actualPreview)) {
                actualPreview = definedPreview;
                outErrors.add(new BmsError("#PREVIEW %s: File not found".formatted(definedPreview)));
            } else if (actualPreview.equalsIgnoreCase(definedPreview)) {
                actualPreview = definedPreview;
            } else {
                actualPreview = "%s (%s)".formatted(definedPreview, actualPreview);
            }
        }

        return actualPreview;
    }

    /**
     * 指定されたBMSリソース（音声 または 画像）の読み込み要求を行います。<br>
     * 
     * @param archive          入力アーカイブ
     * @param bmsLocation      BMSファイルが存在する場所
     * @param metaName         リソースの定義名
     * @param intObj           .base に応じた#xxxxxのフォーマッタ
     * @param numAllRes        読み込み対象となる全リソース数
     * @param resMetas         リソースの定義
     * @param fnIsLoadTarget   指定したインデックスのリソースが読み込み対象となるかを判定する関数
     * @param exts             リソースの拡張子候補
     * @param materialManager  リソースを管理するMMS
     * @param outLoadings      リクエストした結果、ロード中状態となったリソースの保存先
     * @param outErrors        発生したエラーの保存先
     * @param refNumLoaded     読み込み済リソース数の参照先
     * @throws ContentLoadException 処理に失敗
     */
    private <MC extends Material<MaterialKey, ?>, MM extends MaterialManager<MaterialKey, ?, MC>> void requestResourcesLoad(
            Archive archive,
            Path bmsLocation,
            String metaName,
            BmsInt intObj,
            int numAllRes,
            Map<Integer, String> resMetas,
            Predicate<Integer> fnIsLoadTarget,
            List<String> exts,
            MM materialManager,
            Map<Integer, MC> outLoadings,
            List<BmsError> outErrors,
            AtomicInteger refNumLoaded)
            throws ContentLoadException {
        /* MMS読み込み時の共通オプション生成 */
        String groupName = makeMmsGroupName(archive, bmsLocation);
        // The group name comes from the same arguments as processLoad's newGroupName, so every
        // requested material falls under the group that processLoad disposes.
        LoadOption loadOption = LoadOption.builder().setGroupName(groupName).setLock(true).create();

        /* リソースファイル存在確認用Util */
        MaterialFinder finder = new MaterialFinder(exts, fn -> (archive.getEntry(bmsLocation.resolve(fn)) != null));

        /* リソースごとに処理 */
        String phaseName = "Request load %s".formatted(metaName);
        for (Map.Entry<Integer, String> res : resMetas.entrySet()) {
            /* 読み込み要求しない対象の場合はスキップ */
            Integer index = res.getKey();
            // Skipped indices add no progress steps.
            if (!fnIsLoadTarget.test(index)) {
                continue;
            }

            /* 指定されたファイル名を処理上のパス情報に置き換え(できたら) */
            String originalFileName = res.getValue();
            Path originalPath = null;
            try {
                // Resolving can throw for an invalid path string. Such an entry adds an error and
                // no progress steps, and is never requested.
                originalPath = bmsLocation.resolve(originalFileName);
            } catch (InvalidPathException e) {
                /* 無効な相対パス文字列が指定された場合 → エラー */
                String msg = "%s%s %s: Invalid file name".formatted(metaName, intObj.tos(res.getKey()), originalFileName);
                outErrors.add(new BmsError(msg));
                continue;
            }

            /* 各リソースの存在有無を確認 */
            String actualFileName = finder.find(originalFileName);
            if (Objects.isNull(actualFileName)) {
                /* ファイルが存在しなかった場合 → エラー */
                String msg = "%s%s %s: File not found".formatted(metaName, intObj.tos(res.getKey()), originalFileName);
                outErrors.add(new BmsError(msg));
                // A missing file has no completion phase, so both of its steps are counted at
                // once.
                refNumLoaded.addAndGet(2);
            } else {
                /* 各リソースの読み込み要求を送信 */
                MaterialKey key = new MaterialKey(archive, originalPath, actualFileName);
                // The material is stored by index straight away; waitResourcesLoaded later counts
                // its second step when it finishes. Only the request step is counted here.
                MC material = materialManager.load(key, loadOption);
                outLoadings.put(res.getKey(), material);
                refNumLoaded.incrementAndGet();
            }
            // Progress is not forced here, so with many resources most calls send nothing because
            // of the interval.
            publishLoadingProgress(refNumLoaded.get(), numAllRes, false);

            /* 途中でThreadがInterruptされたら中断ログと例外送出 */
            checkUserAbort(phaseName);
        }
    }

    /**
     * リソースの読み込み終了を待機します。<br>
     * 
     * @param metaName          リソースの定義名
     * @param intObj            .base に応じた#xxxxxのフォーマッタ
     * @param numAllRes         読み込み対象となる全リソース数
     * @param refLoadingResources 読み込み中リソースの参照先
     * @param outLoadedResources 読み込み完了したリソースの保存先
     * @param outErrors         発生したエラーの保存先
     * @param refNumLoaded      読み込み済リソース数の参照先
     * @throws ContentLoadException 処理に失敗
     */
    private <MC extends Material<MaterialKey, ?>> void waitResourcesLoaded(
            String metaName,
            BmsInt intObj,
            int numAllRes,
            Map<Integer, MC> refLoadingResources,
            Map<Integer, MC> outLoadedResources,
            List<BmsError> outErrors,
            AtomicInteger refNumLoaded)
            throws ContentLoadException {
        // The finished indices are collected into this list, which is reused every round and
        // cleared after they are counted.
        ArrayList<Integer> loadedIndices = new ArrayList<>();
        // The loop ends only when every material has left the loading state. The caller's map is
        // emptied as it runs.
        while (!refLoadingResources.isEmpty()) {
            /* Loading終了となったものを特定 */
            refLoadingResources.entrySet().stream()
                    .filter(e -> !e.getValue().isLoading())
                    .forEach(e -> loadedIndices.add(e.getKey()));

            /* Loading終了となったリソースに対して処理 */
            for (Integer index : loadedIndices) {
                MC material = refLoadingResources.remove(index);
                if (material.isLoaded()) {
                    outLoadedResources.put(index, material);
                } else {
                    // A failed material is reported with its formatted index, the file name of its
                    // original path and the message of its caught exception.
                    Path fileName = material.getKey().getOriginalPath().getFileName();
                    String excMsg = material.getCaughtException().getMessage();
                    String msg = "%s%s %s: %s".formatted(metaName, intObj.tos(index), fileName, excMsg);
                    outErrors.add(new BmsError(msg));
                }
            }

            /* 読み込み済要素数を加算 */
            try {
                // Each material that finished in this round adds its completion step.
                refNumLoaded.addAndGet(loadedIndices.size());
                publishLoadingProgress(refNumLoaded.get(), numAllRes, false);
                loadedIndices.clear();
                // Waits the same 50 ms used for throttling progress, so each round can send at
                // most one notification.
                Thread.sleep(MIN_PROGRESS_INTERVAL_MS);
            } catch (InterruptedException e) {
                Log.debug("USER ABORT WAS DETECTED while waiting for %s to be fully loaded", metaName);
                throw new ContentLoadException(LoadResult.FAIL_USER_ABORT, null);
            }
        }
    }

    /**
     * ユーザによる中断がないか確認します。<br>
     * 中断されていた場合は中断ログを出力し、{@link ContentLoadException}をスローします。<br>
     * 
     * @param phaseName 処理フェーズ名
     * @throws ContentLoadException 中断を検知
     */
    private void checkUserAbort(String phaseName) throws ContentLoadException {
        // isInterrupted leaves the flag set, so the interrupt status is still visible after the
        // abort exception is thrown.
        if (Thread.currentThread().isInterrupted()) {
            Log.debug("USER ABORT WAS DETECTED in %s", phaseName);
            throw new ContentLoadException(LoadResult.FAIL_USER_ABORT, null);
        }
    }

    /**
     * 読み込み進捗を通知します。<br>
     * 
     * @param numLoaded    読み込み済ファイル数
     * @param numResources 総読み込みファイル数
     * @param forcibly     強制的に送信する場合trueを、しない場合falseを指定します。
     */
    private void publishLoadingProgress(int numLoaded, int numResources, boolean forcibly) {
        // A forced call skips the interval check and does not update mLastNotifyTime.
        boolean notify = forcibly;
        if (!notify) {
            long currentTimeMs = System.currentTimeMillis();
            // For example, with the last send at 1000 ms a call at 1040 ms sends nothing, while
            // one at 1050 ms sends and becomes the new reference.
            if ((currentTimeMs - mLastNotifyTime) >= MIN_PROGRESS_INTERVAL_MS) {
                mLastNotifyTime = currentTimeMs;
                notify = true;
            }
        }

        if (notify) {
            // For example, 10 of 31 steps gives about 0.32. processLoad passes a total of at least
            // 3, or 1 for the start call, so the divisor is never zero.
            double progress = (double) numLoaded / numResources;
            mSender.sendPlaybackEvent(h -> h.onBmsLoadingProgress(progress));
        }
    }

    /**
     * MMSファイルグループ名を作成します。<br>
     * コンテンツのあるアーカイブのパスとBMSファイルの相対位置から作成します。<br>
     * 
     * @param archive     アーカイブ
     * @param bmsLocation コンテンツの場所
     * @return グループ名
     */
    private static String makeMmsGroupName(Archive archive, Path bmsLocation) {
        // Resolving an empty location gives the archive path itself. For example, archive
        // "/songs/a.zip" with location "sub" gives "/songs/a.zip/sub".
        return archive.getPath().resolve(bmsLocation).toString();
    }

    /**
     * 楽曲期間中、BPMの変化がある場合、主BPMが占める期間の割合[0.0-1.0]を取得します。<br>
     * BPMの変化がない場合は[1.0]を返却します。
     * 
     * @param initialBpm 先頭BPM
     * @param chart 譜面
     * @return 主BPMの占有期間割合
     */
    private static double computePrimaryBpmOccupancy(double initialBpm, BeMusicChart chart) {
        /* BPM変化がない場合 → BPMは占有率100% */
        if (!chart.hasChangeBpm()) {
            // With no BPM change, the initial BPM covers the whole chart.
            return 1.0;
        }

        /* 総プレー時間が0の場合 → BPM占有時間は0 */
        double playTime = chart.getPlayTime();
        if (playTime == 0.0) {
            // This guard also keeps the division at the end from dividing by zero.
            return 0.0;
        }
        
        /* プレー時間内で主BPMが使用される時間を合計 */
        double primaryBpm = chart.getPrimaryBpm();
        final int numPt = chart.getPointCount();
        double prevBpm = initialBpm;
        double prevTime = 0;
        double timeSum = 0;
        // Each gap between points up to the play time is credited to the BPM in effect before the
        // later point. For example, with primary 150, points at 0 s (150), 60 s (200) and 100 s
        // (200), and play time 100, the sum is 60 and the result is 0.6.
        for (int i = 0; (i < numPt) && (chart.getPoint(i).getTime() <= playTime); i++) {
            var pt = chart.getPoint(i);
            double curTime = pt.getTime();
            timeSum += (prevBpm == primaryBpm) ? (curTime - prevTime) : 0;
            prevTime = curTime;
            prevBpm = pt.getCurrentBpm();
        }
        // The result is capped at 1.0.
        return Math.min(1.0, timeSum / playTime);
    }

    /**
     * 与えられた譜面内のノート音声について、有音のものと無音のものの個数を算出します。<br>
     * 
     * @param intObj   .base に応じた#xxxxxのフォーマッタ
     * @param sounds   音声リソースマップ
     * @param chart    譜面情報
     * @return 無音数/有音数の値を持つint配列
     */
    private static int[] computePlaySoundCounts(
            BmsInt intObj,
            Map<Integer, SoundMaterial> sounds,
            BeMusicChart chart) {
        // Atomic counters are used because the lambda passed to enumSounds cannot change local
        // ints.
        AtomicInteger numHasSound = new AtomicInteger(0);
        AtomicInteger numNoSound = new AtomicInteger(0);
        final int numPt = chart.getPointCount();
        for (int i = 0; i < numPt; i++) {
            BeMusicPoint pt = chart.getPoint(i);
            // The callback runs once for each sound value that enumSounds yields for this point
            // with these flags.
            pt.enumSounds(true, false, true, (point, value) -> {
                // The track id is boxed because the sound map is keyed by Integer.
                Integer trackId = BmsInt.box(BeMusicSound.getTrackId(value));
                boolean hasSound;
                boolean noSound;
                // Each BGM value counts as sounding, and is also counted as silent when its sound
                // is missing or too short.
                if (BeMusicSound.isBgm(value)) {
                    /* BGM → hasSound */
                    hasSound = true;
                    noSound = isNoSound(sounds.get(trackId));
                } else if (BeMusicSound.isVisible(value)) {
                    /* Visible Note → ノート種別とデバイスから発音の有無を判定 */
                    BeMusicDevice device = BeMusicSound.getDevice(value);
                    BeMusicNoteType noteType = BeMusicSound.getNoteType(value);
                    // For visible notes, the note type and device decide whether they sound, and
                    // only those that sound are checked for silence.
                    hasSound = noteType.hasSound(device);
                    noSound = hasSound ? isNoSound(sounds.get(trackId)) : false;
                } else {
                    /* 集計対象外 */
                    hasSound = false;
                    // All other values are counted in neither total.
                    noSound = false;
                }
                numHasSound.addAndGet(hasSound ? 1 : 0);
                numNoSound.addAndGet(noSound ? 1 : 0);
            });
        }

        // The array order is silent count first, then sounding count, matching how processLoad
        // reads index 0 and index 1.
        return new int[] { numNoSound.get(), numHasSound.get() };
    }

    /** 音声が存在しない、または0.002秒未満か否かを調べる
     * @param wav 判定対象の音声
     * @return 指定された音声リソースが、再生すべき音でないとみなされる場合はtrue */
    private static boolean isNoSound(SoundMaterial wav) {
        // null covers sounds that were not found or failed, since the map holds only loaded
        // sounds. For example, a length of 0.001 s counts as silent.
        return Objects.isNull(wav) || (wav.get().getDuration() < 0.002);
    }
}
