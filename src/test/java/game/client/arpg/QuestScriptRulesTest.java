/*
 * Builds tiny quest files from raw bytes and runs them through QuestScript. The run helper writes
 * the file into the directory the test classes are loaded from, resets the game state, sets
 * slotData[10] to 1, loads the file and advances up to 20 times while no variable is waiting. Each
 * test then reads which slotData cells the scripts' set actions wrote.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** QuestScript's rules on small entry scripts; conditions 6 test slotData, action 0 sets it. */
public class QuestScriptRulesTest {

    /**
     * Each condition is four bytes: the group type (0 AND, 1 NOT, 2 OR, as the tests use them),
     * kind 6, the slot index and the value to compare.
     */
    static byte[] state(int type, int index, int value) {
        return new byte[] { (byte) type, 6, (byte) index, (byte) value };
    }

    static byte[] set(int index, int value) {
        // Command type 3 with action 0 writes the value into slotData at the index.
        return new byte[] { 3, 0, (byte) index, (byte) value };
    }

    /**
     * A script is a 0 byte, a one-byte command count, then the commands; for example,
     * script(set(20, 1)) is {0, 1, 3, 0, 20, 1}.
     */
    static byte[] script(byte[]... commands) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(commands.length);
        for (byte[] c : commands) {
            out.write(c, 0, c.length);
        }
        return out.toByteArray();
    }

    /**
     * The 4 prefix makes a whole script count as a single command of the enclosing script.
     */
    static byte[] nested(byte[] script) {
        byte[] bytes = new byte[script.length + 1];
        bytes[0] = 4;
        System.arraycopy(script, 0, bytes, 1, script.length);
        return bytes;
    }

    static void run(byte[]... scripts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file starts with a one-byte script count, and each script is preceded by a 0 byte.
        out.write(scripts.length);
        for (byte[] s : scripts) {
            out.write(0);
            out.write(s, 0, s.length);
        }
        // The file goes into the test classes' location, so that the resource path /quest-rules.i
        // names it.
        File dir = new File(QuestScriptRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (FileOutputStream file = new FileOutputStream(new File(dir, "quest-rules.i"))) {
            file.write(out.toByteArray());
        }
        GameState.resetState();
        // Only slot 10 is set to 1; slots 11 and 12 stay 0, which is what the conditions compare
        // against.
        GameState.slotData[10] = 1;
        QuestScript.resetMode((byte) 0);
        QuestScript.loadQuests("/quest-rules.i");
        // The loop ends early once something waits, so the camera test stops with its action still
        // pending.
        for (int i = 0; i < 20 && QuestScript.hasNoVariables(); i++) {
            QuestScript.advance((byte) 0);
        }
    }

    @Test
    public void conditionsAndGroupsDecideWhichScriptsAct() throws Exception {
        run(script(state(0, 10, 1), state(0, 11, 0), set(20, 1)),   // AND: both hold
            script(state(0, 10, 1), state(0, 11, 1), set(21, 1)),   // AND: one fails
            script(state(1, 10, 0), set(22, 1)),                    // NOT holds
            script(state(1, 10, 1), set(23, 1)),                    // NOT fails
            script(state(2, 11, 5), state(2, 10, 1), set(24, 1)),   // OR: one of two holds
            script(state(2, 11, 5), state(2, 12, 5), set(25, 1)));  // OR: none holds
        // AND needs every condition to hold, NOT holds when the value differs, and OR needs just
        // one.
        assertEquals(1, GameState.slotData[20]);
        assertEquals(0, GameState.slotData[21]);
        assertEquals(1, GameState.slotData[22]);
        assertEquals(0, GameState.slotData[23]);
        assertEquals(1, GameState.slotData[24]);
        assertEquals(0, GameState.slotData[25]);
    }

    @Test
    public void nestedScriptsAndTheEndMarkerShapeTheFlow() throws Exception {
        run(script(nested(script(state(0, 10, 0), set(30, 1))), set(31, 1)),  // failing nested skipped
            script(nested(script(set(32, 1), new byte[] { 5 })), set(33, 1)),  // nested end ends the parent
            script(set(34, 1), new byte[] { 5 }, set(35, 1)));                 // end marker
        // A failing nested script is skipped while its parent goes on (31 is set); an end marker
        // inside a nested script also ends the parent (33 is not set); a top-level end stops
        // before 35.
        assertEquals(0, GameState.slotData[30]);
        assertEquals(1, GameState.slotData[31]);
        assertEquals(1, GameState.slotData[32]);
        assertEquals(0, GameState.slotData[33]);
        assertEquals(1, GameState.slotData[34]);
        assertEquals(0, GameState.slotData[35]);
    }

    @Test
    public void aWaitingActionHoldsTheScriptUntilItsKeyIsRemoved() throws Exception {
        // action 23 moves the camera at speed 4 and waits on the "moveScreen" key
        TileMap.mapCols = TileMap.mapRows = 20;
        // The bytes 5, 5, 4 give action 23 a target cell of (5, 5) and speed 4; the set that
        // follows must wait.
        run(script(new byte[] { 3, 23, 5, 5, 4 }, set(40, 1)));
        assertFalse(QuestScript.hasNoVariables());
        assertEquals(0, GameState.slotData[40]);
        // Removing the key and advancing once resumes the script, which then sets slot 40 and
        // leaves nothing waiting.
        QuestScript.removeVariable(GameText.moveScreenKey);
        QuestScript.advance((byte) 0);
        assertEquals(1, GameState.slotData[40]);
        assertTrue(QuestScript.hasNoVariables());
    }
}
