/*
 * Command-line sample that analyses each argument as one BMS file and prints every result. Each
 * argument is split into an input source (an archive or a folder) and a path inside it, opened
 * through ArchiveManager, and passed to BmAnalyzer.doAnalyze. The successful results then go
 * together to doAnalyzeOverall, and print writes them in argument order. Archives stay open until
 * all results are printed. The exit status is 2 with no arguments, 1 if any source failed with an
 * IOException, and 0 otherwise.
 */
package com.brarivo.app.bmsanalysis;

import com.brarivo.app.bmsanalysis.data.BasicOption;
import com.brarivo.app.bmsanalysis.data.OutputColumn;
import com.brarivo.app.bmsanalysis.data.OutputType;
import com.brarivo.app.bmsanalysis.util.Bundle;
import com.brarivo.lib.archive.Archive;
import com.brarivo.lib.archive.ArchiveManager;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bmsanalysis.AnalyzeResult;
import com.brarivo.lib.bmsanalysis.BmAnalyzer;
import com.brarivo.lib.logger.Log;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * BmAnalyzer の使用例。コマンドラインで指定したBMSファイルを解析し、主な結果を表示する。
 *
 * <p>引数はBMSファイルのパス ("song.bms"、そのフォルダを入力元とする) か、
 * アーカイブ (またはフォルダ) とその中のパス ("pack.zip?dir/song.bms")。複数指定すると、
 * 全件の処理 (タイトルによる曲グループ分け) の結果も表示する。解析できなかったものがあれば終了コード 1。</p>
 */
public class Example {
    /**
     * The class has only static methods, so it is never instantiated.
     */
    private Example() {
    }

    /**
     * 解析を実行する。
     * @param args 解析するBMSファイル (1つ以上)
     */
    public static void main(String[] args) {
        Log.start();
        if (args.length == 0) {
            System.err.println("Usage: Example <song.bms | archive?path/in/archive.bms> ...");
            System.exit(2);
        }
        // Every column is requested, so every optional value is collected and
        // isStatisticsNecessary returns true.
        var option = new BasicOption(OutputType.ANALYSIS, EnumSet.allOf(OutputColumn.class));
        // An empty Bundle makes every setting lookup pass null to its converter, so each setting
        // takes its default; for example, DoStatus.of(null) gives DO_NOT.
        var analyzer = new BmAnalyzer(option, new Bundle(Map.of()));
        var results = new ArrayList<AnalyzeResult>();
        var archives = new ArrayList<Archive>();
        var failed = false;
        for (var arg : args) {
            // "pack.zip?dir/song.bms" gives source pack.zip and content dir/song.bms, and
            // "music/song.bms" gives source music and content song.bms. A bare "song.bms" has no
            // parent, so its source becomes the current folder ".".
            var pos = arg.indexOf('?');
            var file = Path.of(arg);
            var source = (pos >= 0) ? Path.of(arg.substring(0, pos)) : Objects.requireNonNullElse(file.getParent(), Path.of("."));
            var content = (pos >= 0) ? Path.of(arg.substring(pos + 1)) : file.getFileName();
            try {
                var archive = ArchiveManager.getInstance().open(source);
                // The archive is recorded before analysis so that it is still closed later when
                // doAnalyze throws.
                archives.add(archive);
                results.add(analyzer.doAnalyze(archive, content));
            } catch (IOException e) {
                System.err.println(e);
                // A failed argument is reported and skipped, and the remaining arguments are still
                // processed.
                failed = true;
            }
        }
        // Runs once, over the successful results only, after all of them exist. Printing before
        // this call would show song group 0.
        analyzer.doAnalyzeOverall(results);
        results.forEach(Example::print);
        for (var archive : archives) {
            try {
                archive.close();
            } catch (IOException e) {
                // A failed close is printed but does not change the exit status.
                System.err.println(e);
            }
        }
        Log.end();
        System.exit(failed ? 1 : 0);
    }

    private static void print(AnalyzeResult r) {
        var out = System.out;
        out.printf("== %s %s : %s%n", r.getInputSourceType(), r.getInputSourcePath(), r.getFilePath());
        // The modification time is in epoch milliseconds, and Instant prints it in ISO-8601 form
        // in UTC.
        out.printf("Size: %d bytes, modified %s, charset %s, BOM %s, #BASE %d%n", r.getFileSize(),
                Instant.ofEpochMilli(r.getFileMTime()), r.getCharset(), r.getHasBom(), r.getBase());
        out.printf("Title: %s%n", r.getFullTitle());
        out.printf("Refined title: %s / %s%n", r.getTitle2(), r.getSubTitle2());
        out.printf("Artist: %s %s%n", r.getArtist(), r.getSubArtist());
        out.printf("Genre: %s, URL: %s, mail: %s%n", r.getGenre(), r.getUrl(), r.getMail());
        out.printf("Player: %s, difficulty %s, level %s, rank %s, LN mode %s, scratch %s%n", r.getPlayer(),
                r.getDifficulty(), r.getPlayLevel(), r.getRank(), r.getLnMode(), r.getScratchMode());
        out.printf("TOTAL: %d (recommended %d / %d)%n", r.getTotal(), r.getRecommendTotal1(), r.getRecommendTotal2());
        out.printf("BPM: initial %s, min %s, max %s%n", r.getInitialBpm(), r.getMinBpm(), r.getMaxBpm());
        out.printf("MD5: %s%nSHA-1: %s%nSHA-256: %s%nData hash: %s%n", r.getMd5(), r.getSha1(), r.getSha256(), r.getDataHash());
        // Only devices with at least one note appear, as device=count pairs separated by spaces.
        out.printf("Notes: %d (LN %d %s, mines %d %s, gimmick %s), per device: %s%n", r.getTotalNotes(), r.getLongNoteCount(),
                r.getHasLn(), r.getMineCount(), r.getHasMine(), r.getHasGimmick(),
                Stream.of(BeMusicDevice.values()).filter(d -> r.getNoteCount(d) > 0)
                        .map(d -> d + "=" + r.getNoteCount(d)).collect(Collectors.joining(" ")));
        out.printf("Play time: %.3f s, BPM changes %d, stops %d, scroll changes %d, control flow %s, WAV %d, BMP %d%n",
                r.getPlayTime(), r.getChgBpmCount(), r.getStopCount(), r.getChgScrollCount(), r.getHasControlFlow(),
                r.getWavCount(), r.getBmpCount());
        out.printf("Density: average %.2f, max %.2f%n", r.getAverageDensity(), r.getMaxDensity());
        out.printf("Gaze: point %.2f / %.2f, swingley %.2f / %.2f; view: width %.2f / %.2f, swingley %.2f / %.2f%n",
                r.getGazePoint(), r.getGazePointR(), r.getGazeSwingley(), r.getGazeSwingleyR(),
                r.getViewWidth(), r.getViewWidthR(), r.getViewSwingley(), r.getViewSwingleyR());
        // Ratings are stored as integers and printed divided by 100 with two decimals, so 1234
        // prints as 12.34.
        out.printf("Ratings: %s (main %s, sub %s)%n", Stream.of(BeMusicRatingType.COMPLEX, BeMusicRatingType.POWER,
                BeMusicRatingType.RHYTHM, BeMusicRatingType.SCRATCH, BeMusicRatingType.HOLDING, BeMusicRatingType.GIMMICK)
                .map(t -> String.format("%s=%.2f", t, r.getRating(t) / 100.0)).collect(Collectors.joining(" ")),
                r.getMainTheme(), r.getSubTheme());
        out.printf("Graph sources: notes=%s bpms=%s stops=%s mines=%s%n", r.getNotes(), r.getBpms(), r.getStops(), r.getMines());
        out.printf("Visual: %s%n", r.getVisualPresentation());
        out.printf("Files (header -> actual): jacket %s -> %s, banner %s -> %s, background %s -> %s, preview %s -> %s, movie %s -> %s%n",
                r.getJacket(), r.getActualJacket(), r.getBanner(), r.getActualBanner(), r.getBackground(),
                r.getActualBackground(), r.getPreview(), r.getActualPreview(), r.getMovie(), r.getActualMovie());
        // LinkedHashMap keeps the tables in this insertion order when they are printed.
        var levels = new LinkedHashMap<String, String>();
        levels.put("GENOCIDE_NORMAL", r.getGenocideNormal());
        levels.put("GENOCIDE_INSANE", r.getGenocideInsane());
        levels.put("DELTA_NORMAL", r.getDeltaNormal());
        levels.put("DELTA_INSANE", r.getDeltaInsane());
        levels.put("NEW_GENERATION_NORMAL", r.getNewGenerationNormal());
        levels.put("NEW_GENERATION_INSANE", r.getNewGenerationInsane());
        levels.put("SATELLITE", r.getSatellite());
        levels.put("STELLA", r.getStella());
        levels.put("SOLAR", r.getSolar());
        levels.put("SUPERNOVA", r.getSupernova());
        levels.put("OVERJOY", r.getOverjoy());
        levels.put("LONG_NOTE", r.getLn());
        levels.put("SCRAMBLE", r.getScramble());
        levels.put("UNIQUE", r.getUnique());
        // Tables with an empty level are dropped, and "-" is printed when none remain.
        levels.values().removeIf(String::isEmpty);
        out.printf("Difficulty tables: %s%n", levels.isEmpty() ? "-" : levels);
        out.printf("Song group: %d (%s)%n", r.getSongGroupId(), r.getGroupReport1());
        out.printf("Errors: %d%n", r.getErrors().size());
        r.getErrors().forEach(e -> out.printf("  %s%n", e));
    }
}
