package com.brarivo.app.jbmplay.graph;

import com.brarivo.app.jbmplay.global.AppSpec;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bms.bemusic.BeMusicScratchMode;
import com.brarivo.lib.util.Assertion;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Objects;
import java.util.function.IntToDoubleFunction;

import javax.imageio.ImageIO;

/**
 * Draws the rating chart: a square of getChartSize() pixels with the six tendency ratings on six
 * axes (clockwise from the top in BeMusicRatingType.tendencies() order, 0 at the centre, 20000 on
 * the outer hexagon) filled as a cloud, the primary and secondary tendency labels highlighted, and
 * badges for LN mode, BACKSPIN, SOFLAN, STOP and MINE (lit when present). The guide lines (inner
 * hexagons at each quarter and the spokes) are drawn only when isDrawGuide(). A no-data parameter
 * gets the frame and "NO DATA" only.
 */
public class RatingChartCreator
{
	public static final String BACKGROUND_FILE_NAME = "background.png";

	/**
	 * Resources are shared by all instances and loaded once, on first construction: the
	 * background from the rating chart location and the two chart graph fonts.
	 */
	private static boolean sLoadedResource = false;
	private static BufferedImage sBackground = null;
	private static Font sDigitFont = null;
	private static Font sStringFont = null;

	private final Color cframe = new Color(0x00C0C8D8);
	private final Color cguide = new Color(0x00505A70);
	private final Color ccloud = new Color(0x7040C0FF, true);
	private final Color ccloudl = new Color(0x0080E0FF);
	private final Color clabel = new Color(0x00A0A8B8);
	private final Color cprimary = new Color(0x00FFD040);
	private final Color csecondary = new Color(0x0080E0FF);
	private final Color cbadgeOn = new Color(0x00FFFFFF);
	private final Color cbadgeOff = new Color(0x00404858);

	public RatingChartCreator() throws IOException
	{
		// Locking on the class means concurrent first constructions load the resources only once.
		synchronized (RatingChartCreator.class) {
			if (!sLoadedResource) {
				var cl = RatingChartCreator.class;
				var name = "%s/%s".formatted(AppSpec.RATING_CHART_RESOURCE_LOCATION, BACKGROUND_FILE_NAME);
				try (var in = cl.getResourceAsStream(name)) {
					if (Objects.isNull(in)) {
						// getResourceAsStream returns null for a missing resource, so it becomes
						// an IOException here rather than a failure inside ImageIO.
						throw new IOException("Not found: " + name);
					}
					sBackground = ImageIO.read(in);
				}
				try {
					var fontLocation = AppSpec.CHART_GRAPH_RESOURCE_LOCATION;
					name = "%s/%s".formatted(fontLocation, ChartGraphCreator.DIGIT_FONT_FILE_NAME);
					sDigitFont = Font.createFont(Font.TRUETYPE_FONT, cl.getResourceAsStream(name));
					name = "%s/%s".formatted(fontLocation, ChartGraphCreator.STRING_FONT_FILE_NAME);
					sStringFont = Font.createFont(Font.TRUETYPE_FONT, cl.getResourceAsStream(name));
				} catch (FontFormatException e) {
					// FontFormatException is wrapped so that the constructor only declares
					// IOException.
					throw new IOException(e);
				}
				sLoadedResource = true;
			}
		}
	}

	/**
	 * Paints param.getChartSize() squared pixels from (0,0).
	 */
	public void draw(RatingChartParam param, Graphics2D g)
	{
		Assertion.assertArgNotNull(param, "param");
		Assertion.assertArgNotNull(g, "g");
		var size = param.getChartSize();
		// SrcOver lets the translucent cloud colour blend over the background.
		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(sBackground, 0, 0, size, size, null);

		var types = BeMusicRatingType.tendencies();
		var n = types.size();
		var cx = size / 2.0;
		// The centre sits a little above the middle and the badge row is at 0.97 of the height,
		// which leaves room for the badges below the chart.
		var cy = size * 0.47;
		var radius = size * 0.31;
		// Strokes scale with size but are never thinner than 1: 300 px gives 1, 600 px gives 2.
		var stroke = Math.max(1.0f, size / 300.0f);

		// Guide lines: inner hexagons and spokes
		if (param.isDrawGuide()) {
			g.setColor(cguide);
			g.setStroke(new BasicStroke(stroke));
			// Inner rings are drawn at 25%, 50% and 75%. The 100% ring is the frame, drawn later
			// over the cloud.
			for (int q = 1; q < 4; q++) {
				g.drawPolygon(polygon(cx, cy, radius * q / 4.0, n, k -> 1.0));
			}
			for (int k = 0; k < n; k++) {
				var pt = point(cx, cy, radius, k, n);
				g.drawLine((int)cx, (int)cy, (int)pt[0], (int)pt[1]);
			}
		}

		// Cloud
		if (!param.isNoData()) {
			// A rating of 20000 reaches the frame and 10000 reaches half the radius.
			var cloud = polygon(cx, cy, radius, n, k -> param.getRating(types.get(k)) / 20000.0);
			g.setColor(ccloud);
			g.fillPolygon(cloud);
			g.setColor(ccloudl);
			g.setStroke(new BasicStroke(stroke * 1.5f));
			g.drawPolygon(cloud);
		}

		// Frame
		g.setColor(cframe);
		g.setStroke(new BasicStroke(stroke * 1.5f));
		g.drawPolygon(polygon(cx, cy, radius, n, k -> 1.0));

		// Axis labels
		var labelFont = sStringFont.deriveFont(size * 0.045f);
		g.setFont(labelFont);
		var fm = g.getFontMetrics(labelFont);
		for (int k = 0; k < n; k++) {
			var type = types.get(k);
			// Labels sit at 1.22 times the radius, outside the frame.
			var pt = point(cx, cy, radius * 1.22, k, n);
			var text = type.name();
			// If a type is both primary and secondary, the primary colour wins.
			g.setColor((type == param.getPrimary()) ? cprimary : (type == param.getSecondary()) ? csecondary : clabel);
			// The label is centred horizontally on the point. Adding half the ascent to the
			// baseline roughly centres it vertically.
			g.drawString(text, (int)(pt[0] - fm.stringWidth(text) / 2.0), (int)(pt[1] + fm.getAscent() / 2.0));
		}

		if (param.isNoData()) {
			var noDataFont = sStringFont.deriveFont(size * 0.08f);
			var fmNo = g.getFontMetrics(noDataFont);
			g.setFont(noDataFont);
			g.setColor(clabel);
			g.drawString("NO DATA", (int)(cx - fmNo.stringWidth("NO DATA") / 2.0), (int)(cy + fmNo.getAscent() / 2.0));
		}

		// Badges
		var lnMode = param.getLnMode();
		// With no LN mode the badge reads "LN" and stays unlit. Otherwise it shows the mode's
		// name, lit.
		String[] badges = { Objects.isNull(lnMode) ? "LN" : lnMode.name(), "BACKSPIN", "SOFLAN", "STOP", "MINE" };
		boolean[] lit = { Objects.nonNull(lnMode), param.getScratchMode() == BeMusicScratchMode.BACKSPIN,
				param.hasSoflan(), param.hasStop(), param.hasMine() };
		var badgeFont = sStringFont.deriveFont(size * 0.04f);
		var fmBadge = g.getFontMetrics(badgeFont);
		g.setFont(badgeFont);
		// The width is split into five equal cells, and each badge is centred in its cell.
		var cell = size / (double)badges.length;
		var yBadge = (int)(size * 0.97);
		for (int i = 0; i < badges.length; i++) {
			var x = (int)(cell * i + (cell - fmBadge.stringWidth(badges[i])) / 2.0);
			g.setColor(lit[i] ? cbadgeOn : cbadgeOff);
			g.drawString(badges[i], x, yBadge);
		}

		// Title and MD5 (top left and top right, when given)
		var textFont = sDigitFont.deriveFont(size * 0.035f);
		var fmText = g.getFontMetrics(textFont);
		g.setFont(textFont);
		g.setColor(clabel);
		// The title baseline is 2% of the size plus the ascent. The MD5 goes one line lower,
		// right-aligned at 98%.
		var yText = (int)(size * 0.02) + fmText.getAscent();
		if (Objects.nonNull(param.getTitle()) && !param.getTitle().isEmpty()) {
			g.drawString(param.getTitle(), (int)(size * 0.02), yText);
		}
		if (Objects.nonNull(param.getMd5()) && !param.getMd5().isEmpty()) {
			g.drawString(param.getMd5(), (int)(size * 0.98) - fmText.stringWidth(param.getMd5()), yText + fmText.getHeight());
		}
	}

	/**
	 * Point on axis k of n at the given distance; axis 0 points up and the axes go clockwise.
	 */
	private static double[] point(double cx, double cy, double distance, int k, int n)
	{
		// The angle starts at -90 degrees, pointing up. Java2D y grows downward, so increasing k
		// goes clockwise. With n = 6, axis 1 is at -30 degrees, upper right.
		var angle = -Math.PI / 2 + (2 * Math.PI * k) / n;
		return new double[] { cx + distance * Math.cos(angle), cy + distance * Math.sin(angle) };
	}

	/**
	 * Polygon with one vertex per axis at radius times rate(k).
	 */
	private static Polygon polygon(double cx, double cy, double radius, int n, IntToDoubleFunction rate)
	{
		var polygon = new Polygon();
		for (int k = 0; k < n; k++) {
			var pt = point(cx, cy, radius * rate.applyAsDouble(k), k, n);
			// Vertices are rounded to whole pixels because Polygon holds ints.
			polygon.addPoint((int)Math.round(pt[0]), (int)Math.round(pt[1]));
		}
		return polygon;
	}
}
