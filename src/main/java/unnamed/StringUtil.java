/*
 * Small string helpers that split, replace literal substrings and remove delimited spans, using
 * only indexOf and substring.
 */
package unnamed;

import java.util.Vector;

public final class StringUtil {
	
	/**
	 * Keeps empty tokens; e.g. "a,,b," gives a, "", b, "". An empty or null source throws inside,
	 * which is caught and returns a one-element array holding source.
	 */
	public static String[] split(String source, char delim) {
		try {
			Vector tokens = new Vector();
			int first = 0;
			int second = 0;
			for (second = source.indexOf(delim); second != -1; second = source
					.indexOf(delim, first)) {
				tokens.addElement(source.substring(first, second));
				first = second + 1;
			}
			if (first < source.length())
				tokens.addElement(source.substring(first));
			if (source.charAt(source.length() - 1) == delim)
				tokens.addElement("");
			String y[] = new String[tokens.size()];
			tokens.copyInto(y);
			return y;
		} catch (Exception ex) {
			return new String[] { source }; 
		}
	}
	
	/**
	 * Replaces left to right and resumes after the inserted text, so text from a replacement is
	 * not rescanned; e.g. "aa" with "a" on "aaaa" gives "aa".
	 */
	public static String replaceAll(String pText, String pPattern,
			String pReplacement) {
		if (pText == null) {
			return null;
		}

		int i = 0;
		if ((i = pText.indexOf(pPattern, i)) >= 0) {
			int l1 = pPattern.length();
			do {
				int j = i + l1;
				pText = pText.substring(0, i) + pReplacement + pText.substring(j);
			} while ((i = pText.indexOf(pPattern, i + pReplacement.length())) >= 0);
		}
		return pText;
	}
	
	/**
	 * Replaces only the first occurrence; null text returns null.
	 */
	public static String replaceFirst(String pText,
			String pPattern, String pReplacement) {
		if (pText == null) {
			return null;
		}

		int i = 0;
		if ((i = pText.indexOf(pPattern, i)) >= 0) {
			int l1 = pPattern.length();
				int j = i + l1;
				pText = pText.substring(0, i) + pReplacement + pText.substring(j);
			i = pText.indexOf(pPattern);
		}
		return pText;
	}
	
	/**
	 * Repeatedly cuts from each first marker through the next last marker at or after it, and
	 * stops when no closing marker follows; e.g. "a<b>c<d>e" with "<" and ">" gives "ace". A
	 * runtime error returns the text as cut so far.
	 */
	public static String removeBetween(String text, String first, String last) {
		try {
			int startPos = text.indexOf(first);
			while (startPos != -1) {
				int endPos = text.indexOf(last);
				while (endPos != -1 && endPos < startPos) {
					endPos = text.indexOf(last, endPos + last.length());
				}
				if (endPos == -1)
					startPos = -1;
				else {
					text = text.substring(0, startPos) +
					text.substring(endPos + last.length());
					startPos = text.indexOf(first, startPos);
				}
			}
		} catch (final RuntimeException e) {
		}
		return text;
	}

}
