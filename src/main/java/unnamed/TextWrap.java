/*
 * Breaks text into lines that fit a pixel width by summing each character's Font width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrap {
	// lines of text, broken at each breakChar and before a character that would pass width pixels
	public static String[] wrap(String text, Font font, int width, char breakChar) {
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == breakChar) {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(c);
			// The i > start test keeps at least one character per line, so a glyph wider than
			// width gets a line to itself and no empty line comes before it.
			if (lineWidth + w > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		// A trailing breakChar adds no empty last line, because start then equals the length.
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
