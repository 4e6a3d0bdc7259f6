package com.brarivo.app.jbmplay.graph;

import com.brarivo.lib.util.Assertion;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Path2D;
import java.io.IOException;

/**
 * Draws the gimmick graph over 0..time seconds: mines per half span as bars from the bottom (full
 * height at one mine per lane, 8 lanes SP / 16 DP), stops as bands as wide as their duration, and
 * the BPM as a stepped line from the initial BPM. The vertical scale is BPM, the highest BPM
 * rounded up so that it sits at or below the 6th of the 7 bands.
 */
public class GimmickGraphCreator extends ChartGraphCreator
{
	private final Color cmine = new Color(0x80FF4040, true);
	private final Color cstop = new Color(0x90FFD040, true);
	private final Color cbpm = new Color(0x0040FFA0);

	private GimmickGraphParam mParam = new GimmickGraphParam.Builder().create();

	public GimmickGraphCreator() throws IOException
	{
		super();
	}

	public void setParam(GimmickGraphParam param)
	{
		Assertion.assertArgNotNull(param, "param");
		mParam = param;
	}

	@Override
	public void onDraw()
	{
		var p = mParam;
		var time = p.getTime();
		var bpms = p.getBpms();
		// The scale must fit the initial BPM and every later BPM, not just the first one.
		var maxBpm = p.getInitialBpm();
		for (var bpm : bpms) {
			maxBpm = Math.max(maxBpm, bpm[1]);
		}
		// 150 BPM gives ceil(25) = 25, so the top is 175. 155 BPM gives ceil(25.83) = 26, so the
		// top is 182.
		var maxValue = 7 * Math.max(1, (int)Math.ceil(maxBpm / 6));
		drawBase(time, i -> "%d".formatted(maxValue * i / 7), true);

		if (p.isDrawableGraph() && (time > 0)) {
			var g = g();
			var half = p.getSpanLength() / 2;
			// Mines and stops use their own 0..1 scale, separate from the BPM scale.
			var yBottom = graphY(0, 1);
			graphBegin();

			// Mines
			var lanes = p.isDp() ? 16.0 : 8.0;
			g.setColor(cmine);
			for (var mine : p.getMines()) {
				// Spans with no mines get no bar at all, not even the 1-pixel minimum.
				if (mine[1] > 0) {
					var x0 = graphX(mine[0], time);
					var x1 = graphX(mine[0] + half, time);
					// The height is mines per lane, capped at full height. 4 mines in SP fill half
					// the height; 20 mines fill it all.
					var y = graphY(Math.min(1.0, mine[1] / lanes), 1);
					g.fillRect(x0, y, Math.max(1, x1 - x0), yBottom - y);
				}
			}

			// Stops
			g.setColor(cstop);
			var yTop = graphY(1, 1);
			for (var stop : p.getStops()) {
				var x0 = graphX(stop[0], time);
				var x1 = graphX(stop[0] + stop[1], time);
				// Stops are at least 2 pixels wide, so a very short stop still shows.
				g.fillRect(x0, yTop, Math.max(2, x1 - x0), yBottom - yTop);
			}

			// BPM line
			var path = new Path2D.Double();
			var y = graphY(p.getInitialBpm(), maxValue);
			path.moveTo(graphX(0, time), y);
			// Each change adds a flat segment at the old BPM and then a vertical jump. This
			// assumes the changes are in time order.
			for (var bpm : bpms) {
				var x = graphX(bpm[0], time);
				path.lineTo(x, y);
				y = graphY(bpm[1], maxValue);
				path.lineTo(x, y);
			}
			// The last BPM carries on to the end of play.
			path.lineTo(graphX(time, time), y);
			g.setColor(cbpm);
			g.setStroke(new BasicStroke(2));
			g.draw(path);
			graphEnd();
		}
		drawGraphUnit("sec", "BPM");

		if (isDrawValues()) {
			drawValue(0, "SOFLAN", "%d".formatted(p.getSoflanCount()));
			drawValue(1, "STOP", "%d".formatted(p.getStopCount()));
			drawValue(2, "MINE", "%d".formatted(p.getMineCount()));
			drawValue(3, "GIMMICK", "%.2f".formatted(p.getGimmick()));
		}
	}
}
