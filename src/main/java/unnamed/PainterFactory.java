/*
 * Each call makes a new Painter that draws onto the given Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PainterFactory {
	public static Painter create(Graphics g) {
		return new Painter(g);
	}
}
