package com.brarivo.lib.logger;

import java.util.logging.Level;

/**
 * Severity of a log line, mapped onto java.util.logging levels.
 */
public enum LogLevel {
	/**
	 * FINE is below the default INFO level, so debug lines appear only with debugMode.
	 */
	DEBUG(Level.FINE),
	INFO(Level.INFO),
	WARN(Level.WARNING),
	ERROR(Level.SEVERE);

	final Level mLevel;

	private LogLevel(Level level){
		mLevel = level;
	}
}
