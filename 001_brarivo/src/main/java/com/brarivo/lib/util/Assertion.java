package com.brarivo.lib.util;

import java.util.Objects;

/**
 * Checks of arguments and object state.<br>
 * A failed argument check throws IllegalArgumentException, a failed state check IllegalStateException.
 */
public final class Assertion {
	private Assertion(){
	}

	public static void assertArgNotNull(Object value, String argName){
		if (Objects.isNull(value)){
			throw new IllegalArgumentException("Argument '%s' is null".formatted(argName));
		}
	}

	public static void assertArg(boolean condition, String fmt, Object... args){
		if (!condition){
			// The message is formatted only when the check fails.
			throw new IllegalArgumentException(String.format(fmt, args));
		}
	}

	/**
	 * The range is inclusive at both ends; int and float arguments widen to double.
	 */
	public static void assertArgRange(double value, double min, double max, String argName){
		// Written as a negated conjunction so that a NaN value, min or max fails the check.
		if (!(value >= min && value <= max)){
			throw new IllegalArgumentException(
					"Argument '%s' is out of range: value=%s, range=[%s, %s]".formatted(argName, value, min, max));
		}
	}

	public static void assertField(boolean condition, String fmt, Object... args){
		if (!condition){
			throw new IllegalStateException(String.format(fmt, args));
		}
	}
}
