package game.client.arpg;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Represents an item definition loaded from item.dat.
 */
public final class Item {

	/** Unique item ID */
	short itemId;
	
	/** Display name of the item */
	public String name;
	
	/** Flavor text / usage description */
	String description;
	
	/** Minimum player level required to use this item */
	byte requiredLevel;
	
	/**
	 * Item category; categories 1 and 2 get a level requirement
	 * appended to their description.
	 */
	byte category;
	
	/** Grid position in item sprite sheet */
	short gridRow;
	short gridCol;
	
	/** Base sprite coordinates */
	short baseX;
	short baseY;
	
	/** Item grade */
	public byte grade;

	/** Cache of all loaded items, keyed by the cached byte object of the item ID */
	static Hashtable items = new Hashtable();
	
	/** Reusable StringBuffer for building descriptions */
	public static StringBuffer tempBuffer = new StringBuffer();

	/**
	 * Private constructor: parses item from data stream.
	 * For categories 1 and 2, appends the level requirement to the description.
	 */
	private Item(DataInputStream dis) throws Exception {
		itemId = dis.readShort();
		name = dis.readUTF();
		category = dis.readByte();
		grade = dis.readByte();
		dis.readShort(); // reserved
		dis.readByte();
		requiredLevel = dis.readByte();
		description = dis.readUTF();
		dis.readShort(); // reserved
		baseX = dis.readShort();
		baseY = dis.readShort();
		dis.readShort(); // reserved
		dis.readShort();
		dis.readShort();
		dis.readShort();
		dis.readShort();
		gridCol = dis.readShort();
		gridRow = dis.readShort();
		dis.readShort(); // reserved
		dis.readByte();
		dis.readByte();
		dis.readByte();

		// Append level requirement to description for equipable items
		if (category == 1 || category == 2) {
			tempBuffer.delete(0, tempBuffer.length());
			tempBuffer.append(description);
			tempBuffer.append("\u8981\u6c42:" + requiredLevel + "\u7ea7");
			description = tempBuffer.toString();
			tempBuffer.delete(0, tempBuffer.length());
		}
	}

	/**
	 * Returns sprite X position computed from baseX and gridCol.
	 */
	public final int getSpriteX() {
		return baseX + gridCol * 8;
	}

	/**
	 * Returns sprite Y position computed from baseY and gridRow.
	 */
	public final short getSpriteY() {
		return (short) (baseY + gridRow * 6);
	}

	/**
	 * Loads all item definitions from /item.dat resource.
	 */
	public static void loadItems() {
		DataInputStream dis = new DataInputStream(GameState.openResourceStream("/item.dat"));
		try {
			byte itemCount = dis.readByte();
			for (byte i = 0; i < itemCount; i++) {
				Item item = new Item(dis);
				items.put(GameState.byteCache[item.itemId], item);
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves an item by its ID from the cache.
	 */
	public static Item getItem(byte itemId) {
		return (Item) items.get(GameState.byteCache[itemId]);
	}

	/**
	 * Returns the number of loaded items.
	 */
	public static int getCount() {
		return items.size();
	}
}
