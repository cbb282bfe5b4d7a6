import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mmae.util.TextUtil;

import org.junit.Test;

public class PlayTest extends GameHarness {

    /** A new game with the monster standing still, so that only the test's steps meet it. */
    static void newQuietGame() {
        newGame();
        runToEnd("sna(2,false)");
    }

    @Test
    public void aNewGameShowsTheTownWhereTheHeroWalksAndTheMapScrolls() {
        startNewGame();
        // 小镇 shows only while the town loads, so it is caught before waitForMap.
        waitFor("the loading title", () -> engine() != null && engine().state == STATE_TITLE && "小镇".equals(GameEngine.title));
        waitForMap();
        runToEnd("sna(2,false)");
        // 3 actors here, and 2 once the monster is gone.
        assertEquals(3, GameEngine.actors.size());
        assertEquals(32, hero().x);
        assertEquals(32, hero().y);
        // A wall stops the hero: row 0 of the town is wall.
        hold(UP, "the hero to reach the wall", () -> hero().y == 8);
        press(UP);
        assertEquals(8, hero().y);
        // The villager stands at (80, 32) and stops the hero walking right; the map scrolls once
        // the hero is past the middle of the screen.
        hold(DOWN, "the hero back in the villager's row", () -> hero().y == 32);
        hold(RIGHT, "the villager to stop the hero", () -> hero().x == 64);
        press(RIGHT);
        assertEquals(64, hero().x);
        assertEquals(-8, engine().mapOffsetX);
        // Below the villager the way is free; the chest cell at (10, 3) gives 50 gold once.
        hold(DOWN, "the hero below the villager", () -> hero().y == 40);
        // The hero starts with 100 gold, so 100 + 50 = 150.
        hold(RIGHT, "the chest", () -> hero().gold == 150);
        // Chest set to 1 is what keeps the chest from paying twice.
        assertEquals(1, engine().getVariableValue("Chest"));
    }

    /** From the start, walks up to the villager and talks to him. */
    static void talkToVillager() {
        hold(RIGHT, "the villager", () -> hero().x == 64);
        press(KEY_5);
        waitFor("the villager to speak", () -> engine().state == STATE_PLAY);
    }

    static void pageToTheShop() {
        // Pages through the villager's lines until the shop opens.
        while (engine().state == STATE_PLAY) {
            press(KEY_5);
        }
        waitFor("the shop", () -> engine().state == STATE_SHOP);
    }

    @Test
    public void theVillagerSpeaksAndThenHisShopBuysAndSellsAtHalfPrice() {
        newQuietGame();
        talkToVillager();
        assertEquals("村民", GameEngine.dialogTitle);
        assertTrue(GameEngine.dialogLines.length > 2);
        // Each line fits the dialog's width, the first char of a new line counted too.
        for (String line : GameEngine.dialogLines) {
            assertTrue(line, TextUtil.widthSmall(line) < iApp.screenWidth - 10);
        }
        press(KEY_5);
        press(DOWN);
        assertEquals(2, engine().scrollIndex);
        pageToTheShop();

        press(KEY_5);
        assertEquals(STATE_BUY, engine().state);
        press(KEY_5);
        assertEquals(STATE_BUY_YORN, engine().state);
        // DOWN picks the no answer, so the buy list comes back with gold still 100.
        press(DOWN);
        press(KEY_5);
        assertEquals(STATE_BUY, engine().state);
        assertEquals(100, hero().gold);
        press(KEY_5);
        press(KEY_5);
        // The cheese costs 20: 100 - 20 = 80. The inventory holds item ids as strings.
        assertEquals(80, hero().gold);
        assertEquals("0", GameEngine.inventory.elementAt(0));
        press(SOFT_RIGHT);
        assertEquals(STATE_SHOP, engine().state);

        press(DOWN);
        press(KEY_5);
        assertEquals(STATE_SELL, engine().state);
        assertEquals("奶酪 - 10元", engine().sellMenu.items[0]);
        press(KEY_5);
        press(KEY_5);
        // Sold at half its price: 80 + 10 = 90.
        assertEquals(90, hero().gold);
        assertEquals(0, GameEngine.inventory.size());
        press(SOFT_RIGHT);
        assertEquals(STATE_GAME, engine().state);

        // The ticket costs 300: the shop refuses it.
        talkToVillager();
        pageToTheShop();
        press(KEY_5);
        // Four steps down reach the fifth item, the ticket.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        assertEquals("回家了", engine().buyMenu.footer);
        press(KEY_5);
        press(KEY_5);
        waitFor("the refusal", () -> engine().state == STATE_MESSAGE && "金币不足！".equals(GameEngine.messageLines[0]));
        assertEquals(90, hero().gold);
        assertEquals(0, GameEngine.inventory.size());
    }

    @Test
    public void theGameMenuShowsTheStatusAndUsesItemsTheTicketTakingTheHeroHome() {
        newQuietGame();
        // Away from home, so the ticket's way home shows as y back at 32.
        hold(DOWN, "the hero away from home", () -> hero().y == 64);
        hero().hp = 50;
        GameEngine.inventory.addElement("0");
        GameEngine.inventory.addElement("3");
        GameEngine.inventory.addElement("4");
        press(SOFT_RIGHT);
        assertEquals(STATE_MENU, engine().state);
        press(KEY_5);
        assertEquals(STATE_STATUS, engine().state);
        // 50 is the hp set above; 灵弹 stays blank with no weapon.
        assertArrayEquals(new String[] {"等    级：1", "生命值：50", "金    钱：100", "经验值：25", "灵    弹： ", "攻击力：30", "防御力：10"},
                engine().statusMenu.items);
        press(SOFT_RIGHT);
        assertEquals(STATE_GAME, engine().state);

        press(SOFT_RIGHT);
        press(DOWN);
        press(KEY_5);
        assertEquals(STATE_GOODS, engine().state);
        assertArrayEquals(new String[] {"奶酪", "急救箱", "飞机票"}, engine().itemMenu.items);
        assertEquals("补30点生命值", engine().itemMenu.footer);
        press(DOWN);
        assertEquals("补满生命值", engine().itemMenu.footer);
        press(UP);
        press(KEY_5);
        press(KEY_5);
        // The cheese heals 30, 50 + 30 = 80; the first-aid kit then fills to 100.
        assertEquals(80, hero().hp);
        // Using an item keeps the goods list open.
        assertEquals(STATE_GOODS, engine().state);
        press(KEY_5);
        press(KEY_5);
        assertEquals(100, hero().hp);
        press(KEY_5);
        press(KEY_5);
        waitFor("the way home", () -> engine().state == STATE_TITLE);
        waitForMap();
        assertEquals(32, hero().y);
        // The ticket is used up along with the rest.
        assertEquals(0, GameEngine.inventory.size());
    }

    @Test
    public void theSystemMenuSavesLoadsAndGoesBackToTheMainMenu() {
        newQuietGame();
        hold(DOWN, "the hero to move", () -> hero().y == 48);
        GameEngine.inventory.addElement("2");
        chooseSystemMenu(0);
        assertEquals("游戏已保存", GameEngine.messageLines[0]);
        waitFor("the map", () -> engine().state == STATE_GAME);

        hold(RIGHT, "the hero to move", () -> hero().x == 48);
        hero().gold = 5;
        // Everything here changes after the save, so the load must undo each of them, Chest too.
        GameEngine.inventory.removeAllElements();
        runToEnd("set(Chest,1)");
        chooseSystemMenu(1);
        waitForMap();
        assertEquals(32, hero().x);
        assertEquals(48, hero().y);
        assertEquals(100, hero().gold);
        assertEquals("2", GameEngine.inventory.elementAt(0));
        assertEquals(0, engine().getVariableValue("Chest"));
        assertEquals(3, GameEngine.actors.size());

        chooseSystemMenu(2);
        assertEquals(1, GameDisplay.screenState);
    }

    /** Puts the standing monster just right of the hero, who walks into it. */
    static MapActor meetTheMonster() {
        newQuietGame();
        MapActor monster = actor(2);
        monster.x = 56;
        monster.y = 32;
        hold(RIGHT, "the fight", () -> engine().state == STATE_HOVER_DIALOG);
        waitForBattlePanel();
        return monster;
    }

    @Test
    public void aBattleTradesBlowsUntilTheMonsterDiesAndTheHeroGainsALevelAndGold() {
        // Every roll is 1.
        setRolls(1);
        MapActor monster = meetTheMonster();
        // The cheese for the 物品 turn below.
        GameEngine.inventory.addElement("0");
        // 灵击: 30 * 81% - 5 * 41% = 22 to the monster, 20 * 81% - 10 * 41% = 12 back.
        press(KEY_5);
        waitFor("the monster's blow", () -> hero().hp == 88 && engine().dialogBox.active);
        assertEquals(38, monster.hp);
        // 防御: the hero defends with 10 * 81%, so the blow is 8.
        press(RIGHT);
        press(KEY_5);
        waitFor("the monster's blow", () -> hero().hp == 80 && engine().dialogBox.active);
        assertEquals(38, monster.hp);
        // 物品: the cheese heals 30 (up to 100), then the monster strikes.
        press(RIGHT);
        press(KEY_5);
        assertEquals(STATE_USE_GOODS, engine().state);
        press(KEY_5);
        press(KEY_5);
        // 80 + 30 is capped at 100, and the blow of 8 leaves 92.
        waitFor("the monster's blow", () -> hero().hp == 92 && engine().dialogBox.active);
        assertEquals(0, GameEngine.inventory.size());
        // 撤退: this monster can't be left, so it strikes instead.
        press(RIGHT);
        press(KEY_5);
        waitFor("the monster's blow", () -> hero().hp == 84 && engine().dialogBox.active);
        assertEquals(STATE_HOVER_DIALOG, engine().state);

        // 10 hp falls to the first blow of 22; 95 exp is 5 short of the threshold.
        monster.hp = 10;
        hero().exp = 95;
        // Three steps left lead from 撤退 back to 灵击.
        press(LEFT);
        press(LEFT);
        press(LEFT);
        press(KEY_5);
        // 2 actors, since the dead monster has left the map.
        waitFor("the end of the fight", () -> GameEngine.actors.size() == 2 && engine().state == STATE_MESSAGE);
        // 13 exp (60% of 20 plus 1) pass the first threshold, 100 (four times the hero's E):
        // level 2 raises max HP, attack and defence by a fifth and refills HP. 21 gold follow.
        assertEquals(108, hero().exp);
        // 95 + 13 = 108; 100 + 20 = 120, 30 + 6 = 36, 10 + 2 = 12; 100 + 21 = 121.
        assertEquals(2, hero().level);
        assertEquals(120, hero().hp);
        assertEquals(36, hero().attack);
        assertEquals(12, hero().defense);
        waitFor("the gold", () -> hero().gold == 121);
        waitForMap();
    }

    @Test
    public void aMonsterMayLeaveAnItemInsteadOfGoldAndRunItsDeathScript() {
        // The blow's four rolls, then: exp, no gold (even), an item (odd), of five, the fifth.
        setRolls(1, 1, 1, 1, 1, 0, 1, 1, 4);
        MapActor monster = meetTheMonster();
        runToEnd("snffs(2,/t_called.spt)");
        // 10 hp, so the first blow kills.
        monster.hp = 10;
        press(KEY_5);
        waitFor("the death script", () -> "/t_called.spt".equals(GameEngine.scriptName));
        // The roll of 4 picks item id 4, the fifth.
        assertEquals("4", GameEngine.inventory.elementAt(0));
        // Gold stays at 100, as the even roll gave none.
        assertEquals(100, hero().gold);
        // The death script, not the game, decides what becomes of the monster.
        assertEquals(3, GameEngine.actors.size());
    }

    @Test
    public void aMonsterWithAnAttackBelowTenGivesNoExperienceAndJustThatGold() {
        setRolls(1);
        MapActor monster = meetTheMonster();
        monster.attack = 1;
        monster.hp = 1;
        press(KEY_5);
        // 100 + 1.
        waitFor("the gold", () -> hero().gold == 101);
        // Exp stays at its starting 25.
        assertEquals(25, hero().exp);
        assertEquals(2, GameEngine.actors.size());
    }

    @Test
    public void theHerosDeathEndsTheGameAndShowsTheMainMenu() {
        setRolls(1);
        meetTheMonster();
        // 5 hp is below the blow of 8 the hero takes while defending.
        hero().hp = 5;
        press(RIGHT);
        press(KEY_5);
        waitFor("game over", () -> engine().state == STATE_MESSAGE && GameEngine.messageLines[0].contains("游戏结束"));
        waitFor("the main menu", () -> GameDisplay.screenState == 1);
    }

    @Test
    public void holdingStarThenZeroPaysTheTicksCountedPastAThousand() {
        newQuietGame();
        // 42 is Canvas.KEY_STAR and 48 is KEY_NUM0.
        iApp.gameCanvas.keyPressed(42);
        waitFor("the count", () -> engine().idleTicks > 2);
        press(48);
        // Under a thousand ticks, 0 pays nothing.
        assertEquals(100, hero().gold);
        // A thousand ticks are a minute of holding the key: the count is set forward.
        engine().idleTicks = 1000;
        waitFor("the count", () -> engine().idleTicks > 1000);
        press(48);
        // Released so the star key is not held into the next test.
        iApp.gameCanvas.keyReleased(42);
        // More than a thousand on top of the starting 100.
        assertTrue(hero().gold > 1100);
        assertEquals(STATE_MESSAGE, engine().state);
    }
}
