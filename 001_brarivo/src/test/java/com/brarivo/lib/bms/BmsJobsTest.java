/*
 * Loads small BMS texts with the loader settings, header reader and chart builder the player uses,
 * then checks each job the library does for it: header values, points in time order, double play,
 * long notes, BPM, stop and scroll changes, random blocks, character sets and hashes, note layouts
 * and error reporting. Each test calls load, which builds a fresh Loaded holding the loader, the
 * handler that collected the errors, the raw content, the header and the chart, so tests share no
 * state. The helper at picks a point by its time and throws when none matches, so a wrong time
 * fails with NoSuchElementException rather than an assertion.
 */
package com.brarivo.lib.bms;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplPoint;
import com.brarivo.app.jbmplay.content.LoadHandler;
import com.brarivo.lib.bms.bemusic.*;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * One test per job of the BMS library, driven the way content/ContentLoader and LoadHandler drive it.
 */
class BmsJobsTest {
    /** Loader, handler and builder set up as ContentLoader.loadBmsFile does. */
    static final class Loaded {
        BmsLoader loader;
        /**
         * The tests read its errors list and its detectControlFlow flag after the load.
         */
        LoadHandler handler;
        BmsContent content;
        BeMusicHeader header;
        /**
         * Built with the app's point and chart creators, so the cast in load holds and each point
         * is an AppImplPoint.
         */
        AppImplChart chart;
    }

    /**
     * Every tolerance switch is off and syntax errors are on, so each fault reaches the handler as
     * an error instead of being skipped or corrected; forceRandom goes to the handler, and with
     * null either #RANDOM branch may be taken, as randomBlocksFollowTheForcedValue checks.
     */
    static Loaded load(byte[] bytes, Long forceRandom) throws IOException {
        var r = new Loaded();
        r.handler = new LoadHandler(forceRandom);
        r.loader = new BmsStandardLoader()
                .setSpec(BeMusicSpec.LATEST)
                .setHandler(r.handler)
                .setSyntaxErrorEnable(true)
                .setFixSpecViolation(false)
                .setAllowRedefine(false)
                .setIgnoreUnknownMeta(false)
                .setIgnoreUnknownChannel(false)
                .setIgnoreWrongData(false)
                .setSkipReadTimeline(false);
        // Loading from bytes leaves charset and BOM detection to the loader, which the charset
        // test reads back through getLastProcessedCharset and getLastProcessedHasBom.
        r.content = r.loader.load(bytes);
        r.header = BeMusicHeader.of(r.content, BeMusicHeader::new);
        // With every seek flag on, barlines, visible and invisible notes, mines, BGM, BGA and text
        // all produce points.
        r.chart = (AppImplChart) new BeMusicChartBuilder(r.content)
                .setSeekBarline(true).setSeekVisible(true).setSeekInvisible(true).setSeekMine(true)
                .setSeekBgm(true).setSeekBga(true).setSeekText(true)
                .setPointCreator(AppImplPoint::new).setChartCreator(AppImplChart::new)
                .createChart();
        return r;
    }

    /**
     * Text tests use UTF-8 bytes and no forced random value.
     */
    static Loaded load(String text) throws IOException {
        return load(text.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Times are doubles computed from BPM and ticks, so they are matched within 1e-9 instead of
     * with ==.
     */
    static BeMusicPoint at(BeMusicChart chart, double time) {
        return chart.points().filter(p -> Math.abs(p.getTime() - time) < 1e-9).findFirst().orElseThrow();
    }

    /**
     * Single-play fixture: measure 0 has only BGM on channel 01 and a BGA on 04; measure 1 has
     * keys 1 and 6 (channels 11 and 18) at its start, keys 2 and 7 (12 and 19) at its middle, and
     * the scratch (16) with index ZZ at three quarters.
     */
    static final String SP = """
            *---- header
            #PLAYER 1
            #GENRE Test Genre
            #TITLE Seven Keys
            #SUBTITLE [SP]
            #ARTIST Someone
            #SUBARTIST obj: A
            #SUBARTIST obj: B
            #BPM 120
            #PLAYLEVEL 7
            #DIFFICULTY 3
            #RANK 1
            #TOTAL 250
            #STAGEFILE stage.png
            #WAV01 kick.wav
            #WAV02 snare.wav
            #WAVZZ last.ogg
            #BMP01 bg.png
            #00001:02
            #00004:01
            #00111:01000000
            #00112:0002
            #00116:000000ZZ
            #00118:01
            #00119:0001
            """;

    @Test
    void headerComesBackAsThePlayerShowsIt() throws Exception {
        var r = load(SP);
        var h = r.header;
        // An empty list shows the fixture is fully in spec even with every tolerance switch off.
        assertEquals(List.of(), r.handler.errors);
        assertEquals("Test Genre", h.getGenre());
        assertEquals("Seven Keys", h.getTitle());
        assertEquals("[SP]", h.getSubTitle());
        assertEquals("Someone", h.getArtist());
        // Both #SUBARTIST lines are kept in file order and joined with the given separator.
        assertEquals("obj: A / obj: B", h.getSubArtist(" / "));
        // No #BANNER gives an empty string, while an undefined BMP index below gives null.
        assertEquals("", h.getBanner());
        assertEquals("stage.png", h.getStageFile());
        assertEquals(120.0, h.getInitialBpm());
        assertEquals(7.0, h.getPlayLevel());
        assertEquals("7", h.getPlayLevelRaw());
        // #DIFFICULTY 3 maps to HYPER; the next line rebuilds the text the player shows from the
        // raw meta number and the enum's string.
        assertEquals(BeMusicDifficulty.HYPER, h.getDifficulty());
        var difficulty = r.content.getMeta(BeMusicMeta.DIFFICULTY);
        assertEquals("3 - HYPER", "%d - %s".formatted(difficulty, h.getDifficulty().getString()));
        // #RANK 1 reads as HARD.
        assertEquals("HARD", h.getRank().getString());
        assertEquals(250.0, h.getTotal());
        assertTrue(h.getPlayer().isSinglePlay() && !h.getPlayer().isDoublePlay());
        // With no #LNMODE line the mode is LN.
        assertEquals(BeMusicLongNoteMode.LN, h.getLnMode());
        // With no #BASE line the base is 36.
        assertEquals(36, h.getBase());
        // ZZ in base 36 is 35*36+35 = 1295 = 36*36-1.
        assertEquals("last.ogg", h.getWavs().get(BmsInt.box(36 * 36 - 1)));
        // WAV01, WAV02 and WAVZZ give three entries.
        assertEquals(3, h.getWavs().size());
        assertEquals("bg.png", h.getBmp(1));
        assertNull(h.getBmp(2));
        assertEquals(120.0, r.content.getMinBpm());
        assertEquals(120.0, r.content.getMaxBpm());
        assertEquals(120.0, r.chart.getPrimaryBpm());
        // The fixture is plain ASCII, which the loader reports as UTF-8 without a BOM.
        assertEquals(StandardCharsets.UTF_8, r.loader.getLastProcessedCharset());
        assertFalse(r.loader.getLastProcessedHasBom());
        // Header-only load as BmsSelectDialog makes it, with the list's flags 0.
        var quick = new BmsStandardLoader().setSpec(BeMusicSpec.LATEST).setHandler(new LoadHandler(1L))
                .setStrictly(false).setSkipReadTimeline(true).load(SP.getBytes(StandardCharsets.UTF_8));
        // With flags 0 the WAV and BMP maps stay empty, and skipping the timeline leaves zero
        // measures while the text metas are still read.
        var qh = BeMusicHeader.of(quick, 0);
        assertEquals("Seven Keys", qh.getTitle());
        assertEquals(0, quick.getMeasureCount());
        assertTrue(qh.getWavs().isEmpty() && qh.getBmps().isEmpty());
    }

    @Test
    void chartComesBackAsPointsInTimeOrder() throws Exception {
        // The chart and the content checked next come from two separate loads of the same text.
        var c = load(SP).chart;
        assertEquals(2, load(SP).content.getMeasureCount());
        // Starting below zero lets a point at time 0 pass the non-decreasing check.
        double last = -1;
        for (var p : c) {
            assertTrue(p instanceof AppImplPoint);
            assertTrue(p.getTime() >= last);
            last = p.getTime();
        }
        // 120 BPM: a 4/4 measure takes 2 s and has 192 ticks.
        var bar0 = c.getPoint(0);
        assertTrue(bar0.hasBarline() && bar0.hasBga());
        assertEquals(1, bar0.getBgaValue());
        var bgm = new ArrayList<Integer>();
        // The three flags choose visible, invisible and BGM sounds; with only BGM on, the one
        // value is the channel 01 sound.
        bar0.enumSounds(false, false, true, (p, v) -> bgm.add(v));
        assertEquals(1, bgm.size());
        assertTrue(BeMusicSound.isBgm(bgm.get(0)));
        // A BGM sound has no device, and its track id is the WAV index 02 written on channel 01.
        assertNull(BeMusicSound.getDevice(bgm.get(0)));
        assertEquals(2, BeMusicSound.getTrackId(bgm.get(0)));
        // Measure 1 starts after measure 0's 2 s.
        var m1 = at(c, 2.0);
        assertTrue(m1.hasBarline());
        assertEquals(1, m1.getMeasure());
        assertEquals(BeMusicNoteType.BEAT, m1.getVisibleNoteType(BeMusicDevice.SWITCH11));
        assertEquals(BeMusicNoteType.BEAT, m1.getVisibleNoteType(BeMusicDevice.SWITCH16));
        assertEquals(BeMusicNoteType.NONE, m1.getVisibleNoteType(BeMusicDevice.SWITCH12));
        var key2 = at(c, 3.0);
        // Half of a 192-tick measure is tick 96, one second after the 2 s bar at 120 BPM.
        assertEquals(96.0, key2.getTick());
        assertEquals(BeMusicNoteType.BEAT, key2.getVisibleNoteType(BeMusicDevice.SWITCH12));
        assertEquals(BeMusicNoteType.BEAT, key2.getVisibleNoteType(BeMusicDevice.SWITCH17));
        var scr = at(c, 3.5);
        // ZZ in base 36 is 1295.
        assertEquals(1295, scr.getVisibleValue(BeMusicDevice.SCRATCH1));
        assertEquals(120.0, scr.getCurrentBpm());
        assertEquals(1.0, scr.getCurrentScroll());
        var sounds = new ArrayList<Integer>();
        // Visible and BGM flags are on, and the first value passed is the visible scratch note.
        scr.enumSounds(true, false, true, (p, v) -> sounds.add(v));
        assertEquals(BeMusicDevice.SCRATCH1, BeMusicSound.getDevice(sounds.get(0)));
        assertTrue(BeMusicSound.isVisible(sounds.get(0)));
        // Five notes: keys 1, 2, 6 and 7 and the scratch; BGM and BGA add none.
        assertEquals(5, c.getNoteCount());
        assertEquals(1, c.getNoteCount(BeMusicDevice.SCRATCH1));
        // Play time ends at the last note at 3.5 s, not at the end of measure 1 at 4 s.
        assertEquals(3.5, c.getPlayTime());
        assertFalse(c.hasGimmick() || c.hasLongNote() || c.hasMine());
        assertEquals(BeMusicScratchMode.REGULAR, c.getScratchMode());
        // Point 1 is the measure 1 bar at 2 s and point 2 the note at 3 s, so 2.9 s floors to 1;
        // measure 1 tick 0 is also point 1, measure 2 has no point, and a time before 0 has no
        // floor, giving -1.
        assertEquals(1, c.floorPointOf(2.9));
        assertEquals(1, c.floorPointOf(1, 0.0));
        assertEquals(-1, c.ceilPointOf(2, 0.0));
        assertEquals(-1, c.floorPointOf(-0.1));
        assertFalse(c.hasMiss);
    }

    @Test
    void doublePlayChartUsesBothLanes() throws Exception {
        // No #PLAYER: 2P lane notes make it double play.
        var r = load("""
                #BPM 150
                #WAV01 a.wav
                #00111:01
                #00121:0101
                #00126:01
                #00129:0001
                #00149:01
                """);
        assertTrue(r.header.getPlayer().isDoublePlay());
        assertEquals(1, r.chart.getNoteCount(BeMusicDevice.SCRATCH2));
        assertEquals(2, r.chart.getNoteCount(BeMusicDevice.SWITCH21));
        assertEquals(1, r.chart.getNoteCount(BeMusicDevice.SWITCH27));
        // The count is 1 + 2 + 1 + 1 from channels 11, 21, 26 and 29; the channel 49 note adds
        // none.
        assertEquals(5, r.chart.getNoteCount());
        // 150 BPM gives 0.4 s a beat and 1.6 s a measure, so measure 1 starts at 1.6 s, where both
        // lanes have notes and channel 49 adds an invisible note on 2P key 7.
        var p = at(r.chart, 1.6);
        assertTrue(p.hasMovementNote(BeMusicLane.SECONDARY) && p.hasMovementNote(BeMusicLane.PRIMARY));
        var invisible = new ArrayList<Integer>();
        p.enumSounds(false, true, false, (pt, v) -> invisible.add(v));
        assertEquals(BeMusicDevice.SWITCH27, BeMusicSound.getDevice(invisible.get(0)));
        assertTrue(BeMusicSound.isInvisible(invisible.get(0)));
    }

    /**
     * Fixture with long notes written two ways: on channel 11, #LNOBJ ZZ makes the ZZ note the
     * tail of the note before it; on channels 52 and 56, each pair of notes is a head and a tail;
     * channel D3 puts a mine with value 0A on key 3.
     */
    static final String LN = """
            #BPM 120
            #LNOBJ ZZ
            #WAV01 a.wav
            #WAVZZ end.wav
            #00111:0100ZZ00
            #00152:00010001
            #00156:0101
            #001D3:000A
            #00133:01
            """;

    @Test
    void longNotesBothWaysAndTheComboRule() throws Exception {
        var r = load(LN);
        var c = r.chart;
        var head = at(c, 2.0);
        assertEquals(BeMusicNoteType.LONG_ON, head.getVisibleNoteType(BeMusicDevice.SWITCH11));
        assertEquals(BeMusicNoteType.LONG_ON, head.getVisibleNoteType(BeMusicDevice.SCRATCH1));
        assertEquals(BeMusicNoteType.LONG_ON, at(c, 2.5).getVisibleNoteType(BeMusicDevice.SWITCH12));
        var tail = at(c, 3.0);
        assertEquals(BeMusicNoteType.LONG_OFF, tail.getVisibleNoteType(BeMusicDevice.SWITCH11));
        assertEquals(BeMusicNoteType.LONG_OFF, tail.getVisibleNoteType(BeMusicDevice.SCRATCH1));
        assertEquals(BeMusicNoteType.LONG_OFF, at(c, 3.5).getVisibleNoteType(BeMusicDevice.SWITCH12));
        // The mine on key 3 is at 3 s, and its value 0A reads as 10.
        assertEquals(BeMusicNoteType.MINE, at(c, 3.0).getVisibleNoteType(BeMusicDevice.SWITCH13));
        assertEquals(10, at(c, 3.0).getVisibleValue(BeMusicDevice.SWITCH13));
        // The key-sound rule: a tail sounds only on the scratch (back spin).
        assertFalse(BeMusicNoteType.LONG_OFF.hasSound(BeMusicDevice.SWITCH11));
        assertTrue(BeMusicNoteType.LONG_OFF.hasSound(BeMusicDevice.SCRATCH1));
        // LN mode: heads add no combo. 3 tails.
        assertEquals(3, c.getNoteCount());
        assertEquals(3, c.getLongNoteCount());
        assertEquals(1, c.getMineCount());
        assertTrue(c.hasGimmick());
        // A long note on the scratch makes the scratch mode BACKSPIN.
        assertEquals(BeMusicScratchMode.BACKSPIN, c.getScratchMode());
        // CN mode: tails are charge tails and heads count too.
        var cn = load("#LNMODE 2\n" + LN).chart;
        assertEquals(BeMusicNoteType.CHARGE_OFF, at(cn, 3.0).getVisibleNoteType(BeMusicDevice.SWITCH11));
        assertEquals(6, cn.getNoteCount());
    }

    @Test
    void bpmChangesStopsAndScroll() throws Exception {
        var r = load("""
                #BPM 120
                #BPM01 240
                #STOP01 96
                #SCROLL01 0.5
                #WAV01 a.wav
                #00008:0001
                #00009:0001
                #00102:0.5
                #00111:01
                #00112:0001
                #001SC:01
                #00203:78
                #00211:01
                """);
        // Channel 08 applies #BPM01 and channel 09 applies #STOP01 halfway through measure 0,
        // channel 02 halves measure 1, SC applies #SCROLL01 at measure 1, and channel 03 sets the
        // BPM from hex 78 at measure 2.
        var c = r.chart;
        // Measure 0 runs 1 s at 120 BPM to its middle, where the BPM goes to 240 and the stop
        // begins.
        var change = at(c, 1.0);
        assertTrue(change.hasBpm() && change.hasStop());
        assertEquals(240.0, change.getCurrentBpm());
        // 96 ticks at 240 BPM is 2 beats of 0.25 s, so the stop lasts 0.5 s and measure 0 ends at
        // 1.0 + 0.5 + 0.5 = 2.0 s.
        assertEquals(0.5, change.getStop(), 1e-12);
        var m1 = at(c, 2.0);
        assertEquals(0.5, m1.getCurrentScroll());
        // Measure 1 is 96 ticks long; its key 2 note at tick 48 is one 240-BPM beat, 0.25 s, after
        // 2.0 s.
        assertEquals(48.0, at(c, 2.25).getTick());
        // Measure 1's two beats take 0.5 s, so measure 2 starts at 2.5 s with hex 78, which is 120
        // BPM.
        var m2 = at(c, 2.5);
        assertTrue(m2.hasBpm());
        assertEquals(120.0, m2.getCurrentBpm());
        assertEquals(2, c.getChangeBpmCount());
        assertEquals(1, c.getStopCount());
        assertEquals(1, c.getChangeScrollCount());
        assertTrue(c.hasChangeBpm() && c.hasChangeSpeed() && c.hasGimmick());
        assertEquals(120.0, r.content.getMinBpm());
        assertEquals(240.0, r.content.getMaxBpm());
        assertEquals(240.0, c.getPrimaryBpm());
        assertEquals(2.5, c.getPlayTime());
        assertEquals(3.0, c.computeActualPlayTime(v -> 0.5));
    }

    /**
     * Random fixture: the chosen branch decides both the title and which key gets the note, so the
     * header and the chart both show which branch was taken.
     */
    static final String RANDOM = """
            #RANDOM 2
            #IF 1
            #TITLE one
            #00111:01
            #ELSE
            #TITLE two
            #00112:01
            #ENDIF
            """;

    @Test
    void randomBlocksFollowTheForcedValue() throws Exception {
        // Forced value 1 takes the #IF 1 branch.
        var one = load(RANDOM.getBytes(StandardCharsets.UTF_8), 1L);
        assertEquals("one", one.header.getTitle());
        assertEquals(1, one.chart.getNoteCount(BeMusicDevice.SWITCH11));
        assertEquals(0, one.chart.getNoteCount(BeMusicDevice.SWITCH12));
        // The flag is true for this text and false for SP, which has no control flow.
        assertTrue(one.handler.detectControlFlow);
        var two = load(RANDOM.getBytes(StandardCharsets.UTF_8), 2L);
        assertEquals("two", two.header.getTitle());
        assertEquals(1, two.chart.getNoteCount(BeMusicDevice.SWITCH12));
        // Without a forced value either branch may be taken.
        assertTrue(List.of("one", "two").contains(load(RANDOM).header.getTitle()));
        assertFalse(load(SP).handler.detectControlFlow);
    }

    @Test
    void ms932FileIsDecodedAndHashesLikeUtf8() throws Exception {
        String text = "#TITLE 日本語のタイトル\n#ARTIST 作曲者\n#WAV01 音.wav\n#00111:01\n";
        // For these bytes the loader reports MS932 as the charset it used.
        var sjis = load(text.getBytes(Charset.forName("MS932")), null);
        assertEquals("日本語のタイトル", sjis.header.getTitle());
        assertEquals("音.wav", sjis.header.getWavs().get(1));
        assertEquals(Charset.forName("MS932"), sjis.loader.getLastProcessedCharset());
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        // EF BB BF is the UTF-8 byte order mark, placed in front of the UTF-8 text.
        byte[] bom = new byte[utf8.length + 3];
        bom[0] = (byte) 0xef;
        bom[1] = (byte) 0xbb;
        bom[2] = (byte) 0xbf;
        System.arraycopy(utf8, 0, bom, 3, utf8.length);
        var withBom = load(bom, null);
        assertTrue(withBom.loader.getLastProcessedHasBom());
        assertEquals("日本語のタイトル", withBom.header.getTitle());
        // Both loads decode to the same content, so their hashes agree although the bytes differ,
        // while SP's content gives a different hash.
        assertArrayEquals(sjis.content.generateHash(false, true, true), withBom.content.generateHash(false, true, true));
        assertArrayEquals(sjis.content.generateHash(), withBom.content.generateHash());
        assertFalse(java.util.Arrays.equals(sjis.content.generateHash(), load(SP).content.generateHash()));
        // Audio hashes, built from each chart and its WAV table, also agree.
        assertArrayEquals(sjis.chart.generateAudioHash(sjis.header.getWavs()),
                withBom.chart.generateAudioHash(withBom.header.getWavs()));
    }

    @Test
    void noteLayoutMovesNotesToTheLanesItNames() throws Exception {
        var c = load("#BPM 120\n#00111:01\n#00119:0001\n#00116:000001\n").chart;
        // Key 1 is at 2 s and key 7 alone at 3 s.
        var key7 = at(c, 3.0);
        // The character at position n names the key whose notes lane n shows: in 7654321, lane 1
        // takes key 7, so the key 7 note shows on lane 1 and lane 7 stays empty.
        var mirror = new BeMusicNoteLayout("7654321");
        assertEquals(BeMusicNoteType.BEAT, key7.getVisibleNoteType(mirror.get(BeMusicDevice.SWITCH11)));
        assertEquals(BeMusicNoteType.NONE, key7.getVisibleNoteType(mirror.get(BeMusicDevice.SWITCH17)));
        // A pattern without S leaves the scratch in place.
        assertEquals(BeMusicDevice.SCRATCH1, mirror.get(BeMusicDevice.SCRATCH1));
        var regular = new BeMusicNoteLayout("1234567", null);
        assertEquals(BeMusicDevice.SWITCH17, regular.get(BeMusicDevice.SWITCH17));
        assertNull(regular.getSecondaryPattern());
        var given = new BeMusicNoteLayout("3721456", "GFEDCBA");
        // Digits name 1P keys and letters A to G name 2P keys, so 3 first maps lane 1 to key 3 and
        // G first maps 2P lane 1 to 2P key 7.
        assertEquals(BeMusicDevice.SWITCH13, given.get(BeMusicDevice.SWITCH11));
        assertEquals(BeMusicDevice.SWITCH27, given.get(BeMusicDevice.SWITCH21));
        var flip = new BeMusicNoteLayout("ABCDEFG", "1234567");
        // Letters in the primary pattern send 2P notes onto the 1P lanes.
        assertEquals(BeMusicDevice.SWITCH21, flip.get(BeMusicDevice.SWITCH11));
        assertEquals(BeMusicDevice.SCRATCH2, new BeMusicNoteLayout("1234567S", "ABCDEFGS").get(BeMusicDevice.SCRATCH2));
        assertEquals(BeMusicDevice.SWITCH22, BeMusicNoteLayout.DP_REGULAR.get(BeMusicDevice.SWITCH22));
        // Every ordering of seven keys, 7! = 5040, with no repeats; the secondary list starts in
        // order and the primary list ends reversed.
        var all = BeMusicNoteLayout.generateAllPatterns(BeMusicLane.SECONDARY);
        assertEquals(5040, all.size());
        assertEquals(5040, new java.util.HashSet<>(all).size());
        assertEquals("ABCDEFG", all.get(0));
        assertEquals("7654321", BeMusicNoteLayout.generateAllPatterns(BeMusicLane.PRIMARY).get(5039));
        // Rejected in turn: a repeated key, only six keys, a 2P letter in a 1P pattern, an unknown
        // eighth character and an eighth digit.
        for (var bad : new String[] { "1234566", "123456", "123456A", "1234567X", "12345678" }) {
            assertThrows(IllegalArgumentException.class, () -> new BeMusicNoteLayout(bad), bad);
        }
        // A 1P digit inside the secondary pattern is rejected too.
        assertThrows(IllegalArgumentException.class, () -> new BeMusicNoteLayout("1234567", "ABCDEF1"));
    }

    /**
     * Fixture where each line after the title breaks one rule: an unknown meta, #RANK out of
     * range, unknown channel ZZ, note data of odd length, and an #IF still open at the end of the
     * text.
     */
    static final String FAULTS = """
            #TITLE faults
            #FOO bar
            #RANK 9
            #001ZZ:01
            #00111:010
            #RANDOM 2
            #IF 1
            #00111:01
            """;

    @Test
    void faultsReachTheHandlerAndStrictLoadsFail() throws Exception {
        var r = load(FAULTS);
        // Each error's text gives its line in the fixture, the kind of fault and the source line.
        var texts = r.handler.errors.stream().map(BmsError::toString).toList();
        assertEquals(List.of(
                "Line 2: Unknown meta: #FOO bar",
                "Line 3: Spec violation: out of range: #RANK 9",
                "Line 4: Unknown channel: #001ZZ:01",
                "Line 5: Wrong data: #00111:010",
                "Line 7: #IF block is not closed by #ENDIF: #IF 1"), texts);
        // The handler's error list cannot be changed from outside.
        assertThrows(UnsupportedOperationException.class, () -> r.handler.errors.add(new BmsError("x")));
        assertEquals("faults", r.header.getTitle());
        // Under these settings the out-of-range #RANK is not applied, so the header shows NORMAL,
        // not 9.
        assertEquals(BeMusicRank.NORMAL, r.header.getRank());
        // A handler that does not continue after an error makes the load fail.
        var strict = new BmsStandardLoader().setSpec(BeMusicSpec.LATEST).setHandler(new BeMusicLoadHandler());
        // The message names the first fault, the unknown meta.
        var e = assertThrows(IOException.class, () -> strict.load(FAULTS.getBytes(StandardCharsets.UTF_8)));
        assertTrue(e.getMessage().contains("Line 2: Unknown meta"), e.getMessage());
        // Lenient settings tolerate all of them and fix the value.
        var lenient = new BmsStandardLoader().setSpec(BeMusicSpec.LATEST).setHandler(new BeMusicLoadHandler())
                .setStrictly(false).load(FAULTS.getBytes(StandardCharsets.UTF_8));
        // With correction on, #RANK 9 becomes VERY_EASY instead of the NORMAL seen above.
        assertEquals(BeMusicRank.VERY_EASY, BeMusicHeader.of(lenient, 0).getRank());
    }
}
