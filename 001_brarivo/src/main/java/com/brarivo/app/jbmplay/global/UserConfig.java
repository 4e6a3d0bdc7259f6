/*
 * Declares each user setting as a typed entry of one shared ConfigFile, with its property key, a
 * default and, for numbers, a lower and upper bound. Callers read and write settings through these
 * static entries and reach the file as a whole through file().
 */
package com.brarivo.app.jbmplay.global;

import com.brarivo.lib.config.ConfigFile;

import java.nio.file.Path;
import java.time.ZonedDateTime;

public class UserConfig
{
	public static final int SPEED_MIN = 1;
	public static final int SPEED_MAX = 20;

	/**
	 * Must stay declared above the entries: static initializers run in textual order, so an entry
	 * placed before it would call file() while FILE is still null.
	 */
	private static ConfigFile FILE = new ConfigFile();

	public static ConfigFile file() { return FILE; }

	public static final ConfigFile.BoolType debugMode = file().boolType("user.debugmode", false);
	public static final ConfigFile.BoolType dumpMemLeak = file().boolType("user.dumpmemleak", false);
	/**
	 * Window geometry defaults to a 1000 by 425 window at 100,100; width and height use those
	 * defaults as their minimum, and y is bounded below at 3 rather than 0.
	 */
	public static final ConfigFile.IntType windowX = file().intType("user.mainwindow.x", 100L, 0L, Long.MAX_VALUE);
	public static final ConfigFile.IntType windowY = file().intType("user.mainwindow.y", 100L, 3L, Long.MAX_VALUE);
	public static final ConfigFile.IntType windowWidth = file().intType("user.mainwindow.width", 1000L, 1000L, Long.MAX_VALUE);
	public static final ConfigFile.IntType windowHeight = file().intType("user.mainwindow.height", 425L, 425L, Long.MAX_VALUE);
	public static final ConfigFile.BoolType windowMaximized = file().boolType("user.mainwindow.maximized", false);
	public static final ConfigFile.FloatType masterVolume = file().floatType("user.mastervolume", 0.5, 0.0, 1.0);
	public static final ConfigFile.BoolType visiblePlaybackInfo = file().boolType("user.infovisible.playback", true);
	public static final ConfigFile.BoolType visibleLayoutInfo = file().boolType("user.infovisible.layout", true);
	public static final ConfigFile.BoolType visibleRatingChartInfo = file().boolType("user.infovisible.ratingchart", true);
	public static final ConfigFile.BoolType visibleBldtInfo = file().boolType("user.infovisible.bldt", true);
	public static final ConfigFile.BoolType visibleDetailInfo = file().boolType("user.infovisible.detail", true);
	public static final ConfigFile.BoolType visibleErrorInfo = file().boolType("user.infovisible.error", true);
	/**
	 * The bounds 1 and 20 equal SPEED_MIN and SPEED_MAX but are written here as literals.
	 */
	public static final ConfigFile.IntType chartSpeed = file().intType("user.chartspeed", 8L, 1L, 20L);
	public static final ConfigFile.BoolType showRcGuide = file().boolType("user.showrcguide", false);
	/**
	 * No default time; the value is stored as the ISO-8601 text that ZonedDateTime.toString writes
	 * and ZonedDateTime.parse reads back.
	 */
	public static final ConfigFile.ValueType<ZonedDateTime> ldtLastUpdate = file().valueType("user.ldtlastupdate", null, ZonedDateTime::parse, ZonedDateTime::toString);
	public static final ConfigFile.BoolType metaVisible = file().boolType("user.detail.metavisible", true);
	public static final ConfigFile.BoolType fileVisible = file().boolType("user.detail.filevisible", true);
	public static final ConfigFile.BoolType analysisVisible = file().boolType("user.detail.analysisvisible", true);
	/**
	 * Defaults to the current working directory.
	 */
	public static final ConfigFile.ValueType<Path> lastOpenFolder = file().valueType("user.lastopenfolder", Path.of("."), value -> Path.of(value), Path::toString);
	public static final ConfigFile.FloatType coverExposure = file().floatType("user.coverexposure", 0d, 0d, 1d);
}
