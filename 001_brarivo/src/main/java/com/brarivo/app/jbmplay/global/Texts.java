/*
 * Loads one language's properties file from the class path into a single shared ConfigFile and
 * serves text lookups from it, substituting "???" for any key it cannot resolve.
 */
package com.brarivo.app.jbmplay.global;

import com.brarivo.lib.config.ConfigFile;

import java.io.IOException;
import java.util.Map;

public class Texts
{
	private static final String INSTEAD = "???";

	private static Language sLanguage = null;
	private static ConfigFile sConfigFile = new ConfigFile();

	public static void setup(Language language) throws IOException
	{
		// For JAPANESE this resolves to /assets/common/Texts_ja.properties.
		var fileName = String.format("%s_%s.properties", Texts.class.getSimpleName(), language.getKey());
		var path = String.format("%s/%s", "/assets/common", fileName);
		try (var is = Texts.class.getResourceAsStream(path)) {
			sConfigFile.load(is);
			// Recorded only after load returns, so a failed load leaves the previous language
			// reported.
			sLanguage = language;
		}
	}

	public static Language getCurrentLanguage()
	{
		return sLanguage;
	}

	public static String get(String key)
	{
		return sConfigFile.getString(key, INSTEAD);
	}

	public static Map<String, String> getAll()
	{
		return sConfigFile.toMap();
	}
}
