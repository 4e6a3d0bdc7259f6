/*
 * Lists the interface languages, each with a two-letter key matched against locale language codes,
 * a text key for its display name, a Locale, and a second locale returned by getBldtLocale, which
 * is Locale.ROOT for English and the language's own locale otherwise. Lookups by name or by locale
 * fall back to DEFAULT.
 */
package com.brarivo.app.jbmplay.global;

import com.brarivo.app.jbmplay.util.Util;

import java.util.Locale;

public enum Language
{
	ENGLISH("en", "model.language.english", Locale.ENGLISH, Locale.ROOT),
	JAPANESE("ja", "model.language.japanese", Locale.JAPANESE, Locale.JAPANESE),
	KOREAN("ko", "model.language.korean", Locale.KOREAN, Locale.KOREAN),
	;

	public static final Language DEFAULT = ENGLISH;

	private String mKey;
	private String mNameKey;
	private Locale mLocale;
	private Locale mBldtLocale;

	private Language(String key, String nameKey, Locale locale, Locale bldtLocale)
	{
		mKey = key;
		mNameKey = nameKey;
		mLocale = locale;
		mBldtLocale = bldtLocale;
	}

	@Override
	public String toString()
	{
		// The display name comes from whatever Texts has loaded, not from this enum.
		return Texts.get(mNameKey);
	}

	public final String getKey()
	{
		return mKey;
	}

	public final String getNameKey()
	{
		return mNameKey;
	}

	public final Locale getLocale()
	{
		return mLocale;
	}

	public final Locale getBldtLocale()
	{
		return mBldtLocale;
	}

	public static Language getPlatformDefault()
	{
		var locale = Locale.getDefault();
		return Language.fromLocale(locale);
	}

	public static Language fromName(String name)
	{
		return Util.findEnumByName(values(), DEFAULT, name);
	}

	public static Language fromLocale(Locale locale)
	{
		// Only the language part of the locale is compared with each key, so a Japan-region
		// Japanese locale still matches JAPANESE through "ja".
		return Util.findFirstEnumFromValue(values(), DEFAULT, locale.getLanguage(), e -> e.getKey());
	}
}
