package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws whole images, regions and grid frames with a MIDP transform.
public class Painter {
	private final Graphics g;

	public Painter(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image image, int x, int y, int transform, int anchor) {
		drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	public void drawRegion(Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
		g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// frame n of an image cut into frameW x frameH cells, left to right, then top to bottom
	public void drawFrame(int frame, Image image, int x, int y, int transform, int anchor, int frameW, int frameH) {
		int columns = image.getWidth() / frameW;
		drawRegion(image, frame % columns * frameW, frame / columns * frameH, frameW, frameH, transform, x, y, anchor);
	}
}
