/*
 * Carries the sizes and plot rectangle that computeGraphSpec derives from a width.
 */
package com.brarivo.app.jbmplay.graph;

import java.awt.Rectangle;

public class ChartGraphSpec
{
	public int totalWidth;
	public int totalHeight;
	public Rectangle graphBounds;
}
