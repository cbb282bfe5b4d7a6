/*
 * Runs the game's top screens from one static value, screenState: 0 splash, 1 main menu, 2 game, 3
 * help text, 4 about text. tick, keyPressed, keyReleased and paint each switch on that same value,
 * so changing it in one place redirects all four. The constructor sets up the resource pack and
 * two settings numbers, then shows the splash. A tick counter moves from the splash to the menu.
 * Menu choices either build a GameEngine and pass it ticks, keys and painting, or open a scrolling
 * MenuBox. Going from splash to menu and from menu to game releases the old screen's images before
 * the next ones load.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mmae.ui.TickCanvas;
import mmae.util.PackLoader;
import mmae.util.RecordStoreHelper;
import mmae.util.TextUtil;

public class GameDisplay extends TickCanvas {

    /**
     * Read by tick, keyPressed, keyReleased and paint alike; any value outside 0 to 4, such as the
     * -1 set in startGame, makes all of them do nothing.
     */
    static int screenState = 0;

    /**
     * Both are bold system fonts; paint sets smallFont at the start of every frame, and
     * MenuBox.paint uses it as well.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // 开场计时
    static int splashTimer = 0;
    /**
     * Chosen on the menu just before startGame: false for a new game, and for the load choice true
     * only if the role store holds at least one record. It is passed straight to the GameEngine
     * constructor.
     */
    boolean hasSavedRole;

    // ==================================================================
    //                      首页界面相关
    // ==================================================================

    // 图像
    // 首页
    Image menuBackground,
            arrowDown,
            arrowUp,
            splashBackground,//开场画面
            logoImage;

    /**
     * The up and down keys wrap menuIndex, so it stays within 0 to mainMenuItems.length - 1;
     * animTick is advanced by paint, not by tick.
     */
    int menuIndex,//主菜单选项索引
            animTick;//背景动画计数器

    String separator = " ";

    // ==================================================================
    //                      帮助页 相关
    // ==================================================================
    // 帮助页字符
    MenuBox helpPanel;

    // ==================================================================
    //                      关于页 相关
    // ==================================================================
    // 关于页字符
    MenuBox aboutPanel;

    // ==================================================================
    //                      游戏 相关
    // ==================================================================
    static GameEngine gameEngine;
    /**
     * Filled from records 1 and 2 of the settings store in the constructor, or both set to 1 when
     * that store is empty.
     */
    static int savedPrimary;
    static int savedSecondary;

    /**
     * The pack loader is built first because every later resource load goes through
     * Resources.packLoader.
     */
    public GameDisplay() {
        setTickInterval(100);
        // 加载资源包
        Resources.packLoader = new PackLoader("/data.pak", Resources.packLength);

        start(60);

        RecordStoreHelper store = new RecordStoreHelper();
        store.open("Devil Reguiem1.0Setting");
        // An empty settings store gets two records of "1", so records 1 and 2 exist to be read on
        // the next start.
        if (store.getRecordCount() > 0) {
            savedPrimary = TextUtil.parseIntSafe(store.readString(1));
            savedSecondary = TextUtil.parseIntSafe(store.readString(2));
        } else {
            savedSecondary = 1;
            savedPrimary = 1;
            store.addString("1");
            store.addString("1");
        }
        store.close();

        // This also sets screenState to 0, so the first ticks show the splash.
        loadSplashImages();
    }

    public void setTickInterval(int interval) {
    }

    public void tick() {//驱动类TickCanvas 中线程入口
        switch (screenState) {
            case 0:   // 开场动画
                // Because of the post-increment, the test passes on the tick where splashTimer was
                // already 66. loadMenuImages then switches to state 1, so this branch loads the
                // menu only once. paint uses the same counter: the splash image shows while it is
                // below 50, the logo from 50 to 65.
                if (splashTimer++ >= 66) {
                    loadMenuImages();
                }
                this.repaint();
                break;
            case 1: //主菜单 选项
                this.repaint();
                // serviceRepaints waits for the pending paint, so the menu is drawn, and animTick
                // advanced, once per tick.
                serviceRepaints();
                break;
            case 2: //战斗场景
                // In the game state this class only calls the engine's update and requests no
                // repaint itself.
                gameEngine.update();
                break;
            case 3:
                // update moves the panel's auto-scroll on before the repaint shows it.
                helpPanel.update();
                this.repaint();
                break;
            case 4:
                aboutPanel.update();
                this.repaint();
                break;
            default:
                break;
        }
    }

    /**
     * Keys do nothing during the splash and in any state outside 0 to 4.
     */
    public void keyPressed(int keyCode) {
        switch (screenState) {
            case 0:
                break;
            case 1:
                switch (keyCode) {
                    // 53 is the MIDP code for the 5 key; it and -6 act on the selected menu item.
                    case -6:
                    case 53:
                        switch (menuIndex) {
                            case 0://新的历程
                                hasSavedRole = false;
                                startGame();
                                break;
                            case 1://旧的回忆：读取存档
                                RecordStoreHelper store = new RecordStoreHelper();
                                // Only the record count is read here, and the store is closed
                                // again before startGame runs.
                                store.open("Devil Reguiem1.0Role");
                                if (store.getRecordCount() <= 0) {
                                    hasSavedRole = false;
                                } else {
                                    hasSavedRole = true;
                                }
                                store.close();
                                startGame();
                                break;
                            case 2://游戏帮助

                                String str = "        - 异域镇魂曲 -\n\n       现代故事背景与灵异玄幻的巧妙结合，偶然的事件把可怜的主人公送上了异国他乡的冒险旅途，为了拯救自己的命运，勇敢的心将要面对前所未有的恐怖和邪恶。冒险者展开了宿命的征途……滚滚黄沙，茫茫大海，迷宫纵横的金字塔，不胜恐怖的神殿……进入游戏，与您一道见证命运的挑战。\n\n        - 按键说明 -\n \n移动：\n    方向键 或 2,4,6,8\n\n确定：\n    左功能键 或 5\n\n取消及游戏菜单：\n    右功能键\n";

                                // Lines are wrapped 20 pixels narrower than the screen. The panel
                                // is read-only (active false), frameless, one column of 7 visible
                                // rows at x -2, y 5, as wide as the screen, and starts scrolling
                                // on its own.
                                String[] strLarge = TextUtil.wrapText(str, iApp.screenWidth - 20);
                                helpPanel = new MenuBox(strLarge, -2, 5, 7, 1);
                                helpPanel.active = false;
                                helpPanel.showFrame = false;
                                helpPanel.cellWidth = iApp.screenWidth;
                                helpPanel.autoScroll = true;
                                screenState = 3;
                                break;
                            case 3://游戏关于
                                String strAbout = "        - 异域镇魂曲 -\n \n版本号：1.0.0\n\n版权所有:EXAMPLE\n游戏发行：示例出版商\n\n客服电话：0000-00000000或00000000\n";
                                String[] strAboutList = TextUtil.wrapText(strAbout, iApp.screenWidth - 20);
                                // Built the same way as the help panel, as a new panel on every
                                // visit.
                                aboutPanel = new MenuBox(strAboutList, -2, 5, 7, 1);
                                aboutPanel.active = false;
                                aboutPanel.showFrame = false;
                                aboutPanel.cellWidth = iApp.screenWidth;
                                aboutPanel.autoScroll = true;
                                screenState = 4;
                                break;
                            case 4://退出游戏
                                iApp.exitGame();
                                break;
                        }
                        // Forces an immediate paint so the new state shows without waiting for the
                        // next tick.
                        repaint();
                        serviceRepaints();
                        break;
                    case -2:
                    case 56:
                        // Down (8 or -2) wraps around: with five items, index 4 goes back to 0; up
                        // (2 or -1) does the reverse. No repaint is asked for, because the menu
                        // state repaints on every tick.
                        if (menuIndex < Resources.mainMenuItems.length - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = Resources.mainMenuItems.length - 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                gameEngine.handleKeyPress(keyCode);
                break;
            case 3:
                // The panel gets the key first, which also stops its auto-scroll. Then -7, -6 or 5
                // return to the menu, and the panel is rebuilt on the next visit.
                helpPanel.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -6 || keyCode == 53) {
                    screenState = 1;
                }
                repaint();
                break;
            case 4:
                aboutPanel.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -6 || keyCode == 53) {
                    screenState = 1;
                }
                repaint();
                break;
            default:
                break;
        }
    }

    /**
     * Only the game state uses key releases.
     */
    public void keyReleased(int keyCode) {
        switch (screenState) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                gameEngine.handleKeyRelease(keyCode);
                break;
            default:
                break;
        }
    }

    public void paint(Graphics g) {

        g.setFont(smallFont);

        switch (screenState) {
            case 0:  // 开场画面

                // If splashBackground failed to load, the logo shows from the first tick. At 66
                // neither branch draws anything until tick moves on to the menu.
                if (splashBackground != null && splashTimer < 50) {
                    TextUtil.drawImageTopLeft(g, splashBackground, 0, 0);
                } else if (splashTimer < 66) {
                    g.setColor(0, 0, 0);
                    // The black fill covers a fixed 128 by 128 pixel area.
                    g.fillRect(0, 0, 128, 128);
                    TextUtil.drawImageTopLeft(g, logoImage, 15, 46);
                }

                break;
            case 1:
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(247, 148, 29);
                g.drawRect(37, 83, 55, 17);
                // Only the selected item is drawn, centred on the screen width: with screenWidth
                // 128 and a 48-pixel label, x = (128 - 48) / 2 + 1 = 41, inside the frame drawn at
                // 37, 83.
                int menuTextW = TextUtil.widthSmall(Resources.mainMenuItems[menuIndex]);
                g.drawString(Resources.mainMenuItems[menuIndex], (iApp.screenWidth - menuTextW) / 2 + 1, 85, Graphics.TOP | Graphics.LEFT);


                // animTick takes the values 1, 2, 3, 0 and repeats, so both arrows bob up to 3
                // pixels toward the box and back: the up arrow's y runs 74 to 77 and the down
                // arrow's 103 to 100.
                if (animTick++ >= 3) {
                    animTick = 0;
                }
                // Either arrow is skipped if it did not load.
                if (arrowUp != null) {
                    g.drawImage(arrowUp, (iApp.screenWidth - 9) / 2 + 1, 74 + animTick, Graphics.TOP | Graphics.LEFT);
                }

                if (arrowDown != null) {
                    g.drawImage(arrowDown, (iApp.screenWidth - 9) / 2 + 1, 103 - animTick, Graphics.TOP | Graphics.LEFT);
                }

                break;
            case 2:
                gameEngine.paint(g);
                break;
            case 3:
                // The help and about pages clear the whole screen to black before the panel draws
                // its lines.
                g.setColor(0x0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                helpPanel.paint(g);
                break;
            case 4:
                g.setColor(0x0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                aboutPanel.paint(g);
                break;
            default:
                break;
        }
    }

    public void loadSplashImages() {
        logoImage = Resources.createImageSafe("/m.i");
        splashBackground = Resources.createImageSafe("/d.i");
        screenState = 0;
    }

    /**
     * The splash images are released and a collection requested before the menu images load, so
     * both sets are not held at once. The selection is reset to the first item and state 1 is
     * entered.
     */
    public void loadMenuImages() {
        logoImage = null;
        splashBackground = null;
        System.gc();

        menuBackground = Resources.createImageSafe("/s.i");
        arrowDown = Resources.loadImage("/ad.i");
        arrowUp = Resources.loadImage("/au.i");
        menuIndex = 0;
        screenState = 1;
    }

    /**
     * Ends the running game and brings back the main menu.
     */
    public void cleanup() {
        // Reloads the menu images that startGame released and sets screenState to 1, so ticks,
        // keys and paints stop going to gameEngine.
        loadMenuImages();
    }

    public void startGame() {
        menuBackground = null;
        arrowDown = null;
        arrowUp = null;
        System.gc();
        // -1 matches no case in tick, paint or the key handlers, so nothing reaches gameEngine
        // while it is being built. Menu images are dropped first to free memory.
        screenState = -1;

        // hasSavedRole must already be set; it is the only value this class passes to the engine.
        gameEngine = new GameEngine(hasSavedRole);

        // Only after construction has finished do ticks, keys and paints go to the engine.
        screenState = 2;
    }
}
