/*
 * Checks the parser rules the loading jobs rest on: how indices decode in base 36 and 62, what
 * happens to redefined metas and channels, which switch silences which fault, nested #RANDOM
 * blocks, a custom handler's veto, undecodable bytes, loader choice by file extension, and how
 * measure lengths move times and ticks. The errors helper loads text with a LoadHandler whose
 * random value is forced to 1 and returns the error texts, and load returns the content the same
 * way. Both set spec and handler on the loader passed in, so each test builds a new loader with
 * only the switches it wants changed.
 */
package com.brarivo.lib.bms;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.jbmplay.content.LoadHandler;
import com.brarivo.lib.bms.bemusic.*;
import com.brarivo.lib.bms.parse.BmsTestResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The parser's rules and error paths the jobs rest on.
 */
class BmsParserRulesTest {
    static List<String> errors(BmsLoader loader, String text) throws IOException {
        var handler = new LoadHandler(1L);
        loader.setSpec(BeMusicSpec.LATEST).setHandler(handler).load(text.getBytes(StandardCharsets.UTF_8));
        return handler.errors.stream().map(BmsError::toString).toList();
    }

    static BmsContent load(BmsLoader loader, String text) throws IOException {
        return loader.setSpec(BeMusicSpec.LATEST).setHandler(new LoadHandler(1L)).load(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void indicesFollowBase36OrBase62() throws Exception {
        // Base 36 ignores case; "zz" and "ZZ" are one index.
        var c36 = load(new BmsStandardLoader(), "#WAVzz a.wav\n#WAV0a b.wav\n#00111:0A\n");
        assertEquals(36, BeMusicHeader.of(c36, 1).getBase());
        assertEquals("a.wav", BeMusicHeader.of(c36, 1).getWavs().get(1295));
        assertEquals(10, c36.getNotes().get(0).value());
        // Base 62 tells case apart: "a1" is 36*62+1, "A1" is 10*62+1.
        var c62 = load(new BmsStandardLoader(), "#BASE 62\n#WAVa1 lower.wav\n#WAVA1 upper.wav\n#00111:a1A1\n");
        var h = BeMusicHeader.of(c62, 1);
        assertEquals(62, h.getBase());
        assertEquals("lower.wav", h.getWavs().get(2233));
        assertEquals("upper.wav", h.getWavs().get(621));
        // Notes keep their order on the line, and each note's value is its decoded index.
        assertEquals(List.of(2233, 621), c62.getNotes().stream().map(BmsNote::value).toList());
        assertEquals("a1", BmsInt.of(h.getBase()).tos(2233));
        assertEquals("01", BmsInt.to36s(1));
        assertEquals("ZZ", BmsInt.of(36).tos(1295));
        // box returns the same Integer instance for 1295 on each call.
        assertSame(BmsInt.box(1295), BmsInt.box(1295));
        // A base other than 36 or 62 is out of spec; the BPM hex channel is always base 16.
        assertEquals(List.of("Line 1: Spec violation: out of range: #BASE 50"), errors(new BmsStandardLoader(), "#BASE 50\n"));
        // Hex FF is 255, above the 10 from #BPM, so it is the highest BPM.
        assertEquals(255.0, load(new BmsStandardLoader(), "#BPM 10\n#00003:FF\n").getMaxBpm());
    }

    @Test
    void redefinitionsAreReportedOrOverwritten() throws Exception {
        // Three pairs are redefined and reported: a meta, a channel 11 note line and a channel 02
        // measure length; the pair of BGM lines on channel 01 is not reported.
        String text = "#TITLE first\n#TITLE second\n#00111:01\n#00111:0001\n#00101:01\n#00101:0001\n#00102:0.75\n#00102:0.5\n";
        assertEquals(List.of(
                "Line 2: Redefined meta: #TITLE second",
                "Line 4: Redefined channel: #00111:0001",
                "Line 8: Redefined channel: #00102:0.5"), errors(new BmsStandardLoader(), text));
        // Without allowRedefine the first value stays.
        var strict = load(new BmsStandardLoader(), text);
        assertEquals("first", BeMusicHeader.of(strict, 0).getTitle());
        assertEquals(0.75, strict.getMeasureLength(1));
        // With allowRedefine the later value wins.
        var allowed = load(new BmsStandardLoader().setAllowRedefine(true), text);
        assertEquals("second", BeMusicHeader.of(allowed, 0).getTitle());
        assertEquals(0.5, allowed.getMeasureLength(1));
        // A redefined note line merges into the first; BGM lines stack as separate lines.
        var chart = new BeMusicChartBuilder(allowed).setSeekVisible(true).setSeekBgm(true).createChart();
        // The two channel 11 lines give notes at the start and the middle of measure 1.
        assertEquals(2, chart.getNoteCount());
        var bgm = new ArrayList<Integer>();
        chart.getPoint(0).enumSounds(false, false, true, (p, v) -> bgm.add(v));
        chart.getPoint(1).enumSounds(false, false, true, (p, v) -> bgm.add(v));
        assertEquals(2, bgm.size());
    }

    @Test
    void eachToleranceSwitchSilencesItsOwnFault() throws Exception {
        // The seven errors are one syntax error, one unknown meta, one unknown channel, two wrong
        // data errors and two spec violations, which is why each switch below takes away one or
        // two and setStrictly(false) takes away all seven.
        String text = "# bad name\n#FOO 1\n#00117:01\n#RANK x\n#00111:0!\n#RANK 5\n#00102:0\n";
        assertEquals(7, errors(new BmsStandardLoader(), text).size());
        assertEquals(6, errors(new BmsStandardLoader().setSyntaxErrorEnable(false), text).size());
        assertEquals(6, errors(new BmsStandardLoader().setIgnoreUnknownMeta(true), text).size());
        assertEquals(6, errors(new BmsStandardLoader().setIgnoreUnknownChannel(true), text).size());
        assertEquals(5, errors(new BmsStandardLoader().setIgnoreWrongData(true), text).size());
        assertEquals(5, errors(new BmsStandardLoader().setFixSpecViolation(true), text).size());
        assertEquals(0, errors(new BmsStandardLoader().setStrictly(false), text).size());
        var fixed = load(new BmsStandardLoader().setStrictly(false), text);
        assertEquals(BeMusicRank.VERY_EASY, BeMusicHeader.of(fixed, 0).getRank());
        // Measure 1 ends up with a positive length despite #00102:0.
        assertTrue(fixed.getMeasureLength(1) > 0.0);
    }

    @Test
    void controlFlowNestsAndReportsItsFaults() throws Exception {
        String nested = """
                #RANDOM 2
                #IF 1
                  #RANDOM 3
                  #IF 2
                    #TITLE wrong
                  #ELSEIF 1
                    #TITLE inner
                  #ENDIF
                  #ARTIST a1
                #ELSEIF 2
                  #ARTIST a2
                #ELSE
                  #ARTIST a3
                #ENDIF
                #GENRE after
                """;
        // Random value 1 takes the outer #IF 1; inside, the nested #RANDOM 3 also gives 1 with
        // this handler, so #ELSEIF 1 sets the title, and #GENRE after the last #ENDIF applies in
        // every case.
        var h = BeMusicHeader.of(load(new BmsStandardLoader(), nested), 0);
        assertEquals(List.of("inner", "a1", "after"), List.of(h.getTitle(), h.getArtist(), h.getGenre()));
        // Without control flow every #IF block is skipped.
        var off = new BmsStandardLoader().setSpec(BeMusicSpec.LATEST).setHandler(new BeMusicLoadHandler())
                .load(nested.getBytes(StandardCharsets.UTF_8));
        var hoff = BeMusicHeader.of(off, 0);
        assertEquals(List.of("", "", "after"), List.of(hoff.getTitle(), hoff.getArtist(), hoff.getGenre()));
        // The #ENDIF after the stray #IF closes it and is not reported, and #RANDOM 0 is out of
        // range.
        assertEquals(List.of(
                "Line 1: #ENDIF without #IF: #ENDIF",
                "Line 2: #ELSE without #IF: #ELSE",
                "Line 3: #IF without #RANDOM: #IF 1",
                "Line 5: Spec violation: out of range: #RANDOM 0"),
                errors(new BmsStandardLoader(), "#ENDIF\n#ELSE\n#IF 1\n#ENDIF\n#RANDOM 0\n"));
    }

    @Test
    void handlerDecidesAndBytesMustDecode() throws Exception {
        var seen = new ArrayList<String>();
        // Records every meta it tests and every error, vetoes #ARTIST, and fails the whole content
        // when the title is reject.
        var handler = new BeMusicLoadHandler() {
            @Override
            public BmsTestResult testMeta(BmsMeta meta, int index, Object value) {
                seen.add(meta.getName() + index + "=" + value);
                return meta == BeMusicMeta.ARTIST ? BmsTestResult.FAIL : BmsTestResult.OK;
            }

            @Override
            public boolean parseError(BmsScriptError error) {
                seen.add(error.toString());
                return true;
            }

            @Override
            public BmsTestResult testContent(BmsContent content) {
                return BeMusicHeader.of(content, 0).getTitle().equals("reject") ? BmsTestResult.FAIL : BmsTestResult.OK;
            }
        };
        var loader = new BmsStandardLoader().setSpec(BeMusicSpec.LATEST).setHandler(handler);
        var c = loader.load("#TITLE t\n#ARTIST x\n#WAV0Z z.wav\n#SUBARTIST s1\n#SUBARTIST s2\n".getBytes(StandardCharsets.UTF_8));
        // Names come back lowercase with # and the index; the vetoed #ARTIST comes back as an
        // error and parsing goes on because parseError returns true; #WAV0Z is index 35, and the
        // two #SUBARTIST lines get indices 0 and 1.
        assertEquals(List.of("#title0=t", "#artist0=x", "Line 2: Rejected by the handler: #ARTIST x", "#wav35=z.wav",
                "#subartist0=s1", "#subartist1=s2"), seen);
        assertEquals("", BeMusicHeader.of(c, 0).getArtist());
        // A FAIL from testContent makes load throw IOException.
        assertThrows(IOException.class, () -> loader.load("#TITLE reject\n".getBytes(StandardCharsets.UTF_8)));
        // Bytes that are neither UTF-8 nor MS932.
        assertThrows(IOException.class, () -> loader.load(new byte[] { '#', (byte) 0x81, ' ', (byte) 0xff }));
        // Empty input throws BmsException.
        assertThrows(BmsException.class, () -> new BmsStandardLoader().load(new byte[0]));
        // createLoaderFor goes by extension without regard to case: .BME gets the standard loader
        // and .bmson throws.
        assertThrows(BmsException.class, () -> BeMusic.createLoaderFor(java.nio.file.Path.of("a.bmson")));
        assertInstanceOf(BmsStandardLoader.class, BeMusic.createLoaderFor(java.nio.file.Path.of("dir/A.BME")));
    }

    @Test
    void measureLengthsShiftTimeAndTicks() throws Exception {
        var c = load(new BmsStandardLoader(), "#BPM 60\n#00002:0.25\n#00011:01\n#00111:0101\n#00311:01\n");
        var chart = new BeMusicChartBuilder(c).setSeekBarline(true).setSeekVisible(true).createChart();
        // 60 BPM: a beat is 1 s. Measure 0 is one beat long, measures 1 to 3 four beats.
        assertEquals(List.of(0.0, 1.0, 3.0, 5.0, 9.0), chart.points().map(BeMusicPoint::getTime).toList());
        // Points: bar and note at 0 s, measure 1 bar at 1 s, its middle note at 3 s, the empty
        // measure 2 bar at 5 s, and the measure 3 bar with its note at 9 s.
        assertEquals(List.of(0, 1, 1, 2, 3), chart.points().map(BeMusicPoint::getMeasure).toList());
        assertEquals(96.0, chart.getPoint(2).getTick());
        assertEquals(4, c.getMeasureCount());
        // The last point at or before measure 1 tick 95 is the bar, point 1; the first at or after
        // is the note at tick 96, point 2.
        assertEquals(1, chart.floorPointOf(1, 95.0));
        assertEquals(2, chart.ceilPointOf(1, 95.0));
        // 9.5 s is past the last point, so the floor is that point, index 4.
        assertEquals(4, chart.floorPointOf(9.5));
        assertEquals(9.0, chart.getPlayTime());
    }
}
