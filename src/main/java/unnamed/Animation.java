package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// One entry of /a.bin: its pictures and its sequences of frame cells.
public final class Animation {
	public static final int TICKS_PER_CELL = 12;
	public static int clock;
	public static boolean suspended;
	public static boolean halted;
	public int flags;
	public int[] imageIds;
	public int frameW;
	public int frameH;
	public byte[] offsetX;
	public byte[] offsetY;
	public byte[][] sequences;

	// flags, image ids, cell size, then per sequence: draw offset and its cells
	public void read(DataInputStream input) throws IOException {
		flags = input.readUnsignedByte();
		imageIds = new int[input.readUnsignedByte()];
		for (int i = 0; i < imageIds.length; i++) {
			imageIds[i] = input.readUnsignedShort();
		}
		frameW = input.readUnsignedByte();
		frameH = input.readUnsignedByte();
		int count = input.readUnsignedByte();
		offsetX = new byte[count];
		offsetY = new byte[count];
		sequences = new byte[count][];
		for (int i = 0; i < count; i++) {
			offsetX[i] = input.readByte();
			offsetY[i] = input.readByte();
			sequences[i] = new byte[input.readUnsignedByte()];
			input.readFully(sequences[i]);
		}
	}

	public static void tick() {
		clock++;
	}

	public static boolean isSuspended() {
		return suspended;
	}

	public static boolean isHalted() {
		return halted;
	}
}
