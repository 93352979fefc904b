package unnamed;

// The view over the map: keeps its target at the focus point, inside the map's bounds.
public final class Camera {
	public int viewWidth;
	public int viewHeight;
	private int x;
	private int y;
	private int lastX;
	private int lastY;
	private final int focusX;
	private final int focusY;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	public Camera(int x, int y, int width, int height, int focusX, int focusY) {
		this.x = x;
		this.y = y;
		this.viewWidth = width;
		this.viewHeight = height;
		this.focusX = focusX;
		this.focusY = focusY;
	}

	public void setBounds(int x, int y, int width, int height) {
		minX = x;
		minY = y;
		maxX = x + width - viewWidth;
		maxY = y + height - viewHeight;
	}

	public void followX(int target, int offset, int speed, boolean immediate) {
		x = follow(x, target + offset - focusX, speed, immediate);
	}

	public void followY(int target, int offset, int speed, boolean immediate) {
		y = follow(y, target + offset - focusY, speed, immediate);
	}

	private static int follow(int from, int to, int speed, boolean immediate) {
		if (immediate || speed <= 0 || Math.abs(to - from) <= speed) {
			return to;
		}
		return to > from ? from + speed : from - speed;
	}

	// clamps the view into the bounds; true if it moved since the last update
	public boolean update() {
		x = Math.max(minX, Math.min(x, maxX));
		y = Math.max(minY, Math.min(y, maxY));
		boolean moved = x != lastX || y != lastY;
		lastX = x;
		lastY = y;
		return moved;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
