package com.brarivo.app.jbmplay.graph;

import com.brarivo.lib.util.Assertion;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.IOException;

/**
 * Draws the note density graph: one bar per half span, notes in the span divided by the span
 * length, over 0..time seconds, with a dashed line at the average density. The vertical scale is
 * the peak rounded up so that it sits at or below the 6th of the 7 bands.
 */
public class DensityGraphCreator extends ChartGraphCreator
{
	private final Color cdlo = new Color(0x0040A0FF);
	private final Color cdhi = new Color(0x00FF5050);
	private final Color cdav = new Color(0x00FFD040);

	private DensityGraphParam mParam = new DensityGraphParam.Builder().create();

	public DensityGraphCreator() throws IOException
	{
		super();
	}

	public void setParam(DensityGraphParam param)
	{
		Assertion.assertArgNotNull(param, "param");
		mParam = param;
	}

	@Override
	public void onDraw()
	{
		var p = mParam;
		var time = p.getTime();
		// Scale top is 7 times the peak divided by 6, rounded up, and at least 1. That keeps the
		// peak at or below the 6th band. Peak 13.2 gives 7 * 3 = 21, and the 6th band is 18. Peak
		// 0 gives 7.
		var maxValue = 7 * Math.max(1, (int)Math.ceil(p.getPeak() / 6));
		drawBase(time, i -> "%d".formatted(maxValue * i / 7), true);

		// With nothing loaded (time 0 or no spans) only the base is drawn: graphX divides by time.
		var notes = p.getNotes();
		if ((time > 0) && (notes.length > 0)) {
			var g = g();
			var spanLength = p.getSpanLength();
			var half = spanLength / 2;
			var yBottom = graphY(0, maxValue);
			graphBegin();
			for (int i = 0; i < notes.length; i++) {
				// Span i starts at i half-spans; its bar reaches the start of the next span.
				var density = notes[i] / spanLength;
				var x0 = graphX(i * half, time);
				var x1 = graphX((i + 1) * half, time);
				var y = graphY(density, maxValue);
				// The rate is clamped at 1 so the blended channels stay within 0..255.
				g.setColor(mix(cdlo, cdhi, Math.min(1.0, density / maxValue)));
				// A bar is at least 1 pixel wide when a half span is narrower than a pixel.
				g.fillRect(x0, y, Math.max(1, x1 - x0), yBottom - y);
			}
			var yAvg = graphY(p.getAverage(), maxValue);
			g.setColor(cdav);
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 4, 3 }, 0));
			g.drawLine(graphX(0, time), yAvg, graphX(time, time), yAvg);
			graphEnd();
		}
		drawGraphUnit("sec", "notes/s");

		if (isDrawValues()) {
			// Time is shown as m:ss with the fraction dropped: 125.9 becomes 2:05.
			drawValue(0, "TIME", "%d:%02d".formatted((int)time / 60, (int)time % 60));
			drawValue(1, "AVERAGE", "%.2f".formatted(p.getAverage()));
			drawValue(2, "PEAK", "%.2f".formatted(p.getPeak()));
			drawValue(3, "POWER", "%.2f".formatted(p.getPower()));
		}
	}

	/**
	 * Blends two colours; rate 0 gives c1 and 1 gives c2.
	 */
	private static Color mix(Color c1, Color c2, double rate)
	{
		return new Color(
				(int)(c1.getRed() + (c2.getRed() - c1.getRed()) * rate),
				(int)(c1.getGreen() + (c2.getGreen() - c1.getGreen()) * rate),
				(int)(c1.getBlue() + (c2.getBlue() - c1.getBlue()) * rate));
	}
}
