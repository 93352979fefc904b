package unnamed;

import java.io.DataInputStream;

// An item; GameScreen.itemList holds one of each, read from /i.bin (its index is its id).
public final class Item {
	public static final int SPECIAL = 5;
	public int id = -1;
	public int count;
	public String name = "";
	public int type;
	public int hpGain;
	public int mpGain;
	public int attackBonus;
	public int defenseBonus;
	public int levelBonus;
	public boolean equipped;

	// story items: not to be used up
	public boolean isSpecial() {
		return type == SPECIAL;
	}

	Item copy() {
		Item item = new Item();
		item.id = id;
		item.name = name;
		item.type = type;
		item.hpGain = hpGain;
		item.mpGain = mpGain;
		item.attackBonus = attackBonus;
		item.defenseBonus = defenseBonus;
		item.levelBonus = levelBonus;
		return item;
	}

	// u16 count, then per item: name (UTF), u8 type, s16 hp, mp, attack, defense and level gains
	public static Item[] readTable() {
		Item[] table = new Item[0];
		try {
			DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/i.bin"));
			table = new Item[input.readUnsignedShort()];
			for (int i = 0; i < table.length; i++) {
				Item item = table[i] = new Item();
				item.id = i;
				item.name = input.readUTF();
				item.type = input.readUnsignedByte();
				item.hpGain = input.readShort();
				item.mpGain = input.readShort();
				item.attackBonus = input.readShort();
				item.defenseBonus = input.readShort();
				item.levelBonus = input.readShort();
			}
			input.close();
		} catch (Exception e) {
			ErrorLog.report(e, "items");
		}
		return table;
	}
}
