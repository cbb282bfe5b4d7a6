/*
 * Static store shared by the whole game: the pack loader that pack image loads go through, fixed
 * label and item tables, and a cache of sprite frame arrays keyed by resource path. Tables that
 * describe the same things line up by index: the shop tables itemEntries, itemNames, itemPrices
 * and itemHints each hold five entries in one order, and weaponNames, defenseBonus and attackBonus
 * hold four, with entry 0 blank and zero.
 */
import javax.microedition.lcdui.Image;

import mmae.util.PackLoader;
import mmae.util.TextUtil;

public class Resources {

    /**
     * Set by the GameDisplay constructor; loadFrames, loadImage and MenuBox all read it, so none
     * of them may run before that.
     */
    public static PackLoader packLoader;

    /* Value passed to the resource pack loader */
    public static int packLength = 41590;

    public static int tileCount = 30;

    /* Main menu item texts */
    static final String[] mainMenuItems = {
            "\u65B0\u7684\u5386\u7A0B",//新的历程
            "\u65E7\u7684\u56DE\u5FC6",//旧的回忆
            "\u6E38\u620F\u5E2E\u52A9",//游戏帮助
            "\u5173\u4E8E\u6E38\u620F",//关于游戏
            "\u9000\u51FA\u6E38\u620F"//退出游戏
    };

    //----角色面板设置
    static final String[] mainLabels = {
            "\u72B6\u6001",//状态
            "\u7269\u54C1",//物品
            "\u7CFB\u7EDF"//系统
    };
    static final String[] statusLabels = {
            "\u7B49    \u7EA7\uff1a",//等    级：
            "\u751F\u547D\u503C\uff1a",//生命值：
            "\u91D1    \u94B1\uff1a",//金    钱：
            "\u7ECF\u9A8C\u503C\uff1a",// 经验值：
            "\u7075    \u5F39\uff1a",// 灵    弹：
            "\u653B\u51FB\u529B\uff1a",// 攻击力：
            "\u9632\u5FA1\u529B\uff1a"// 防御力：
    };
    static final String[] systemLabels = {
            "\u4FDD\u5B58\u6E38\u620F",// 保存游戏
            "\u7EE7\u7EED\u4E0A\u6B21",// 继续上次
            "\u8FD4\u56DE\u4E3B\u83DC\u5355"// 返回主菜单
    };

    //----战斗相关
    static final String[] dialogLabels = {"\u7075\u51FB", "\u9632\u5FA1", "\u7269\u54C1", "\u64A4\u9000"};

    // 商店物品标签
    static final String[] itemEntries = {
            "\u5976\u916A - 20\u5143", // 奶酪 - 20元
            "\u6C49\u5821 - 30\u5143", // 汉堡 - 30元
            "\u706B\u817F - 50\u5143", // 火腿 - 50元
            "\u6025\u6551\u7BB1 - 200\u5143", // 急救箱 - 200元
            "\u98DE\u673A\u7968 - 300\u5143" // 飞机票 - 300元
    };


    // 商店物品名称
    static final String[] itemNames = {"\u5976\u916A", "\u6C49\u5821", "\u706B\u817F", "\u6025\u6551\u7BB1", "\u98DE\u673A\u7968"};


    // 商店物品价格
    static int[] itemPrices = {20, 30, 50, 200, 300};

    // 回血选项文本
    static final String[] itemHints = {
            "\u886530\u70B9\u751F\u547D\u503C", // 补30点生命值
            "\u886560\u70B9\u751F\u547D\u503C", // 补60点生命值
            "\u8865100\u70B9\u751F\u547D\u503C", // 补100点生命值
            "\u8865\u6EE1\u751F\u547D\u503C", // 补满生命值
            "\u56DE\u5BB6\u4E86" // 回家了
    };


    // 是/否选项
    static final String[] confirmLabels = {"\u662F", "\u5426"}; // "是", "否"


    // 灵弹类型名称
    static final String[] weaponNames = {" ", "\u7075\u5149\u5F39", "\u70C8\u7130\u5F39", "\u5723\u5149\u5F39"}; // " ", "灵光弹", "烈焰弹", "圣光弹"


    // 灵弹防御力
    static final int[] defenseBonus = {0, 60, 100, 400};

    // 灵弹攻击力
    static final int[] attackBonus = {0, 50, 100, 350};

    // 商人交易选项
    static final String[] tradeOptions = {"\u8D2D\u4E70\u7269\u54C1", "\u5356\u51FA\u7269\u54C1"}; // "购买物品", "卖出物品"

    /* Frame cache arrays for loadFrames() */
    static int cachedCount = 0;
    /**
     * Up to 10 paths can be cached. The first cachedCount entries are filled, and cachedImages[i]
     * holds the frames for cachedKeys[i]. The inner arrays of 12 are replaced by whatever
     * splitFrames returns.
     */
    static String[] cachedKeys = new String[10];
    static Image[][] cachedImages = new Image[10][12];

    /**
     * The old arrays are dropped and a collection requested before new ones are made, so the
     * cached frames can be freed first; every path loads again after this.
     */
    public static void clearCache() {
        cachedKeys = null;
        cachedImages = null;
        System.gc();
        cachedKeys = new String[10];
        cachedImages = new Image[10][12];
        cachedCount = 0;
    }

    public static Image[] loadFrames(String resPath, int offset, int endIdx, int w, int h) {
        int idx = -1;
        // Linear search by exact path. A hit returns the stored array whatever offset, endIdx, w
        // and h are passed, so a path always gives the frames of its first load, shared by all
        // callers.
        for (int i = 0; i < cachedCount; i++) {
            if (resPath.compareTo(cachedKeys[i]) == 0) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            // A miss loads the whole image from the pack, splits it, and fills the next free slot.
            cachedKeys[cachedCount] = resPath;
            Image rawImg = packLoader.loadImage(resPath);
            cachedImages[cachedCount] = TextUtil.splitFrames(rawImg, offset, endIdx, w, h);
            cachedCount++;
            return cachedImages[cachedCount - 1];
        }
        return cachedImages[idx];
    }

    public static Image loadImage(String name) {
        return packLoader.loadImage(name);
    }

    /**
     * Reads from the application's own resources rather than from the pack. Any exception gives
     * null, so callers must allow for a missing image.
     */
    public static Image createImageSafe(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

}
