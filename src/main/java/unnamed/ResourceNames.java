package unnamed;

public final class ResourceNames {
	public static final String[] animImageFiles = {"anim/hero.png", "anim/npc.png", "anim/effect.png", "anim/face.png"};
	public static final String[] tileImageFiles = {"tile/ground.png"};
	// per scene id, the tile picture of each map layer
	public static final byte[][] sceneTileSets = new byte[88][];

	static {
		for (int i = 0; i < sceneTileSets.length; i++) {
			sceneTileSets[i] = new byte[]{0, 0, 0};
		}
	}
}
