/*
 * Lays out an array of strings in a grid of rows by cols cells, and lets a window of that size
 * scroll over all totalRows lines. With active true it is a selection list: keys move a cursor
 * over the visible cells, and the confirm keys pass the chosen item index to a GameListener. With
 * active false it is read-only text that scrolls row by row on key presses, or smoothly by itself
 * when autoScroll is set and update is called on each tick. paint reads the same cursor and scroll
 * fields that handleKey and update change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mmae.util.TextUtil;

//行列分布的游戏窗口框架
public class MenuBox {
    public String[] items;
    public int x,
            y,
            rows,//行数
            cols,//列数
            cellWidth,//单元格宽
            cellHeight;//行高
    /**
     * 光标
     */
    int cursor,//选项索引
            cursorRow,//光标所在行
            scrollRow,//行偏移量
            totalRows;//项目总行数
    /**
     * 列表模式
     */
    public boolean active,//选择模式
            showFrame,//显示窗口边框
            darkTitle;//标题栏用黑底，否则用蓝底
    /**
     * 标题
     */
    public String footer;
    private int blinkTick;//闪烁游标Counter
    public int indent;//缩进
    /**
     * 监听
     */
    GameListener listener;
    /**
     * cursor
     */
    static Image cursorIcon;
    /**
     * 自动滚屏
     */
    public boolean autoScroll;

    /**
     * 滚屏像素偏移
     */
    int scrollPixel;

    /**
     * 滚屏计时
     */
    int scrollTimer;


    /**
     * cursor starts at -1, so no cell is highlighted until reset sets it to 0. totalRows rounds
     * up: 10 items in 3 columns gives 3, then 3 * 3 < 10 raises it to 4. Each new box reloads the
     * static cursor icon that all boxes share.
     */
    public MenuBox(String[] s, int x, int y, int rows, int cols) {
        this.items = s;
        footer = null;
        active = true;
        showFrame = true;
        darkTitle = true;
        cursor = -1;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.cols = cols;
        this.cellWidth = 35;
        this.cellHeight = 16;

        cursorIcon = Resources.packLoader.loadImage("/h.i");

        totalRows = (items.length / cols);
        if (totalRows * cols < items.length) {
            totalRows += 1;
        }
    }


    public void reset() {
        cursorRow = 0;
        cursor = 0;
        scrollRow = 0;
    }


    /**
     * Nothing happens when no listener is set.
     */
    protected final void fireEvent(int type, int i) {
        if (listener != null) {
            listener.onMenuAction(this, type, i);
        }
    }


    public void setListener(GameListener listener) {
        this.listener = listener;
    }

    public void paint(Graphics g) {
        g.setFont(GameDisplay.smallFont);
        int h = 0;
        // A footer adds a 15-pixel title band at the top and pushes every item down by the same
        // amount.
        if (footer == null) {
            h = 0;
        } else {
            h = 15;
        }
        if (showFrame) {
            g.setColor(0, 0, 0);
            int tmpOff = 8;
            // The frame is 8 pixels wider than the cell grid and, in height, 8 pixels taller plus
            // the title band, or 6 when the box is empty.
            if (rows == 0 || cols == 0 || items == null) {
                tmpOff = 6;
            }
            g.fillRect(x, y, cellWidth * cols + 8, cellHeight * rows + tmpOff + h);
            g.setColor(0);
            g.drawRect(x, y, cellWidth * cols + 7, cellHeight * rows + tmpOff - 1 + h);
            g.setColor(255, 255, 255);
            g.drawRect(x + 1, y + 1, cellWidth * cols + 5, cellHeight * rows + tmpOff - 3 + h);
        }
        if (footer != null) {
            if (darkTitle) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(0, 0, 100);
            }
            g.fillRect(x + 3, y + 3, cellWidth * cols + 2, cellHeight - 1);
            g.setColor(255, 255, 255);
            g.drawString(footer, x + 6, y + 4, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                int itemX = x + j * cellWidth + 5;
                int itemY = y + i * cellHeight + 5;
                // Read-only boxes draw no cursor, so their text starts 3 pixels further left.
                if (!active) {
                    itemX -= 3;
                }

                // cursor counts visible cells, not items: the highlighted item is scrollRow * cols
                // + cursor, as in selectedIndex.
                if (cursor == i * cols + j && active) {
                    g.setColor(255, 255, 100);
                } else {
                    g.setColor(255, 255, 255);
                }


                // The item index adds the scrolled rows: scrollRow 2, cols 1 and screen row 3 show
                // item 5. Cells past the end stay blank, and scrollPixel lifts every line during
                // auto-scroll.
                if (scrollRow * cols + i * cols + j < items.length) {
                    g.drawString(items[scrollRow * cols + i * cols + j], itemX + 11 + indent, itemY + h - scrollPixel, Graphics.TOP | Graphics.LEFT);

                }
                if (cursor == i * cols + j && active) {
                    // blinkTick takes the values 1, 2, 3, 0 on each paint of the cursor cell,
                    // moving the icon 0 to 3 pixels to the right.
                    if (blinkTick++ > 2) {
                        blinkTick = 0;
                    }
                    TextUtil.drawImageTopLeft(g, cursorIcon, itemX - 3 + blinkTick + indent, itemY + h - scrollPixel);
                }
            }
        }
    }


    /**
     * Returns -1 when there are no items or the cursor is on a blank cell past the end; with
     * cursor -1 and no scrolling, the sum is also -1.
     */
    public int selectedIndex() {
        if (items == null) {
            return -1;
        }
        if (items.length > 0 && scrollRow * cols + cursor < items.length) {
            return scrollRow * cols + cursor;
        }
        return -1;
    }

    /* 键盘处理（软键码与数字键码）
     */
    public void handleKey(int keyCode) {
        // Any key cancels the smooth scroll and snaps the lines back to whole rows.
        scrollPixel = 0;
        autoScroll = false;
        if (active) {
            switch (keyCode) {
                case -6:
                case -5:
                case 53:
                    if (selectedIndex() >= 0 && selectedIndex() < items.length) {
                        fireEvent(0, selectedIndex());
                    }
                    break;
                case -4:
                case 54:
                    // Left and right (the 4 and 6 keys) move only over the visible cells and never
                    // scroll.
                    if (cursor < rows * cols - 1) {
                        cursor++;
                    }
                    break;

                case -3:
                case 52:
                    if (cursor >= 1) {
                        cursor--;
                    }
                    break;
                //光标下移
                case -2:
                case 56:
                    // Down moves inside the window until the last visible row, then scrolls while
                    // scrollRow < totalRows - cursorRow - 1. With rows 3 and totalRows 5,
                    // scrollRow stops at 2, showing rows 2 to 4. cursor moves by cols only while
                    // it is not on the last visible row.
                    if (cursorRow < rows - 1) {
                        cursorRow++;
                    } else if (scrollRow < totalRows - cursorRow - 1) {
                        scrollRow++;
                    }

                    if (cursor < cols * (rows - 1)) {
                        cursor += cols;
                    }
                    break;
                //光标上移
                case -1:
                case 50:
                    if (cursorRow >= 1) {
                        cursorRow--;
                    } else if (scrollRow >= 1) {
                        scrollRow--;
                    }

                    if (cursor >= cols) {
                        cursor -= cols;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case -2:
                case 56:
                    // Read-only scrolling stays within 0 to totalRows - rows; 12 lines in a 7-row
                    // box can scroll as far as 5.
                    if (scrollRow < totalRows - rows) {
                        scrollRow++;
                    }
                    break;
                case -1:
                case 50:
                    if (scrollRow > 0) {
                        scrollRow--;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void update() {
        // Waits until scrollTimer passes 10, which takes 11 calls, then slides 4 pixels per call.
        // With cellHeight 16, four calls move one whole row and restart the wait. Scrolling stops
        // once scrollRow reaches totalRows - rows.
        if (autoScroll) {
            if (scrollTimer++ > 10) {
                scrollPixel += 4;
                if (scrollPixel >= cellHeight) {
                    scrollPixel = 0;
                    scrollRow++;
                    scrollTimer = 0;
                }

                if (scrollRow >= totalRows - rows) {
                    autoScroll = false;
                }
            }
        }
    }

}
