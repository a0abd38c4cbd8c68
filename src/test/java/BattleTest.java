/*
 * Runs the battle screen in the emulator against a test server: a whole fight from the map back to
 * a new map, the target each selection mode picks, the playing of queued action records, and the
 * fields each record type parses to. battleWithActors feeds five person messages to a fresh
 * BattleScreen; the tests then drive it with processMessages, handleAction or messages queued on
 * ChatApp.messages, and check the commands the server received.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BattleTest {

    @Test
    public void fightsFromTheMapToTheMapAgain() throws Exception {
        ChatApp app = Emulator.start();
        ChatApp.autoBattle = false;
        Emulator.run(40);
        EncounterLoader map = ChatApp.encounter;
        Emulator.key(app, -6, 3);
        for (int i = 0; i < 3; i++) {
            Emulator.key(app, -2, 0);
        }
        Emulator.key(app, -5, 20);
        // The key sequence before this is expected to have replaced the map with a battle; the
        // cast fails otherwise.
        BattleScreen battle = (BattleScreen)ChatApp.baseScreen;
        assertEquals(4, BattleScreen.actors.size());
        assertEquals(1, battle.ownerId);
        assertSame(EncounterLoader.backBuffer, battle.background);
        // fire confirms attack, the target, the pet's attack and its target, round after round
        for (int i = 0; i < 500 && ChatApp.baseScreen == battle; i++) {
            if (battle.menuIndex >= 0 || battle.targetMode >= 0) {
                Emulator.key(app, -5, 0);
            } else {
                Emulator.run(1);
            }
        }
        Emulator.run(20);
        // The player's and the pet's attacks on the wolf, 101, are expected among the server's
        // commands.
        assertTrue(Emulator.server.received.contains("attack 101"));
        assertTrue(Emulator.server.received.contains("peta 101"));
        // the fallen wolf is no target any more
        assertTrue(Emulator.server.received.contains("attack 102"));
        assertEquals(4, battle.roundNumber);
        assertSame(ChatApp.encounter, ChatApp.baseScreen);
        // The fight is expected to return to a freshly built map, not the one it left.
        assertNotSame(map, ChatApp.encounter);
        assertEquals(20, ChatApp.encounter.mapCols);
        assertNotNull(EncounterLoader.player);
        assertEquals(1, EncounterLoader.player.id);
    }

    /** Feeds "<r>select<mode>,use<mode>", checks the actor chosen and the command a confirm sends. */
    @Test
    public void choosesTheTargetEachModeAsksFor() throws Exception {
        Emulator.start();
        Emulator.run(40);
        ChatApp.autoBattle = false;
        BattleScreen battle = battleWithActors();
        // Pairs of {mode, id of the actor the mode should preselect}; each confirm is later
        // expected to have sent "use<mode> <id>".
        int[][] modeAndId = {{0, 4}, {1, 4}, {2, 101}, {6, 1}, {7, 5}, {9, 102}, {12, 4}};
        for (int i = 0; i < modeAndId.length; i++) {
            battle.processMessages(vector("<r>select" + modeAndId[i][0] + ",use" + modeAndId[i][0]));
            assertEquals(modeAndId[i][1], ((Actor)BattleScreen.actors.elementAt(battle.targetIndex)).id);
            battle.handleAction(-5);
        }
        battle.processMessages(vector("<r>select11,use11"));
        // For mode 11 the choice is moved with one -2 press before the confirm, and the sent
        // target is expected to be 102.
        battle.handleAction(-2);
        battle.handleAction(-5);
        // Mode 8 gets no confirm: its "use8 1" is expected to be sent within the frames run next.
        battle.processMessages(vector("<r>select8,use8"));
        Emulator.run(10);
        for (int i = 0; i < modeAndId.length; i++) {
            assertTrue(Emulator.server.received.contains("use" + modeAndId[i][0] + " " + modeAndId[i][1]));
        }
        assertTrue(Emulator.server.received.contains("use11 102"));
        assertTrue(Emulator.server.received.contains("use8 1"));
    }

    /** Every record ends; the round end (9) counts the round up, sends "eft " and reopens the menu. */
    @Test
    public void playsEachRecordToItsEnd() throws Exception {
        Emulator.start();
        Emulator.run(40);
        ChatApp.autoBattle = false;
        ChatApp.session.messages.addElement(ChatApp.channels);
        ChatApp.session.messages.addElement(ChatApp.channels);
        BattleScreen battle = battleWithActors();
        // Creating the battle is expected to have emptied the layer list filled above.
        assertEquals(0, ChatApp.session.messages.size());
        battle.background = EncounterLoader.backBuffer;
        ChatApp.baseScreen = battle;
        String[] records = {"0 0,101,12|0,晕|1,重击,7,300,0", "1 0,1,101,冲", "2 0,1,9,300,1,+5,,火", "3 0,102,1,8,301,2",
            "4 0,4", "5 0,4", "6 0,1", "7 0,胜利,3", "8 0,<r>lm 101,30,100", "a 0,,300,3,1,40", "b 0,,301,0,5,5", "c 0",
            "s 0,字,5,5", "z 0,1,名", "x 0,1,0,13,4,l", "r 6,,3", "q 0,4", "e 0,101,10,嗷", "h 0,102,301", "9 12"};
        for (int i = 0; i < records.length; i++) {
            // Each record goes onto ChatApp.messages as an "<r>act" message, and the 40 frames
            // that follow are expected to play all of them, the final "9" record ending the round.
            ChatApp.messages.addElement("<r>act" + records[i]);
        }
        Emulator.run(40);
        assertEquals(0, battle.pendingActions.size());
        assertEquals(2, battle.roundNumber);
        // 'r' with no id puts every actor home, those standing in their rest pose
        for (int i = 0; i < BattleScreen.actors.size(); i++) {
            Actor actor = (Actor)BattleScreen.actors.elementAt(i);
            assertEquals(actor.homeX, actor.posX);
            if (!actor.guarding) {
                assertEquals(actor.restFrame, actor.frame);
            }
        }
        assertEquals(0, battle.menuIndex);
        // Index 3 is the wolf (101), whose hp of 30 comes from the "lm 101,30,100" message inside
        // the "8" record; index 4, the bat, takes effect 301 from the "h" record.
        assertEquals(30, ((Actor)BattleScreen.actors.elementAt(3)).hp);
        assertEquals(301, ((Actor)BattleScreen.actors.elementAt(4)).effectId);
        assertTrue(Emulator.server.received.contains("eft "));
        // a message or record naming no actor here changes none, not the last one (the bat)
        Actor bat = (Actor)BattleScreen.actors.elementAt(4);
        ChatApp.messages.addElement("<r>lm 999,7,100");
        ChatApp.messages.addElement("<r>effect 999,300");
        ChatApp.messages.addElement("<r>act1 0,999,101,冲");
        Emulator.run(12);
        assertEquals(0, bat.hp);
        assertEquals(301, bat.effectId);
        assertEquals(bat.homeX, bat.posX);
        assertEquals(0, battle.pendingActions.size());
        // an actor with no known animation is passed over: the fallen ally after it is still drawn down
        ((Actor)BattleScreen.actors.elementAt(0)).animationId = 99;
        Actor ally = (Actor)BattleScreen.actors.elementAt(2);
        ally.frame = 0;
        Emulator.run(1);
        assertEquals(14, ally.frame);
    }

    /**
     * Each record type's fields: actorId, targetId, actorSequence, effectId, effectSequence, name,
     * damageText, statusText, posX, posY, tileSize, duration, pose.
     */
    @Test
    public void parsesEachRecordType() {
        String[][] cases = {
            {"0 5,101,12|0,晕|1,重击,7,300,2", "101 0 7 300 2 重击 12|0 晕|1 0 0 0 0 null"},
            {"0 0,101,12", "101 0 -1 -1 0 null 12 null 0 0 0 0 null"},
            {"1 0,1,101", "1 101 -1 -1 0 null null null 0 0 0 0 null"},
            {"2 0,1,9,300,1,,,火", "1 0 9 300 1 火 null null 0 0 0 0 null"},
            {"3 0,102,1,,301,2", "102 1 -1 301 2 null null null 0 0 0 0 null"},
            {"4 0,5", "5 0 -1 -1 0 null null null 0 0 0 0 null"},
            {"7 0,胜利,20", "0 0 -1 -1 0 胜利 null null 0 0 0 20 null"},
            {"8 0,<r>lm 1,2,3", "0 0 -1 -1 0 <r>lm 1,2,3 null null 0 0 0 0 null"},
            {"a 0,,300,3,1,40", "1 0 -1 300 3 null null null 0 0 40 0 null"},
            {"b 0,,301,0,,", "0 0 -1 301 0 null null null 33 39 0 0 null"},
            {"s 0,字,5,", "0 0 -1 -1 0 字 null null 5 39 0 0 null"},
            {"x 0,1,0,13,4,l", "1 0 -1 -1 0 null null null 0 13 0 4 l"},
            {"r 0,,3", "-1 0 -1 -1 0 null null null 0 0 0 3 null"},
            {"y 0,1,m,m", "1 0 -1 -1 0 null null m 0 0 0 0 null"},
            {"q 0,4", "0 0 -1 -1 0 null null null 4 0 0 0 null"},
            {"z 0,1,名", "1 0 -1 -1 0 名 null null 0 0 0 0 null"},
        };
        for (int i = 0; i < cases.length; i++) {
            LevelEntry e = entry(cases[i][0]);
            // Each case's fields are joined in the javadoc's order and compared with the expected
            // string, the record serving as the failure message.
            assertEquals(cases[i][0], cases[i][1], e.actorId + " " + e.targetId + " " + e.actorSequence + " " + e.effectId
                    + " " + e.effectSequence + " " + e.name + " " + e.damageText + " " + e.statusText + " " + e.posX + " " + e.posY
                    + " " + e.tileSize + " " + e.duration + " " + e.pose);
        }
        assertEquals(115, entry(cases[0][0]).tick);
    }

    private static LevelEntry entry(String record) {
        LevelEntry e = new LevelEntry();
        // The record is parsed with "<r>act" in front, as the screen receives it, and 100 as
        // parse's second argument.
        e.parse("<r>act" + record, 100);
        return e;
    }

    /** The player (1), its pet (4), a fallen ally (5), a wolf (101) and a fallen bat (102). */
    private static BattleScreen battleWithActors() {
        BattleScreen battle = new BattleScreen();
        battle.ownerId = 1;
        // Added in the javadoc's order; the tests read actors 3 and 4 as the wolf and the bat.
        battle.processMessages(vector("<r>person 0,1,,hero,1,1,1,100,100,0,6,13"));
        battle.processMessages(vector("<r>person 0,1,,pet,1,3,4,100,100,0,3,9"));
        battle.processMessages(vector("<r>person 0,1,,ally,1,3,5,0,100,1,3,17"));
        battle.processMessages(vector("<r>person 1,0,,wolf,1,2,101,100,100,0,15,10"));
        battle.processMessages(vector("<r>person 1,0,,bat,1,20,102,0,100,1,18,15"));
        return battle;
    }

    private static Vector vector(String message) {
        // processMessages takes a Vector, so each single message is wrapped in one.
        Vector v = new Vector();
        v.addElement(message);
        return v;
    }
}
