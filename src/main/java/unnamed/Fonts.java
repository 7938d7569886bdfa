/*
 * Holds shared small proportional plain and bold fonts as constants; the first use of any field
 * also runs initialize(), which requests the medium-size variants.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface Fonts {

	Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	/**
	 * Assigning the result makes initialize() run during interface initialization, after the two
	 * fonts above are created.
	 */
	static boolean initialized = initialize();

	static boolean initialize() {
		// requests the medium-size fonts once when the interface is loaded
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		return true;
	}
}
