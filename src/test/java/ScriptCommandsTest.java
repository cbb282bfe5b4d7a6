/*
 * Runs script lines through the engine's queue with run or runToEnd and checks each group of
 * commands by its effects. The groups are flow control across helper scripts, building the map and
 * its actors, titles, dialogs and messages that hold the script, exit, and gold, shops, weapons
 * and the battle picture. Each test starts from newGame, and setRolls fixes the values the random
 * commands draw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScriptCommandsTest extends GameHarness {

    @Test
    public void callIfGotoReturnAddAndSetFollowTheirRules() {
        newGame();
        runToEnd("call(/t_flow.spt)");
        // R is 1 only if every jump was taken, the false one not, goto found "end:", call went on
        // in the called file and its return ended it.
        assertEquals(1, engine().getVariableValue("R"));
        assertEquals(3, engine().getVariableValue("T"));
        // indexOfVariable gives -1 for a name no script has set.
        assertEquals(-1, engine().indexOfVariable("Nobody"));
        // After the run, the script name left is the called file's, not /t_flow.spt.
        assertEquals("/t_called.spt", GameEngine.scriptName);
    }

    @Test
    public void mapAndActorCommandsBuildTheScene() {
        newGame();
        // The fixed rolls make the random placement of an(mon,d,6,8,3,2) predictable.
        setRolls(4, -5);
        // ls shows a title and lf ends it, so the engine is back in STATE_GAME when the script
        // ends.
        runToEnd("ls(测试)", "lm(/town.m,/tiles.i)", "an(npc,l,3,4)", "an(mon,d,6,8,3,2)", "an(mon,d,4,2)",
                "snd(1,u)", "sna(1,false)", "sna(2,false)", "sna(3,false)", "sns(3,/t_dcn.spt)", "snffs(2,/t_called.spt)",
                "setMapCell(0,2,4,-2)", "setDir(r)", "mt(2,2)", "lf()");
        assertEquals(STATE_GAME, engine().state);
        assertEquals(16, engine().mapCols);
        assertEquals(12, engine().mapRows);
        // Event scripts are stored row by row, one per cell: cell (10, 3) of a 16-column map is
        // index 3 * 16 + 10 = 58.
        assertEquals("chest.spt", GameEngine.eventScripts[3 * 16 + 10]);
        assertEquals(4, GameEngine.actors.size());
        // Actor ids follow the order of the an lines: 1 is the villager, 2 the ranged monster and
        // 3 the last monster.
        MapActor villager = actor(1);
        // Cells are 16 pixels, so column 3, row 4 is (48, 64). snd(1,u) gave facing 3 and
        // sna(1,false) stopped the actor.
        assertEquals(48, villager.x);
        assertEquals(64, villager.y);
        assertEquals(3, villager.facing);
        assertFalse(villager.moving);
        // The random range moves the monster by 4 % 3 = 1 and -5 % 2 = -1 cells.
        assertEquals(7 * 16, actor(2).x);
        assertEquals(7 * 16, actor(2).y);
        assertEquals("/t_called.spt", actor(2).deathScript);
        // setDir(r) gives facing 4, and mt(2,2) put the hero at column 2, row 2.
        assertEquals(4, hero().facing);
        assertEquals(32, hero().x);
        assertEquals(32, hero().y);

        // Walking into the third actor runs its new script, which takes it off the map (dcn).
        hold(RIGHT, "the actor's script", () -> GameEngine.actors.size() == 3);
        assertNull(actor(3));
        // The cell set to -2 blocks the way down and shows tile 2.
        assertEquals(2, engine().tileAt(2, 4, 0));
        hold(LEFT, "the hero back in column 2", () -> hero().x == 32);
        hold(DOWN, "the blocked cell", () -> hero().y == 48);
        // From y 48 one more DOWN would enter cell (2, 4), so the hero stays put.
        press(DOWN);
        assertEquals(48, hero().y);

        // ScrollScreen(32,16,4) leaves the offsets at -32 and -16 and the state back at
        // STATE_GAME.
        runToEnd("ScrollScreen(32,16,4)");
        assertEquals(-32, engine().mapOffsetX);
        assertEquals(-16, engine().mapOffsetY);
        assertEquals(STATE_GAME, engine().state);
        runToEnd("delNpc(1)");
        assertNull(actor(1));
        assertEquals(2, GameEngine.actors.size());
        // An actor added now takes an id that the monster does not hold.
        runToEnd("an(npc,l,3,4)");
        MapActor added = (MapActor) GameEngine.actors.lastElement();
        // Looking up the new actor's index returns this same object, so no other actor shares its
        // id.
        assertSame(added, actor(added.index));
    }

    @Test
    public void messageAndTitleCommandsShowAndWait() {
        newGame();
        runToEnd("ls(测试)");
        assertEquals(STATE_TITLE, engine().state);
        assertEquals("测试", GameEngine.title);
        runToEnd("lf()");
        assertEquals(STATE_GAME, engine().state);

        // The script is started with run rather than runToEnd, because the dialog holds it:
        // set(Chest,7) runs only after KEY_5 closes the dialog.
        run("say(村民,你好,1)", "set(Chest,7)");
        waitFor("the dialog", () -> engine().state == STATE_PLAY);
        pause();
        assertEquals("村民", GameEngine.dialogTitle);
        assertEquals(1, engine().dialogColor);
        assertEquals(0, engine().getVariableValue("Chest"));
        press(KEY_5);
        waitFor("the rest of the script", () -> engine().getVariableValue("Chest") == 7);

        run("showMessage(提示,300)", "set(Chest,8)");
        waitFor("the message", () -> engine().state == STATE_MESSAGE);
        assertEquals("提示", GameEngine.messageLines[0]);
        assertEquals(300, engine().messageDuration);
        // A message with a duration ends by itself, and the script goes on with no key pressed.
        waitFor("the message to end and the script to go on", () -> engine().getVariableValue("Chest") == 8);
        assertEquals(STATE_GAME, engine().state);
        run("showMessage(提示,0)");
        waitFor("the message", () -> engine().state == STATE_MESSAGE);
        // A duration of 0 is shown as 1000.
        assertEquals(1000, engine().messageDuration);
    }

    @Test
    public void exitWithADirectionKeyHeldEndsTheGameAndANewOneLoads() {
        newGame();
        iApp.gameCanvas.keyPressed(RIGHT);
        run("exit()");
        waitFor("the main menu", () -> GameDisplay.screenState == 1);
        // exit() brings the menu back mid-tick: the key stays down for the rest of that tick.
        pause();
        iApp.gameCanvas.keyReleased(RIGHT);
        newGame();
    }

    @Test
    public void goldShopFightAndWeaponCommands() {
        newGame();
        // am(30) adds 30 to a new game's 100 gold and shows a message that ends by itself.
        run("am(30)");
        waitFor("the gold", () -> engine().state == STATE_MESSAGE);
        assertEquals(130, hero().gold);
        assertEquals("得到：30金币", GameEngine.messageLines[0]);
        waitFor("the map", () -> engine().state == STATE_GAME);
        // openDealing(2) leaves the engine in STATE_GAME, while openDealing(1) opens a shop, which
        // SOFT_RIGHT closes.
        runToEnd("openDealing(2)");
        assertEquals(STATE_GAME, engine().state);
        runToEnd("openDealing(1)");
        assertEquals(STATE_SHOP, engine().state);
        press(SOFT_RIGHT);

        // swordLevelUp(2) sets weapon 2, and attack and defence read 130 and 110 afterwards.
        runToEnd("swordLevelUp(2)");
        assertEquals(2, engine().weaponId);
        assertEquals(130, hero().attack);
        assertEquals(110, hero().defense);
        waitFor("the map", () -> engine().state == STATE_GAME);
        // SOFT_RIGHT then KEY_5 opens the status page, whose fifth line names the weapon.
        press(SOFT_RIGHT);
        press(KEY_5);
        assertEquals("灵    弹：烈焰弹", engine().statusMenu.items[4]);
        assertEquals("攻击力：130", engine().statusMenu.items[5]);
        press(SOFT_RIGHT);

        // The monster's script fights it; 烈焰弹's blow shows its own picture (/s1.i).
        runToEnd("sna(2,false)");
        actor(2).x = 56;
        actor(2).y = 32;
        hold(RIGHT, "the fight", () -> engine().state == STATE_HOVER_DIALOG);
        assertEquals("史莱姆", GameEngine.npcName);
        waitForBattlePanel();
        // The key is pressed and released without press's two-tick pause, so the picture below is
        // drawn right after the blow starts.
        iApp.gameCanvas.keyPressed(KEY_5);
        iApp.gameCanvas.keyReleased(KEY_5);
        // The battle is painted off screen at the game's 128 by 128 size. One pixel is sampled at
        // x = 60 - hitFrame * 4, y = 49; with hitFrame 2 that is x 52.
        Image screen = Image.createImage(128, 128);
        int hitFrame = engine().hitFrame;
        engine().paintBattle(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 60 - hitFrame * 4, 49, 1, 1);
        // The alpha byte is masked off so only the RGB colour is compared.
        assertEquals(0x96C8FF, pixel[0] & 0xFFFFFF);
        assertTrue(engine().showHitEffect);
    }
}
