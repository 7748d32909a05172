package net.gartevan.lib;

import java.text.Normalizer;

/**
 * Utility class providing various string helper functions.
 */
public class StringUtils {
    /**
     * Strips the accents from a string. (eg '\u00e9' yields 'e')
     */
    public static String stripAccents(String input){
        return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    }

    /**
     * Strips all characters except ASCII letters, digits, whitespace, '-' and '_' from a string.
     * Also strips all accents from a string. (eg '\u00e9' yields 'e')
     */
    public static String stripAccentsAndNonAlphanumeric(String input){
        // Accents are stripped first so that 'é' becomes 'e' and survives the ASCII filter instead
        // of being dropped.
        return stripAccents(input).replaceAll("[^A-Za-z0-9\\s\\-_]", "");
    }

	/**
	 * Keeps letters (including accented ones), apostrophes, whitespace, '-' and '_',
	 * then replaces apostrophes with an HTML character reference.
	 */
	public static String stripNonAlphanumeric(String input){
		// Digits are removed too. Apostrophes are replaced after filtering, so the '&' and '#'
		// they become are not stripped again.
		return input
				.replaceAll("[^a-zA-Z\u00e0-\u00fc\u00c0-\u00dc\\'\\s\\-_]", "")
				.replaceAll("'","&#39");
	}
}
