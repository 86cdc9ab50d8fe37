/*
 * Eagerly created singleton that passes translation lookups by key to Translator.
 */
package com.sdk.common;

public class TranslationHelper {
	private static TranslationHelper instance = new TranslationHelper();

	public static TranslationHelper getInstance() {
		return instance;
	}

	public String translate(String key) {
		return Translator.getInstance().get(key);
	}
}
