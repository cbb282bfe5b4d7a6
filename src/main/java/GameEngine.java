/*
 * Runs a tile-map role-playing game through one state machine. The state field decides how
 * handleKeyPress, update and paint behave. Each update tick runs one line of the loaded script,
 * and those lines drive map loading, dialogs, messages, actors, shops and fights. Turn-based
 * battles are a chain of animations, where each endAnim starts the next one. saveGame and loadGame
 * write and read script variables, map, hero and inventory as numbered string records in four
 * stores. Much state is static and shared: hero, actors, variables, scriptLines and inventory.
 * loadScripts must run before any script file or saved game is loaded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mmae.util.RecordStoreHelper;
import mmae.util.TextUtil;

public class GameEngine implements GameListener
{
    //状态定义
    int state = STATE_TITLE;

    /**
     * Screen states kept in state. handleKeyPress, update and paint each switch on this value, and
     * several states share one branch.
     */
    private final static int STATE_GAME=101;//主玩法
    private final static int STATE_PLAY=102;//剧情框
    private final static int STATE_TITLE=103;//加载画面
    private final static int STATE_MESSAGE=104;//消息框
    private final static int STATE_CHANGE_MAP=105;//场景移动
    private final static int STATE_MENU=106;//菜单
    private final static int STATE_STATUS=107;//状态栏
    private final static int STATE_SYSTEM=108;//系统栏
    private final static int STATE_HOVER_DIALOG=109;//战斗对话框

    private final static int STATE_SHOP=110;
    private final static int STATE_BUY=111;
    private final static int STATE_SELL=112;
    private final static int STATE_BUY_YORN=113;

    private final static int STATE_GOODS=114;
    private final static int STATE_USE_GOODS=115;
    private final static int STATE_NPC_GOODS=116;

    /**
     * Animation codes kept in animState. startAnim begins one, updateBattleAnim advances it once
     * per tick while animating is true, and endAnim finishes it and usually starts the next.
     */
    private final static int ANI_SCROLL=150;//场景滚动
    private final static int ANI_PANEL_OPEN=151;//战斗框展开
    private final static int ANI_ATTACK=152;//玩家攻击
    private final static int ANI_MONSTER_HURT=153;//怪物受击
    private final static int ANI_MONSTER_ATTACK=154;//怪物攻击
    private final static int ANI_HERO_HURT=155;//玩家受击
    private final static int ANI_ITEM_ATTACK=156;//使用物品
    private final static int ANI_BATTLE_END=157;//战斗结束

    /**
     * State that item use returns to after its confirm prompt: STATE_GOODS from the main menu, or
     * STATE_HOVER_DIALOG during a fight.
     */
    int menuReturn;
    /**
     * Holds -1 after endAnim, when no animation is running.
     */
    static int animState;
    /**
     * Height of the battle panel while it opens. It grows to 20, and paintBattle uses it both as a
     * clip size and as the y position of the name row.
     */
    int panelHeight;
    int hitFrame;
    int monsterHurtFrame;
    int monsterAttackFrame;
    int heroHurtFrame;
    int itemAttackFrame;
    int deathFrame;
    boolean showHitEffect;
    boolean monsterHurt;
    boolean monsterAttacking;
    boolean heroHurt;
    boolean itemAttack;

    /**
     * Per-round rolls from prepareBattle. The damage values are subtracted when the hurt
     * animations end.
     */
    int playerAttack;
    int playerDefense;
    int monsterAttack;
    int monsterDefense;
    int damageToPlayer;
    int damageToMonster;
    int pendingItemIndex;

    
    /**
     * Frames cut from the map's tileset. Frame i draws tile value i+1, because value 0 means an
     * empty cell.
     */
    static Image[] tileImages;
    /**
     * loadMap puts the hero first in actors. update's NPC loop starts at 1, and canMoveActor's i
     * == 0 test means a collision with the hero.
     */
    static MapActor hero;
    static Vector actors = new Vector();
    static String loadedMapName="";
    /**
     * Pixel offsets added to map coordinates to get screen coordinates. tryScroll keeps them at or
     * below zero.
     */
    int mapOffsetX;
    int mapOffsetY;
    /**
     * Name of the script that issued the map load. saveGame stores it, and loadGame replays that
     * script to rebuild the map.
     */
    static String currentMapName;
    /**
     * Start of the map's cell bytes inside the pack data. Each cell takes two bytes, one per
     * layer.
     */
    int mapDataOffset;
    /**
     * Script file names indexed by cell number (row * mapCols + column). A null entry means the
     * cell has no event.
     */
    static String[] eventScripts;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    /**
     * Whole tiles that fit on screen. The visible*Count methods add one for a partly shown edge.
     */
    int viewCols;
    int viewRows;
    /**
     * Set on press and cleared on release. processHeldKeys polls them, so holding a key keeps the
     * hero moving every tick.
     */
    boolean upPressed;
    boolean rightPressed;
    boolean leftPressed;
    boolean downPressed;
    /**
     * True during a scripted scroll. Key presses and releases are ignored until endAnim clears it.
     */
    boolean paused;
    /**
     * Held state of the * key. While it is set, processHeldKeys counts idleTicks.
     */
    boolean fireHeld;
    /**
     * Reset by startAnim and endAnim, and counted by updateBattleAnim.
     */
    int stateTicks;
    /**
     * While true, update drives updateBattleAnim and skips its own full repaint.
     */
    boolean animating;
    static Graphics graphics;
    /**
     * Holds the actor's id field, not its position in actors. getActor maps it back. -1 after
     * removeActor.
     */
    int selectedActorId;
    /**
     * Cell tested last by canMoveActor. On failure this is the cell that blocked the move.
     */
    int targetTile;
    /**
     * True only when canMoveActor failed because of a tile rather than an actor. handleKeyPress
     * and tryMoveHero branch on it.
     */
    boolean blockedByTile;

    static Image heroAttackImage;
    static Image slashImage;
    static Image thrustImage;
    static Image arrowDown;
    static Image hpIcon;
    static Image heartIcon;

    /**
     * Read cursor into the pack bytes, advanced by readByte while loadMap parses a map.
     */
    int scriptPos;

    
    static String title = "游戏";
    
    /**
     * Grows by one dot every five title-screen ticks.
     */
    static String loadingDots;

    int loadingTicks;
    /**
     * Ticks counted while * is held. Any key press in STATE_GAME resets it.
     */
    int idleTicks;
    /**
     * Item codes stored as decimal strings. inventoryCode parses them, and saveGame writes them
     * unchanged.
     */
    static Vector inventory = new Vector();
    /**
     * Experience needed for the next level. expForNextLevel scales it on each level-up.
     */
    int expThreshold;
    /**
     * Index into Resources.weaponNames, attackBonus and defenseBonus.
     */
    int weaponId;

    MenuBox mainMenu;
    MenuBox statusMenu;
    MenuBox itemMenu;
    MenuBox systemMenu;
    MenuBox messageBox;
    MenuBox dialogBox;
    MenuBox buyMenu;
    /**
     * Rebuilt from inventory by buildItemMenu(1) whenever the sell list opens or changes.
     */
    MenuBox sellMenu;

    MenuBox shopMenu;
    MenuBox confirmMenu;
    //剧情框文本
    static String[] dialogLines;
    static String dialogTitle;
    /**
     * Position flag for the text dialog. A value of 1 draws it 70 pixels higher.
     */
    int dialogColor;
    /**
     * Bob offset of the continue arrow. It cycles 0..4 in update.
     */
    int scrollOffset;
    /**
     * Message duration in milliseconds. messageTicks adds the canvas interval each tick until the
     * sum reaches it.
     */
    int messageDuration;
    int messageTicks;

    final int scrollSpeed = 2;
    /**
     * First dialog line shown. paint draws two lines starting here.
     */
    int scrollIndex=0;
    //弹框
    static String npcName;
    static String[] messageLines;

    /**
     * Remaining scroll distance in pixels and the per-tick step for ANI_SCROLL.
     */
    int moveDx;
    int moveDy;
    int moveStep;

    /**
     * Index of the next line stepScript will run.
     */
    private static int scriptLine;
    /**
     * Lines of the current script. loadScriptFile replaces them, and queueScript appends to them.
     */
    private static Vector scriptLines;
    /**
     * Script variables in declaration order. saveGame and loadGame match them by position, so the
     * order in Variable.spt defines the save layout.
     */
    public static Vector variables;
    /**
     * 3 runs lines, 4 holds stepping while a dialog, message or animation waits, and 5 means
     * finished.
     */
    public static int scriptMode;
    /**
     * Last file passed to loadScriptFile.
     */
    public static String scriptName;
    /**
     * Command names matched case-insensitively. runCommand switches on the position in this array,
     * so entries must not be reordered. Empty entries keep slots that no case handles.
     */
    private final String[] commandNames = { "mt", "say", "exit", "lm",
                                            "showMessage", "am", "call", "add", "set", "if",
                                            "goto", "return", "an", "ScrollScreen", "setDir",
                                            "setMapCell", "delNpc", "snd", "moveNpcTo", "setNpcShow",
                                            "sna", "", "", "fight", "dcn",
                                            "", "move", "startLoad", "", "",
                                            "", "", "", "openDealing", "ls",
                                            "lf", "swordLevelUp", "snffs", "sns"};

    /**
     * Loads the hero and the battle images, then builds the fixed menus with this engine as
     * listener. Next, loadScripts creates the variable list and the script queue. After that, the
     * constructor either starts the opening script or restores a save, and both of those need what
     * loadScripts created.
     */
    public GameEngine(boolean loadGame)
    {
        setTitleText("游戏");
        hero = new MapActor("/rl.r", 0);
        hero.side = 1;
        resetExpThreshold();
        heroAttackImage = Resources.loadImage("/rf.i");
        slashImage = Resources.loadImage("/s.i");
        thrustImage = Resources.loadImage("/s1.i");
        arrowDown = Resources.loadImage("/ad.i");

        hpIcon = Resources.loadImage("/hp.i");
        heartIcon = Resources.loadImage("/h.i");
        mainMenu = new MenuBox(Resources.mainLabels, 75, 70, 3, 1);
        mainMenu.cellWidth = 42;
        mainMenu.setListener(this);
        // onMenuAction rebuilds each status line from Resources.statusLabels plus a value, so the
        // menu is given its own copy of the labels.
        String[] statusLabels = new String[Resources.statusLabels.length];
        for (int i = 0; i < Resources.statusLabels.length; i++) {
            statusLabels[i] = Resources.statusLabels[i];
        }
        statusMenu = new MenuBox(statusLabels, 12, 5, 7, 1);
        statusMenu.setListener(this);
        statusMenu.active = false;
        statusMenu.cellWidth = 98;
        String[] systemLabels = new String[Resources.systemLabels.length];
        for (int i = 0; i < Resources.systemLabels.length; i++) {
            systemLabels[i] = Resources.systemLabels[i];
        }
        systemMenu = new MenuBox(systemLabels, 22, 18, 3, 1);
        systemMenu.setListener(this);
        systemMenu.cellWidth = 76;
        // Starts one screen height down, below the view, so ANI_PANEL_OPEN can slide it up into
        // place.
        dialogBox = new MenuBox(Resources.dialogLabels, 2, iApp.screenHeight, 1, 4);
        dialogBox.setListener(this);
        dialogBox.cellWidth = 29;
        dialogBox.darkTitle = false;
        dialogBox.indent = -7;
        buyMenu = new MenuBox(Resources.itemEntries, 16, 15, 5, 1);
        buyMenu.cellWidth = 88;
        buyMenu.footer = " ";
        buyMenu.setListener(this);
        shopMenu = new MenuBox(Resources.tradeOptions, 25, 30, 2, 1);        
        shopMenu.cellWidth = 70;
        shopMenu.setListener(this);
        confirmMenu = new MenuBox(Resources.confirmLabels, 60, 50, 2, 1);
        confirmMenu.footer = " ";
        confirmMenu.cellWidth = 52;
        confirmMenu.setListener(this);
        confirmMenu.darkTitle = false;
        resetMapOffset();
        loadScripts();
        // setMode(3) makes update start stepping the opening script on the next tick.
        if (!loadGame) {
            loadScriptFile("/Start.spt");
            setMode(3);
        } else {
            loadGame();
        }
    }

    /**
     * Writes four stores, each as a sequence of string records: variable values, map script and
     * offsets, hero stats with position and weapon, and inventory codes.
     */
    public void saveGame()
    {
        String baseId = "Devil Reguiem1.0";
        // Each store is deleted first so its records are renumbered from 1. loadGame reads the
        // records by those numbers.
        RecordStoreHelper.deleteStore(baseId + "Var");
        RecordStoreHelper.deleteStore(baseId + "Map");
        RecordStoreHelper.deleteStore(baseId + "Role");
        RecordStoreHelper.deleteStore(baseId + "Goods");
        RecordStoreHelper store = new RecordStoreHelper();
        store.open(baseId + "Var");
        // Only the values are stored. loadGame assigns them back by position to variables that
        // Variable.spt has already declared.
        for (int i = 0; i < variables.size(); i++) {
            store.addString(intToString(((ScriptVariable) variables.elementAt(i)).value));
        }
        store.close();
        store.open(baseId + "Map");
        store.addString(currentMapName);
        store.addString(intToString(mapOffsetX));
        store.addString(intToString(mapOffsetY));
        store.close();
        // The order of these fourteen records must match the record numbers read in loadGame.
        store.open(baseId + "Role");
        store.addString(intToString(hero.level));
        store.addString(intToString(hero.exp));
        store.addString(intToString(hero.gold));
        store.addString(intToString(expThreshold));
        store.addString(intToString(hero.hp));
        store.addString(intToString(hero.maxHp));
        store.addString(intToString(hero.attack));
        store.addString(intToString(hero.defense));
        store.addString(intToString(hero.x));
        store.addString(intToString(hero.y));
        store.addString(intToString(hero.offsetX));
        store.addString(intToString(hero.offsetY));
        store.addString(intToString(hero.facing));
        store.addString(intToString(weaponId));
        store.close();
        store.open(baseId + "Goods");
        for (int i = 0; i < inventory.size(); i++) {
            store.addString((String) inventory.elementAt(i));
        }
        store.close();
        showMessage("游戏已保存", 800);
    }

    /**
     * Restores a save written by saveGame. The map is rebuilt by replaying its script, and only
     * after that are the offsets, hero and inventory overwritten.
     */
    public void loadGame()
    {
        String baseId = "Devil Reguiem1.0";
        RecordStoreHelper store = new RecordStoreHelper();
        store.open(baseId + "Var");
        // With no variable records there is no save. A message line is queued and run by the
        // script stepper, and the current game is left as it is.
        if (store.getRecordCount() <= 0) {
            queueScript("showMessage(没有任何存档数据！,2000)");
            setMode(3);
            store.close();
            return;
        }
        setTitleText("游戏");
        repaintScreen();
        int i;
        for (i = 0; i < variables.size(); i++) {
            ((ScriptVariable) variables.elementAt(i)).value = parseInt(store.readString(i + 1));
        }
        store.close();
        store.open(baseId + "Map");
        // Loads the saved map script and runs every line at once. Its map load clears the actors
        // and resets the hero and offsets, which is why the saved values are read afterwards.
        loadScriptFile(store.readString(1));
        for (int j = 0; j < scriptCount(); j++) {
            stepScript();
        }
        // Applied after the replay, because loadMap zeroes both offsets.
        mapOffsetX = parseInt(store.readString(2));
        mapOffsetY = parseInt(store.readString(3));
        store.close();
        store.open(baseId + "Role");
        // Records 1..14 in the same order saveGame wrote them.
        hero.level = parseInt(store.readString(1));
        hero.exp = parseInt(store.readString(2));
        hero.gold = parseInt(store.readString(3));
        expThreshold = parseInt(store.readString(4));
        hero.hp = parseInt(store.readString(5));
        hero.maxHp = parseInt(store.readString(6));
        hero.attack = parseInt(store.readString(7));
        hero.defense = parseInt(store.readString(8));
        hero.x = parseInt(store.readString(9));
        hero.y = parseInt(store.readString(10));
        hero.offsetX = parseInt(store.readString(11));
        hero.offsetY = parseInt(store.readString(12));
        hero.facing = parseInt(store.readString(13));
        weaponId = parseInt(store.readString(14));
        store.close();
        store.open(baseId + "Goods");
        // Cleared first so the saved items replace the current ones instead of adding to them.
        inventory.removeAllElements();
        for (i = 0; i < store.getRecordCount(); i++) {
            inventory.addElement(store.readString(i + 1));
        }
        store.close();
    }

    public int parseInt(String s)
    {
        return TextUtil.parseIntSafe(s);
    }

    public String intToString(int i)
    {
        return String.valueOf(i);
    }

    /**
     * Sets the threshold to four times the hero's current experience and empties the inventory.
     */
    public void resetExpThreshold()
    {
        expThreshold = hero.exp * 4;
        inventory.removeAllElements();
    }

    /**
     * Works out the next threshold from the current one, which is stored in expThreshold. At level 2
     * it becomes three times the current value, at 3 twice, above 3 (160-level)%. For example, a
     * threshold of 1000 at level 5 gives 1550. Level 1 keeps the threshold unchanged.
     */
    public int expForNextLevel()
    {
        // The multiplication comes before the division by 100, so integer truncation happens only
        // once. Level 60 leaves the threshold as it is.
        if (hero.level > 3) {
            return expThreshold * (160 - hero.level) / 100;
        }
        if (hero.level == 3) {
            return expThreshold * 2;
        }
        if (hero.level == 2) {
            return expThreshold * 3;
        }
        return expThreshold;
    }

    /**
     * The new threshold is computed before level is incremented, so it uses the level being left.
     * The stats grow by 20% with truncation: maxHp 100 becomes 120 and attack 7 becomes 8. hp is
     * refilled to the new maximum.
     */
    public void levelUp()
    {
        expThreshold = expForNextLevel();
        hero.level++;
        hero.maxHp = hero.maxHp * 120 / 100;
        hero.hp = hero.maxHp;
        hero.attack = hero.attack * 120 / 100;
        hero.defense = hero.defense * 120 / 100;
    }

    /**
     * Adds the bonuses of weapon id to the current attack and defense, then shows the weapon's
     * name for one second.
     */
    public void upgradeWeapon(int id)
    {
        weaponId = id;
        hero.attack += Resources.attackBonus[weaponId];
        hero.defense += Resources.defenseBonus[weaponId];
        showMessage("灵弹升级为：\n         " + Resources.weaponNames[weaponId], 1000);
    }

    public final void resetMapOffset()
    {
        mapOffsetY = 0;
        mapOffsetX = 0;
    }

    /**
     * First visible column, from the size of the offset. Offset -40 with 16-pixel tiles gives
     * column 2.
     */
    public final int viewTileX()
    {
        if (tileWidth <= 0) {
            return 0;
        }
        return Math.abs(mapOffsetX) / tileWidth;
    }

    public final int viewTileY()
    {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(mapOffsetY) / tileHeight;
    }

    /**
     * Adds one column unless the map's right edge lines up exactly with the screen edge, so a
     * partly scrolled column is still drawn. With a 128-pixel screen and a 320-pixel map at offset
     * -192, the edge lines up and 8 columns are drawn.
     */
    public final int visibleColumnCount()
    {
        if (mapCols * tileWidth + mapOffsetX == iApp.screenWidth) {
            return viewCols;
        }
        return viewCols + 1;
    }

    public final int visibleRowCount()
    {
        if (mapRows * tileHeight + mapOffsetY == iApp.screenHeight) {
            return viewRows;
        }
        return viewRows + 1;
    }

    /**
     * Reads one layer byte of cell (x, y). Math.abs turns a negative, blocking byte back into its
     * tile number, so drawing ignores the blocking sign.
     */
    public final byte tileAt(int x,int y,int iLayer)
    {
        return (byte) Math.abs(Resources.packLoader.packData[mapDataOffset + (mapCols * y + x) * 2 + iLayer]);
    }

    /**
     * Returns the signed byte at scriptPos and advances the cursor by one.
     */
    public byte readByte()
    {
        byte result = Resources.packLoader.packData[scriptPos];
        scriptPos ++;
        return result;
    }

    /**
     * Parses a map from the pack and makes its tileset ready. Script stepping is held while it
     * runs. The method rebuilds the actor list with only the hero and returns true even when
     * parsing throws.
     */
    public boolean loadMap(String name, String mapId)
    {
        setMode(4);
        resetMapOffset();
        currentMapName = scriptName;
        eventScripts = null;
        // Every actor from the previous map is dropped. Scripts add new ones later through
        // addActor.
        actors.removeAllElements();
        System.gc();
        actors.addElement(hero);
        hero.reset();
        Resources.clearCache();
        try {
            int i = Resources.packLoader.findIndex(name);
            scriptPos = Resources.packLoader.imageOffsets[i];
            // Header bytes are columns, rows and two unused bytes. The tile size is fixed at 16
            // pixels whatever those bytes hold.
            mapCols = readByte();
            mapRows = readByte();
            tileWidth = 16;
            readByte();
            tileHeight = 16;
            readByte();
            mapDataOffset = scriptPos;
            // Skips the cell block of two bytes per cell to reach the event table.
            scriptPos = mapDataOffset + (mapCols * mapRows * 2);
            eventScripts = new String[mapCols * mapRows];
            byte num = readByte();
            for (int loop = 0; loop < num; loop++) {
                // Cell index in two bytes, high byte first. Bytes 1 and 5 give 1*256 + 5 = 261.
                int index = readByte() << 8 | readByte() & 255;
                byte len = readByte();
                // The event's script file name is taken from the next len bytes.
                String script = new String(Resources.packLoader.packData, scriptPos, len);
                scriptPos += len;
                eventScripts[index] = script;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nothing sets loadedMapName, so the tileset is cut into frames again on every load.
        if (loadedMapName.compareTo(mapId) != 0) {
            tileImages = null;
            System.gc();
            tileImages = TextUtil.splitFrames(Resources.loadImage(mapId), 0, Resources.tileCount, tileWidth, tileHeight);
        }
        viewCols = iApp.screenWidth / tileWidth;
        viewRows = iApp.screenHeight / tileHeight;
        // Lets the script that issued the map load continue with its next line.
        setMode(3);
        return true;
    }

    /**
     * Handles a key press according to state. Negative device codes are paired with keypad digits:
     * 2, 8, 4 and 6 move, 5 confirms, and the negative code -7 opens the menu or backs out.
     */
    public void handleKeyPress(int key)
    {
        // During a scripted scroll, every key press is dropped.
        if (paused) {
            return;
        }
        switch(state) {
            case STATE_GAME:
                switch (key) {
                    //菜单
                    case -7:
                        // Reset on each opening so the menu starts from its initial selection.
                        mainMenu.reset();
                        state = STATE_MENU;
                        break;
                    //确定：对话或触发地图事件
                    case -6:
                    case -5:
                    case 53:
                        // Pressing confirm does something only when the hero is blocked and no
                        // script is running. canMoveActor has just set targetTile, blockedByTile
                        // and selectedActorId, so the order of these calls matters.
                        if (!canMoveActor(hero) && scriptMode == 5) {
                            // Not blocked by a tile: an actor blocks the way, and its talk script
                            // starts.
                            if (!blockedByTile) {
                                if (getActor(selectedActorId) != null && targetTile >= 0 && targetTile < mapCols * mapRows) {
                                    getActor(selectedActorId).face(hero.facing);
                                    loadScriptFile(getActor(selectedActorId).script);
                                    setMode(3);
                                }
                                break;
                            }
                            if (targetTile >= 0 && targetTile < mapCols * mapRows && eventScripts[targetTile] != null) {
                                loadScriptFile("/" + eventScripts[targetTile]);
                                setMode(3);
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        rightPressed = true;
                        break;
                    case -3:
                    case 52:
                        leftPressed = true;
                        break;
                    case -2:
                    case 56:
                        downPressed = true;
                        break;
                    case -1:
                    case 50:
                        upPressed = true;
                        break;
                    // * starts counting ticks, which the 0 key can later turn into gold.
                    case 42:
                        idleTicks = 0;
                        fireHeld = true;
                        break;
                    // Pressing 0 after more than 1000 counted ticks adds that many coins. For
                    // example, 1200 ticks gives 1200 gold.
                    case 48:
                        if (idleTicks > 1000) {
                            addGold(idleTicks, true);
                        }
                        break;
                    default:
                        break;
                }
                // Moves once right away for the new key. This call also counts held * ticks before
                // idleTicks is cleared.
                processHeldKeys();
                idleTicks = 0;
                break;
            case STATE_PLAY:
                // Confirm or down advances one line. The dialog closes once scrollIndex reaches
                // length - 1, because two lines show at a time. A 3-line text closes on the second
                // press.
                if (key == -6 || key == 53 || key == -2 || key == 56) {
                    scrollIndex++;
                    if (scrollIndex >= dialogLines.length - 1) {
                        setMode(3);
                        state=STATE_GAME;
                    }
                }
                break;
            // Any key lets the script go on. The message stays drawn until update's timer moves
            // state back to STATE_GAME, unless the next command replaces it first.
            case STATE_MESSAGE:
                setMode(3);
                break;
            case STATE_MENU:
                mainMenu.handleKey(key);
                if (key == -7) {
                    state = STATE_GAME;
                }
                break;

            case STATE_STATUS:
                if (key == -7 || key == -6 || key == 53) {
                    state = STATE_GAME;
                }
                break;
            case STATE_SYSTEM:
                systemMenu.handleKey(key);
                if (key == -7) {
                    state = STATE_GAME;
                }
                break;
            // Keys reach the battle menu only after ANI_PANEL_OPEN has finished and activated it.
            case STATE_HOVER_DIALOG:
                if (dialogBox.active) {
                    dialogBox.handleKey(key);
                }
                break;
            case STATE_SHOP:
                shopMenu.handleKey(key);
                if (key == -7) {
                    state = STATE_GAME;
                }
                break;
            case STATE_BUY:
                buyMenu.handleKey(key);
                // The shop list index doubles as the item code, so it indexes itemHints directly.
                buyMenu.footer = Resources.itemHints[buyMenu.selectedIndex()];
                if (key == -7) {
                    state = STATE_SHOP;
                }
                // The confirm footer text records which flow opened the prompt. The confirm
                // handlers and paint compare it to choose their action.
                if (key == -6 || key == 53) {
                    confirmMenu.footer = "是否购买";
                    confirmMenu.reset();
                    state = STATE_BUY_YORN;
                }
                break;
            case STATE_SELL:
                sellMenu.handleKey(key);
                if (key == -7) {
                    state = STATE_GAME;
                }
                // Selling needs at least one item in the inventory.
                if ((key == 53 || key == -6) && inventory.size() > 0) {
                    confirmMenu.footer = "是否售出";
                    confirmMenu.reset();
                    state = STATE_BUY_YORN;
                }
                break;
            // Backing out of the prompt returns to the list named by its footer. For item use,
            // menuReturn tells the battle list apart from the main-menu list.
            case STATE_BUY_YORN:
            case STATE_NPC_GOODS:
                confirmMenu.handleKey(key);
                if (key == -7) {
                    if (confirmMenu.footer.compareTo("是否购买") == 0) {
                        state = STATE_BUY;
                    } else if (confirmMenu.footer.compareTo("是否售出") == 0) {
                        state = STATE_SELL;
                    } else if (confirmMenu.footer.compareTo("是否使用") == 0) {
                        if (menuReturn == STATE_HOVER_DIALOG) {
                            state = STATE_USE_GOODS;
                        } else {
                            state = STATE_GOODS;
                        }
                    }
                }
                break;

            case STATE_GOODS:
            case STATE_USE_GOODS:
                itemMenu.handleKey(key);
                // Hints are skipped in battle, where buildItemMenu(2) makes a menu without a
                // footer line.
                if (itemMenu.selectedIndex() >= 0 && menuReturn != STATE_HOVER_DIALOG) {
                    itemMenu.footer = Resources.itemHints[inventoryCode(itemMenu.selectedIndex())];
                }
                if (key == -7) {
                    if (menuReturn == STATE_HOVER_DIALOG) {
                        state = STATE_HOVER_DIALOG;
                    } else {
                        state = STATE_GAME;
                    }
                }
                // The battle list uses STATE_NPC_GOODS so paint keeps drawing the battle panel
                // beneath the prompt.
                if ((key == 53 || key == -6) && itemMenu.items.length > 0) {
                    if (itemMenu.selectedIndex() >= 0) {
                        confirmMenu.footer = "是否使用";
                        confirmMenu.reset();
                        if (menuReturn == STATE_HOVER_DIALOG) {
                            state = STATE_NPC_GOODS;
                        } else {
                            state = STATE_BUY_YORN;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears only the held-movement and * flags. Every other key is ignored on release.
     */
    public void handleKeyRelease(int key)
    {
        if (paused) {
            return;
        }
        switch(key) {
            case -4:
            case 54:
                rightPressed = false;
                break;
            case -3:
            case 52:
                leftPressed = false;
                break;
            case -2:
            case 56:
                downPressed = false;
                break;
            case -1:
            case 50:
                upPressed = false;
                break;
            case 42:
                fireHeld = false;
                break;
            default:
                break;
        }
    }

    /**
     * Builds an item menu from the inventory. Mode 1 adds half the price as the sell price, mode 2
     * is the compact battle layout, and any other mode gives a plain list.
     */
    public MenuBox buildItemMenu(int mode)
    {
        String[] labels = new String[inventory.size()];
        for (int i = 0; i < labels.length; i++) {
            int code = inventoryCode(i);
            // splitPart counts from 1, as commandName shows, so the name is the text before the
            // first "-" of the item entry.
            String name = TextUtil.splitPart(Resources.itemEntries[code], 1, "-").trim();
            labels[i] = name;
            if (mode == 1) {
                labels[i] = labels[i] + " - " + (itemPrice(code) / 2) + "元";
            }
        }
        // At most five rows are shown at once, however many items there are.
        int shown = labels.length;
        if (shown > 5) {
            shown = 5;
        }
        MenuBox menu;
        if (mode == 2) {
            menu = new MenuBox(labels, 0, 88, 2, 3);
            menu.cellWidth = 40;
            menu.darkTitle = false;
            menu.indent = -9;
        } else {
            menu = new MenuBox(labels, 19, 15, shown, 1);
            menu.cellWidth = 86;
            menu.footer = "没有任何物品";
            if (labels.length > 0 && mode != 2) {
                menu.footer = Resources.itemHints[inventoryCode(0)];
            }
        }
        menu.reset();
        return menu;
    }

    /**
     * Reacts to a picked entry: source tells which menu it came from, and item is the entry's
     * position.
     */
    public void onMenuAction(Object source, int i,int item)
    {
        if (source == mainMenu) {
            switch(item) {
                // Status lines are rebuilt on each opening so they show current values.
                case 0:
                    statusMenu.items[0] = Resources.statusLabels[0] + hero.level;
                    statusMenu.items[1] = Resources.statusLabels[1] + hero.hp;
                    statusMenu.items[2] = Resources.statusLabels[2] + hero.gold;
                    statusMenu.items[3] = Resources.statusLabels[3] + hero.exp;
                    statusMenu.items[4] = Resources.statusLabels[4] + Resources.weaponNames[weaponId];
                    statusMenu.items[5] = Resources.statusLabels[5] + hero.attack;
                    statusMenu.items[6] = Resources.statusLabels[6] + hero.defense;
                    state = STATE_STATUS;
                    break;
                case 1:
                    itemMenu = buildItemMenu(0);
                    menuReturn = STATE_GOODS;
                    state = STATE_GOODS;
                    break;
                case 2:
                    systemMenu.reset();
                    state = STATE_SYSTEM;
                    break;
                default:
                    break;
            }
        } else if (source == systemMenu) {
            switch(item) {
                case 0:
                    saveGame();
                    break;
                case 1:
                    loadGame();
                    break;
                case 2:
                    unloadResources();
                    break;
                default:
                    break;
            }
        } else if (source == dialogBox) {
            //对话弹框逻辑
            switch(item) {
                //战斗
                case 0:
                    // Starts the full round: hero attack, monster hurt, monster attack, then hero
                    // hurt, each step started by the previous endAnim.
                    prepareBattle(0);
                    startAnim(ANI_ATTACK);
                    break;
                //本回合不攻击，只防御
                case 1:
                    // prepareBattle(1) sets the hero's attack to 0 and rolls defense at 80-99%,
                    // and the monster strikes next.
                    prepareBattle(1);
                    startAnim(ANI_MONSTER_ATTACK);
                    break;
                case 2:
                    // Rolls defensive numbers now, so the monster's counterattack after an item
                    // uses them.
                    prepareBattle(1);
                    if (state == STATE_HOVER_DIALOG) {
                        itemMenu = buildItemMenu(2);
                    } else {
                        itemMenu = buildItemMenu(0);
                    }
                    menuReturn = STATE_HOVER_DIALOG;
                    state = STATE_USE_GOODS;
                    break;
                //可对话的角色直接返回地图，否则怪物攻击
                case 3:
                    // Leaving works only for talkable actors. Otherwise this choice costs a round
                    // like defending. getActor must find selectedActorId here.
                    if (getActor(selectedActorId).talkable) {
                        if (getActor(selectedActorId).facing == hero.facing) {
                            getActor(selectedActorId).face(hero.facing);
                        } else {
                            getActor(selectedActorId).setDirection(hero.facing);
                        }
                        state = STATE_GAME;
                        break;
                    }
                    prepareBattle(1);
                    startAnim(ANI_MONSTER_ATTACK);
                    break;
                default:
                    break;
            }
        } else if (source == shopMenu) {
            switch(item) {
                case 0:
                    // The shop list starts from the first entry, so its hint is itemHints[0].
                    buyMenu.reset();
                    buyMenu.footer = Resources.itemHints[0];
                    state = STATE_BUY;
                    break;
                case 1:
                    // Rebuilt each time so it matches the current inventory.
                    sellMenu = buildItemMenu(1);
                    sellMenu.setListener(this);
                    sellMenu.footer = "售出物品";
                    state = STATE_SELL;
                    break;
                default:
                    break;
            }
        } else if (source == confirmMenu) {
            //是否购买相关
            if (confirmMenu.footer.compareTo("是否购买") == 0) {
                // state is set to STATE_BUY before addItem, because addItem charges gold only in
                // that state.
                state = STATE_BUY;
                if (item == 0) {
                    addItem(buyMenu.selectedIndex(), false);
                }
            } else if (confirmMenu.footer.compareTo("是否售出") == 0) {
                if (item == 0) {
                    // The index is the position in the inventory, which is also the row in the
                    // sell list.
                    int index = sellMenu.selectedIndex();
                    int code = inventoryCode(index);
                    if (code >= 0) {
                        int offset = sellMenu.scrollRow;
                        inventory.removeElementAt(index);
                        // Keeps the cursor on the same row after the list shrinks. If the last row
                        // was sold the cursor moves up one: 3 items with cursor 2 becomes 2 items
                        // with cursor 1.
                        int selected = sellMenu.cursor;
                        sellMenu = buildItemMenu(1);
                        if (selected > sellMenu.items.length - 1) {
                            sellMenu.cursor = selected - 1;
                        } else {
                            sellMenu.cursor = selected;
                        }
                        sellMenu.setListener(this);
                        sellMenu.footer = "售出物品";
                        // Selling pays half the price with truncation, so a price of 25 pays 12.
                        hero.gold += itemPrice(code) / 2;
                    }
                }
                state = STATE_SELL;
            } else if (confirmMenu.footer.compareTo("是否使用") == 0) {
                //是否使用相关
                int code = -1;
                // code stays -1 when the prompt is declined, and then no battle step follows.
                if (item == 0) {
                    int index = itemMenu.selectedIndex();
                    if (index >= 0) {
                        code = inventoryCode(index);
                        // The item is removed only after its effect applies.
                        if (!applyItemEffect(code)) {
                            return;
                        }
                        inventory.removeElementAt(index);
                        int selected = itemMenu.cursor;
                        itemMenu = buildItemMenu(0);
                        if (selected > itemMenu.items.length - 1) {
                            itemMenu.cursor = selected - 1;
                        } else {
                            itemMenu.cursor = selected;
                        }
                        itemMenu.setListener(this);
                        if (inventory.size() > 0) {
                            itemMenu.footer = Resources.itemHints[inventoryCode(0)];
                        } else {
                            itemMenu.footer = "没有任何物品";
                        }
                    }
                }
                // Returns to the main-menu item list or to the battle, as menuReturn says.
                state = menuReturn;
                if (state == STATE_HOVER_DIALOG && code > -1) {
                    // In battle, healing codes below 4 give the monster its turn. Codes above 4
                    // start the item attack. Code 4 starts no animation.
                    if (code < 4) {
                        startAnim(ANI_MONSTER_ATTACK);
                    } else if (code > 4) {
                        pendingItemIndex = code;
                        startAnim(ANI_ITEM_ATTACK);
                    }
                }
            }
        }
    }

    /**
     * Adds amount and caps the result at maxHp. Passing maxHp fully heals.
     */
    public void healHp(int amount)
    {
        hero.hp += amount;
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
        }
    }

    /**
     * Rolls this round's numbers. Mode 0 rolls attack at 80-119% and defense at 40-59%. Mode 1
     * sets attack to 0 and rolls defense at 80-99%. The monster rolls attack at 80-129% and
     * defense at 40-59%. Hero attack 50 at 100% against monster defense 20 at 50% deals 50 - 10 =
     * 40.
     */
    public void prepareBattle(int mode)
    {
        if (mode == 1) {
            playerAttack = 0;
            playerDefense = hero.defense * (80 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        } else {
            playerAttack = hero.attack * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
            playerDefense = hero.defense * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        }
        monsterAttack = getActor(selectedActorId).attack * (80 + Math.abs(iApp.random.nextInt()) % 50) / 100;
        monsterDefense = getActor(selectedActorId).defense * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        damageToMonster = playerAttack - monsterDefense;
        damageToPlayer = monsterAttack - playerDefense;
        // If defense beats attack, the damage becomes a random 0..9 instead of going below zero.
        if (damageToMonster < 0) {
            damageToMonster = Math.abs(iApp.random.nextInt() % 10);
        }
        if (damageToPlayer < 0) {
            damageToPlayer = Math.abs(iApp.random.nextInt() % 10);
        }
    }

    /**
     * Applies the item: codes 0-3 heal and code 4 starts the Return script. It returns true for
     * every code.
     */
    public boolean applyItemEffect(int code)
    {
        switch(code) {
            case 0:
                healHp(30);
                break;
            case 1:
                healHp(60);
                break;
            case 2:
                healHp(100);
                break;
            case 3:
                healHp(hero.maxHp);
                break;
            case 4:
                // Loading the script replaces the current script lines, and setMode(3) starts the
                // new ones.
                loadScriptFile("/Return.spt");
                setMode(3);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Begins animation anim. The current frame is repainted first, then the tick counter resets
     * and flags are set for updateBattleAnim and paintBattle.
     */
    public void startAnim(int anim)
    {
        repaintScreen();
        animState = anim;
        stateTicks = 0;
        animating = true;
        switch(anim) {
            // Input stays paused until endAnim(ANI_SCROLL).
            case ANI_SCROLL:
                paused = true;
                break;
            // Restarts the panel from zero height with the menu below the screen and inactive.
            case ANI_PANEL_OPEN:
                hitFrame = 0;
                panelHeight = 0;
                dialogBox.y = iApp.screenHeight;
                dialogBox.active = false;
                break;
            case ANI_ATTACK:
                dialogBox.active = false;
                showHitEffect = true;
                break;
            case ANI_MONSTER_HURT:
                monsterHurtFrame = 0;
                monsterHurt = true;
                break;
            // Hit effects are cleared so paintBattle draws the monster's lunge, and the menu stays
            // hidden until the hero's hurt step ends.
            case ANI_MONSTER_ATTACK:
                monsterHurt = false;
                showHitEffect = false;
                dialogBox.active = false;
                monsterAttackFrame = 0;
                monsterAttacking = true;
                break;
            case ANI_HERO_HURT:
                heroHurtFrame = 0;
                heroHurt = true;
                break;
            case ANI_ITEM_ATTACK:
                itemAttack = true;
                itemAttackFrame = 0;
                // The item attack uses the hit animation. itemAttack makes the end of ANI_ATTACK
                // end this one, which then moves to ANI_MONSTER_HURT.
                startAnim(ANI_ATTACK);
                break;
            // The menu slides back down while deathFrame drives blinking.
            case ANI_BATTLE_END:
                deathFrame = 0;
                dialogBox.active = false;
                break;
            default:
                break;
        }
    }

    /**
     * serviceRepaints makes the paint happen before the method returns.
     */
    public void repaintScreen()
    {
        iApp.gameCanvas.repaint();
        iApp.gameCanvas.serviceRepaints();
    }

    public void repaintRegion(int x, int y, int w, int h)
    {
        iApp.gameCanvas.repaint(x, y, w, h);
        iApp.gameCanvas.serviceRepaints();
    }

    /**
     * Advances the running animation by one tick and repaints only the area it changes. When an
     * animation ends it calls endAnim, which may start the next one at once.
     */
    public void updateBattleAnim()
    {
        stateTicks++;
        switch(animState) {
            // Moves the map by moveStep toward the target each tick. It ends only when both
            // distances reach exactly zero, so dx and dy must be multiples of step. dx 32 with
            // step 4 ends after 8 ticks, with mapOffsetX 32 lower.
            case ANI_SCROLL:
                if (moveDx > 0) {
                    moveDx -= moveStep;
                    mapOffsetX -= moveStep;
                }
                if (moveDx < 0) {
                    moveDx += moveStep;
                    mapOffsetX += moveStep;
                }
                if (moveDy > 0) {
                    moveDy -= moveStep;
                    mapOffsetY -= moveStep;
                }
                if (moveDy < 0) {
                    moveDy += moveStep;
                    mapOffsetY += moveStep;
                }
                if (moveDx == 0 && moveDy == 0) {
                    endAnim(ANI_SCROLL);
                }
                repaintScreen();
                break;
            // panelHeight grows by 5 per tick up to 20. After that, the menu rises 8 pixels per
            // tick.
            case ANI_PANEL_OPEN:
                if (panelHeight < 20) {
                    panelHeight += 5;
                    repaintRegion(4, 0, 120, 90);
                    break;
                }
                // On a 128-pixel screen the menu moves 128, 120, 112, 104, 96, and then the
                // animation ends because 96 is below 100.
                if (dialogBox.y < iApp.screenHeight - 28) {
                    endAnim(ANI_PANEL_OPEN);
                } else {
                    dialogBox.y -= 8;
                }
                repaintRegion(0, 90, iApp.screenWidth, 38);
                break;
            // hitFrame is compared before it increments, so the animation ends on the seventh
            // tick.
            case ANI_ATTACK:
                if (hitFrame++ > 5) {
                    endAnim(ANI_ATTACK);
                }
                if (itemAttack || showHitEffect) {
                    repaintScreen();
                } else {
                    repaintRegion(70, 40, 48, 50);
                }
                break;
            // These end on the fourth, ninth and fourth tick, when the counter reaches 3, 8 or 3.
            case ANI_MONSTER_HURT:
                if (monsterHurtFrame++ >= 3) {
                    endAnim(ANI_MONSTER_HURT);
                }
                repaintRegion(20, 40, 50, 50);
                break;
            case ANI_MONSTER_ATTACK:
                if (monsterAttackFrame++ >= 8) {
                    endAnim(ANI_MONSTER_ATTACK);
                }
                repaintRegion(20, 40, 80, 50);
                break;
            case ANI_HERO_HURT:
                if (heroHurtFrame++ >= 3) {
                    endAnim(ANI_HERO_HURT);
                }
                repaintRegion(80, 40, 35, 50);
                break;
            // Ends once the menu is fully below the screen.
            case ANI_BATTLE_END:
                deathFrame++;
                dialogBox.y += 8;
                if (dialogBox.y >= iApp.screenHeight) {
                    endAnim(ANI_BATTLE_END);
                }
                repaintRegion(0, 40, iApp.screenWidth, 88);
                break;
            default:
                break;
        }
    }

    /**
     * Finishes animation anim and starts the next step of the battle chain. The damage for the
     * round is applied here, after the hurt animation has played.
     */
    public void endAnim(int anim)
    {
        // Cleared before any chained startAnim, which sets them again for the next animation.
        animating = false;
        animState = -1;
        stateTicks = 0;
        //关闭动画
        switch(anim) {
            case ANI_SCROLL:
                paused = false;
                state = STATE_GAME;
                setMode(3);
                break;
            case ANI_PANEL_OPEN:
                dialogBox.active = true;
                break;
            // An item attack reuses this animation, and it hands over to ANI_ITEM_ATTACK's ending
            // instead of going straight to the hurt step.
            case ANI_ATTACK:
                showHitEffect = false;
                hitFrame = 0;
                if (!itemAttack) {
                    startAnim(ANI_MONSTER_HURT);
                } else {
                    endAnim(ANI_ITEM_ATTACK);
                }
                break;
            case ANI_MONSTER_HURT:
                monsterHurt = false;
                monsterHurtFrame = 0;
                // The monster's HP drops only after its shake animation.
                getActor(selectedActorId).hp -= damageToMonster;
                if (getActor(selectedActorId).hp <= 0) {
                    startAnim(ANI_BATTLE_END);
                    break;
                }
                startAnim(ANI_MONSTER_ATTACK);
                break;
            case ANI_MONSTER_ATTACK:
                monsterAttackFrame = 0;
                monsterAttacking = false;
                startAnim(ANI_HERO_HURT);
                break;
            case ANI_HERO_HURT:
                heroHurtFrame = 0;
                heroHurt = false;
                // The menu is reactivated so the player can choose the next round. A fatal hit
                // starts the battle end instead.
                dialogBox.active = true;
                hero.hp -= damageToPlayer;
                if (hero.hp <= 0) {
                    startAnim(ANI_BATTLE_END);
                }
                break;
            case ANI_ITEM_ATTACK:
                itemAttack = false;
                itemAttackFrame = 0;
                startAnim(ANI_MONSTER_HURT);
                break;
            case ANI_BATTLE_END:
                // Rewards are given only when the hero survived.
                if (hero.hp > 0){
                    int base = getActor(selectedActorId).attack;
                    // Experience is 60% of the monster's attack in tenths plus a random part of up
                    // to 40%. For attack 50 that is 30 plus 0..19; an attack below 10 gives none.
                    int exp = base / 10 * 6 + Math.abs(iApp.random.nextInt()) % Math.max(base / 10 * 4, 1);
                    hero.exp = hero.exp + exp;
                    queueScript("ShowMessage(经验值增加：" + exp + ",800)");
                    // At most one level is gained per battle, even when the new experience passes
                    // more than one threshold.
                    if (hero.exp >= expForNextLevel()) {
                        levelUp();
                        queueScript("ShowMessage(升级至：" + hero.level + ",800)");
                    }
                    // Java's % keeps the sign, so nextInt() % 2 is 1 only for positive odd values.
                    // The else-if check and the count check work the same way.
                    if (Math.abs(iApp.random.nextInt()) % 2 == 1) {
                        int gold = getActor(selectedActorId).attack;
                        // A monster attack of 0 or 1 adds nothing to it.
                        gold += Math.abs(iApp.random.nextInt() % Math.max(gold / 2, 1));
                        addGold(gold, false);
                        queueScript("ShowMessage(得到：" + gold + "金币" + ",800)");
                    } else if (iApp.random.nextInt() % 2 == 1) {
                        int count = 4;
                        if (iApp.random.nextInt() % 2 == 1) {
                            count = 5;
                        }
                        int index = Math.abs(iApp.random.nextInt()) % count;
                        queueScript("ShowMessage(得到：" + Resources.itemNames[index] + ",800)");
                        addItem(index, false);
                    }
                    if (getActor(selectedActorId).hp <= 0) {
                        if (getActor(selectedActorId).deathScript != null) {
                            // Called after the messages queued above: loading it now would drop them.
                            queueScript("call(" + getActor(selectedActorId).deathScript + ")");
                        } else {
                            killCurrentActor();
                        }
                    }
                }else{
                    // The messages run before the exit through the queued script lines.
                    queueScript("showMessage(      游戏结束,2000)");
                    queueScript("exit()");
                }
                // Queued lines go after the script's remaining lines, and setMode(3) lets
                // stepScript reach them.
                state = STATE_GAME;
                setMode(3);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the actor selected for the fight.
     */
    public void killCurrentActor()
    {
        removeActor(selectedActorId);
    }

    /**
     * Moves once per held direction key. Several keys held together all apply in the same tick, in
     * the order shown.
     */
    public void processHeldKeys()
    {
        if (downPressed) {
            moveHero(3);
        }
        if (upPressed) {
            moveHero(1);
        }
        if (rightPressed) {
            moveHero(2);
        }
        if (leftPressed) {
            moveHero(4);
        }
        if (fireHeld) {
            idleTicks ++;
        }
    }

    /**
     * One game tick. It runs one script line, then updates the current state. It advances an
     * animation while one is running and otherwise repaints the whole screen.
     */
    public void update()
    {
        // The script steps before the state switch, so a command can change state for this same
        // tick.
        stepScript();
        switch(state) {
            case STATE_GAME:
                processHeldKeys();
                // Index 0 is the hero, which is skipped because keys move it.
                for (int i = 1; i < actors.size(); i++) {
                    MapActor actor = (MapActor) actors.elementAt(i);
                    if (isOnScreen(actor)) {
                        // canMoveActor may also start a script when this actor bumps into the
                        // hero.
                        if (canMoveActor(actor)) {
                            advanceActor(actor);
                        } else if (actor.moving) {
                            randomWander(actor, 1);
                        }
                        // randomWander(actor, 30) turns an actor that is still moving now and
                        // then. When the actor is blocked, randomWander(actor, 1) rolls a
                        // direction every tick.
                        if (actor.moving) {
                            randomWander(actor, 30);
                        }
                    }
                }
                break;
            case STATE_PLAY:
                if (scrollOffset++ > 3) {
                    scrollOffset = 0;
                }
                break;
            // Adds a dot every fifth tick.
            case STATE_TITLE:
                loadingTicks++;
                if ((loadingTicks % 5) == 0) {
                    loadingDots += ".";
                }
                break;
            // With duration 800 and a 50 ms interval, the message closes after 16 ticks.
            case STATE_MESSAGE:
                messageTicks += iApp.gameCanvas.interval;
                if (messageTicks >= messageDuration) {
                    messageTicks = 0;
                    setMode(3);
                    state = STATE_GAME;
                }
                break;
            default:
                break;
        }
        // After an animation ends, the same tick does the full repaint.
        if (animating) {
            updateBattleAnim();
        }
        if (!animating) {
            repaintScreen();
        }
    }

    /**
     * Draws the frame in layers. First come tiles of layer 0, then actors standing behind layer 1,
     * then layer 1, then actors in front of it. Menus, dialogs or the battle panel follow for the
     * current state, and later switches draw over earlier ones.
     */
    public void paint(Graphics g)
    {
    	graphics = g;
        switch (state) {
            case STATE_GAME:
            case STATE_PLAY:
            case STATE_MESSAGE:
            case STATE_CHANGE_MAP:
            case STATE_MENU:
            case STATE_STATUS:
            case STATE_SYSTEM:
            case STATE_HOVER_DIALOG:
            case STATE_SHOP:
            case STATE_BUY:
            case STATE_SELL:
            case STATE_BUY_YORN:
            case STATE_GOODS:
            case STATE_USE_GOODS:
            case STATE_NPC_GOODS:
                try {
                    // tileWidth is 0 until the first map load, so no map is drawn before then. An
                    // exception while drawing the map stops only this part, and the overlays below
                    // still paint.
                    if (tileWidth != 0 && tileHeight != 0 && state != STATE_TITLE) {
                        //View Tile
                        for (int y = viewTileY(); y < viewTileY() + visibleRowCount(); y++) {
                            for (int x = viewTileX(); x < viewTileX() + visibleColumnCount(); x++) {
                                // An empty layer-0 cell is filled with the current color instead
                                // of a tile.
                                if (tileAt(x, y, 0) != 0) {
                                    TextUtil.drawImageTopLeft(graphics, tileImages[tileAt(x, y, 0) - 1], x * tileWidth + mapOffsetX, y * tileHeight + mapOffsetY);
                                    continue;
                                }
                                graphics.fillRect(x * tileWidth + mapOffsetX, y * tileHeight + mapOffsetY, tileWidth, tileHeight);
                            }
                        }
                          
                        // In battle states no actors are drawn, and the battle panel shows the
                        // fighters instead.
                        int[] depths = new int[actors.size()];
                        int[] order = new int[actors.size()];
                        if (state != STATE_HOVER_DIALOG && state != STATE_USE_GOODS && state != STATE_NPC_GOODS) {
                            //按角色底边排序
                            for (int i = 0; i < depths.length; i++) {
                                depths[i] = ((MapActor) actors.elementAt(i)).y + ((MapActor) actors.elementAt(i)).height;
                                order[i] = i;
                            }

                            // Selection sort by bottom edge, smallest first, so actors lower on
                            // the map are drawn later and appear in front.
                            for (int i = 0; i < actors.size() - 1; i++) {
                                int deep = depths[i];
                                int index = order[i];
                                int swapIndex = i;

                                for (int j = i + 1; j < actors.size(); j++) {
                                    if (depths[j] < deep) {
                                        deep = depths[j];
                                        index = order[j];
                                        swapIndex = j;
                                    }
                                }
                                depths[swapIndex] = depths[i];
                                depths[i] = deep;
                                order[swapIndex] = order[i];
                                order[i] = index;
                            }

                            //先画不被上层图块遮挡的角色
                            for (int i = 0; i < order.length; i++) {
                                MapActor actor = (MapActor) actors.elementAt(order[i]);
                                if (isOnScreen(actor)) {
                                    // Reads layer 1 at the actor's cell, at its right edge when
                                    // not aligned to a tile, and in the cell below.
                                    byte up = tileAt((actor.x + actor.boxX) / tileWidth, actor.y / tileHeight, 1);
                                    byte left = 0;
                                    if ((actor.x + actor.boxX) / tileWidth * tileWidth != actor.x + actor.boxX) {
                                        left = tileAt((actor.x + actor.boxX + actor.boxW) / tileWidth, actor.y / tileHeight, 1);
                                    }

                                    byte right = tileAt((actor.x + actor.boxX) / tileWidth, actor.y / tileHeight + 1, 1);
                                    // This test and the one in the second pass negate each other,
                                    // so each on-screen actor is drawn exactly once.
                                    if (up == 0 && left == 0 || right != 0) {
                                        actor.paintOnMap(graphics, mapOffsetX, mapOffsetY);
                                    }
                                }
                            }
                        }

                        // Layer 1 is drawn over layer 0 and over the actors of the first pass.
                        for (int y = viewTileY(); y < viewTileY() + visibleRowCount(); y++) {
                            for (int x = viewTileX(); x < viewTileX() + visibleColumnCount(); x++) {
                                if (tileAt(x, y, 1) != 0){
                                    TextUtil.drawImageTopLeft(graphics, tileImages[tileAt(x, y, 1) - 1], x * tileWidth + mapOffsetX, y * tileHeight + mapOffsetY);
                                }
                            }
                        }


                        if (state != STATE_HOVER_DIALOG && state != STATE_USE_GOODS && state != STATE_NPC_GOODS) {
                            //再画站在上层图块前面的角色
                            for (int i = 0; i < order.length; i++) {
                                MapActor actor = (MapActor) actors.elementAt(order[i]);
                                if (isOnScreen(actor)) {
                                    byte up = tileAt((actor.x + actor.boxX) / tileWidth, actor.y / tileHeight, 1);
                                    byte left = 0;
                                    if ((actor.x + actor.boxX) / tileWidth * tileWidth != actor.x + actor.boxX) {
                                        left = tileAt((actor.x + actor.boxX + actor.boxW) / tileWidth, actor.y / tileHeight, 1);
                                    }

                                    byte right = tileAt((actor.x + actor.boxX) / tileWidth, actor.y / tileHeight + 1, 1);
                                    if ((up != 0 || left != 0) && right == 0) {
                                        actor.paintOnMap(graphics, mapOffsetX, mapOffsetY);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
        // The menu is drawn on top of the map for this state.
        switch(state) {
            case STATE_MENU:
                mainMenu.paint(graphics);
                break;
            default:
                break;
        }
        switch(state) {
            case STATE_SHOP:
                shopMenu.paint(graphics);
                break;
            default:
                break;
        }
        switch(state) {
            case STATE_PLAY: {
                // With dy -70 the dialog moves to the top of the screen.
                int dy = 0;
                if (dialogColor == 1) {
                    dy = -70;
                }
                TextUtil.drawOutlinedText(graphics, dialogTitle, 25, 78 + dy, 255, 255, 255, 0, 0, 0);
                // A portrait is drawn only when an actor's name equals the speaker title.
                int actorId = indexOfActor(dialogTitle);
                if (actorId >= 0) {
                    MapActor actor = getActor(actorId);
                    graphics.setColor(0);
                    graphics.drawRect(3, 75 + dy, 17, 17);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(4, 76 + dy, 16, 16);
                    graphics.setClip(4, 76 + dy, 16, 16);
                    // 0 * rows is 0, so the portrait is frames[0], clamped to the array length.
                    int directionIndex = 0 * actor.rows;
                    if (directionIndex >= actor.frames.length) {
                        directionIndex = actor.frames.length - 1;
                    }
                    TextUtil.drawImageTopLeft(graphics, actor.frames[directionIndex], 4, 76 + dy);
                    graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                }
                int count=0;
                // Shows two lines from scrollIndex, 15 pixels apart.
                for (int i = scrollIndex; i < dialogLines.length; i++) {
                    TextUtil.drawOutlinedText(graphics, dialogLines[i], 5, 95 + (i - scrollIndex) * 15 + dy, 0, 0, 0, 255, 255, 255);
                    count ++;
                    if (count >= 2) {
                        break;
                    }
                }
                // scrollOffset makes the arrow bob 0..4 pixels.
                TextUtil.drawImageTopLeft(graphics, arrowDown, 60, 118 + dy + scrollOffset);
                break;
            }
            case STATE_TITLE: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.setFont(GameDisplay.largeFont);
                // Both lines are centered using the width of the font they are drawn with.
                int x = (iApp.screenWidth - TextUtil.widthLarge("进入" + title)) / 2;
                graphics.drawString("进入" + title, x, 50, 20);
                x = (iApp.screenWidth - TextUtil.widthSmall("正在加载" + loadingDots)) / 2;
                graphics.setFont(GameDisplay.smallFont);
                graphics.drawString("正在加载" + loadingDots, x, 90, 20);
                break;
            }
            case STATE_MESSAGE:
                messageBox.paint(graphics);
                break;
            case STATE_STATUS:
                statusMenu.paint(graphics);
                break;
            case STATE_SYSTEM:
                systemMenu.paint(graphics);
                break;
            case STATE_HOVER_DIALOG:
            case STATE_USE_GOODS:
            case STATE_NPC_GOODS:
                paintBattle(graphics);
                break;
            case STATE_BUY:
                buyMenu.paint(graphics);
                TextUtil.drawOutlinedText(graphics, "剩余金币：" + hero.gold, 2, 1, 255, 255, 255, 0, 0, 0);
                break;
            case STATE_SELL:
                sellMenu.paint(graphics);
                break;
            default:
                break;
         }
        switch(state) {
            case STATE_GOODS:
            case STATE_USE_GOODS:
            case STATE_NPC_GOODS:
                itemMenu.paint(graphics);
                break;
            default:
                break;
         }
        // The list that opened the prompt is drawn again under it, chosen by the same footer text
        // the key handler uses.
        switch(state) {
            case STATE_BUY_YORN:
            case STATE_NPC_GOODS:
                if (confirmMenu.footer.compareTo("是否购买") == 0) {
                    buyMenu.paint(graphics);
                    TextUtil.drawOutlinedText(graphics, "剩余金币：" + hero.gold, 2, 1, 255, 255, 255, 0, 0, 0);
                } else if (confirmMenu.footer.compareTo("是否售出") == 0) {
                    sellMenu.paint(graphics);
                } else if (confirmMenu.footer.compareTo("是否使用") == 0) {
                    itemMenu.paint(graphics);
                }
                confirmMenu.paint(graphics);
                break;
            default:
                break;
         }
    }

    /**
     * Draws the battle panel, the fighters and the current effect, both names with HP bars, and
     * the command menu when no effect is playing.
     */
    public void paintBattle(Graphics g)
    {
        // The clip grows with panelHeight, so the gradient panel opens from the middle.
        g.setClip(iApp.screenWidth / 2 - panelHeight * 2 - 20, 74 - panelHeight, panelHeight * 5 + 20, panelHeight * 2);
        int line;
        // 24 lines widen by one pixel at each end and brighten as they go down. The final black
        // line under them closes the panel.
        for (line = 0; line < 24; line++) {
            g.setColor(116 + line * 5, 15 + line * 2, 10 + line * 4);
            g.drawLine(27 - line, 62 + line, 100 + line, 62 + line);
        }

        g.setColor(0);
        g.drawLine(27 - line, 62 + line, 100 + line, 62 + line);
        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
        if (panelHeight >= 20) {

            // The shake is 3 - frame with the sign flipped on odd frames: 3, -2, 1, 0. The damage
            // number rises 2 pixels per frame.
            if (monsterHurt) {
                int shake = 3 - monsterHurtFrame;
                if (monsterHurtFrame % 2 == 1) {
                    shake = -shake;
                }

                getActor(selectedActorId).paintWithOffset(g, shake, 0);
                TextUtil.drawOutlinedText(g, "-" + damageToMonster, 20, 45 - monsterHurtFrame * 2, 0, 0, 0, 255, 255, 255);
            } else if (monsterAttacking && monsterAttackFrame >= 6) {

                // From frame 6 the monster lunges 20, 40 and 60 pixels. Before that it is drawn
                // still by the last branch.
                if (getActor(selectedActorId).hp > 0) {
                    getActor(selectedActorId).paintWithOffset(g, (monsterAttackFrame - 5) * 20, 0);
                }
            } else if ((getActor(selectedActorId).hp < 0 && deathFrame % 2 == 1) || getActor(selectedActorId).hp > 0) {
                // A monster below 0 HP blinks on odd deathFrame values. HP of exactly 0 matches
                // neither test, so nothing is drawn.
                getActor(selectedActorId).paint(g);
            }

            if (showHitEffect) {
                TextUtil.drawImageTopLeft(g, heroAttackImage, 72, 52);
                // weaponId 3 draws three slashes with a random vertical spread, weaponId 2 draws a
                // thrust, and any other weapon draws one slash.
                if (weaponId == 3) {
                    int spread = Math.abs(iApp.random.nextInt()) % 5;
                    TextUtil.drawImageTopLeft(g, slashImage, 50 - hitFrame * 4, 44 - spread);
                    TextUtil.drawImageTopLeft(g, slashImage, 50 - hitFrame * 5, 52);
                    TextUtil.drawImageTopLeft(g, slashImage, 50 - hitFrame * 4, 60 + spread);
                } else if (weaponId == 2) {
                    TextUtil.drawImageTopLeft(g, thrustImage, 50 - hitFrame * 4, 48);
                } else {
                    TextUtil.drawImageTopLeft(g, slashImage, 50 - hitFrame * 4, 52);
                }
            } else if (heroHurt) {
                int shake = 3 - heroHurtFrame;
                if (heroHurtFrame % 2 == 1) {
                    shake = -shake;
                }

                hero.paintWithOffset(g, shake, 0);
                TextUtil.drawOutlinedText(g, "-" + damageToPlayer, 90, 45 - heroHurtFrame * 2, 0, 0, 0, 255, 255, 255);
            } else {
                hero.paint(g);
            }
        }

        // Names and HP icons follow panelHeight, so they slide in with the panel.
        TextUtil.drawOutlinedText(g, getActor(selectedActorId).name, 5, panelHeight - 15, 255, 255, 255, 0, 0, 0);
        TextUtil.drawOutlinedText(g, hero.name, 75, panelHeight - 15, 255, 255, 255, 0, 0, 0);
        TextUtil.drawImageTopLeft(g, hpIcon, 5, panelHeight + 3);
        TextUtil.drawImageTopLeft(g, hpIcon, 75, panelHeight + 3);
        g.setColor(0);
        if (panelHeight >= 20) {
            //血条上被遮住的部分
            int enemyBar = getActor(selectedActorId).hp * 10 / getActor(selectedActorId).maxHp;
            if (enemyBar < 0) {
                enemyBar = 0;
            }

            // Each bar is 30 pixels wide. The black line covers the lost part in steps of 3: HP 45
            // of 100 gives bar 4, so 18 pixels are covered.
            int enemyLost = 30 - enemyBar * 3;
            int heroBar = hero.hp * 10 / hero.maxHp;
            if (heroBar < 0) {
                heroBar = 0;
            }

            int heroLost = 30 - heroBar * 3;
            g.drawLine(51 - enemyLost, 26, 51, 26);
            g.drawLine(121 - heroLost, 26, 121, 26);
        }

        // The menu is hidden while any hit, hurt or attack effect plays.
        if (!showHitEffect && !monsterHurt && !monsterAttacking && !heroHurt) {
            dialogBox.paint(g);
        }
    }

    /**
     * Returns the id field of the first actor with that exact name, or -1 when none has it.
     */
    public int indexOfActor(String name)
    {
        int result = -1;
        for (int i = 0; i < actors.size(); i++) {
            if (name.compareTo(((MapActor) actors.elementAt(i)).name) == 0) {
                result = ((MapActor) actors.elementAt(i)).index;
                break;
            }
        }
        return result;
    }

    /**
     * Turns the hero first, so canMoveActor tests the new direction. A step-on event under the
     * center of the hero's box starts before the move is tried.
     */
    public void moveHero(int dir)
    {
        hero.face(dir);
        int tile = tileIndex(hero.x + hero.boxX + hero.boxW / 2, hero.y + hero.boxY + hero.boxH / 2);
        // The event script fires on each move attempt while the hero stands on that cell.
        if (eventScripts[tile] != null) {
            loadScriptFile("/" + eventScripts[tile]);
            setMode(3);
        }
        // canMoveActor also sets blockedByTile, which tryMoveHero reads.
        if (canMoveActor(hero)) {
            moveHeroBy(dir);
        } else {
            tryMoveHero(dir);
        }
    }

    public void tryMoveHero(int direction)
    {
        // This slide happens only when a tile blocks the hero (blockedByTile true). It moves the
        // hero sideways around a corner when the cell ahead is open.
        if (!blockedByTile) {
            return;
        }
        // Box edges and center in map pixels, used to probe the cell just past the blocked side.
        int left = hero.x + hero.boxX;
        int top = hero.y + hero.boxY;
        int centerX = left + hero.boxW / 2;
        int centerY = top + hero.boxH / 2;
        int right = left + hero.boxW;
        int bottom = top + hero.boxH;

        //被图块挡住时向旁边滑开
        switch (direction) {
            // If the cell ahead of the box center is open, the hero steps sideways by direction 2
            // or 4. The choice depends on hero.x against the start of the center's column.
            case 1:
                if (isWalkable(tileIndex(centerX, top - hero.speed))) {
                    int tStartX = centerX / tileWidth * tileWidth;
                    if (hero.x - tStartX < 0) {
                        moveHeroBy(2);
                    } else {
                        moveHeroBy(4);
                    }
                }
                break;
            case 2:
                if (isWalkable(tileIndex(right + hero.speed, centerY))) {
                    // For sideways moves the row start is taken one tile above the center's row,
                    // and the slide picks direction 3 or 1 from hero.y.
                    int tStartY = (centerY / tileHeight - 1) * tileHeight;
                    if (hero.y - tStartY < 0) {
                        moveHeroBy(3);
                    } else {
                        moveHeroBy(1);
                    }
                }
                break;
            case 3:
                if (isWalkable(tileIndex(centerX, bottom + hero.speed * 2))) {
                    int tStartX = centerX / tileWidth * tileWidth;
                    if (hero.x - tStartX < 0) {
                        moveHeroBy(2);
                    } else {
                        moveHeroBy(4);
                    }
                }
                break;
            case 4:
                if (isWalkable(tileIndex(left - hero.speed, centerY))) {
                    int tStartY = (centerY / tileHeight - 1) * tileHeight;
                    if (hero.y - tStartY < 0) {
                        moveHeroBy(3);
                    } else {
                        moveHeroBy(1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports whether actor a can take one speed-sized step in its facing direction. Facing 1 adds
     * to y, 3 subtracts from y, 2 subtracts from x and 4 adds to x. The check has side effects: it
     * sets targetTile, blockedByTile and selectedActorId, and can start an actor's script.
     */
    public boolean canMoveActor(MapActor a)
    {
        // Reset on every call so callers read only this check's result.
        targetTile = -1;
        blockedByTile = false;
        int tile = 0;
        int x = a.x + a.boxX;
        int y = a.y + a.boxY;
        int tileX = a.x;
        int tileY = a.y;

        switch (a.facing) {
            case 1:
                y += a.speed;
                tileY += a.speed;
                break;
            case 2:
                x -= a.speed;
                tileX -= a.speed;
                break;
            case 3:
                y -= a.speed;
                tileY -= a.speed;
                break;
            case 4:
                x += a.speed;
                tileX += a.speed;
                break;
            default:
                break;
        }
        // Map bounds are checked with the actor's full frame, but the tile probes below use its
        // collision box.
        if (tileX < 0) {
           return false;
        } else if (tileY < 0) {
           return false;
        } else if (tileX + a.width >= mapCols * tileWidth) {
           return false;
        } else if (tileY + a.height >= mapRows * tileHeight) {
           return false;
        }

        // Nine probes cover the box's corners, edge midpoints and center at the new position. The
        // first blocking cell ends the check with blockedByTile set.
        tile = tileIndex(x + a.boxW / 2, y);
        targetTile = tile;
        if (!isWalkable(tile)) {
            blockedByTile = true;
            return false;
        }
        tile = tileIndex(x + a.boxW / 2, y + a.boxH);
        targetTile = tile;
        if (!isWalkable(tile)) {
            blockedByTile = true;
            return false;
        }

        tile = tileIndex(x, y + a.boxH / 2);
        targetTile = tile;
        if (!isWalkable(tile)) {
            blockedByTile = true;
            return false;
        }

        tile = tileIndex(x + a.boxW, y + a.boxH / 2);
        targetTile = tile;
        if (!isWalkable(tile)) {
            blockedByTile = true;
            return false;
        }

        tile = tileIndex(x, y);
        targetTile = tile;
        if (!isWalkable(tile)) {
            blockedByTile = true;
            return false;
        }

        tile = tileIndex(x + a.boxW, y);
        targetTile = tile;
        if (!isWalkable(tile)) {
            blockedByTile = true;
            return false;
        }

        tile = tileIndex(x + a.boxW, y + a.boxH);
        targetTile = tile;
        if (!isWalkable(tile)) {
            blockedByTile = true;
            return false;
        }

        tile = tileIndex(x, y + a.boxH);
        targetTile = tile;
        if (!isWalkable(tile)) {
            blockedByTile = true;
            return false;
        }

        tile = tileIndex(x + a.boxW / 2, y + a.boxH / 2);
        targetTile = tile;
        if (!isWalkable(tile)) {
            blockedByTile = true;
            return false;
        }

        boolean walkable = true;

        // Five box points are tested against every other actor.
        for (int i = 0; i < actors.size(); i++) {
            if (!((MapActor) actors.elementAt(i)).equals(a)) {
                if (((MapActor) actors.elementAt(i)).containsPoint(x, y)) {
                    walkable = false;
                } else if (((MapActor) actors.elementAt(i)).containsPoint(x + a.boxW, y)) {
                    walkable = false;
                } else if (((MapActor) actors.elementAt(i)).containsPoint(x, y + a.boxH)) {
                    walkable = false;
                } else if (((MapActor) actors.elementAt(i)).containsPoint(x + a.boxW, y + a.boxH)) {
                    walkable = false;
                } else if (((MapActor) actors.elementAt(i)).containsPoint(x + a.boxW / 2, y + a.boxH / 2)) {
                    walkable = false;
                }

                if (!walkable) {
                    // An interactive, living actor that walks into the hero starts its own script.
                    if (!a.equals(hero) && i == 0 && a.interactive && a.hp > 0) {
                        selectedActorId = a.index;
                        resetDialogPosition();
                        loadScriptFile(a.script);
                        setMode(3);
                    }
                    // The hero bumping into an actor selects it, and an interactive one turns and
                    // runs its script.
                    if (a.equals(hero)) {
                        selectedActorId = ((MapActor) actors.elementAt(i)).index;
                        if (getActor(selectedActorId) != null && getActor(selectedActorId).interactive) {
                            resetDialogPosition();
                            getActor(selectedActorId).face(hero.facing);
                            loadScriptFile(getActor(selectedActorId).script);
                            setMode(3);
                        }
                    }
                    return false;
                }
            }
        }
        return walkable;
    }

    /**
     * Puts the battle panel back at zero height with the menu below the screen, ready for
     * ANI_PANEL_OPEN.
     */
    public void resetDialogPosition()
    {
        this.panelHeight = 0;
        dialogBox.y = iApp.screenHeight;
    }

    /**
     * With chance about 1 in n, rolls a new direction. nextInt() % 4 + 1 spans -2..4, and only
     * results 1..4 turn the actor.
     */
    public void randomWander(MapActor actor,int n)
    {
        int n2 = 0;
        if (iApp.random.nextInt() % n == 0) {
            n2 = iApp.random.nextInt() % 4 + 1;
        }
        switch (n2) {
            case 1:
                actor.setDirection(1);
                break;
            case 2:
                actor.setDirection(2);
                break;
            case 3:
                actor.setDirection(3);
                break;
            case 4:
                actor.setDirection(4);
                break;
            default:
                break;
        }
    }

    /**
     * Moves an actor that is both moving and animated one speed-sized step, and cycles its frame:
     * with rows 4 the frames go 0, 1, 2, 3, 0.
     */
    public void advanceActor(MapActor npc)
    {
        if (!npc.moving || !npc.animated) return;
        switch(npc.facing) {
            case 1:
                npc.y += npc.speed;
                break;
            case 2:
                npc.x -= npc.speed;
                break;
            case 3:
                npc.y -= npc.speed;
                break;
            case 4:
                npc.x += npc.speed;
                break;
            default:
                break;
        }
        if (++npc.frameIndex >= npc.rows) {
            npc.frameIndex = 0;
        }
    }

    /**
     * A cell is blocked when either of its two layer bytes is negative.
     */
    public boolean isWalkable(int n)
    {
        boolean result;
        try {
            for (int i = 0; i < 2; i++) {
                if (Resources.packLoader.packData[this.mapDataOffset + (n * 2) + i] < 0) {
                    result = false;
                    return result;
                }
            }
            result = true;
        } catch (Exception ex) {
            // An index outside the pack data counts as walkable.
            result = true;
        }
        return result;
    }

    /**
     * Row-major cell index. With 16-pixel tiles and 30 columns, point (40, 20) is cell 1 * 30 + 2
     * = 32.
     */
    public int tileIndex(int x, int y)
    {
        return y / tileHeight * mapCols + x / tileWidth;
    }

    /**
     * Overlap of the actor's frame with the view, both measured in map pixels.
     */
    public boolean isOnScreen(MapActor actor)
    {
        return actor.x + actor.width > Math.abs(mapOffsetX) && actor.y + actor.height > Math.abs(mapOffsetY) && actor.x < Math.abs(mapOffsetX) + iApp.screenWidth && actor.y < Math.abs(mapOffsetY) + iApp.screenHeight;
    }

    /**
     * For directions 2 and 3, the map may scroll only when the hero's center is not before the
     * screen middle; for 4 and 1, only when it is not past it. Any other direction returns true.
     */
    public boolean canMoveDirection(int direction)
    {
        int centerX = hero.offsetX + hero.width / 2;
        int centerY = hero.offsetY + hero.height / 2;
        int middleX = iApp.screenWidth / 2;
        int middleY = iApp.screenHeight / 2;
        if (direction == 2) {
            if (centerX < middleX) {
                return false;
            }
            return true;
        } else if (direction == 4) {
            if (centerX > middleX) {
                return false;
            }
            return true;
        } else if (direction == 3) {
            if (centerY < middleY) {
                return false;
            }
            return true;
        } else {
            if (direction == 1) {
                if (centerY > middleY) {
                    return false;
                } else {
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Looks the actor up by id. When no actor has that id, elementAt(-1) throws and null is
     * returned.
     */
    public MapActor getActor(int n)
    {
        try {
            int n2 = indexOfActorPosition(n);
            return (MapActor) actors.elementAt(n2);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Position of the actor with id n in actors, or -1 when there is none.
     */
    public int indexOfActorPosition(int n)
    {
        int i = 0;
        while (i < actors.size()) {
            if (((MapActor) actors.elementAt(i)).index == n) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Scrolls the map by amount if its edge allows it. Directions 1 and 4 raise the offset while
     * it is below 0. Directions 2 and 3 lower it while it stays above screen size minus map size.
     * A 320-pixel map on a 128-pixel screen stops at -192.
     */
    public boolean tryScroll(int direction,int amount)
    {
        switch (direction) {
            case 1:
                if (mapOffsetY < 0) {
                    mapOffsetY += amount;
                    return true;
                }
                return false;
            case 2:
                if (mapOffsetX - amount > iApp.screenWidth - mapCols * tileWidth - amount) {
                    mapOffsetX -= amount;
                    return true;
                }
                return false;
            case 3:
                if (mapOffsetY - amount > iApp.screenHeight - mapRows * tileHeight - amount) {
                    mapOffsetY -= amount;
                    return true;
                }
                return false;
            case 4:
                if (mapOffsetX < 0) {
                    mapOffsetX += amount;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Scrolls the map and steps the hero's map position when the hero is centered and the map can
     * scroll. Otherwise the hero moves inside the screen bounds.
     */
    private void moveHeroBy(int direction)
    {
        if (canMoveDirection(direction)) {
            if (tryScroll(direction, hero.speed)) {
                hero.step(direction);
            } else {
                hero.moveWithin(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
            }
        } else {
            hero.moveWithin(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
        }
    }

    /**
     * Walks synchronously, calling moveHeroBy(2) once per speed-sized step until the target x and
     * then moveHeroBy(3) for y. hero.x 32 to column 4 with speed 4 takes 8 calls. Nothing moves if
     * the hero is already past the target.
     */
    public void walkTo(int newX, int newY)
    {
        for (int i = hero.x; i < newX * tileWidth; i += hero.speed) {
            moveHeroBy(2);
        }
        for (int i = hero.y; i < newY * tileHeight; i += hero.speed) {
            moveHeroBy(3);
        }
    }

    /**
     * Shows wrapped text as a paged dialog and holds the script until the player closes it.
     */
    public void showTextDialog(String speaker, String text, int position)
    {
        scrollIndex = 0;
        dialogTitle = speaker;
        dialogColor = position;
        // Wrapped 10 pixels narrower than the screen to leave side margins.
        dialogLines = TextUtil.wrapText(text, iApp.screenWidth - 10);
        state = STATE_PLAY;
        setMode(4);
    }

    /**
     * Builds a new centered message box, 17 pixels per line, and holds the script until the box
     * closes. Two lines on a 128-pixel screen start at y 47.
     */
    public void showMessage(String text, int duration)
    {
        messageDuration = duration;
        messageLines = TextUtil.wrapText(text, iApp.screenWidth - 35);
        messageBox = new MenuBox(messageLines, 10, (iApp.screenHeight - messageLines.length * 17) / 2, messageLines.length, 1);
        messageBox.cellWidth = iApp.screenWidth - 26;
        messageBox.active = false;
        messageBox.indent = -5;
        state = STATE_MESSAGE;
        setMode(4);
    }

    /**
     * Drops map images and events, returns to the title state, clears the cache and calls the
     * canvas cleanup.
     */
    public void unloadResources()
    {
        tileImages = null;
        eventScripts = null;
        // exit() runs inside update(), whose switch comes next: out of STATE_GAME, that tick no
        // longer moves the hero on the map that is gone.
        state = STATE_TITLE;
        Resources.clearCache();
        System.gc();
        iApp.gameCanvas.cleanup();
    }

    /**
     * Adds n gold, and shows a message for 0.8 s when b is true.
     */
    public void addGold(int n, boolean b)
    {
        hero.gold += n;
        if (b) {
            showMessage("得到：" + String.valueOf(n) + "金币", 800);
        }
    }

    /**
     * Adds an actor loaded from name at a grid cell, facing the given direction. Stepping ends set
     * to 3 whatever mode held before.
     */
    public void addActor(String name, int direction, int gridX, int gridY)
    {
        setMode(4);
        // The new actor's id is the current list length, or the next one that no actor uses.
        int id = actors.size();
        while (indexOfActorPosition(id) != -1) {
            id++;
        }
        MapActor actor = new MapActor(name, id);
        actor.setDirection(direction);
        actor.x = gridX * tileWidth;
        actor.y = gridY * tileHeight;
        actors.addElement(actor);
        setMode(3);
    }

    /**
     * Scrolls the map by (dx, dy) pixels over several ticks, with input paused and the script held
     * until ANI_SCROLL ends.
     */
    public void startMove(int dx, int dy, int step)
    {
        moveDx = dx;
        moveDy = dy;
        moveStep = step;
        state = STATE_CHANGE_MAP;
        startAnim(ANI_SCROLL);
        setMode(4);
    }

    /**
     * Writes straight into the loaded pack bytes that tileAt and isWalkable read, so both drawing
     * and collision see the change. A negative value makes the cell blocking.
     */
    public void setTile(int layer, int gridX, int gridY, int tile)
    {
        int index = gridY * mapCols + gridX;
        Resources.packLoader.packData[mapDataOffset + (index * 2) + layer] = (byte) tile;
    }

    /**
     * Opens the battle panel against the actor in selectedActorId, which a collision must have set
     * already.
     */
    public void startFight(String name)
    {
        npcName = name;
        dialogBox.reset();
        state = STATE_HOVER_DIALOG;
        startAnim(ANI_PANEL_OPEN);
    }

    /**
     * Clears the selection and removes the actor whose id is n.
     */
    public void removeActor(int n)
    {
        selectedActorId = -1;
        actors.removeElementAt(indexOfActorPosition(n));
    }

    /**
     * Only argument 1 opens the shop, and every other value is ignored.
     */
    public void openBuy(int i)
    {
        if (i == 1) {
            shopMenu.reset();
            state = STATE_SHOP;
        }
    }

    /**
     * Parses the stored code string at that inventory position.
     */
    public int inventoryCode(int index)
    {
        return TextUtil.parseIntSafe((String) inventory.elementAt(index));
    }

    public int itemPrice(int code)
    {
        return Resources.itemPrices[code];
    }

    /**
     * Adds item code to the inventory. Outside the shop it is free. In STATE_BUY it costs its
     * price and is refused when gold would go below zero. Nothing is added once 30 items are held.
     */
    public void addItem(int code, boolean b)
    {
        int price = itemPrice(code);
        if (inventory.size() >= 30) {
            queueScript("ShowMessage(物品箱已满！,800)");
        } else if (state != STATE_BUY) {
            inventory.addElement(String.valueOf(code));
        } else if (hero.gold - price < 0 && state == STATE_BUY) {
            queueScript("ShowMessage(金币不足！,800)");
        } else {
            inventory.addElement(String.valueOf(code));
            hero.gold -= price;
        }
        if (b) {
            showMessage("得到：" + Resources.itemNames[code], 800);
        }
        // Resumes the script, so any queued message runs on the next ticks.
        setMode(3);
    }

    /**
     * Switches to the title screen with a new title and restarts its loading dots.
     */
    public void setTitleText(String text)
    {
        title = text;
        loadingTicks = 0;
        loadingDots = "";
        state = STATE_TITLE;
    }

    public void returnToMap()
    {
        state = STATE_GAME;
    }

    /**
     * Runs Variable.spt to the end before returning, so variables exist before any other script or
     * a saved game uses them. Then the SelectDialog variable is added if it is missing.
     */
    public void loadScripts()
    {
        variables = new Vector();
        scriptLines = new Vector();
        loadScriptFile("/Variable.spt");
        scriptMode = 3;
        // loadScriptFile sets mode 3, and the loop steps until the file runs out and sets mode 5.
        while (scriptMode != 5) {
            stepScript();
        }
        runCommand("Add(SelectDialog,0)");
    }

    /**
     * Appends after the current script's lines. They run once stepping reaches them.
     */
    public final void queueScript(String line)
    {
        scriptLines.addElement(line);
    }

    public int scriptCount()
    {
        return scriptLines.size();
    }

    /**
     * Replaces the current script with the lines of fileName and starts them from the first line.
     * A null or blank name changes nothing and returns false.
     */
    public final boolean loadScriptFile(String fileName)
    {
        if (fileName == null) {
            return false;
        }
        if (fileName.trim().length() <= 0) {
            return false;
        }
        scriptName = fileName;
        int index = Resources.packLoader.findIndex(fileName);
        StringBuffer sb = new StringBuffer();
        byte[] bytes = Resources.packLoader.packData;
        int dataOffset = Resources.packLoader.imageOffsets[index];
        int dataLength = Resources.packLoader.imageLengths[index];
        // A newline is added after the trimmed text so the last line is also split off.
        String text = sb.append(TextUtil.decodeUtf8(bytes, dataOffset, dataLength).trim()).append('\n').toString();
        int startLocation = 0;
        int i = 0;
        scriptLine = 0;
        // Any unfinished lines of the previous script are dropped.
        scriptLines.removeAllElements();
        while (i < text.length()) {
            if (text.charAt(i) == '\n') {
                String lineText = text.substring(startLocation, i).trim();
                startLocation = i;
                // Blank lines and lines starting with // are skipped. Trimming also removes the
                // newline that each substring starts with.
                if (lineText.trim().length() > 0 && lineText.trim().substring(0, 2).compareTo("//") != 0) {
                    queueScript(lineText);
                }
            }
            i++;
        }
        scriptMode = 3;
        return true;
    }

    /**
     * Position of name in commandNames, ignoring case, or -1 for an unknown name.
     */
    public final int indexOfCommand(String name)
    {
        int result = -1;
        for (int i = 0; i < commandNames.length; i++) {
            if (commandNames[i].toUpperCase().compareTo(name.toUpperCase()) == 0) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Runs one script line by the position of its name in commandNames. Positions with no case,
     * and unknown names such as label lines, do nothing. Every branch returns true.
     */
    public final boolean runCommand(String line)
    {
        switch (indexOfCommand(commandName(line))) {
            case 0:
                walkTo(intArg(line, 1), intArg(line, 2));
                return true;
            case 1:
                showTextDialog(commandArg(line, 1), commandArg(line, 2), intArg(line, 3));
                return true;
            case 2:
                unloadResources();
                return true;
            case 3:
                loadMap(commandArg(line, 1), commandArg(line, 2));
                return true;
            // A missing or non-positive duration falls back to 1000 ms.
            case 4: {
                String text = commandArg(line, 1);
                int duration = intArg(line, 2);
                if (duration <= 0) {
                    duration = 1000;
                }
                showMessage(text, duration);
                return true;
            }
            case 5:
                addGold(intArg(line, 1), true);
                return true;
            case 6: {
                String file = commandArg(line, 1);
                scriptMode = 5;
                loadScriptFile(file);
                // stepScript increments scriptLine after this call, so -1 makes the called file
                // start at its first line.
                scriptLine = -1;
                return true;
            }
            // Declares a variable only if the name is new. An existing variable keeps its value.
            case 7: {
                String name = commandArg(line, 1);
                int value = intArg(line, 2);
                if (indexOfVariable(name) == -1) {
                    ScriptVariable sv = new ScriptVariable();
                    sv.name = name;
                    sv.value = value;
                    variables.addElement(sv);
                }
                return true;
            }
            // Sets a variable only if it was declared before. Unknown names are ignored.
            case 8: {
                String name = commandArg(line, 1);
                int value = intArg(line, 2);
                if (indexOfVariable(name) != -1) {
                    ((ScriptVariable) variables.elementAt(indexOfVariable(name))).value = value;
                }
                return true;
            }
            // On a true condition, execution jumps to the label line. The stepper's increment then
            // moves past the label.
            case 9: {
                String condition = commandArg(line, 1);
                String label = commandArg(line, 2);
                if (evalCondition(condition)) {
                    jumpToLabel(label);
                }
                return true;
            }
            case 10:
                jumpToLabel(commandArg(line, 1));
                return true;
            // Moving scriptLine to the end makes the next step finish the script.
            case 11:
                scriptMode = 5;
                scriptLine = scriptLines.size();
                return true;
            case 12: {
                String file = "/" + commandArg(line, 1) + ".r";
                int direction = parseMoveDir(commandArg(line, 2).toLowerCase());
                int gridX = intArg(line, 3);
                int gridY = intArg(line, 4);
                int rangeX = intArg(line, 5);
                int rangeY = intArg(line, 6);
                // nextInt() % range lies in -(range-1)..range-1, so gridX 5 with range 3 places
                // the actor in columns 3..7.
                if (rangeX > 0 && rangeY > 0) {
                    addActor(file, direction, gridX + iApp.random.nextInt() % rangeX, gridY + iApp.random.nextInt() % rangeY);
                    return true;
                }
                addActor(file, direction, gridX, gridY);
                return true;
            }
            // Arguments are dx, dy and the per-tick step, all in pixels.
            case 13:
                startMove(intArg(line, 1), intArg(line, 2), intArg(line, 3));
                return true;
            case 14: {
                String dir = commandArg(line, 1).toLowerCase();
                hero.setDirection(parseMoveDir(dir));
                return true;
            }
            case 15:
                setTile(intArg(line, 1), intArg(line, 2), intArg(line, 3), intArg(line, 4));
                return true;
            case 16:
                removeActor(intArg(line, 1));
                return true;
            // Sets the facing of actor id idx. getActor must find it.
            case 17: {
                int idx = intArg(line, 1);
                String dir = commandArg(line, 2).toLowerCase();
                getActor(idx).facing = parseMoveDir(dir);
                return true;
            }
            // Sets whether actor idx wanders. The value is true only for the text true, in any
            // case.
            case 20: {
                int idx = intArg(line, 1);
                boolean moving = boolArg(line, 2);
                getActor(idx).moving = moving;
                return true;
            }
            case 23:
                startFight(commandArg(line, 1));
                return true;
            case 24:
                killCurrentActor();
                return true;
            case 33:
                openBuy(intArg(line, 1));
                return true;
            case 34:
                setTitleText(commandArg(line, 1));
                return true;
            case 35:
                returnToMap();
                return true;
            case 36:
                upgradeWeapon(intArg(line, 1));
                return true;
            // Sets the script actor idx runs when it dies, and the script it runs when met, in the
            // next case.
            case 37: {
                int idx = intArg(line, 1);
                String script = commandArg(line, 2);
                getActor(idx).deathScript = script;
                return true;
            }
            case 38: {
                int idx = intArg(line, 1);
                String script = commandArg(line, 2);
                getActor(idx).script = script;
                return true;
            }
            default:
                return true;
        }
    }

    /**
     * Maps l, r, d and u to directions 2, 4, 1 and 3. Any other text gives 1.
     */
    public int parseMoveDir(String var)
    {
        int direction = 1;
        if (var.compareTo("l") == 0) {
            direction = 2;
        } else if (var.compareTo("r") == 0) {
            direction = 4;
        } else if (var.compareTo("d") == 0) {
            direction = 1;
        } else if (var.compareTo("u") == 0) {
            direction = 3;
        }
        return direction;
    }

    /**
     * Compares a variable with a number using a single-character operator. Missing variables read
     * as 0. gold>50 compares gold with 50, and x!3 tests inequality.
     */
    public final boolean evalCondition(String expression)
    {
        String[] operators = {"<", "=", ">", "!"};
        int operatorIndex = 0;
        int splitIndex = 0;
        // The first of < = > ! found in the expression decides the operator, in that order.
        for (int i = 0; i < operators.length; i++) {
            splitIndex = expression.indexOf(operators[i]);
            if (splitIndex >= 0) {
                operatorIndex = i;
                break;
            }
        }
        // An expression with no operator is false.
        if (splitIndex < 0) {
            return false;
        }
        int leftValue = getVariableValue(expression.substring(0, splitIndex));
        int rightValue = TextUtil.parseIntSafe(expression.substring(splitIndex + 1, expression.length()));
        switch (operatorIndex) {
            case 0:
                return leftValue < rightValue;
            case 1:
                return leftValue == rightValue;
            case 2:
                return leftValue > rightValue;
            case 3:
                return leftValue != rightValue;
            default:
                return true;
        }
    }

    /**
     * Finds the line reading label followed by a colon, ignoring case. If none matches, scriptLine
     * is left unchanged and the script simply goes on.
     */
    public final void jumpToLabel(String label)
    {
        for (int i = 0; i < scriptLines.size(); i++) {
            String lineLower = ((String) scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (lineLower.compareTo(label + ":") == 0) {
                scriptLine = i;
                break;
            }
        }
    }

    public final int indexOfVariable(String name)
    {
        int result = -1;
        for (int i = 0; i < variables.size(); i++) {
            if (((ScriptVariable) variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Value of the named variable, ignoring case, or 0 when it is not declared.
     */
    public final int getVariableValue(String name)
    {
        int result = 0;
        for (int i = 0; i < variables.size(); i++) {
            ScriptVariable var = (ScriptVariable) variables.elementAt(i);
            if (var.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                result = var.value;
                break;
            }
        }
        return result;
    }

    /**
     * Text before the first parenthesis, trimmed.
     */
    public final String commandName(String s)
    {
        return TextUtil.splitPart(s, 1, "(").trim();
    }

    /**
     * Returns argument index, counting from 1, from name(a,b,c). The final character is dropped as
     * the closing parenthesis, and a comma is appended so the last argument splits like the
     * others. say(Ann,Hi,1) gives Hi for index 2. Commas inside text split it. Returns null when
     * the substring fails.
     */
    public final String commandArg(String line,int index)
    {
        String name = TextUtil.splitPart(line, 1, "(");
        try {
            String args = line.substring(name.length() + 1, line.length() - 1);
            args = args + ",";
            return TextUtil.splitPart(args, index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean boolArg(String line, int index)
    {
        if (commandArg(line, index) != null) {
            try {
                return commandArg(line, index).toLowerCase().compareTo("true") == 0;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when the argument is missing.
     */
    public final int intArg(String line, int index)
    {
        if (commandArg(line, index) != null) {
            try {
                return TextUtil.parseIntSafe(commandArg(line, index));
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    //脚本状态 3：逐行执行，5：执行完毕
    // Synchronized: loadGame replays a map script on the key thread while the tick thread steps.
    public final synchronized void stepScript()
    {
        if (scriptMode == 3) {
            if (scriptLine < scriptLines.size()) {
                // The line runs before scriptLine advances, so commands that set scriptLine must
                // allow for the increment.
                runCommand((String) scriptLines.elementAt(scriptLine));
                scriptLine ++;
            } else {
                scriptMode = 5;
            }
        }
    }

    /**
     * Mode 4 holds stepping without finishing the script, and setMode(3) continues from the same
     * line.
     */
    public void setMode(int mode)
    {
        scriptMode = mode;
    }
}
