package com.brarivo.lib.logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Process-wide logger writing rotating files through java.util.logging.<br>
 * start/end trace the entry and exit of the calling method; with debugMode off, debug, start and end
 * lines are not written. A message is formatted only when arguments are given, so prebuilt text may
 * hold '%'.
 */
public final class Log {
	private static final Logger LOGGER = Logger.getLogger("com.brarivo");
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final StackWalker WALKER = StackWalker.getInstance();

	static {
		// Lines go only to the handler that genericSetup installs, never also to the root logger's
		// console.
		LOGGER.setUseParentHandlers(false);
		// Until genericSetup runs, no handler exists, so nothing is written at any level.
		LOGGER.setLevel(Level.INFO);
	}

	private Log(){
	}

	/**
	 * Sets up the log files, replacing the handlers of any earlier setup.
	 * @param dir folder of the log files
	 * @param fileNamePattern file name with the FileHandler placeholders %u (unique) and %g (generation)
	 * @param maxBytes size of one file before it rotates
	 * @param maxRotate number of files kept
	 * @param debugMode true writes debug, start and end lines too
	 * @throws IOException the log file could not be opened
	 */
	public static synchronized void genericSetup(Path dir, String fileNamePattern, long maxBytes, int maxRotate,
			boolean debugMode) throws IOException{
		// FileHandler takes an int size limit, so larger sizes are capped at Integer.MAX_VALUE;
		// append mode adds to existing files rather than clearing them.
		var handler = new FileHandler(dir.resolve(fileNamePattern).toString(),
				(int)Math.min(maxBytes, Integer.MAX_VALUE), maxRotate, true);
		handler.setEncoding("UTF-8");
		handler.setFormatter(new LineFormatter());
		// Filtering is left to the logger's level; the handler passes everything the logger lets
		// through.
		handler.setLevel(Level.ALL);
		// The new handler is opened before the old ones close, so a failed open throws and leaves
		// the earlier setup writing.
		for (Handler old : LOGGER.getHandlers()){
			LOGGER.removeHandler(old);
			old.close();
		}
		LOGGER.addHandler(handler);
		// DEBUG maps to FINE, so INFO drops debug, start and end lines.
		LOGGER.setLevel(debugMode ? Level.ALL : Level.INFO);
	}

	public static void start(){
		trace("START", null);
	}

	public static void start(String fmt, Object... args){
		trace("START", format(fmt, args));
	}

	public static void end(){
		trace("END", null);
	}

	public static void end(String fmt, Object... args){
		trace("END", format(fmt, args));
	}

	public static void debug(String fmt, Object... args){
		write(LogLevel.DEBUG, 0, fmt, args, null);
	}

	public static void info(String fmt, Object... args){
		write(LogLevel.INFO, 0, fmt, args, null);
	}

	public static void warn(String fmt, Object... args){
		write(LogLevel.WARN, 0, fmt, args, null);
	}

	public static void error(String fmt, Object... args){
		write(LogLevel.ERROR, 0, fmt, args, null);
	}

	public static void stackTrace(String message, Throwable t){
		write(LogLevel.ERROR, 0, message, null, t);
	}

	public static void exception(Throwable t){
		write(LogLevel.ERROR, 0, String.valueOf(t), null, t);
	}

	/**
	 * Writes a prebuilt message.
	 * @param level level of the line
	 * @param n how many frames above the direct caller name the line's source
	 * @param message the text, written as is
	 */
	public static void out(LogLevel level, int n, String message){
		write(level, n, message, null, null);
	}

	private static void trace(String mark, String message){
		// Skips joining mark and message when debug lines are off; a format call in start or end
		// has already run by then.
		if (!LOGGER.isLoggable(Level.FINE)) return;
		write(LogLevel.DEBUG, 0, Objects.isNull(message) ? mark : mark + ": " + message, null, null);
	}

	private static String format(String fmt, Object... args){
		// With no arguments the text is returned as is, so a '%' in prebuilt text is never read as
		// a format.
		return (Objects.isNull(args) || args.length == 0) ? fmt : String.format(fmt, args);
	}

	private static void write(LogLevel level, int n, String fmt, Object[] args, Throwable t){
		// Returns before the stack walk, so calls at a disabled level cost little.
		if (!LOGGER.isLoggable(level.mLevel)) return;
		// Skips the frames of this class, then n more, to name the method that logged.
		var caller = WALKER.walk(s -> s.dropWhile(f -> f.getClassName().equals(Log.class.getName()))
				.skip(n).findFirst().map(f -> f.getClassName() + "." + f.getMethodName()).orElse("?"));
		var record = new LogRecord(level.mLevel, format(fmt, args));
		// The source class field carries "Class.method" of the caller; no source method name is
		// set.
		record.setSourceClassName(caller);
		record.setThrown(t);
		LOGGER.log(record);
	}

	/** One line per record: time, level, thread, source and message, then any stack trace. */
	private static class LineFormatter extends Formatter {
		@Override
		public String format(LogRecord r){
			var sb = new StringBuilder(128);
			// The time is taken when the line is formatted, not from the record; the thread is the
			// formatting one, which for a FileHandler is the logging thread.
			sb.append(LocalDateTime.now().format(TIME_FORMAT)).append(' ')
					.append(levelName(r.getLevel())).append(" [").append(Thread.currentThread().getName()).append("] ")
					.append(r.getSourceClassName()).append(": ").append(r.getMessage()).append(System.lineSeparator());
			if (Objects.nonNull(r.getThrown())){
				var sw = new StringWriter();
				r.getThrown().printStackTrace(new PrintWriter(sw));
				sb.append(sw);
			}
			return sb.toString();
		}

		private static String levelName(Level level){
			for (var l : LogLevel.values()){
				if (l.mLevel.equals(level)) return l.name();
			}
			// Levels outside LogLevel keep their java.util.logging name, such as FINER.
			return level.getName();
		}
	}
}
