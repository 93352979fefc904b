package unnamed;

import java.io.DataInputStream;

// A skill the player knows; its values are row id of /k.bin.
public final class Skill {
	private static short[][] table;
	public int id;
	public int level = 1;
	public int requiredLevel;
	public int mpCost;
	public int hpPercent;
	public int mpGain;
	public int hitCount;
	public int effectAnim;
	public int effectParam;

	public Skill(int id) {
		this.id = id;
		short[] row = readTable()[id];
		requiredLevel = row[0];
		mpCost = row[1];
		hpPercent = row[2];
		mpGain = row[3];
		hitCount = row[4];
		effectAnim = row[5];
		effectParam = row[6];
	}

	public void levelUp() {
		level++;
	}

	// u16 count, then per skill s16 required level, mp cost, hp percent, mp gain, hits, effect animation, effect value
	private static short[][] readTable() {
		if (table == null) {
			try {
				DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/k.bin"));
				table = new short[input.readUnsignedShort()][7];
				for (int i = 0; i < table.length; i++) {
					for (int j = 0; j < 7; j++) {
						table[i][j] = input.readShort();
					}
				}
				input.close();
			} catch (Exception e) {
				ErrorLog.report(e, "skills");
			}
		}
		return table;
	}
}
