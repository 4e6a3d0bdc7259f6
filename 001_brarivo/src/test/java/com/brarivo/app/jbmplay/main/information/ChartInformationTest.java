/*
 * Builds BMS text in memory with ChartText, loads it the way the application does into content, a
 * header and a chart, and checks what the statistics builders and graph creators make of it.
 * Statistics come from two builder paths: from the raw content with the regular layout, or from
 * header and chart with any note layout. The rating tests rarely expect fixed numbers. They
 * compare charts or layouts that differ in one respect and assert which rates higher. The graph
 * tests draw into images and count differing pixels to confirm that the parameters change what is
 * painted.
 */
package com.brarivo.app.jbmplay.main.information;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.content.AppImplPoint;
import com.brarivo.app.jbmplay.content.LoadHandler;
import com.brarivo.app.jbmplay.graph.ChartGraphCreator;
import com.brarivo.app.jbmplay.graph.DensityGraphCreator;
import com.brarivo.app.jbmplay.graph.DensityGraphParam;
import com.brarivo.app.jbmplay.graph.GimmickGraphCreator;
import com.brarivo.app.jbmplay.graph.GimmickGraphParam;
import com.brarivo.app.jbmplay.graph.RatingChartCreator;
import com.brarivo.app.jbmplay.graph.RatingChartParam;
import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.BmsStandardLoader;
import com.brarivo.lib.bms.bemusic.BeMusicChartBuilder;
import com.brarivo.lib.bms.bemusic.BeMusicHeader;
import com.brarivo.lib.bms.bemusic.BeMusicLane;
import com.brarivo.lib.bms.bemusic.BeMusicLongNoteMode;
import com.brarivo.lib.bms.bemusic.BeMusicNoteLayout;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bms.bemusic.BeMusicRatings;
import com.brarivo.lib.bms.bemusic.BeMusicSpec;
import com.brarivo.lib.bms.bemusic.BeMusicStatistics;
import com.brarivo.lib.bms.bemusic.BeMusicStatisticsBuilder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Chart statistics, ratings and the information graphs, through the calls ContentLoader,
 * PlaybackCell, RatingChartCell and LayoutCell make. Charts are generated at 150 BPM, where one
 * measure is 1.6 s and one 16th step 0.1 s.
 */
class ChartInformationTest {
	/**
	 * Short aliases for the six tendencies, so comparisons and layout checks below stay on one
	 * line.
	 */
	private static final BeMusicRatingType COMPLEX = BeMusicRatingType.COMPLEX;
	private static final BeMusicRatingType POWER = BeMusicRatingType.POWER;
	private static final BeMusicRatingType RHYTHM = BeMusicRatingType.RHYTHM;
	private static final BeMusicRatingType SCRATCH = BeMusicRatingType.SCRATCH;
	private static final BeMusicRatingType HOLDING = BeMusicRatingType.HOLDING;
	private static final BeMusicRatingType GIMMICK = BeMusicRatingType.GIMMICK;

	/** BMS text: header lines and channel lines of 16 steps per measure. */
	private static final class ChartText {
		/**
		 * Every chart starts at 150 BPM with one sound, so a 4/4 measure lasts 4 × 60 / 150 = 1.6
		 * s and each of its 16 steps 0.1 s. The constructor adds the #PLAYER line after these.
		 */
		private final StringBuilder mHeader = new StringBuilder("#BPM 150\n#WAV01 a.wav\n");
		/**
		 * Keyed by measure number plus channel, so the TreeMap writes lines in measure order and
		 * then channel order. Each value holds 16 two-character slots.
		 */
		private final TreeMap<String, String[]> mLines = new TreeMap<>();

		ChartText(int player) {
			header("#PLAYER " + player);
		}

		ChartText header(String line) {
			mHeader.append(line).append('\n');
			return this;
		}

		/** Puts a value on a channel ("11" etc.) at a 16th step counted from measure 0. */
		ChartText put(String channel, int step, String value) {
			// Measure is step / 16 in three digits. For example, put("03", 40, v) goes to key
			// "00203", slot 40 % 16 = 8.
			var key = "%03d%s".formatted(step / 16, channel);
			// A new line starts as sixteen "00" slots, so only the slots that were put carry an
			// object. A second put on the same slot replaces the first.
			mLines.computeIfAbsent(key, k -> { var a = new String[16]; Arrays.fill(a, "00"); return a; })[step % 16] = value;
			return this;
		}

		/** Key 1-7 or scratch (0) of side 1 or 2, as a visible note. */
		ChartText key(int side, int key, int step) {
			// The channel's second character is taken from "61234589" at index key: scratch (0)
			// gives '6', keys 1-5 give '1'-'5', key 6 gives '8' and key 7 gives '9'. So key(1, 0,
			// s) writes channel 16 and key(2, 7, s) writes channel 29.
			return put(side + "" + "61234589".charAt(key), step, "01");
		}

		byte[] bytes() {
			var sb = new StringBuilder(mHeader);
			// Header lines come first, then one "#MMMCC:" line per key with its 16 slots joined
			// into 32 characters.
			mLines.forEach((k, v) -> sb.append('#').append(k).append(':').append(String.join("", v)).append('\n'));
			return sb.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	/** A chart loaded as ContentLoader loads it. */
	private record Loaded(BmsContent content, AppImplMeta header, AppImplChart chart) {
		/**
		 * Second side "ABCDEFG" only for double play; single-play charts get a layout with no
		 * second side.
		 */
		BeMusicStatistics regular() {
			// ContentLoader's call
			var layout = new BeMusicNoteLayout("1234567", header.getPlayer().isDoublePlay() ? "ABCDEFG" : null);
			return new BeMusicStatisticsBuilder(content)
					.setNoteLayout(layout)
					.setSpanLength(0.7)
					.addRating(BeMusicRatingType.tendencies())
					.statistics();
		}

		/**
		 * Unlike regular(), this path builds from the already-built header and chart, so any
		 * layout can be rated without reloading.
		 */
		BeMusicStatistics rating(BeMusicNoteLayout layout) {
			// LayoutCell's call
			return new BeMusicStatisticsBuilder(header, chart)
					.setSpanLength(0.7)
					.setNoteLayout(layout)
					.addRating(BeMusicRatingType.tendencies())
					.statistics();
		}

		/**
		 * Shorthand used by the tendency tests: rates one type under a layout written as a string.
		 */
		int rating(BeMusicRatingType type, String layout) {
			return rating(new BeMusicNoteLayout(layout)).getRating(type);
		}
	}

	private static Loaded load(ChartText text) throws Exception {
		// The loader is set to report syntax errors and not to fix, redefine, skip or ignore
		// anything, with the timeline read. Generated text is therefore taken exactly as written.
		var content = new BmsStandardLoader()
				.setSpec(BeMusicSpec.LATEST)
				.setHandler(new LoadHandler())
				.setSyntaxErrorEnable(true)
				.setFixSpecViolation(false)
				.setAllowRedefine(false)
				.setIgnoreUnknownMeta(false)
				.setIgnoreUnknownChannel(false)
				.setIgnoreWrongData(false)
				.setSkipReadTimeline(false)
				.load(text.bytes());
		// The header and chart factories produce the application's own types, which is why both
		// casts hold.
		var header = (AppImplMeta)BeMusicHeader.of(content, AppImplMeta::new);
		// Every seek option is on, so barlines, visible and invisible notes, mines, BGM, BGA and
		// text all become points of the chart.
		var chart = (AppImplChart)new BeMusicChartBuilder(content)
				.setSeekBarline(true).setSeekVisible(true).setSeekInvisible(true).setSeekMine(true)
				.setSeekBgm(true).setSeekBga(true).setSeekText(true)
				.setPointCreator(AppImplPoint::new)
				.setChartCreator(AppImplChart::new)
				.createChart();
		return new Loaded(content, header, chart);
	}

	/** Single notes on keys 1-7 in turn, every `every` steps, for `measures` measures from measure 1. */
	private static ChartText stream(int every, int measures) {
		// Steps run from 16 (measure 1) up to, but not including, 16 × (measures + 1). For
		// example, stream(4, 4) puts notes on steps 16, 20, … 76: sixteen notes, 0.4 s apart,
		// cycling keys 1 to 7.
		var text = new ChartText(1);
		for (int s = 16, i = 0; s < 16 * (measures + 1); s += every, i++) {
			text.key(1, 1 + i % 7, s);
		}
		return text;
	}

	/** Every gimmick: BPM changes, a stop, a scroll change, mines, long notes and scratch. */
	private static ChartText everything() {
		// Starts from a note on every step of measures 1-6 (96 notes, 0.1 s apart). It then adds
		// BPM changes on channel 03 at steps 40 and 72, a stop (channel 09) at step 56 and a
		// scroll change (channel SC) at step 88. The stop and scroll values come from the #STOP01
		// and #SCROLL01 headers.
		var text = stream(1, 6).header("#STOP01 96").header("#SCROLL01 0.5")
				.put("03", 40, "C8").put("03", 72, "64").put("09", 56, "01").put("SC", 88, "01");
		// Ten scratch notes on steps 20, 28, … 92, each followed two steps later by a mine on
		// channel D2.
		for (int s = 20; s < 100; s += 8) {
			text.key(1, 0, s).put("D2", s + 2, "01");
		}
		// Two entries on channel 51 open and close one long note on key 1, from step 18 to step
		// 29.
		return text.put("51", 18, "01").put("51", 29, "01");
	}

	/**
	 * One overall score per statistics: the sum of all tendency ratings.
	 */
	private static int sum(BeMusicStatistics stat) {
		return BeMusicRatingType.tendencies().stream().mapToInt(stat::getRating).sum();
	}

	@Test
	void statisticsOfChart() throws Exception {
		var loaded = load(everything());
		var chart = loaded.chart();
		var stat = loaded.regular();

		// Both builder paths see the same chart
		var again = loaded.rating(new BeMusicNoteLayout("1234567"));
		for (var type : BeMusicRatingType.tendencies()) {
			assertEquals(stat.getRating(type), again.getRating(type), type.name());
			assertTrue(stat.getRating(type) > 0 && stat.getRating(type) <= 20000, type.name());
		}

		// Spans: overlapping windows of 0.7 s every 0.35 s over the play time, each note in two
		assertEquals(0.7, stat.getSpanLength());
		// Span count is play time / 0.35, truncated, plus one. A play time of 9.6 s gives 27.43,
		// so 27 + 1 = 28 spans. The 1e-5 keeps a quotient such as 19.99999 from dropping to 19.
		assertEquals((int)(chart.getPlayTime() / 0.35 + 1e-5) + 1, stat.getSpanCount());
		assertEquals(stat.getSpanCount(), stat.spans().count());
		assertEquals(0.35 * 5, stat.getSpan(5).getBeginTime(), 1e-9);
		// Windows 0.7 s long that start every 0.35 s overlap by half, so every note and mine is
		// counted by exactly two spans.
		assertEquals(2 * chart.getNoteCount(), stat.spans().mapToInt(s -> s.getNoteCount()).sum());
		assertEquals(2 * chart.getMineCount(), stat.spans().mapToInt(s -> s.getMineCount()).sum());
		assertTrue(chart.getMineCount() > 0);

		// Densities in notes/s
		assertEquals(chart.getNoteCount() / chart.getPlayTime(), stat.getAverageDensity(), 1e-9);
		// Maximum density is the busiest span's note count over its 0.7 s length, e.g. 7 notes
		// give 10 notes/s.
		var peak = stat.spans().mapToInt(s -> s.getNoteCount()).max().getAsInt();
		assertEquals(peak / 0.7, stat.getMaxDensity(), 1e-9);

		// Primary and secondary tendencies are the two highest ratings
		var sorted = BeMusicRatingType.tendencies().stream()
				.sorted((a, b) -> stat.getRating(b) - stat.getRating(a)).toList();
		assertEquals(sorted.get(0), stat.getPrimaryTendency());
		assertEquals(sorted.get(1), stat.getSecondaryTendency());

		// Lane-dependent ratings change with the layout; the others do not
		var shuffled = loaded.rating(new BeMusicNoteLayout("7162534"));
		assertNotEquals(stat.getRating(COMPLEX), shuffled.getRating(COMPLEX));
		assertNotEquals(stat.getRating(HOLDING), shuffled.getRating(HOLDING));
		for (var type : new BeMusicRatingType[] { POWER, RHYTHM, SCRATCH, GIMMICK }) {
			assertEquals(stat.getRating(type), shuffled.getRating(type), type.name());
		}

		// Gaze and view of a chart on keys only: the mirror moves the gaze point to 8 - x and keeps
		// the widths and swings; the 2P side of a single-play chart has none
		var keys = load(stream(3, 4));
		var regular = keys.regular();
		var mirror = keys.rating(new BeMusicNoteLayout("7654321"));
		// "7654321" puts lane x on lane 8 - x. A gaze point of 3.2 therefore becomes 4.8, and
		// widths and swings keep their size.
		assertEquals(8 - regular.getAverageGazePoint(), mirror.getAverageGazePoint(), 1e-9);
		assertEquals(regular.getAverageGazeSwingley(), mirror.getAverageGazeSwingley(), 1e-9);
		assertEquals(regular.getAverageViewWidth(), mirror.getAverageViewWidth(), 1e-9);
		assertEquals(regular.getAverageViewSwingley(), mirror.getAverageViewSwingley(), 1e-9);
		assertTrue(regular.getAverageViewWidth() > 0 && regular.getAverageGazeSwingley() > 0);
		assertTrue(regular.getAverageViewSwingley() > 0 && regular.getAverageGazePoint() > 1);
		// These values describe the second side, which a single-play chart lacks, so both stay
		// exactly 0.
		assertEquals(0.0, stat.getAverageGazePointR());
		assertEquals(0.0, stat.getAverageViewWidthR());

		// A type not requested rates 0 (BmAnalyzer asks for a subset, possibly none)
		var power = new BeMusicStatisticsBuilder(loaded.header(), chart).addRating(POWER).statistics();
		assertEquals(stat.getRating(POWER), power.getRating(POWER));
		assertEquals(0, power.getRating(COMPLEX));
		assertEquals(POWER, power.getPrimaryTendency());
		assertNull(power.getSecondaryTendency());
		assertNull(new BeMusicStatisticsBuilder(loaded.header(), chart).addRating().statistics().getPrimaryTendency());

		// A chart without points has no spans
		var empty = load(new ChartText(1)).regular();
		assertEquals(0, empty.getSpanCount());
		assertEquals(0.0, empty.getAverageDensity());
	}

	/** Draws a graph as PlaybackCell.createGraphPixmap does. */
	private static BufferedImage draw(ChartGraphCreator creator) {
		// The spec is computed from the same width of 495 that draw uses, so the image is exactly
		// the size the creator paints.
		var spec = creator.computeGraphSpec(495);
		creator.setDrawValues(false);
		creator.setGradientBackground(true);
		var image = new BufferedImage(spec.totalWidth, spec.totalHeight, BufferedImage.TYPE_4BYTE_ABGR);
		var g = (Graphics2D)image.getGraphics();
		creator.draw(495, g);
		g.dispose();
		return image;
	}

	/** Counts differing pixels. */
	private static int diff(BufferedImage a, BufferedImage b) {
		// Both images must share a size; only the first one's dimensions are walked.
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				n += (a.getRGB(x, y) != b.getRGB(x, y)) ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * Rating charts are square, one side being the parameter's chart size.
	 */
	private static BufferedImage drawRatingChart(RatingChartCreator creator, RatingChartParam param) {
		int size = param.getChartSize();
		var image = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
		var g = (Graphics2D)image.getGraphics();
		creator.draw(param, g);
		g.dispose();
		return image;
	}

	@Test
	void graphsOfChart() throws Exception {
		var loaded = load(everything());
		var chart = loaded.chart();
		var meta = loaded.header();
		var statistics = loaded.regular();

		// Density graph, loaded and unloaded, with PlaybackCell's parameters
		var density = new DensityGraphCreator();
		// Density input is the per-span note counts joined by commas, e.g. "0,3,7,7,…".
		var notes = statistics.spans().map(s -> String.valueOf(s.getNoteCount())).collect(Collectors.joining(","));
		// Empty notes and zero values give the unloaded graph, the baseline the loaded one must
		// differ from.
		density.setParam(new DensityGraphParam.Builder().setNotes("").setSpanLength(0.7).setTime(0.0)
				.setAverage(0.0).setPeak(0.0).setPower(0.0).create());
		var blankDensity = draw(density);
		density.setParam(new DensityGraphParam.Builder()
				.setNotes(notes)
				.setSpanLength(statistics.getSpanLength())
				.setTime(chart.getPlayTime())
				.setAverage(statistics.getAverageDensity())
				.setPeak(statistics.getMaxDensity())
				.setPower(BeMusicRatings.tendencyAsDouble(statistics.getRating(POWER)))
				.create());
		var densityImage = draw(density);
		// A width of 495 gives a 359 × 123 total size for the density graph.
		assertEquals(359, densityImage.getWidth(), "ChartGraphSpec.totalWidth of CHART_WIDTH 495");
		assertEquals(123, densityImage.getHeight());
		assertTrue(diff(blankDensity, densityImage) > 2000);

		// Gimmick graph
		var gimmick = new GimmickGraphCreator();
		// Each BPM change and stop becomes "time:value", and each span contributes
		// "beginTime:mineCount", all comma-joined.
		var bpms = chart.points().filter(p -> p.hasBpm()).map(p -> "%s:%s".formatted(p.getTime(), p.getCurrentBpm()))
				.collect(Collectors.joining(","));
		var stops = chart.points().filter(p -> p.hasStop()).map(p -> "%s:%s".formatted(p.getTime(), p.getStop()))
				.collect(Collectors.joining(","));
		var mines = statistics.spans().map(s -> "%s:%s".formatted(s.getBeginTime(), s.getMineCount()))
				.collect(Collectors.joining(","));
		var builder = new GimmickGraphParam.Builder()
				.setBpms(bpms).setStops(stops).setMines(mines)
				.setTime(chart.getPlayTime())
				.setInitialBpm(meta.getInitialBpm())
				.setSpanLength(statistics.getSpanLength())
				.setSoflanCount(chart.getChangeBpmCount())
				.setStopCount(chart.getStopCount())
				.setMineCount(chart.getMineCount())
				.setGimmick(BeMusicRatings.tendencyAsDouble(statistics.getRating(GIMMICK)))
				.setIsDp(meta.getPlayer().isDoublePlay());
		// The builder is reused: only the drawable flag differs, so the pixel difference comes
		// from the graph itself, not the frame.
		gimmick.setParam(builder.setDrawableGraph(false).create());
		var frameOnly = draw(gimmick);
		gimmick.setParam(builder.setDrawableGraph(true).create());
		var gimmickImage = draw(gimmick);
		assertEquals(123, gimmickImage.getHeight());
		assertTrue(diff(frameOnly, gimmickImage) > 500);
		// An empty gimmick parameter must still draw without failing; the image is not inspected.
		gimmick.setParam(new GimmickGraphParam.Builder().setDrawableGraph(false).setBpms("").setStops("").setMines("")
				.setTime(0.0).setInitialBpm(0.0).setSpanLength(0.7).create());
		draw(gimmick);

		// Rating chart with RatingChartCell's parameters; the guide only when asked; blank state
		var rc = new RatingChartCreator();
		// The same creator draws at a small size and at a large one; creators are reused across
		// parameters.
		for (int size : new int[] { 300, 1500 }) {
			var withGuide = drawRatingChart(rc, new RatingChartParam(size, "", "",
					statistics.getRating(COMPLEX), statistics.getRating(POWER), statistics.getRating(RHYTHM),
					statistics.getRating(SCRATCH), statistics.getRating(HOLDING), statistics.getRating(GIMMICK),
					statistics.getPrimaryTendency(), statistics.getSecondaryTendency(), meta.getLnMode(),
					chart.getScratchMode(), chart.hasChangeSpeed(), chart.hasStop(), chart.hasMine(), true));
			assertEquals(size, withGuide.getWidth());
			// `>>> 24` takes the alpha byte of the ARGB pixel. 0xFF means the bottom-right corner
			// is fully painted.
			assertEquals(0xFF, withGuide.getRGB(size - 1, size - 1) >>> 24, "painted to the last pixel");
			var noGuide = drawRatingChart(rc, new RatingChartParam(size, "", "",
					statistics.getRating(COMPLEX), statistics.getRating(POWER), statistics.getRating(RHYTHM),
					statistics.getRating(SCRATCH), statistics.getRating(HOLDING), statistics.getRating(GIMMICK),
					statistics.getPrimaryTendency(), statistics.getSecondaryTendency(), BeMusicLongNoteMode.LN,
					chart.getScratchMode(), chart.hasChangeSpeed(), chart.hasStop(), chart.hasMine(), false));
			assertTrue(diff(withGuide, noGuide) > 0);
			// Zero ratings with null tendencies and modes is the blank state. It must differ from
			// the filled chart in more pixels than one side's length.
			var blank = drawRatingChart(rc, new RatingChartParam(size, "", "", 0, 0, 0, 0, 0, 0,
					null, null, null, null, false, false, false, false));
			assertTrue(diff(blank, noGuide) > size);
		}
	}

	@Test
	void layoutShuffleRatesEveryCandidate() throws Exception {
		// A double-play chart with chords on both sides and a long note on each side
		var text = new ChartText(3);
		// Steps 16 to 78 by two, 32 rounds, each with a note per side at s and at s + 1. The key
		// formulas vary the lanes from round to round on both sides.
		for (int s = 16, i = 0; s < 16 * 5; s += 2, i++) {
			text.key(1, 1 + i % 7, s).key(1, 1 + (i * 3) % 7, s + 1).key(2, 1 + (i * 5) % 7, s).key(2, 7 - i % 7, s + 1);
		}
		// Channel 53 holds a long note on side 1, key 3 (steps 16-40); channel 64 holds one on
		// side 2, key 4 (steps 48-64).
		text.put("53", 16, "01").put("53", 40, "01").put("64", 48, "01").put("64", 64, "01");
		var loaded = load(text);
		var chart = loaded.chart();
		var points = chart.getPointCount();

		// LayoutCell.pickupLayout for both sides: 210 candidates each, rated from the loaded chart
		var scores = new ArrayList<Integer>();
		for (var lane : BeMusicLane.values()) {
			var all = BeMusicNoteLayout.generateAllPatterns(lane);
			// Candidates are spread evenly over all patterns: area i supplies pattern i × numArea
			// + 3. This gives 210 per lane and 420 over both lanes.
			int numArea = all.size() / 210;
			for (int i = 0; i < 210; i++) {
				var pattern = all.get(i * numArea + 3);
				// The primary lane varies side 1 and keeps side 2 regular; the secondary lane does
				// the reverse.
				var layout = (lane == BeMusicLane.PRIMARY) ? new BeMusicNoteLayout(pattern, "ABCDEFG")
						: new BeMusicNoteLayout("1234567", pattern);
				var stat = loaded.rating(layout);
				// The statistics keep the very layout instance passed in.
				assertSame(layout, stat.getNoteLayout());
				scores.add(sum(stat));
			}
		}
		assertEquals(420, scores.size());
		assertTrue(new HashSet<>(scores).size() > 20, "the strengths pick from a spread of scores");
		// Rating 420 layouts must leave the chart's points untouched.
		assertEquals(points, chart.getPointCount());
		// For this double-play chart, regular() builds the same layout as DP_REGULAR, so the sums
		// match.
		assertEquals(sum(loaded.regular()), sum(loaded.rating(BeMusicNoteLayout.DP_REGULAR)));
	}

	@Test
	void complexRatesVariedChordsAndLanePatterns() throws Exception {
		// same repeats one chord on keys 1 and 3 every 0.2 s. varied changes both keys each step
		// (step 16 gives keys 3 and 2). trill alternates keys 1 and 2.
		var same = new ChartText(1);
		var varied = new ChartText(1);
		var trill = new ChartText(1);
		for (int s = 16; s < 80; s += 2) {
			same.key(1, 1, s).key(1, 3, s);
			varied.key(1, 1 + s % 7, s).key(1, 1 + (s / 2) % 7, s);
			trill.key(1, 1 + (s / 2) % 2, s);
		}
		assertEquals(0, load(same).rating(COMPLEX, "1234567"));
		assertTrue(load(varied).rating(COMPLEX, "1234567") > 0);
		// A trill of neighbours is simpler than the same trill spread to the two edges
		var t = load(trill);
		assertTrue(t.rating(COMPLEX, "1734562") > t.rating(COMPLEX, "1234567"));
	}

	@Test
	void powerRatesPeakDensity() throws Exception {
		// One note every 0.4 s against one every 0.1 s over the same four measures.
		int sparse = load(stream(4, 4)).rating(POWER, "1234567");
		int dense = load(stream(1, 4)).rating(POWER, "1234567");
		assertTrue(sparse > 0);
		assertTrue(dense > 3 * sparse);
		// A short burst raises POWER as much as a long one
		var burst = stream(4, 4);
		// Eight extra notes, one per step from 40 to 47, on keys other than the stream's notes at
		// 40 and 44. This is 0.8 s of density on top of the sparse stream.
		for (int s = 40; s < 48; s++) {
			burst.key(1, 1 + s % 7, s);
		}
		assertTrue(load(burst).rating(POWER, "1234567") > 2 * sparse);
	}

	@Test
	void rhythmRatesVariedIntervals() throws Exception {
		var varied = new ChartText(1);
		// Gaps cycle through 1, 2 and 3 steps (0.1, 0.2 and 0.3 s); the steady 0.2 s stream rates
		// 0.
		for (int s = 16, i = 0; s < 80; s += 1 + (i % 3), i++) {
			varied.key(1, 1 + i % 7, s);
		}
		assertEquals(0, load(stream(2, 4)).rating(RHYTHM, "1234567"));
		assertTrue(load(varied).rating(RHYTHM, "1234567") > 0);
	}

	@Test
	void scratchRatesScratchShareAndDensity() throws Exception {
		var few = stream(2, 4);
		var many = stream(2, 4);
		// many has scratch on every odd step from 17 to 79 (32 notes). few has it only where s %
		// 16 == 1: steps 17, 33, 49 and 65.
		for (int s = 17; s < 80; s += 2) {
			many.key(1, 0, s);
			if (s % 16 == 1) {
				few.key(1, 0, s);
			}
		}
		int none = load(stream(2, 4)).rating(SCRATCH, "1234567");
		int someScratch = load(few).rating(SCRATCH, "1234567");
		assertEquals(0, none);
		assertTrue(someScratch > 0);
		assertTrue(load(many).rating(SCRATCH, "1234567") > someScratch);
	}

	@Test
	void holdingRatesLongNotesAndHitsWhileHolding() throws Exception {
		// Key 1 held for two measures while key 2 (same hand) is hit
		var text = stream(4, 4).put("51", 18, "01").put("51", 46, "01");
		var holdNoHits = stream(4, 4).put("51", 66, "01").put("51", 70, "01");
		for (int s = 17; s < 47; s += 2) {
			text.key(1, 2, s);
			holdNoHits.key(1, 2, s);
		}
		var t = load(text);
		assertEquals(0, load(stream(4, 4)).rating(HOLDING, "1234567"));
		assertTrue(load(holdNoHits).rating(HOLDING, "1234567") > 0);
		assertTrue(t.rating(HOLDING, "1234567") > load(holdNoHits).rating(HOLDING, "1234567"));
		// The same hits moved to the other hand are easier
		assertTrue(t.rating(HOLDING, "1234567") > t.rating(HOLDING, "1634527"));
	}

	@Test
	void gimmickRatesSpeedChangesStopsAndMines() throws Exception {
		// some has two BPM changes. more adds stops at steps 48 and 64 and a third change at step
		// 72. mines places a mine on channel D3 at each odd step from 17 to 79.
		var some = stream(2, 6).put("03", 40, "C8").put("03", 56, "96");
		var more = stream(2, 6).header("#STOP01 96").put("03", 40, "C8").put("03", 56, "96").put("09", 48, "01")
				.put("09", 64, "01").put("03", 72, "64");
		var mines = stream(2, 6);
		for (int s = 17; s < 80; s += 2) {
			mines.put("D3", s, "01");
		}
		int none = load(stream(2, 6)).rating(GIMMICK, "1234567");
		int withSome = load(some).rating(GIMMICK, "1234567");
		assertEquals(0, none);
		assertTrue(withSome > 0);
		assertTrue(load(more).rating(GIMMICK, "1234567") > withSome);
		assertTrue(load(mines).rating(GIMMICK, "1234567") > 0);
	}
}
