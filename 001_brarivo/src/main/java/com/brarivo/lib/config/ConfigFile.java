package com.brarivo.lib.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

/**
 * Typed key/value settings backed by a .properties text file read and written as UTF-8.<br>
 * Each xxxType call registers a key on this instance. load replaces every value; a key that is absent,
 * unreadable or out of its range gives the key's default.
 */
public class ConfigFile {
	private final Map<String, String> mEntries = new LinkedHashMap<>();
	private final Map<String, ValueType<?>> mTypes = new LinkedHashMap<>();

	public ConfigFile(){
	}

	/**
	 * The stream is closed even when reading fails.
	 */
	public synchronized void load(Path file) throws IOException{
		try (var in = Files.newInputStream(file)){
			load(in);
		}
	}

	/**
	 * @param in the file's content; null throws IOException
	 */
	public synchronized void load(InputStream in) throws IOException{
		if (Objects.isNull(in)) throw new IOException("No config input");
		var props = new Properties();
		// A UTF-8 reader is used because Properties.load(InputStream) would read the file as
		// ISO-8859-1.
		props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		// The old entries are cleared only after parsing succeeds, so a failed load keeps the
		// previous values.
		mEntries.clear();
		props.forEach((k, v) -> mEntries.put(k.toString(), v.toString()));
		// Every registered key is re-read. A key missing from the new content reads null and falls
		// back to its default.
		mTypes.values().forEach(t -> t.read(mEntries.get(t.mKey)));
	}

	/**
	 * Writes every registered key that holds a value other than null.
	 */
	public synchronized void save(Path file) throws IOException{
		var sb = new StringBuilder();
		// Only registered keys are written, in registration order. Loaded entries that no type
		// registered are not saved.
		for (var type : mTypes.values()){
			var text = type.write();
			if (Objects.nonNull(text)){
				sb.append(escape(type.mKey, true)).append('=').append(escape(text, false)).append('\n');
			}
		}
		// Replaces the whole file.
		Files.writeString(file, sb, StandardCharsets.UTF_8);
	}

	public synchronized String getString(String key, String defaultValue){
		// Returns the raw text from the last load; values changed with set() are not seen here.
		return mEntries.getOrDefault(key, defaultValue);
	}

	public synchronized Map<String, String> toMap(){
		return new LinkedHashMap<>(mEntries);
	}

	/**
	 * @return key1, value1, key2, value2, ... of the registered keys, with their current values
	 */
	public synchronized List<Object> toKeyValueList(){
		var list = new ArrayList<Object>();
		for (var type : mTypes.values()){
			list.add(type.mKey);
			list.add(type.get());
		}
		return list;
	}

	public synchronized <T> ValueType<T> valueType(String key, T defaultValue, Function<String, T> parse,
			Function<T, String> format){
		return register(new ValueType<>(key, defaultValue, parse, format));
	}

	public synchronized IntType intType(String key, long defaultValue, long min, long max){
		return register(new IntType(key, defaultValue, min, max));
	}

	public synchronized FloatType floatType(String key, double defaultValue, double min, double max){
		return register(new FloatType(key, defaultValue, min, max));
	}

	public synchronized BoolType boolType(String key, boolean defaultValue){
		return register(new BoolType(key, defaultValue));
	}

	private <V extends ValueType<?>> V register(V type){
		// Registering a key again replaces the earlier type, which is then no longer loaded or
		// saved.
		mTypes.put(type.mKey, type);
		// A type registered after load picks up the value that is already loaded.
		type.read(mEntries.get(type.mKey));
		return type;
	}

	private static String escape(String text, boolean isKey){
		var sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch (c){
			case '\\' -> sb.append("\\\\");
			case '\n' -> sb.append("\\n");
			case '\r' -> sb.append("\\r");
			case '\t' -> sb.append("\\t");
			// Separators are escaped only in keys; in a value, everything after the first '=' is
			// kept as it is.
			case '=', ':', '#', '!' -> sb.append(isKey ? "\\" + c : String.valueOf(c));
			// Properties drops leading whitespace of a value, and a space would end a key.
			// Example: the value " a" is written as "\ a".
			case ' ' -> sb.append((isKey || i == 0) ? "\\ " : " ");
			default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * One setting: its key, default, and how its text is read and written.
	 * @param <T> type of the value
	 */
	public static class ValueType<T> {
		final String mKey;
		private final T mDefault;
		private final Function<String, T> mParse;
		private final Function<T, String> mFormat;
		private volatile T mValue;
		private volatile boolean mContains;

		ValueType(String key, T defaultValue, Function<String, T> parse, Function<T, String> format){
			mKey = key;
			mDefault = defaultValue;
			mParse = parse;
			mFormat = format;
		}

		/**
		 * @return the value read or set, or the default when there is none
		 */
		public T get(){
			// After set(null), contains() is true but get() returns null, and save then skips the
			// key.
			return mContains ? mValue : mDefault;
		}

		public void set(T value){
			mValue = value;
			mContains = true;
		}

		/**
		 * @return true if the file held a readable value for the key, or a value was set
		 */
		public boolean contains(){
			return mContains;
		}

		public T defaultValue(){
			return mDefault;
		}

		/** Whether a value read from the file is acceptable; ranged types check their range. */
		boolean accepts(T value){
			return Objects.nonNull(value);
		}

		void read(String text){
			T value = null;
			if (Objects.nonNull(text)){
				try {
					// Text is trimmed first. A parse that throws, such as a NumberFormatException,
					// counts as unreadable.
					value = mParse.apply(text.trim());
				}catch(RuntimeException ex){
					value = null;
				}
			}
			// Missing, unparsable or rejected text leaves contains() false, so get() gives the
			// default.
			mContains = Objects.nonNull(value) && accepts(value);
			mValue = mContains ? value : null;
		}

		String write(){
			T value = get();
			// A null value writes nothing for the key.
			return Objects.isNull(value) ? null : mFormat.apply(value);
		}
	}

	/** Value within an inclusive range. */
	public abstract static class RangeType<T> extends ValueType<T> {
		private final T mMin;
		private final T mMax;

		RangeType(String key, T defaultValue, T min, T max, Function<String, T> parse){
			// String.valueOf output is read back by Long.valueOf and Double.valueOf, so values
			// round-trip.
			super(key, defaultValue, parse, String::valueOf);
			mMin = min;
			mMax = max;
		}

		public T min(){
			return mMin;
		}

		public T max(){
			return mMax;
		}
	}

	/** Whole number within an inclusive range. */
	public static class IntType extends RangeType<Long> {
		IntType(String key, long defaultValue, long min, long max){
			super(key, defaultValue, min, max, Long::valueOf);
		}

		@Override
		boolean accepts(Long value){
			// Both bounds are inclusive.
			return value >= min() && value <= max();
		}
	}

	/** Real number within an inclusive range. */
	public static class FloatType extends RangeType<Double> {
		FloatType(String key, double defaultValue, double min, double max){
			super(key, defaultValue, min, max, Double::valueOf);
		}

		@Override
		boolean accepts(Double value){
			return value >= min() && value <= max();
		}
	}

	/** true or false; any other text gives the default. */
	public static class BoolType extends ValueType<Boolean> {
		BoolType(String key, boolean defaultValue){
			super(key, defaultValue, BoolType::parse, String::valueOf);
		}

		private static Boolean parse(String text){
			// Case is ignored. Example: "TRUE" is read as true, while "yes" gives null and so the
			// default.
			return text.equalsIgnoreCase("true") ? Boolean.TRUE : text.equalsIgnoreCase("false") ? Boolean.FALSE : null;
		}
	}
}
