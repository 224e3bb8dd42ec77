/*
 * Reads skill records from /skill.dat into a static table keyed by skill id and looks them up by
 * id. Only the id, power, cooldown, next level id and duration are kept.
 */
package game.client.arpg;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class SkillData {
	/**
	 * 技能ID
	 */
	short		id;
	public short	power;
	short cooldown;
	public byte nextLevelId;
	long		duration	= 0L;
	/**
	 * Reads a short id and fourteen UTF strings in fixed order; each discarded parse still throws
	 * on a malformed value, which ends the whole load.
	 */
	private SkillData(DataInputStream dis) throws Exception {
		this.id = dis.readShort();
		dis.readUTF();
		dis.readUTF();
		Byte.parseByte(dis.readUTF());
		Byte.parseByte(dis.readUTF());
		Byte.parseByte(dis.readUTF());
		this.power = Short.parseShort(dis.readUTF());
		Byte.parseByte(dis.readUTF());
		Byte.parseByte(dis.readUTF());
		Byte.parseByte(dis.readUTF());
		Byte.parseByte(dis.readUTF());
		this.cooldown = Short.parseShort(dis.readUTF());
		Byte.parseByte(dis.readUTF());
		this.nextLevelId = Byte.parseByte(dis.readUTF());
		// Converts whole seconds to milliseconds: "5" gives 5000.
		this.duration = Byte.parseByte(dis.readUTF()) * 1000;
	}

	static Hashtable	skillTable;

	static void loadSkills() {
		if (skillTable == null) {
			skillTable = new Hashtable();
		} else {
			skillTable.clear();
		}
		try {
			DataInputStream dis = new DataInputStream(GameState.openResourceStream(
					"/skill.dat"));
			// The count is a signed byte, so at most 127 records are read and a negative count
			// reads none.
			for (byte count = dis.readByte(), i = 0; i < count; ++i) {
				SkillData skillData = new SkillData(dis);
				
				// Keys are cached Byte objects, the same ones findSkill uses for lookup.
				Byte keyByteObj = GameState.byteCache[skillData.id];
				skillTable.put(keyByteObj, skillData);
			}
			dis.close();
		} catch (Exception e) {
			// Records read before a failure stay in the table.
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * 获取技能
	 */
	public static SkillData findSkill(byte skillId) {
		// Id 0 means no skill; loadSkills must have run first, or the table is null.
		if (skillId == 0) {
			return null;
		}
		return (SkillData) skillTable.get( GameState.byteCache[skillId]);
	}
}
