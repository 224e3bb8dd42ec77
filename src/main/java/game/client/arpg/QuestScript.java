/*
 * Loads binary event scripts from resource streams and interprets them one command at a time
 * against the game state. Each script is a flat list of commands, each tagged by a type byte:
 * required conditions, negated conditions, at-least-one groups, actions, nested sub-scripts and an
 * end marker. The two static tables give each opcode's argument layout. advance runs the loaded
 * quest list starting at a static cursor, selectQuest loads the first catalog script whose
 * conditions hold into current, and runCurrent resumes that script. A script keeps its program
 * counter between calls, so an action that returns true suspends it and the next run continues at
 * the following command. What happens when a top-level script finishes depends on the static mode.
 */
package game.client.arpg;

import app.client.util.MathUtil;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class QuestScript {
	/**
	 * Indexed by condition opcode; each entry lists the wire types readArgs decodes in order (0
	 * byte, 1 int, 2 boolean, 3 char, 4 short, 5 long, 6 UTF string). checkCondition casts each
	 * element to the matching wrapper, so changing an entry without changing that cast throws
	 * ClassCastException. For example, entry 9 decodes a Byte then an Integer, matching
	 * isStatAtLeast's arguments.
	 */
	static final byte[][] conditionArgTypes = {
		{ 0, 0, 0 },           // 0: is role at position
		{ 0, 0 },              // 1: role x less than
		{ 0, 0 },              // 2: role x greater than
		{ 0, 0 },              // 3: role y less than
		{ 0, 0 },              // 4: role y greater than
		{ 0 },                 // 5: select role
		{ 0, 0 },              // 6: state equals value
		{ 0, 0 },              // 7: state less than value
		{ 0, 0 },              // 8: state greater than value
		{ 0, 1 },              // 9: stat at least
		{ 0, 0 },              // 10: role has action slot
		{ 0 },                 // 11: role adjacent to player
		{ 0 },                 // 12: tile is free
		{ 6 },                 // 13: key down
		new byte[0],            // 14: check timeout
	};

	/**
	 * Indexed by action opcode with the same type codes. The element positions read in
	 * executeAction must line up with these entries. Example: entry 13 decodes a String, five
	 * Bytes, a Boolean and a Byte, and case 13 reads elements 0 to 7 in that order.
	 */
	static final byte[][] actionArgTypes = {
		{ 0, 0 },                           // 0: set state
		{ 6 },                              // 1: show dialog prompt
		{ 6 },                              // 2: show map name
		{ 0, 0, 0, 0 },                     // 3: jump to map
		{ 0, 0, 6 },                        // 4: show speech
		{ 4 },                              // 5: add pending short
		new byte[0],                         // 6: open tabbed panel
		{ 1, 1 },                            // 7: change stat
		{ 5 },                              // 8: delay
		{ 0, 0, 6, 6 },                     // 9: show option menu
		{ 6 },                              // 10: add message
		{ 0, 4 },                           // 11: heal role
		{ 0, 4 },                           // 12: restore role energy
		{ 6, 0, 0, 0, 0, 0, 2, 0 },          // 13: add role
		{ 6, 0, 0, 0, 0, 0, 2, 0, 0 },       // 14: spawn special role
		{ 6, 0, 0, 0, 0, 0, 0 },             // 15: spawn template role
		{ 0 },                              // 16: activate role
		{ 0 },                              // 17: remove from role stack
		{ 0, 2, 0, 0, 0 },                   // 18: queue role moves
		{ 0, 2, 0, 0, 0 },                   // 19: queue role walk
		{ 0 },                              // 20: remove role
		{ 0, 0 },                           // 21: queue role action
		{ 0, 0 },                           // 22: move camera to role
		{ 0, 0, 0 },                        // 23: move camera to cell
		{ 0, 0, 0, 0 },                     // 24: add timer role
		{ 0, 0, 0 },                        // 25: change role action slot
		{ 0, 0, 0 },                        // 26: set role offset
		{ 0, 0 },                           // 27: set role attribute
		{ 6, 0 },                           // 28: play sound
		{ 6, 0 },                           // 29: stop sound
		{ 6, 0 },                           // 30: show dialog
		{ 0, 6, 0 },                        // 31: queue role sprite change
		{ 0 },                              // 32: shake screen
		{ 0, 2 },                           // 33: flash screen
		{ 0 },                              // 34: move curtain
		{ 0, 0 },                           // 35: start countdown
		new byte[0],                         // 36: show save progress prompt
		new byte[0],                         // 37: return to title
		{ 0, 0, 0, 0, 0, 6 },                // 38: add text role
		{ 6, 0, 0, 0, 0, 0, 2, 0, 0 },       // 39: add role actor
		{ 0, 0, 0, 0, 0, 6 },                // 40: add monster role
		{ 0, 0, 0, 0, 0, 0, 2, 6 },          // 41: add scrolling role
		{ 0, 0, 0, 0, 6 },                   // 42: place role
		{ 0, 0, 0, 0, 6 },                   // 43: add hunting role
		{ 6 },                              // 44: show gui dialog
		new byte[0],                         // 45: show stage clear
		{ 0, 2 },                           // 46: enable slot
		{ 0, 0, 2, 0, 0, 0 },                // 47: trigger map event
		{ 1, 0, 2 },                        // 48: show gui panel (fade)
		{ 0, 0, 0, 0 },                     // 49: create reward role
		{ 0, 2 },                           // 50: set role visible
		{ 0, 0, 6, 2 },                     // 51: set role bubble
		{ 0, 0, 0, 0, 2, 2 },                // 52: set role effect
		{ 0, 0, 2, 2, 0 },                   // 53: add countdown effect
		{ 0 },                              // 54: start role death
		{ 0, 0, 6 },                        // 55: start countdown with label
		{ 2 },                              // 56: start clock
		new byte[0],                         // 57: clear lock flag
		{ 0, 0, 6 },                        // 58: change role sprite frame
		{ 6, 0, 0 },                        // 59: show notice
		{ 0 },                              // 60: print event state
	};

	/**
	 * String table shared by all scripts. loadQuests and loadCatalog create or clear it, so each
	 * load starts empty. After unload it is null: setVariable and removeVariable then do nothing,
	 * while hasNoVariables and hasVariable throw NullPointerException.
	 */
	static Hashtable variables;
	/**
	 * Set at the start of run and allConditionsMet. It is cleared when a top-level run fails or
	 * finishes, but stays set when a run suspends on an action or a sub-script.
	 */
	static boolean evaluating;
	/**
	 * Script picked by selectQuest; keeping it lets a later selection of the same name resume it
	 * instead of reloading it.
	 */
	static QuestScript current;
	static boolean loadPending;
	/**
	 * Chooses the end-of-script handling in run: 1 calls restart, 0 calls advanceCursor, and any
	 * other value only resets the cursor.
	 */
	public static int mode;

	/**
	 * Filled in only for catalog entries and for current, because the script body itself carries
	 * no name.
	 */
	private String name;
	/**
	 * First byte of a script; a sub-script of kind 3 is run through executeActions in one pass
	 * instead of being evaluated by run.
	 */
	private byte kind;
	/**
	 * Index of the next command; -1 means not started. Every failure or finish resets it to -1, so
	 * the next run starts again at 0.
	 */
	private int pc;
	/**
	 * For conditions and actions this holds the opcode; for a sub-script command it holds the
	 * index into subScripts; for an end marker it stays 0.
	 */
	private byte[] opcodes;
	private byte[] opTypes;
	/**
	 * Decoded argument values per command; left null for sub-script and end-marker commands.
	 */
	private Vector[] args;
	private Vector subScripts;
	/**
	 * Set by a child sub-script that suspended on an action, so that this script suspends as well.
	 */
	private boolean passed;
	/**
	 * Set by a child sub-script that reached an end marker, so that this script finishes as well.
	 */
	private boolean branched;

	private static QuestScript[] quests;
	private static QuestScript[] catalog;
	/**
	 * Position in quests of the next script advance will try; advanceCursor moves it forward.
	 */
	private static int cursor;

	// --- Static lifecycle methods ---

	public static void loadQuests(String resourcePath) {
		// Reuses or creates the table so each load starts with no variables.
		if (variables == null) {
			variables = new Hashtable();
		} else {
			variables.clear();
		}

		try {
			// Stream layout: a count byte, then for each script a discarded header byte followed
			// by the script body.
			DataInputStream stream = new DataInputStream(GameState.openResourceStream(resourcePath));
			int count = MathUtil.unsignedByte(stream.readByte());
			quests = new QuestScript[count];

			for (int i = 0; i < count; i++) {
				stream.readByte(); // skipped header byte
				quests[i] = new QuestScript(stream);
			}

			stream.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			// Any read failure leaves an empty list, so advance runs nothing instead of
			// dereferencing null.
			quests = new QuestScript[0];
		}

		// Cleared only here, after a quest-list load attempt, whether it succeeded or not.
		loadPending = false;
	}

	private static void loadCatalog(String resourcePath) {
		if (variables == null) {
			variables = new Hashtable();
		} else {
			variables.clear();
		}

		try {
			// Stream layout: catalog count, then per entry a header byte, a script body and a UTF
			// name; after that a quest count and quest entries laid out as in loadQuests.
			DataInputStream stream = new DataInputStream(GameState.openResourceStream(resourcePath));
			int catalogCount = MathUtil.unsignedByte(stream.readByte());
			catalog = new QuestScript[catalogCount];

			for (int i = 0; i < catalogCount; i++) {
				stream.readByte(); // skipped header byte
				catalog[i] = new QuestScript(stream);
				catalog[i].name = stream.readUTF();
			}

			int questCount = MathUtil.unsignedByte(stream.readByte());
			quests = new QuestScript[questCount];

			for (int i = 0; i < questCount; i++) {
				stream.readByte(); // skipped header byte
				quests[i] = new QuestScript(stream);
			}

			stream.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure only quests is reset; catalog keeps whatever array was built before the
			// error.
			quests = new QuestScript[0];
		}
	}

	private static void loadCurrent(String resourcePath) {
		try {
			// A single script body, with no count or header byte in front of it.
			DataInputStream stream = new DataInputStream(GameState.openResourceStream(resourcePath));
			current = new QuestScript(stream);
			stream.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed load leaves no current script.
			current = null;
		}
	}

	// --- Static public methods ---

	public static boolean advance(byte newMode) {
		mode = newMode;
		int questCount = quests.length;

		// A cursor equal to the length means the list was used up on an earlier call, so the scan
		// starts over at 0.
		if (cursor == questCount) {
			cursor = 0;
		}

		// Quests are tried in order, and the first whose run returns true (suspended or finished)
		// ends the call. That run may itself move cursor through advanceCursor.
		while (cursor < questCount) {
			if (quests[cursor].run(null)) {
				return true;
			}
			cursor++;
		}

		// In mode 0, if no quest ran, the list is dropped and the map catalog "/map/<mapId>.a" is
		// loaded with mode set to 2.
		if (mode == 0) {
			clearQuests();
			resetMode((byte) 2);
			loadCatalog(new StringBuffer().append("/map/").append(GameState.mapId).append(".a").toString());
		}

		return false;
	}

	public static boolean selectQuest() {
		mode = 1;

		if (catalog == null) {
			return false;
		}

		// Only conditions are checked; the first entry whose conditions all hold wins, so catalog
		// order sets priority.
		for (int i = 0, len = catalog.length; i < len; i++) {
			if (catalog[i].allConditionsMet()) {
				// If the winning entry is already loaded, current is kept with its pc, so a
				// suspended script continues where it stopped.
				if (current == null || !current.name.equals(catalog[i].name)) {
					current = null;
					loadCurrent(new StringBuffer().append("/map/").append(catalog[i].name).toString());
					// Copies the name because the loaded script body has no name of its own.
					current.name = catalog[i].name;
				}
				return true;
			}
		}

		return false;
	}

	public static boolean runCurrent() {
		// Needs current to have been set by selectQuest.
		return current.run(null);
	}

	public static boolean isEvaluating() {
		return evaluating;
	}

	public static void resetMode(byte newMode) {
		mode = newMode;
		cursor = 0;
	}

	public static boolean hasNoVariables() {
		return variables.isEmpty();
	}

	public static void setVariable(String key, String value) {
		if (variables != null) {
			variables.put(key, value);
		}
	}

	public static void removeVariable(String key) {
		if (variables != null) {
			variables.remove(key);
		}
	}

	public static boolean hasVariable(String key) {
		return variables.containsKey(key);
	}

	public static void unload() {
		// Returns early when no quest list is loaded.
		if (quests == null) {
			return;
		}
		quests = null;
		current = null;
		catalog = null;
		variables.clear();
		variables = null;
		System.gc();
	}

	// --- Constructor ---

	private QuestScript(DataInputStream stream) throws Exception {
		// -1 so the first run starts at command 0.
		pc = -1;
		subScripts = new Vector();

		// Layout: kind byte, command count byte, then per command a type byte and its payload.
		kind = stream.readByte();
		int commandCount = MathUtil.unsignedByte(stream.readByte());
		opcodes = new byte[commandCount];
		opTypes = new byte[commandCount];
		args = new Vector[commandCount];

		for (int i = 0; i < commandCount; i++) {
			byte cmdType = stream.readByte();
			opTypes[i] = cmdType;

			// An end marker has no payload, so its opcode stays 0 and its args entry stays null.
			if (cmdType == 5) {
				// end marker -- no payload
			} else if (cmdType == 4) {
				// sub-script header -- parse nested block
				opcodes[i] = (byte) subScripts.size();
				subScripts.addElement(new QuestScript(stream));
			} else {
				// condition or action opcode
				opcodes[i] = stream.readByte();

				byte[] argTypes = null;
				// Type 3 uses the action table and every other type uses the condition table; an
				// opcode outside its table throws and aborts the whole load through the loader's
				// catch.
				if (cmdType == 3) {
					argTypes = actionArgTypes[opcodes[i]];
				} else {
					argTypes = conditionArgTypes[opcodes[i]];
				}

				readArgs(i, stream, argTypes);
			}
		}
	}

	private void readArgs(int index, DataInputStream stream, byte[] argTypes) throws Exception {
		int argCount = argTypes.length;
		args[index] = new Vector();

		for (int i = 0; i < argCount; i++) {
			// A type code outside 0 to 6 adds no element, which shifts the positions of any later
			// arguments.
			switch (argTypes[i]) {
			case 0: // byte
				byte byteVal = stream.readByte();
				// Non-negative bytes are taken from GameState.byteCache indexed by value; negative
				// bytes are boxed fresh.
				args[index].addElement(byteVal >= 0 ? GameState.byteCache[byteVal] : new Byte(byteVal));
				break;
			case 1: // int
				args[index].addElement(new Integer(stream.readInt()));
				break;
			case 2: // boolean
				args[index].addElement(new Boolean(stream.readBoolean()));
				break;
			case 3: // char
				args[index].addElement(new Character(stream.readChar()));
				break;
			case 4: // short
				args[index].addElement(new Short(stream.readShort()));
				break;
			case 5: // long
				args[index].addElement(new Long(stream.readLong()));
				break;
			case 6: // String
				String strVal = stream.readUTF();
				args[index].addElement(strVal);
				break;
			}
		}
	}

	// --- Private instance methods ---

	private boolean run(QuestScript parent) {
		int commandCount = opcodes.length;
		// orFlag collects the results of one consecutive run of type 2 commands; prevOpType shows
		// where that run ends.
		boolean orFlag = false;
		byte prevOpType = 0;

		// A pc other than -1 means an earlier call suspended, so evaluation resumes mid-script.
		if (pc == -1) {
			pc = 0;
		}

		evaluating = true;

		while (pc < commandCount) {
			byte opType = opTypes[pc];

			// A group ends at the first non-2 command and fails the script unless one member
			// passed. Example: types 2, 2, 3 with results false, true: orFlag is true at index 2,
			// so the action runs.
			if (prevOpType == 2 && opType != 2) {
				// OR block just ended
				if (!orFlag) {
					pc = -1;
					if (parent == null) {
						evaluating = false;
					}
					return false;
				}
				orFlag = false;
			}

			switch (opType) {
			case 0: // condition -- all must pass
				// A failure resets pc; evaluating is cleared only at top level, so a failing child
				// leaves its parent's state alone.
				if (!checkCondition(pc)) {
					pc = -1;
					if (parent == null) {
						evaluating = false;
					}
					return false;
				}
				break;

			case 1: // condition -- must not pass
				// Type 1 negates: the script continues only when the condition is false.
				if (!checkCondition(pc)) {
					// continue
				} else {
					pc = -1;
					if (parent == null) {
						evaluating = false;
					}
					return false;
				}
				break;

			case 2: // condition -- at least one must pass
				orFlag = orFlag || checkCondition(pc);
				break;

			case 3: // action
				// A true result suspends: pc moves past the action and the next run resumes at the
				// following command. A false result falls through and the loop goes on to the next
				// command in the same call.
				if (executeAction()) {
					if (parent != null) {
						parent.passed = true;
					}
					pc++;
					return true;
				}
				break;

			case 4: // sub-script
				QuestScript subScript = (QuestScript) subScripts.elementAt(opcodes[pc]);

				// A kind 3 child runs all its actions at once, ignoring their results, and then
				// this script suspends after it.
				if (subScript.kind == 3) {
					subScript.executeActions();
					if (parent != null) {
						parent.passed = true;
					}
					pc++;
					return true;
				}

				// The child's return value is ignored; it reports only through branched or passed,
				// and if both stay false this script just moves on to its next command.
				subScript.run(this);

				// The child reached an end marker, so the whole chain finishes. At top level this
				// gets the same handling as the end-marker case, but evaluating is not cleared
				// here.
				if (branched) {
					pc = -1;
					if (parent != null) {
						parent.branched = true;
					} else if (mode == 1) {
						restart();
					} else if (mode == 0) {
						advanceCursor();
					} else {
						resetCursor();
					}
					branched = false;
					return true;
				}

				// pc is not advanced, so the next run re-enters the same child, which resumes from
				// its own saved pc.
				if (passed) {
					if (parent != null) {
						parent.passed = true;
					}
					passed = false;
					return true;
				}
				break;

			case 5: // end marker -- finish script
				// An end marker finishes the script even if commands follow it; a nested one marks
				// the parent as branched instead of touching the cursor.
				pc = -1;
				if (parent != null) {
					parent.branched = true;
				} else if (mode == 1) {
					restart();
				} else if (mode == 0) {
					advanceCursor();
				} else {
					resetCursor();
				}
				if (parent == null) {
					evaluating = false;
				}
				return true;
			}

			prevOpType = opType;
			pc++;
		}

		// an at-least-one group that ends the script must pass too
		if (prevOpType == 2 && !orFlag) {
			pc = -1;
			if (parent == null) {
				evaluating = false;
			}
			return false;
		}

		// ran off the end -- success
		if (parent == null) {
			if (mode == 1) {
				restart();
			} else if (mode == 0) {
				advanceCursor();
			} else {
				resetCursor();
			}
			evaluating = false;
		}

		pc = -1;
		return true;
	}

	/**
	 * Checks only types 0, 1 and 2 across the whole list, using the same group rule as run,
	 * without touching pc. Actions, sub-scripts and end markers are skipped, and an empty script
	 * counts as met.
	 */
	private boolean allConditionsMet() {
		int commandCount = opcodes.length;
		boolean orFlag = false;
		byte prevOpType = 0;
		evaluating = true;

		for (int i = 0; i < commandCount; i++) {
			byte opType = opTypes[i];

			if (prevOpType == 2 && opType != 2) {
				if (!orFlag) {
					evaluating = false;
					return false;
				}
				orFlag = false;
			}

			switch (opType) {
			case 0:
				if (!checkCondition(i)) {
					evaluating = false;
					return false;
				}
				break;
			case 1:
				if (checkCondition(i)) {
					evaluating = false;
					return false;
				}
				break;
			case 2:
				orFlag = orFlag || checkCondition(i);
				break;
			}

			prevOpType = opType;
		}

		evaluating = false;

		if (prevOpType == 2 && !orFlag) {
			return false;
		}

		return true;
	}

	private static void clearQuests() {
		quests = null;
		System.gc();
	}

	private static void advanceCursor() {
		// Example with three quests: a cursor of 1 becomes 2, and entries 0 and 1 are nulled. A
		// cursor of 2 becomes 3, so the list is dropped and the map catalog is loaded.
		if (++cursor >= quests.length) {
			clearQuests();
			resetMode((byte) 2);
			loadCatalog(new StringBuffer().append("/map/").append(GameState.mapId).append(".a").toString());
		} else {
			// Entries before the cursor are never run again, so they are released.
			for (int i = 0; i < cursor; i++) {
				quests[i] = null;
			}
			System.gc();
		}
	}

	public static void restart() {
		// Sets mode 2 and cursor 0, then releases the locked target.
		resetMode((byte) 2);
		GameState.releaseLockedTarget();
	}

	private static void resetCursor() {
		cursor = 0;
	}

	/**
	 * Works like run but never suspends: every action executes whatever it returns. Conditions can
	 * still stop the pass, and sub-script and end-marker commands are skipped.
	 */
	private void executeActions() {
		int commandCount = opcodes.length;
		boolean orFlag = false;
		byte prevOpType = 0;

		if (pc == -1) {
			pc = 0;
		}

		while (pc < commandCount) {
			byte opType = opTypes[pc];

			if (prevOpType == 2 && opType != 2) {
				if (!orFlag) {
					pc = -1;
					return;
				}
				orFlag = false;
			}

			switch (opType) {
			case 0:
				if (!checkCondition(pc)) {
					pc = -1;
					return;
				}
				break;
			case 1:
				if (!checkCondition(pc)) {
					// continue
				} else {
					pc = -1;
					return;
				}
				break;
			case 2:
				orFlag = orFlag || checkCondition(pc);
				break;
			case 3:
				executeAction();
				break;
			}

			prevOpType = opType;
			pc++;
		}

		pc = -1;
	}

	private boolean checkCondition(int index) {
		// Arguments are cast in the order set by conditionArgTypes; the result decides pass or
		// fail for the command types in run and allConditionsMet.
		switch (opcodes[index]) {
		case 0:
			return EventActions.isRoleAt(((Byte) args[index].elementAt(0)).byteValue(), ((Byte) args[index].elementAt(1)).byteValue(), ((Byte) args[index].elementAt(2)).byteValue());
		case 1:
			return EventActions.isRoleXLessThan(((Byte) args[index].elementAt(0)).byteValue(), ((Byte) args[index].elementAt(1)).byteValue());
		case 2:
			return EventActions.isRoleXGreaterThan(((Byte) args[index].elementAt(0)).byteValue(), ((Byte) args[index].elementAt(1)).byteValue());
		case 3:
			return EventActions.isRoleYLessThan(((Byte) args[index].elementAt(0)).byteValue(), ((Byte) args[index].elementAt(1)).byteValue());
		case 4:
			return EventActions.isRoleYGreaterThan(((Byte) args[index].elementAt(0)).byteValue(), ((Byte) args[index].elementAt(1)).byteValue());
		case 5:
			return EventActions.selectRole(((Byte) args[index].elementAt(0)).byteValue());
		case 6:
			return EventActions.isStateEqual(((Byte) args[index].elementAt(0)).byteValue(), ((Byte) args[index].elementAt(1)).byteValue());
		case 7:
			return EventActions.isStateLessThan(((Byte) args[index].elementAt(0)).byteValue(), ((Byte) args[index].elementAt(1)).byteValue());
		case 8:
			return EventActions.isStateGreaterThan(((Byte) args[index].elementAt(0)).byteValue(), ((Byte) args[index].elementAt(1)).byteValue());
		case 9:
			return EventActions.isStatAtLeast(((Byte) args[index].elementAt(0)).byteValue(), ((Integer) args[index].elementAt(1)).intValue());
		case 10:
			return EventActions.roleHasActionSlot(((Byte) args[index].elementAt(0)).byteValue(), ((Byte) args[index].elementAt(1)).byteValue());
		case 11:
			return EventActions.isRoleAdjacentToPlayer(((Byte) args[index].elementAt(0)).byteValue());
		case 12:
			return EventActions.isTileFree(((Byte) args[index].elementAt(0)).byteValue());
		case 13:
			return EventActions.isKeyDown((String) args[index].elementAt(0));
		case 14:
			return EventActions.checkTimeout();
		default:
			return true;
		}
	}

	private boolean executeAction() {
		// Reads opcode and arguments at pc, so it must be called only while a loop is positioned
		// on an action command; a true result makes run suspend.
		switch (opcodes[pc]) {
		case 0:
			return EventActions.setState(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue());
		case 1:
			return EventActions.showDialogPrompt((String) args[pc].elementAt(0));
		case 2:
			return EventActions.showMapName((String) args[pc].elementAt(0));
		case 3:
			return EventActions.jumpToMap(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue());
		case 4:
			return EventActions.showSpeech(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), (String) args[pc].elementAt(2));
		case 5:
			return EventActions.addPendingShort(((Short) args[pc].elementAt(0)).shortValue());
		case 6:
			return EventActions.openTabbedPanel();
		case 7:
			return EventActions.changeStat(((Integer) args[pc].elementAt(0)).intValue(), ((Integer) args[pc].elementAt(1)).intValue());
		case 8:
			return EventActions.setDelay(((Long) args[pc].elementAt(0)).longValue());
		case 9:
			return EventActions.showOptionMenu(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), (String) args[pc].elementAt(2), (String) args[pc].elementAt(3));
		case 10:
			return EventActions.addMessage((String) args[pc].elementAt(0));
		case 11:
			return EventActions.healRole(((Byte) args[pc].elementAt(0)).byteValue(), ((Short) args[pc].elementAt(1)).shortValue());
		case 12:
			return EventActions.restoreRoleEnergy(((Byte) args[pc].elementAt(0)).byteValue(), ((Short) args[pc].elementAt(1)).shortValue());
		case 13:
			return EventActions.addRole((String) args[pc].elementAt(0), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue(), ((Byte) args[pc].elementAt(4)).byteValue(), ((Byte) args[pc].elementAt(5)).byteValue(), ((Boolean) args[pc].elementAt(6)).booleanValue(), ((Byte) args[pc].elementAt(7)).byteValue());
		case 14:
			return EventActions.spawnSpecialRole((String) args[pc].elementAt(0), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue(), ((Byte) args[pc].elementAt(4)).byteValue(), ((Byte) args[pc].elementAt(5)).byteValue(), ((Boolean) args[pc].elementAt(6)).booleanValue(), ((Byte) args[pc].elementAt(7)).byteValue(), ((Byte) args[pc].elementAt(8)).byteValue());
		case 15:
			String roleName = (String) args[pc].elementAt(0);
			byte tileX = ((Byte) args[pc].elementAt(1)).byteValue();
			byte tileY = ((Byte) args[pc].elementAt(2)).byteValue();
			byte flags = ((Byte) args[pc].elementAt(3)).byteValue();
			byte sprite = ((Byte) args[pc].elementAt(4)).byteValue();
			byte dir = ((Byte) args[pc].elementAt(5)).byteValue();
			byte miscByte = ((Byte) args[pc].elementAt(6)).byteValue();
			return EventActions.spawnTemplateRole(roleName, tileX, tileY, flags, sprite, dir);
		case 16:
			return EventActions.activateRole(((Byte) args[pc].elementAt(0)).byteValue());
		case 17:
			return EventActions.removeFromRoleStack(((Byte) args[pc].elementAt(0)).byteValue());
		case 18:
			return EventActions.queueRoleMoves(((Byte) args[pc].elementAt(0)).byteValue(), ((Boolean) args[pc].elementAt(1)).booleanValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue(), ((Byte) args[pc].elementAt(4)).byteValue());
		case 19:
			return EventActions.queueRoleWalk(((Byte) args[pc].elementAt(0)).byteValue(), ((Boolean) args[pc].elementAt(1)).booleanValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue(), ((Byte) args[pc].elementAt(4)).byteValue());
		case 20:
			return EventActions.removeRole(((Byte) args[pc].elementAt(0)).byteValue());
		case 21:
			return EventActions.queueRoleAction(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue());
		case 22:
			return EventActions.moveCameraToRole(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue());
		case 23:
			return EventActions.moveCameraToCell(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue());
		case 24:
			return EventActions.addTimerRole(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue());
		case 25:
			return EventActions.changeRoleActionSlot(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue());
		case 26:
			return EventActions.setRoleOffset(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue());
		case 27:
			// This case passes the boxed Byte objects themselves, not their byte values.
			return EventActions.setRoleAttribute((Byte) args[pc].elementAt(0), (Byte) args[pc].elementAt(1));
		case 28:
			return EventActions.playSound((String) args[pc].elementAt(0), ((Byte) args[pc].elementAt(1)).byteValue());
		case 29:
			((Byte) args[pc].elementAt(1)).byteValue();
			return EventActions.stopSound();
		case 30:
			return EventActions.showDialog((String) args[pc].elementAt(0), ((Byte) args[pc].elementAt(1)).byteValue());
		case 31:
			return EventActions.queueRoleSpriteChange(((Byte) args[pc].elementAt(0)).byteValue(), (String) args[pc].elementAt(1), ((Byte) args[pc].elementAt(2)).byteValue());
		case 32:
			return EventActions.shakeScreen(((Byte) args[pc].elementAt(0)).byteValue());
		case 33:
			return EventActions.flashScreen(((Byte) args[pc].elementAt(0)).byteValue(), ((Boolean) args[pc].elementAt(1)).booleanValue());
		case 34:
			return EventActions.moveCurtain(((Byte) args[pc].elementAt(0)).byteValue());
		case 35:
			// This case passes boxed Bytes, while action 55 passes plain bytes and a String label
			// to startCountdown.
			return EventActions.startCountdown((Byte) args[pc].elementAt(0), (Byte) args[pc].elementAt(1));
		case 36:
			return EventActions.showSaveProgressPrompt();
		case 37:
			return EventActions.returnToTitle();
		case 38:
			return EventActions.addTextRole(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue(), ((Byte) args[pc].elementAt(4)).byteValue(), (String) args[pc].elementAt(5));
		case 39:
			return EventActions.addRoleActor((String) args[pc].elementAt(0), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue(), ((Byte) args[pc].elementAt(4)).byteValue(), ((Byte) args[pc].elementAt(5)).byteValue(), ((Boolean) args[pc].elementAt(6)).booleanValue(), ((Byte) args[pc].elementAt(7)).byteValue(), ((Byte) args[pc].elementAt(8)).byteValue());
		case 40:
			return EventActions.addMonsterRole(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue(), ((Byte) args[pc].elementAt(4)).byteValue(), (String) args[pc].elementAt(5));
		case 41:
			return EventActions.addScrollingRole(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue(), ((Byte) args[pc].elementAt(4)).byteValue(), ((Byte) args[pc].elementAt(5)).byteValue(), ((Boolean) args[pc].elementAt(6)).booleanValue(), (String) args[pc].elementAt(7));
		case 42:
			byte firstByte = ((Byte) args[pc].elementAt(0)).byteValue();
			byte secondByte = ((Byte) args[pc].elementAt(1)).byteValue();
			byte thirdByte = ((Byte) args[pc].elementAt(2)).byteValue();
			byte fourthByte = ((Byte) args[pc].elementAt(3)).byteValue();
			args[pc].elementAt(4);
			return EventActions.placeRole(firstByte, secondByte, thirdByte, fourthByte);
		case 43:
			return EventActions.addHuntingRole(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue(), (String) args[pc].elementAt(4));
		case 44:
			return EventActions.showGuiDialog((String) args[pc].elementAt(0));
		case 45:
			return EventActions.showStageClear();
		case 46:
			return EventActions.enableSlot(((Byte) args[pc].elementAt(0)).byteValue(), ((Boolean) args[pc].elementAt(1)).booleanValue());
		case 47:
			return EventActions.triggerMapEvent(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Boolean) args[pc].elementAt(2)).booleanValue(), ((Byte) args[pc].elementAt(3)).byteValue(), ((Byte) args[pc].elementAt(4)).byteValue(), ((Byte) args[pc].elementAt(5)).byteValue());
		case 48:
			return EventActions.showGuiPanel(((Integer) args[pc].elementAt(0)).intValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Boolean) args[pc].elementAt(2)).booleanValue());
		case 49:
			return EventActions.createRewardRole(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue());
		case 50:
			return EventActions.setRoleVisible(((Byte) args[pc].elementAt(0)).byteValue(), ((Boolean) args[pc].elementAt(1)).booleanValue());
		case 51:
			return EventActions.setRoleBubble(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), (String) args[pc].elementAt(2), ((Boolean) args[pc].elementAt(3)).booleanValue());
		case 52:
			return EventActions.setRoleEffect(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue(), ((Byte) args[pc].elementAt(3)).byteValue(), ((Boolean) args[pc].elementAt(4)).booleanValue(), ((Boolean) args[pc].elementAt(5)).booleanValue());
		case 53:
			return EventActions.addCountdownEffect(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), ((Boolean) args[pc].elementAt(2)).booleanValue(), ((Boolean) args[pc].elementAt(3)).booleanValue(), ((Byte) args[pc].elementAt(4)).byteValue());
		case 54:
			return EventActions.startRoleDeath(((Byte) args[pc].elementAt(0)).byteValue());
		case 55:
			return EventActions.startCountdown(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), (String) args[pc].elementAt(2));
		case 56:
			return EventActions.startClock(((Boolean) args[pc].elementAt(0)).booleanValue());
		case 57:
			return EventActions.clearLockFlag();
		case 58:
			return EventActions.changeRoleSpriteFrame(((Byte) args[pc].elementAt(0)).byteValue(), ((Byte) args[pc].elementAt(1)).byteValue(), (String) args[pc].elementAt(2));
		case 59:
			return EventActions.showNotice((String) args[pc].elementAt(0), ((Byte) args[pc].elementAt(1)).byteValue(), ((Byte) args[pc].elementAt(2)).byteValue());
		case 60:
			return EventActions.printEventState(((Byte) args[pc].elementAt(0)).byteValue());
		default:
			return false;
		}
	}
}
