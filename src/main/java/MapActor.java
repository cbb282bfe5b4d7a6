/*
 * Holds one actor for the map or a battle. Its stats, sprite size, hit box, script and animation
 * frames are read in the constructor from an INI-style record in the resource pack, found by name.
 * moveWithin checks a movement offset against bounds and then calls step, which shifts the drawing
 * position and advances the walk frame. Frames are grouped by facing, with rows frames for each
 * direction. paintOnMap picks the block for the current facing, while paintWithOffset draws fixed
 * battle positions chosen by side.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mmae.util.IniReader;
import mmae.util.TextUtil;

//边界检测的Sprite
public class MapActor {

    String name;//组合名称
    int level,//等级
            exp,//经验值
            gold,//携带金钱
            hp,//hp
            maxHp,//MAX HP
            mp,//MP
            maxMp,//MAX MP
            attack,//攻击力
            defense;//防御力
    int index;

    boolean moving;

    boolean animated;
    int side;//战斗中的一方：1 为主角

    int width,//精灵图像宽
            height,//精灵图像高
            columns, //总列数
            rows,//每个方向的帧数
            speed,//每移动一次移动的像素数
            facing;//朝向
    public boolean interactive;//碰到主角时运行脚本
    public boolean talkable;//可以撤退回地图
    String imagePath,//精灵图像名称
            script,//脚本
            deathScript;//死亡脚本

    /**
     * offsetX and offsetY count movement for the bound checks in moveWithin, while x and y are the
     * drawing position; both change by speed on each accepted step. frameIndex is the walk frame
     * within the current direction's block.
     */
    int offsetY, offsetX,
            x, y,
            frameIndex;

    /**
     * Comes from Resources.loadFrames, so actors with the same image path share one array.
     */
    Image[] frames;//动作矩阵
    int boxX,//边界区域X坐标系
            boxY,//边界区域Y坐标系
            boxW,//边界区域宽
            boxH;//边界区域高


    /* Constructor - Load sprite from resources */
    public MapActor(String name, int index) {
        // The pack index found for name selects the byte range that IniReader parses; every value
        // below comes from section X, with the default shown used when a key is absent.
        int id = Resources.packLoader.findIndex(name);
        IniReader ini = new IniReader(Resources.packLoader.packData, Resources.packLoader.imageOffsets[id], Resources.packLoader.imageLengths[id]);

        this.index = index;
        this.name = ini.getString("X", "NM", "NAME");


        level = ini.getInt("X", "LV", 1);
        exp = ini.getInt("X", "E", 10);
        gold = ini.getInt("X", "MO", 10);
        hp = ini.getInt("X", "HP", 10);
        maxHp = ini.getInt("X", "XP", 10);
        mp = ini.getInt("X", "MP", 10);
        maxMp = ini.getInt("X", "XM", 10);
        attack = ini.getInt("X", "AK", 10);
        defense = ini.getInt("X", "DF", 10);


        width = ini.getInt("X", "WI", 24);
        height = ini.getInt("X", "HE", 24);
        columns = ini.getInt("X", "XR", 1);
        rows = ini.getInt("X", "RF", 1);
        speed = ini.getInt("X", "SZ", 4);
        interactive = ini.getBoolean("X", "IA", false);
        talkable = ini.getBoolean("X", "TP", true);


        // A comma is appended so the fourth value is followed by a separator like the others. With
        // FR set to 2,4,20,18 the box sits at 2, 4 and is 20 by 18.
        String hitBoxStr = ini.getString("X", "FR", "0,0,0,0") + ",";
        imagePath = ini.getString("X", "IM", ""); //图像
        script = ini.getString("X", "SF", "");//脚本
        boxX = TextUtil.parseIntSafe(TextUtil.splitPart(hitBoxStr, 1, ","));
        boxY = TextUtil.parseIntSafe(TextUtil.splitPart(hitBoxStr, 2, ","));
        boxW = TextUtil.parseIntSafe(TextUtil.splitPart(hitBoxStr, 3, ","));
        boxH = TextUtil.parseIntSafe(TextUtil.splitPart(hitBoxStr, 4, ","));

        // Resources caches frames by image path, so a later actor with the same image gets these
        // frames even if its width or height differ.
        frames = Resources.loadFrames(imagePath, 0, columns * rows, width, height);

        reset();
    }

    /**
     * Called at the end of the constructor and again whenever the actor must go back to 0, 0 with
     * offsets cleared, facing up and both flags set.
     */
    public void reset() {
        offsetY = 0;
        offsetX = 0;
        y = 0;
        x = 0;
        facing = 1;
        animated = true;
        moving = true;
    }


    /**
     * Always draws the block for direction 2 when side is 1, otherwise the block for direction 3.
     * With rows=3 and frameIndex=2 these are frames 5 and 11. Only the second index is clamped, so
     * frames must hold more than rows+frameIndex images.
     */
    public void paintWithOffset(Graphics g, int x, int y) {
        int dirBase = 1 * rows;
        int frameIdx = dirBase + frameIndex;
        int dirBase2 = 3 * rows;
        int frameIdx2 = dirBase2 + frameIndex;
        if (frameIdx2 >= frames.length) {
            frameIdx2 = frames.length - 1;
        }
        if (side == 1) {
            TextUtil.drawImageTopLeft(g, frames[frameIdx], 90 + x, 50 + y);
        } else {
            TextUtil.drawImageTopLeft(g, frames[frameIdx2], 20 + x, 50 + y);
        }
    }


    public void paint(Graphics g) {
        paintWithOffset(g, 0, 0);
    }


    public void paintOnMap(Graphics g, int offsetX, int offsetY) {
        // The hit box is filled as an ellipse in the current colour before the sprite is drawn, so
        // the sprite covers any overlap.
        g.fillArc(offsetX + x + boxX, offsetY + y + boxY, boxW, boxH, 0, 360);
        // Facing picks a block of rows frames: facing 3, rows 3 and frameIndex 1 give index 7. An
        // index past the end falls back to the last frame.
        int dirBase = (facing - 1) * rows;
        int frameIdx = dirBase + frameIndex;
        if (frameIdx >= frames.length) {
            frameIdx = frames.length - 1;
        }
        int screenX = offsetX + x;
        int screenY = offsetY + y;
        TextUtil.drawImageTopLeft(g, frames[frameIdx], screenX, screenY);
    }

    // 方向: 1上 2右 3下 4左
    public void moveWithin(int direction, int minX, int minY, int maxX, int maxY) {
        // Bounds are checked before the step, so one step can pass them. With maxX=10, speed 4
        // and offsetX 8, offsetX becomes 12.
        switch (direction) {
            // Moving never changes facing; callers set it with setDirection.
            case 1:
                if (offsetY > minY) {
                    offsetY -= speed;
                    step(direction);
                }
                break;
            case 2:
                if (offsetX < maxX) {
                    offsetX += speed;
                    step(direction);
                }
                break;
            case 3:
                if (offsetY < maxY) {
                    offsetY += speed;
                    step(direction);
                }
                break;
            case 4:
                if (offsetX > minX) {
                    offsetX -= speed;
                    step(direction);
                }
                break;
            default:
                break;
        }
    }


    /**
     * frameIndex cycles from 0 to rows - 1 and stays 0 when rows is 1. The frame advances even for
     * a direction outside 1 to 4, which leaves the position unchanged.
     */
    public void step(int direction) {
        frameIndex++;
        if (frameIndex >= rows) {
            frameIndex = 0;
        }

        switch (direction) {
            case 1:
                y -= speed;
                break;
            case 2:
                x += speed;
                break;
            case 3:
                y += speed;
                break;
            case 4:
                x -= speed;
                break;
            default:
                break;
        }
    }

    /* Hit测试
     */
    public boolean containsPoint(int x, int y) {
        // Edges are inclusive: with x 10, boxX 2 and boxW 20, points from 12 to 32 pass, a span of
        // 21 pixels. A box of size 0 still matches its corner point.
        return x >= this.x + boxX && y >= this.y + boxY && x <= this.x + boxX + boxW && y <= this.y + boxY + boxH;
    }


    public void setDirection(int direction) {
        // Values outside 1 to 4 leave facing unchanged.
        switch (direction) {
            case 1:
                facing = 1;
                break;
            case 2:
                facing = 2;
                break;
            case 3:
                facing = 3;
                break;
            case 4:
                facing = 4;
                break;
            default:
                break;
        }
    }

    /* 朝向反转
     */
    public void face(int direction) {
        // Sets the opposite facing, so direction 2 (right) gives facing 4 (left); other values
        // change nothing.
        switch (direction) {
            case 1:
                facing = 3;
                break;
            case 2:
                facing = 4;
                break;
            case 3:
                facing = 1;
                break;
            case 4:
                facing = 2;
                break;
            default:
                break;
        }
    }
}
