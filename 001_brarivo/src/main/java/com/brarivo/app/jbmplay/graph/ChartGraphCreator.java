/*
 * Renders a chart graph whose height is a quarter of its width: a framed plot area on the left
 * with an optional value grid and time axis, and four stacked value slots on the right. setupDraw
 * turns a width between WIDTH_MIN and WIDTH_MAX into pixel layout and font sizes; create then
 * draws into a transparent PNG and draw into a caller's Graphics2D. Both hand over to the
 * subclass's onDraw, and the protected helpers work only during that call because mG is null at
 * other times.
 */
package com.brarivo.app.jbmplay.graph;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.IntFunction;

import javax.imageio.ImageIO;

public abstract class ChartGraphCreator
{
	public static final int WIDTH_MIN = 495;
	public static final int WIDTH_MAX = 4000;
	public static final String DIGIT_FONT_FILE_NAME = "SNPro-Medium.ttf";
	public static final String STRING_FONT_FILE_NAME = "Gyrochrome-Bold.otf";

	/**
	 * Fonts are shared by all instances and loaded from resources by the first successful
	 * construction; the flag is set only after both load, so a failure makes the next construction
	 * try again.
	 */
	private static boolean sLoadedResource = false;
	private static Font sDigitFont = null;
	private static Font sStringFont = null;

	protected final Color cbk = new Color(0x00000000, true);
	protected final Color cgd = new Color(0x00FFFFFF);
	protected final Color cgf = new Color(0x00DDDDDD);
	protected final Color cgbk1 = new Color(0x40FFFFFF, true);
	protected final Color cgbk2 = new Color(0x10FFFFFF, true);
	protected final Color cgbks = new Color(0x28FFFFFF, true);
	protected final Color cgut = new Color(0x00AAAAAA);
	protected final Color cggl = new Color(0x00444444);
	protected final Color cvd = new Color(0x00FFFFFF);
	protected final Color cvnm = new Color(0x00AAAAAA);
	protected final Color cvul = new Color(0x00808080);

	/**
	 * Pixel layout recomputed by setupDraw on every call: w and h size the image, gml, gmt, gw and
	 * gh give the plot area's left, top, width and height, and the d-prefixed fields place the
	 * value slots.
	 */
	private int w;
	private int h;
	private int gw;
	private int gh;
	private int gmt;
	private int gml;
	private int gdh;
	private int gdm;
	private int guh;
	private int gum;
	private int dml;
	private int dw;
	private int dmv;
	private int dnh;
	private int dvh;
	private int dvdh;
	private int dboff;
	private boolean mGradientBk = false;
	private boolean mDrawValues = true;
	private Graphics2D mG;
	private Font mFontGraphValue;
	private Font mFontUnit;
	private Font mFontDataName;
	private Font mFontDataValue;

	protected ChartGraphCreator() throws IOException
	{
		if (!sLoadedResource) {
			try {
				var cl = ChartGraphCreator.class;
				var location = "/assets/chartgraph";
				var name = "%s/%s".formatted(location, DIGIT_FONT_FILE_NAME);
				sDigitFont = Font.createFont(Font.TRUETYPE_FONT, cl.getResourceAsStream(name));
				name = "%s/%s".formatted(location, STRING_FONT_FILE_NAME);
				sStringFont = Font.createFont(Font.TRUETYPE_FONT, cl.getResourceAsStream(name));
				sLoadedResource = true;
			} catch (FontFormatException e) {
				throw new IOException(e);
			}
		}
	}

	public void setGradientBackground(boolean isGradient)
	{
		mGradientBk = isGradient;
	}

	public boolean isDrawValues()
	{
		return mDrawValues;
	}

	public void setDrawValues(boolean isDraw)
	{
		mDrawValues = isDraw;
	}

	public ChartGraphSpec computeGraphSpec(int width)
	{
		var gs = new ChartGraphSpec();
		setupDraw(width);
		// For width 1000 this is 45 + 666 + 15 = 726, the plot's left margin, plot width and the
		// gap before the value slots, not the full image width.
		gs.totalWidth = gml + gw + dml;
		gs.totalHeight = height(width);
		gs.graphBounds = new Rectangle(gml, gmt, gw, gh);
		return gs;
	}

	public int height(int width)
	{
		return (int)(width / 4d);
	}

	public void create(int width, Path path) throws IOException
	{
		setupDraw(width);

		// An ABGR image keeps the alpha channel, so the transparent background fill survives into
		// the PNG.
		var image = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
		var graphics = image.createGraphics();
		try {
			drawMain(graphics);
		} finally {
			graphics.dispose();
		}

		ImageIO.write(image, "png", path.toFile());
	}

	public void draw(int width, Graphics2D graphics)
	{
		setupDraw(width);
		drawMain(graphics);
	}

	public abstract void onDraw();

	protected Graphics2D g()
	{
		return mG;
	}

	protected void drawBase(double time, IntFunction<String> vformatter, boolean drawGrid)
	{
		mG.setColor(cbk);
		mG.fillRect(0, 0, w, h);

		var ptg = ptGraphNW();
		if (mGradientBk) {
			mG.setPaint(new GradientPaint(ptg.x, ptg.y, cgbk1, ptg.x + gw, ptg.y + gh, cgbk2));
		} else {
			mG.setColor(cgbks);
			mG.setPaint(null);
		}
		mG.fillRect(ptg.x, ptg.y, gw, gh);

		if (drawGrid) {
			mG.setStroke(new BasicStroke(1));
			mG.setFont(mFontGraphValue);
			var fmGv = mG.getFontMetrics(mFontGraphValue);

			// Row labels are right-aligned gdm pixels left of the plot and vertically centred on
			// their line; rows 0 and 7 lie on the frame, so only rows 1 to 6 get a grid line.
			var tx = gml - gdm;
			for (int i = 0; i < 8; i++) {
				var pthl = ptGraphHlineW(i);
				if (time > 0) {
					var vval = vformatter.apply(i);
					var pttx = ptText(tx, pthl.y, vval, fmGv, 2, 1);
					mG.setColor(cgd);
					mG.drawString(vval, pttx.x, pttx.y);
				}
				if (i > 0 && i < 7) {
					mG.setColor(cggl);
					mG.drawLine(pthl.x, pthl.y, pthl.x + gw, pthl.y);
				}
			}

			// One time division per ten units, clamped to 10 to 16: time 120 gives 12 divisions
			// labelled 0, 10, ..., 110, while 50 gives 10 and 300 gives 16.
			var iMax = Math.min(16, Math.max(10, (int)(time / 10)));
			for (int i = 0; i < iMax; i++) {
				var ptvl = ptGraphVlineS(i, iMax);
				if (time > 0) {
					var vval = "%d".formatted((int)(time * ((double)i / iMax)));
					// The first label is left-aligned so it starts at the frame and the rest are
					// centred on their line; all hang below the plot's bottom edge.
					var pttx = ptText(ptvl.x, ptvl.y, vval, fmGv, (i == 0) ? 0 : 1, 0);
					mG.setColor(cgd);
					mG.drawString(vval, pttx.x, pttx.y);
				}
				if (i > 0) {
					mG.setColor(cggl);
					mG.drawLine(ptvl.x, ptvl.y, ptvl.x, ptvl.y - gh);
				}
			}
		}

		mG.setColor(cgf);
		mG.drawRect(ptg.x, ptg.y, gw, gh);

		mG.setColor(cvul);
		mG.setStroke(new BasicStroke(2));
		for (int i = 0; i < 4; i++) {
			var pt = ptDataSW(i);
			mG.drawLine(pt.x, pt.y, pt.x + dw, pt.y);
		}
	}

	protected void drawGraphUnit(String hUnit, String vUnit)
	{
		var fmUnit = mG.getFontMetrics(mFontUnit);
		var ptg = ptGraphNW();
		var ptuv = ptText(ptg.x + gum, ptg.y, vUnit, fmUnit, 0, 0);
		var ptuh = ptText(ptg.x + gw - gum, ptg.y + gh, hUnit, fmUnit, 2, 2);
		mG.setFont(mFontUnit);
		mG.setColor(cgut);
		mG.drawString(vUnit, ptuv.x, ptuv.y);
		mG.drawString(hUnit, ptuh.x, ptuh.y);
	}

	protected void drawValue(int index, String name, String value)
	{
		var fmName = mG.getFontMetrics(mFontDataName);
		var fmValue = mG.getFontMetrics(mFontDataValue);
		var ptd = ptDataSW(index);
		// ptText adds the ascent back for top alignment, so both baselines end dboff pixels above
		// the slot's underline whatever the font size; the name is left-aligned at the slot start
		// and the value right-aligned at its end.
		var ynm = ptd.y - fmName.getAscent() - dboff;
		var yval = ptd.y - fmValue.getAscent() - dboff;
		var ptnm = ptText(ptd.x, ynm, name, fmName, 0, 0);
		var ptval = ptText(ptd.x + dw, yval, value, fmValue, 2, 0);
		mG.setFont(mFontDataName);
		mG.setColor(cvnm);
		mG.drawString(name, ptnm.x, ptnm.y);
		mG.setFont(mFontDataValue);
		mG.setColor(cvd);
		mG.drawString(value, ptval.x, ptval.y);
	}

	protected void graphBegin()
	{
		var pt = ptGraphNW();
		// Restricts drawing to the plot area; graphEnd must follow before drawing outside it.
		mG.setClip(pt.x, pt.y, gw, gh);
	}

	protected void graphEnd()
	{
		mG.setClip(null);
	}

	protected int graphX(double time, double totalTime)
	{
		// With gml 45 and gw 666, time 30 of 120 maps to 45 + 166 = 211.
		return gml + (int)((time / totalTime) * gw);
	}

	protected int graphY(double value, double maxValue)
	{
		// Y grows downward, so value 0 lands on the plot's bottom edge and maxValue on its top;
		// with gmt 30 and gh 190, 5 of 10 gives 30 + 190 - 95 = 125.
		return gmt + gh - (int)((value / maxValue) * gh);
	}

	private void drawMain(Graphics2D g)
	{
		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		try {
			// mG is cleared in the finally block even when onDraw throws, so helpers cannot reach
			// a graphics object after it is released.
			mG = g;
			onDraw();
		} finally {
			mG = null;
		}
	}

	private void setupDraw(int width)
	{
		if (width < WIDTH_MIN || width > WIDTH_MAX) {
			throw new IllegalArgumentException("Invalid width: %d".formatted(width));
		}

		// For width 1000: h 250, plot 666 by 190 at left 45 and top 30, slot gap 15, slot spacing
		// 21, slot height 31, and slot width 256, which is whatever the plot, its left margin and
		// both slot margins leave.
		double dW = width;
		double dH = dW / 4d;
		double dGw = dW * (8d / 12d);
		double dGh = dH * 0.760d;
		double dGmt = dH * 0.120d;
		double dGml = dH * 0.180d;
		double dDml = dGh / 12d;
		double dDmv = dGh / 9d;
		double dDmr = dGh / 12d;
		double dDw = dW - (dGw + dGml + dDml + dDmr);

		w = (int)dW;
		h = (int)dH;
		gw = (int)dGw;
		gh = (int)dGh;
		gmt = (int)dGmt;
		gml = (int)dGml;
		gdh = (int)(dGh / 9);
		gdm = (int)(dGmt / 8);
		guh = (int)(dGh / 11);
		gum = (int)(dGmt / 10);
		dml = (int)dDml;
		dw = (int)dDw;
		dmv = (int)dDmv;
		dnh = (int)(dGh / 11);
		dvh = (int)(dGh / 6);
		dvdh = (int)(dGh / 3.5);
		dboff = (int)(dGh / 45);
		mFontGraphValue = fontBySize(sDigitFont, gdh);
		mFontUnit = fontBySize(sStringFont, guh);
		mFontDataName = fontBySize(sStringFont, dnh);
		mFontDataValue = fontBySize(sDigitFont, dvdh);
	}

	private Point ptGraphNW()
	{
		return new Point(gml, gmt);
	}

	private Point ptGraphHlineW(int index)
	{
		return new Point(gml, gmt + gh - (int)((gh / 7d) * index));
	}

	private Point ptGraphVlineS(int index, int iMax)
	{
		return (index > iMax) ? null : new Point((int)(gml + ((double)gw / iMax) * index), gmt + gh);
	}

	private Point ptDataSW(int index)
	{
		// Slots stack upward from the plot's bottom edge in steps of dvh + dmv, so index 3 sits on
		// the bottom edge and index 0 highest; for width 1000 the step is 52, putting index 0 at y
		// 64.
		return new Point(gml + gw + dml, gmt + gh - (3 - index) * (dvh + dmv));
	}

	private Point ptText(int x, int y, String text, FontMetrics fm, int halign, int valign)
	{
		// Returns the baseline point for drawString; halign 0, 1, 2 and valign 0, 1, 2 place the
		// text's left, centre or right and top, middle or bottom at x and y.
		var tx = switch (halign) {
			case 0 -> x;												// Left
			case 1 -> x - fm.stringWidth(text) / 2;  					// Center
			case 2 -> x - fm.stringWidth(text);  						// Right
			default -> x;
		};

		var fmAsc = fm.getAscent();
		var fmDesc = fm.getDescent();
		var fmHt = fmAsc + fmDesc;
		var ty =  switch (valign) {
			case 0 -> y + fmAsc;										// Top
			case 1 -> y + (fmAsc - fmHt / 2);							// Middle
			case 2 -> y - fmDesc;										// Bottom
			default -> y;
		};

		return new Point(tx, ty);
	}

	private Font fontBySize(Font baseFont, int sizePx)
	{
		return baseFont.deriveFont((float)sizePx);
	}
}
