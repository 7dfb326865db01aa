package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗UI
 * 包含战斗中所有UI
 */
public final class FightUI implements Renderer, InputListener {
    /**
     * Image array handed to every TileLayout.paint call in this class together with the zone being
     * drawn.
     */
    private Image[] images;

    /**
     * Kept after construction because some sprites are only known at paint time: unit names, skill
     * icons ("<name>icon"), the empty-slot icon and the tip box are all fetched by name on each
     * paint.
     */
    private AnimationLoader loader;

    /** 动画 */
    private Animation[] widgets;
    /**
     * Index 0–9 hold the digit glyphs, 10 the "?" glyph used when a value has more than
     * GameConfig.hpMaxDigits digits, and 11 the "/" between current and max HP.
     */
    private Animation[] digitSprites;

    /**
     * Only paintDigits style 0 draws with these.
     */
    private Animation[] damageSprites;  // 伤害数字精灵数组

    /**
     * Used by paintDigits for both style 1 and style 2; style 2 differs only in its spacing
     * constant.
     */
    private Animation[] critSprites;    // 暴击数字精灵数组
    /** 坐标XY */
    private int anchorX;   // 菜单滑入锚点X
    /**
     * paintSlidingBar draws the menu at this y and slides it horizontally so that its zone ends at
     * anchorX.
     */
    private int anchorY;   // 菜单滑入锚点Y

    // 单位卡片位置槽
    private int slot0X;
    /**
     * paintUnitCard picks one pair by seat number. Seats 0 and 4 get the player layout (skill
     * slots and AP bar), seats 1–3 get the enemy layout (monster frame plus enemy AP and HP bars).
     */
    private int slot0Y;
    private int slot1X;
    private int slot1Y;
    private int slot2X;
    private int slot2Y;
    private int slot3X;
    private int slot3Y;
    private int slot4X;

    private int slot4Y;
    private int barX;
    /**
     * paintHpBar paints its background, trail bar, fill, numbers and name all relative to this
     * point.
     */
    private int barY;   // 血条组件定位锚点
    private int iconX;
    /**
     * paintIconList starts the skill icon row here and steps right by GameConfig.skillIconSpacing
     * per icon.
     */
    private int iconY;   // 图标组件定位锚点
    /**
     * Written by paintBurstEffect and paintCenteredIcon just before they paint with this object as
     * renderer; drawRegion reads it during that paint.
     */
    private int shake;    // 抖动偏移（震屏效果）
    private int screenWidth, screenHeight;    // 屏幕宽度/高度
    /** 数据引用 */
    private DialogPanel background;     // 背景绘制
    private Inventory inventory;     // 物品栏引用
    private PlayerProfile profile;             // 主角数据引用
    private FightCanvas battle;           // 画布引用
    /**
     * Runs for 1000 ms by default; showTip restarts it and paintTip hides the tip once it reaches
     * zero, but only when paintTip is asked to auto-hide.
     */
    public Timer tipTimer;
    /**
     * scrollToStart sets this to screenWidth, off the right edge; each paintSlidingBar call then
     * halves the distance to targetScrollX until it snaps into place.
     */
    public int scrollX;  // 菜单当前X位置
    private int targetScrollX; // 滚动目标值
    /**
     * Row of the highlight inside the visible page, kept in 0..pageSize-1; the handlers move it
     * together with the selected index so that pageStart + rowInPage points at the selected row.
     */
    private int rowInPage;       // 当前可视行
    private int selIndex;        // 当前选中索引
    /**
     * Built by updatePending or updateItemDesc from page 1 of a TextLayout and scrolled by
     * paintScrollingText under the item and shop lists.
     */
    private String[] descLines;                                 // 描述行
    private TextLayout descText;                              // 描述行布局
    /**
     * Row text height; the highlight bar is lineHeight + 2 pixels tall and paintScrollingText
     * steps rows by lineHeight + lineGap (18 + 5 = 23 pixels).
     */
    private int lineHeight = 18;
    private int lineGap = 5;
    /**
     * Pixels by which a long description is shifted up. It is shared by all three windows, and the
     * description builders set it back to 0 so that a new text starts at its top.
     */
    private int scrollOffset;   // 当前滚动偏移
    /**
     * Together with scrollWait this forms a three-phase cycle in paintScrollingText: reset (arm
     * the 2000 ms start delay), scrolling (3 px per call once the delay has run out), and waiting
     * at the bottom (1500 ms, then back to offset 0 and reset).
     */
    private boolean scrollReset = true;      // 滚动重置标记
    private boolean scrollWait;       // 等待计时
    /**
     * Not kept in step with the data: paintPanelWindow, paintItemWindow and paintShopWindow each
     * overwrite this and pageSize on every paint, and the key handlers use whatever the last
     * painted window stored.
     */
    private int itemCount;
    private int pageSize;        // 项目总数/每页显示数
    private int pageStart;       // 当前页面起始索引

    /**
     * Applied once per paintScrollingText call, so the real speed depends on how often the list is
     * painted.
     */
    private static final int SCROLL_SPEED = 3;        // 滚动速度(px/帧)
    private static final int SCROLL_INIT_MS = 2000;    // 初始等待时间
    private static final int SCROLL_END_MS = 1500;    // 结尾等待时间

    /**
     * The same timer serves both pauses; paintScrollingText sets its duration to SCROLL_INIT_MS or
     * SCROLL_END_MS before each restart.
     */
    private Timer scrollTimer = new Timer(1500L);   // 滚动计时器
    /** 弹出提示 */
    private String tipText;  // 提示文本
    /**
     * paintTip draws nothing unless this is true and tipText is non-null; hideTip clears both.
     */
    private boolean tipVisible;   // 提示可见标记
    /** 消耗道具 */
    public String[][] consumables;
    /** 战斗中技能*/
    public Skill[] skills;
    /**
     * Set to 176 by 204 by each of openPanel, openSkillList and openItemMenu; the window paint
     * methods align the window with these values and clip text to them.
     */
    private int panelWidth, panelHeight;   // 面板宽度/高度

    /**
     * Number of menu tabs; prevTab and nextTab wrap tabIndex within 0..tabCount-1.
     */
    private int tabCount;             // 标签页总数
    /**
     * Also used as the frame number of the sliding menu animation, so each tab shows its own menu
     * frame.
     */
    public int tabIndex;             // 当前标签页索引
    /** 杂项 */
    public boolean tabDirty;
    /**
     * While true, paintSlidingBar draws nothing and handleKey treats digit keys as binding keys.
     */
    public boolean skillMode;            // 技能选择模式开关
    /**
     * Set when confirm is pressed on a bindable skill; the next digit key 1–6 then writes that
     * skill into an equip slot, and any digit key or the back key clears it.
     */
    public boolean bindingKey;                      // 按键绑定中标记
    public int skillIndex;              // 当前技能索引
    /**
     * Passed to paintTip as autoHide from paintShopWindow, so a tip shown while this is false
     * stays on screen until a key resolves it.
     */
    public boolean keyBound;                 // 按键是否已绑定
    /** 充值相关 */
    public String sendTarget, sendCode;
    /**
     * Third fee field, parsed as an int; paintSendDialog subtracts the sent count from it to show
     * how many messages remain.
     */
    public int sendCount;
    public String sendText;
    public TextLayout sendLayout;   // 充值文本布局（分页展示）
    /**
     * One-based page of sendLayout; beginSend starts it at 1 and confirm advances it while it is
     * below sendLayout.pageCount.
     */
    public int sendPage;      // 当前文本页
    /**
     * Fourth fee field, a script that leaveBattle passes to battle.parseScript.
     */
    public String nextScene;
    /**
     * Fifth fee field, a script that endSend runs unless skipSceneChange is set.
     */
    public String afterScene;
    public boolean sending;
    /**
     * Set when a purchase fails outside tutorial mode; leaveBattle then reopens the shop.
     */
    public boolean needRecharge;
    /**
     * One-shot flag: the back key in the send dialog sets it, and endSend consumes it so that
     * afterScene is skipped once.
     */
    public boolean skipSceneChange;

    /**
     * Needs GameConfig.configItems loaded and an AppDisplay instance, since it reads the screen
     * size from there; every animation named here is looked up immediately through anim.
     */
    public FightUI(AnimationLoader anim, Image[] img, PlayerProfile profile, FightCanvas battle) throws IOException {
        // 加载消耗品配置表
        int n = 0;
        // The first pass only counts the matching rows so that consumables can be allocated at its
        // exact size; the second pass fills it in the same order.
        for (int i = 0; i < GameConfig.configItems.length; i++) {
            if (GameConfig.configItems[i][1].equals("道具类")
                    || GameConfig.configItems[i][1].equals("暗器类")) {
                n++;
            }
        }
        consumables = new String[n][];
        int idx = 0;
        for (int i = 0; i < GameConfig.configItems.length; i++) {
            if (GameConfig.configItems[i][1].equals("道具类")  /*道具*/
                    || GameConfig.configItems[i][1].equals("暗器类")) {         /*暗器*/
                // Rows are shared with GameConfig.configItems, not copied. Column 0 is the
                // name, 4 the base price and 8 the description, as the shop code below uses them.
                consumables[idx] = GameConfig.configItems[i];
                idx++;
            }
        }
        // Matches the wrap in prevTab and nextTab and is the number of menu frames that
        // paintSlidingBar can select through tabIndex.
        tabCount = 5;

        this.loader = anim;
        images = img;
        screenWidth = AppDisplay.getInstance().width;
        screenHeight = AppDisplay.getInstance().height;
        // The sprite sheet object doubles as the dialog painter used by paintSendDialog.
        background = GameConfig.getSpriteSheet();
        inventory = profile.inventory;
        this.profile = profile;
        this.battle = battle;
        // 1000 ms is the default tip lifetime, which hideTip also sets back.
        tipTimer = new Timer(1000L);


        // The class addresses slots by number: 0 the sliding menu (one frame per tab), 1 the unit
        // box (frame 0 player, frame 1 enemy), 2 the monster frame, 3 and 13 the skill frame and
        // icon container, 5, 12 and 15 the AP and enemy HP bars, 6, 10 and 11 the HP bar
        // background, trail and fill, 7–9 the spirit gauge, 14 the HP number frame, 16 the burst
        // banner, 17 the target arrow and 18 the list window.
        this.widgets = new Animation[21];
        widgets[0] = anim.getAnimation("菜单");
        widgets[1] = anim.getAnimation("技力_气血");
        widgets[2] = anim.getAnimation("怪框");
        widgets[3] = anim.getAnimation("技力框");
        widgets[4] = anim.getAnimation("血条框");
        widgets[5] = anim.getAnimation("怪技力");
        widgets[6] = anim.getAnimation("血条框");
        widgets[7] = anim.getAnimation("战意");
        widgets[8] = anim.getAnimation("战意框");
        widgets[9] = anim.getAnimation("战意条");
        widgets[10] = anim.getAnimation("血条");
        widgets[11] = anim.getAnimation("血条");
        widgets[12] = anim.getAnimation("技力条");
        widgets[13] = anim.getAnimation("技能框");
        widgets[14] = anim.getAnimation("气血");
        widgets[15] = anim.getAnimation("怪血条");
        widgets[16] = anim.getAnimation("潜能爆发");
        widgets[17] = anim.getAnimation("目标选择");
        widgets[18] = anim.getAnimation("物品框");
        // The target arrow is the only widget started here; resetTarget later calls update on it.
        widgets[17].start();

        digitSprites = new Animation[12];//数值数字精灵
        damageSprites = new Animation[10];  // 普通伤害
        critSprites = new Animation[10];  // 暴击伤害

        // Sprite names are the category word followed by the digit, so digit i of each set sits at
        // index i.
        for (int i = 0; i < 10; i++) {
            digitSprites[i] = anim.getAnimation("数值" + i);
            damageSprites[i] = anim.getAnimation("伤害" + i);
            critSprites[i] = anim.getAnimation("暴击" + i);
        }
        // The two extra glyphs follow the digits so that drawNumber can be given the whole array
        // while index 10 and 11 stay reachable by number.
        digitSprites[10] = anim.getAnimation("数值?");
        digitSprites[11] = anim.getAnimation("数值/");
    }

    /**
     * Skips the slide animation; used after closing a window so the menu reappears already at its
     * resting position instead of sliding in again.
     */
    private void snapScroll() {
        scrollX = targetScrollX;
    }

    /**
     * 菜单回到屏幕右侧并重置帧
     */
    public final void scrollToStart() {
        if (GameCanvas.checkTamperA()) return;
        // Starting at screenWidth puts the menu just past the right edge, so the next
        // paintSlidingBar calls slide it in from the right.
        scrollX = screenWidth;   // 从右侧飞入
        widgets[0].setFrame(0); // 初始帧
    }

    /** 绘制滑入菜单
     * @param g Graphics
     */
    public final void paintSlidingBar(final Graphics g) {
        // The sliding menu is hidden while any of the shop, item or skill windows is open.
        if (panelOpen || itemMenuOpen || skillMode) return;
        Animation menu = widgets[0];
        // The frame is chosen before the zone is read, so targetScrollX follows the width of the
        // current tab's frame.
        menu.setFrame(tabIndex);
        TileLayout zone = menu.getFrame().getZone();
        // Places the zone so that it ends at anchorX: for anchorX 240 and a 100-pixel zone, the
        // target is x = 140.
        targetScrollX = anchorX - zone.width;
        int diff = Math.abs(scrollX - targetScrollX);
        // Moves half the remaining distance per call. From 240 toward 100: 240, 170, 135, 118,
        // 109, 105; at 105 the test below fails (105 is not above 100 + 5) and it snaps to 100.
        int step = diff / 2;   // 滑动速度
        // A menu that is already left of the target (or within 5 pixels of it) snaps straight to
        // the target without sliding.
        if (scrollX > targetScrollX + 5) {
            scrollX -= step;   // 未到位则继续移动
        } else {
            scrollX = targetScrollX;    // 到位停留
        }
        DebugLog.logTagged(29, "=====" + scrollX + "=" + targetScrollX + "  " + screenWidth);
        zone.paint(g, images, scrollX, anchorY, scrollX + zone.x, anchorY + zone.y, zone.width, zone.height, null, null);
    }

    /**
     * 绘制潜能爆发效果
     * @param v 抖动值
     */
    public final void paintBurstEffect(Graphics g, int v) {
        // shake is kept in a field because drawRegion reads it later while layer.paint calls back
        // into this object; it must be set before the paint call.
        shake = v;
        // The banner is centred on the screen and offset by the frame's origin, so the animation
        // data controls the exact placement.
        final int cx = screenWidth >> 1;
        final int cy = screenHeight >> 1;
        CollisionFrame frame = widgets[16].getFrame();
        TileLayout layer = frame.getZone();
        int ax = cx + frame.originX;
        int ay = cy + frame.originY;
        // Passing this as the renderer routes each image draw through drawRegion, which applies
        // shake; the other paints in this class pass null for it.
        layer.paint(g, images,
                ax, ay,
                ax + layer.x, ay + layer.y,
                layer.width, layer.height,
                null, this);
    }

    /**
     * 绘制目标选择器（箭头）
     */
    public final void paintTargetSelect(Graphics g, int tx, int ty) {
        // tx and ty are the arrow's anchor; the frame shown is whatever the arrow animation's
        // current frame is, advanced by resetTarget.
        Animation arrowAnim = widgets[17];
        CollisionFrame frm = arrowAnim.getFrame();
        TileLayout layer = frm.getZone();
        layer.paint(g, images,
                tx, ty,
                tx + layer.x, ty + layer.y,
                layer.width, layer.height,
                null, null);
    }

    //-----------------------------------------------------------------------------------------------

    /**
     * 绘制单位状态（名称+HP+EN+技能槽）
     */
    private void paintUnitCard(final Graphics g, String name, int hp, int maxHp, int ap, int maxAp, int seat) {
        // maxHp and maxAp must be non-zero, because the bar widths below divide by them and
        // integer division by zero throws ArithmeticException.
        DebugLog.logTagged(45, "hp=" + hp + " hp_max=" + maxHp + "  en=" + ap + "  en_max=" + maxAp);
        int baseX, baseY;
        // Seats outside 0–4 fall to default and return, so nothing at all is drawn for them.
        switch (seat) {
            case 0:
                baseX = slot0X;
                baseY = slot0Y;
                break;
            case 1:
                baseX = slot1X;
                baseY = slot1Y;
                break;
            case 2:
                baseX = slot2X;
                baseY = slot2Y;
                break;
            case 3:
                baseX = slot3X;
                baseY = slot3Y;
                break;
            case 4:
                baseX = slot4X;
                baseY = slot4Y;
                break;
            default:
                return;
        }
        int innerX, innerY;    // 技能槽/怪框内部起点
        TileLayout region;
        DebugLog.logTagged(45, "Debug=========" + 1);
        // 1. 方块背景
        if (seat != 0 && seat != 4) {
            widgets[1].setFrame(1);   // 怪物方
        } else {
            widgets[1].setFrame(0);   // 玩家方
        }
        TileLayout boxFrame = widgets[1].getFrame().getZone();
        boxFrame.paint(g, images,
                baseX, baseY,
                baseX + boxFrame.x, baseY + boxFrame.y,
                boxFrame.width, boxFrame.height,
                null, null);
        // 2. 名称精灵
        DebugLog.logTagged(45, "Debug=========" + 2 + "   name=" + name);
        // The unit name is used as an animation name, so every unit needs a sprite named exactly
        // like it.
        TileLayout nameFrame = loader.getAnimation(name).getFrame().getZone();
        nameFrame.paint(g, images,
                baseX, baseY,
                baseX + nameFrame.x, baseY + nameFrame.y,
                nameFrame.width, nameFrame.height,
                null, null);
        DebugLog.logTagged(45, "Debug=========" + 3);
        // 3. 技能框+技能槽
        if (seat == 0 || seat == 4) {
            TileLayout sfFrame = widgets[3].getFrame().getZone();
            sfFrame.paint(g, images,
                    baseX, baseY,
                    baseX + sfFrame.x, baseY + sfFrame.y,
                    sfFrame.width, sfFrame.height,
                    null, null);
            // 技能图标容器
            region = widgets[13].getFrame().getZone();
            region.paint(g, images,
                    baseX, baseY,
                    baseX + region.x, baseY + region.y,
                    region.width, region.height,
                    null, null);
            // 遍历装备技能槽
            String[] mono = StringUtil.split(widgets[13].getFrame().label, ",");
            innerX = baseX + Integer.parseInt(mono[0]);
            innerY = baseY + Integer.parseInt(mono[1]);
            int slotSpacing = Integer.parseInt(mono[2]) / 6;
            DebugLog.logTagged(26, ">>>>>>>>>>>" + innerX + " " + innerY + " " + slotSpacing);
            byte[] equipArray = profile.equipSlots;
            Skill[] skillDbArray = profile.skills;
            DebugLog.logTagged(44, "Debug=========" + 4);
            // One icon per equip slot, each labelled with its key number s + 1 drawn in the value
            // digits.
            for (int s = 0; s < equipArray.length; s++) {
                // A negative index marks an empty slot, which is drawn with the "无攻击icon"
                // placeholder; a non-negative one indexes profile.skills.
                byte idx = equipArray[s];
                if (idx >= 0) {
                    region = loader.getAnimation(String.valueOf(skillDbArray[idx].name) + "icon").getFrame().getZone();
                } else {
                    region = loader.getAnimation("无攻击icon").getFrame().getZone();
                }
                region.paint(g, images,
                        innerX, innerY,
                        innerX + region.x, innerY + region.y,
                        region.width, region.height,
                        null, null);
                // 槽位编号
                DialogPanel.drawNumber(g, images, s + 1, innerX, innerY, 6, 0, digitSprites, Graphics.TOP | Graphics.LEFT);
                innerX += slotSpacing;//每个图标的间距
            }
        } else {
            DebugLog.logTagged(45, "Debug=========" + 4);
            // The monster frame's label gives the inner offset. The zone is painted at the card
            // base and again at that offset, and the inner point also anchors the enemy AP bar
            // below.
            region = widgets[2].getFrame().getZone();
            String[] slot = StringUtil.split(widgets[2].getFrame().label, ",");
            innerX = baseX + Integer.parseInt(slot[0]);
            innerY = baseY + Integer.parseInt(slot[1]);
            region.paint(g, images,
                    baseX, baseY,
                    baseX + region.x, baseY + region.y,
                    region.width, region.height,
                    null, null);
            region.paint(g, images,
                    innerX, innerY,
                    innerX + region.x, innerY + region.y,
                    region.width, region.height,
                    null, null);
        }
        // 4. HP / EN 进度条
        DebugLog.logTagged(45, "Debug=========" + 5 + "-----");
        // Bars are cropped to value * width / max. For example, ap 30 of maxAp 60 on a 50-pixel
        // bar draws 25 pixels, and ap above maxAp draws wider than the zone.
        if (seat != 0 && seat != 4) {
            DebugLog.logTagged(45, "Debug=========" + 6 + "--====-");
            TileLayout apFrm = widgets[5].getFrame().getZone();
            apFrm.paint(g, images,
                    innerX, innerY,
                    innerX + apFrm.x, innerY + apFrm.y,
                    ap * apFrm.width / maxAp, apFrm.height,
                    null, null);
            // Only enemy cards draw an HP bar on the card itself; player cards show only the AP
            // bar here.
            TileLayout hpFrm = widgets[15].getFrame().getZone();
            hpFrm.paint(g, images,
                    baseX, baseY,
                    baseX + hpFrm.x, baseY + hpFrm.y,
                    hp * hpFrm.width / maxHp, hpFrm.height,
                    null, null);
        } else {
            DebugLog.logTagged(45, "Debug=========" + 6 + "--=---" + (ap * region.width / maxAp));
            TileLayout apFrm = widgets[12].getFrame().getZone();
            apFrm.paint(g, images,
                    baseX, baseY,
                    baseX + apFrm.x, baseY + apFrm.y,
                    ap * apFrm.width / maxAp, apFrm.height,
                    null, null);
        }
        // 5. HP数字
        DebugLog.logTagged(44, "Debug=========" + 7);
        // The unit box frame's label reads "x,y,advance,count": digits start at base + (x, y), and
        // each glyph or separator advances hpLen pixels; count is passed to drawNumber unchanged.
        String[] hpInfo = StringUtil.split(widgets[1].getFrame().label, ",");
        int hpLen = Integer.parseInt(hpInfo[2]);
        int hpCount = Integer.parseInt(hpInfo[3]);
        int hx = baseX + Integer.parseInt(hpInfo[0]);
        int hy = baseY + Integer.parseInt(hpInfo[1]);
        DebugLog.logTagged(44, "Debug=========" + 8);
        // A value wider than hpMaxDigits is shown as hpMaxDigits "?" glyphs, so the "/" and the max
        // HP after it still land at fixed positions.
        if (StringUtil.digitCount(hp) > GameConfig.hpMaxDigits) {
            region = digitSprites[10].getFrame().getZone();
            for (int s = 0; s < GameConfig.hpMaxDigits; s++) {
                region.paint(g, images,
                        hx, hy,
                        hx + region.x, hy + region.y,
                        region.width, region.height,
                        null, null);
                hx += hpLen;
            }
        } else {
            // drawNumber returns the x just past the last digit, so the "/" lands right after the
            // number whatever its length.
            hx = DialogPanel.drawNumber(g, images, hp, hx, hy, hpLen, hpCount, digitSprites, Graphics.TOP | Graphics.LEFT);
        }

        DebugLog.logTagged(44, "Debug=========" + 9);
        // Index 11 is the "/" glyph. It takes one hpLen slot, after which max HP is drawn with the
        // same overflow rule as the current HP.
        region = digitSprites[11].getFrame().getZone();
        region.paint(g, images,
                hx, hy,
                hx + region.x, hy + region.y,
                region.width, region.height,
                null, null);

        hx += hpLen;

        // maxHp最大血值

        if (StringUtil.digitCount(maxHp) > GameConfig.hpMaxDigits) {
            region = digitSprites[10].getFrame().getZone();
            for (int s = 0; s < GameConfig.hpMaxDigits; s++) {
                region.paint(g, images,
                        hx, hy,
                        hx + region.x, hy + region.y,
                        region.width, region.height,
                        null, null);
                hx += hpLen;
            }
        } else {
            DialogPanel.drawNumber(g, images, maxHp, hx, hy, hpLen, hpCount, digitSprites, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 绘制血条（可选显示数字和名称）
     */
    public final void paintHpBar(final Graphics g, String name, int hp, int trailHp, int maxHp, boolean showNumbers) {
        if (GameCanvas.checkTamperB()) return;
        TileLayout bgFrm = widgets[6].getFrame().getZone();
        // Layers are painted back to front: background, then the trail bar, then the current HP
        // fill over it.
        bgFrm.paint(g, images,
                barX, barY,
                barX + bgFrm.x, barY + bgFrm.y,
                bgFrm.width, bgFrm.height,
                null, null);

        // The trail bar is scaled by trailHp. When trailHp exceeds hp, the gap shows past the
        // fill: maxHp 200 on a 100-pixel bar with hp 80 and trailHp 120 gives a 40-pixel fill over
        // a 60-pixel trail, leaving 20 pixels of trail visible.
        TileLayout trailFrm = widgets[10].getFrame().getZone();
        trailFrm.paint(g, images,
                barX, barY,
                barX + trailFrm.x, barY + trailFrm.y,
                trailHp * trailFrm.width / maxHp, trailFrm.height,
                null, null);

        TileLayout hpFrm = widgets[11].getFrame().getZone();
        hpFrm.paint(g, images,
                barX, barY,
                barX + hpFrm.x, barY + hpFrm.y,
                hp * hpFrm.width / maxHp, hpFrm.height,
                null, null);

        // HP数字与名称
        if (showNumbers) {
            // The HP number frame's label has six fields: x, y, glyph advance and count for the
            // digits, then x and y for the name sprite relative to barX and barY.
            TileLayout hpNumFrm = widgets[14].getFrame().getZone();
            hpNumFrm.paint(g, images,
                    barX, barY,
                    barX + hpNumFrm.x, barY + hpNumFrm.y,
                    hpNumFrm.width, hpNumFrm.height,
                    null, null);
            String[] hpInfo = StringUtil.split(widgets[14].getFrame().label, ",");
            int hx = barX + Integer.parseInt(hpInfo[0]);
            int hy = barY + Integer.parseInt(hpInfo[1]);
            int hpLen = Integer.parseInt(hpInfo[2]);
            int hpCount = Integer.parseInt(hpInfo[3]);
            // Same rule as on the unit card: too many digits become hpMaxDigits "?" glyphs, so the
            // slash and the max value keep their places.
            if (StringUtil.digitCount(hp) > GameConfig.hpMaxDigits) {
                TileLayout digitFrm = digitSprites[10].getFrame().getZone();
                for (int s = 0; s < GameConfig.hpMaxDigits; s++) {
                    digitFrm.paint(g, images,
                            hx, hy,
                            hx + digitFrm.x, hy + digitFrm.y,
                            digitFrm.width, digitFrm.height,
                            null, null);
                    hx += hpLen;
                }
            } else {
                hx = DialogPanel.drawNumber(g, images, hp, hx, hy, hpLen, hpCount, digitSprites, Graphics.TOP | Graphics.LEFT);
            }

            TileLayout slashFrm = digitSprites[11].getFrame().getZone();
            slashFrm.paint(g, images,
                    hx, hy,
                    hx + slashFrm.x, hy + slashFrm.y,
                    slashFrm.width, slashFrm.height,
                    null, null);
            hx += hpLen;

            if (StringUtil.digitCount(maxHp) > GameConfig.hpMaxDigits) {
                TileLayout maxDigit = digitSprites[10].getFrame().getZone();
                for (int s = 0; s < GameConfig.hpMaxDigits; s++) {
                    maxDigit.paint(g, images,
                            hx, hy,
                            hx + maxDigit.x, hy + maxDigit.y,
                            maxDigit.width, maxDigit.height,
                            null, null);
                    hx += hpLen;
                }
            } else {
                DialogPanel.drawNumber(g, images, maxHp, hx, hy, hpLen, hpCount, digitSprites, Graphics.TOP | Graphics.LEFT);
            }

            // 名称
            int nx = barX + Integer.parseInt(hpInfo[4]);
            int ny = barY + Integer.parseInt(hpInfo[5]);
            DebugLog.logTagged(27, "HP name=" + name + " " + nx + " " + ny);
            Animation nameAnim = loader.getAnimation(name);
            TileLayout nameFrm = nameAnim.getFrame().getZone();
            nameFrm.paint(g, images,
                    nx, ny,
                    nx + nameFrm.x, ny + nameFrm.y,
                    nameFrm.width, nameFrm.height,
                    null, null);
        }
    }

    /**
     * 绘制单位状态，并在有战意时绘制战意条
     */
    public final void paintUnitWithAction
            (final Graphics g, String name, int hp, int maxHp, int ap, int
                    maxAp, int spirit,   // 战意
             int maxSpirit, int seat) {
        // The card is drawn for every call; the spirit gauge is added only when both spirit and
        // maxSpirit are positive.
        paintUnitCard(g, name, hp, maxHp, ap, maxAp, seat);
        if (maxSpirit > 0 && spirit > 0) {
            // This switch only filters out seats outside 0–4; every valid seat falls through to
            // the same gauge drawing.
            switch (seat) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    break;
                default:
                    return;
            }
            // The spirit gauge sits at a fixed spot, 90 pixels from the right edge and 5 from the
            // top, whatever the seat.
            int sx = screenWidth - 90;
            TileLayout spiritFrm = widgets[7].getFrame().getZone();
            spiritFrm.paint(g, images,
                    sx, 5,
                    sx + spiritFrm.x, 5 + spiritFrm.y,
                    spiritFrm.width, spiritFrm.height,
                    null, null);
            TileLayout spiritBox = widgets[8].getFrame().getZone();
            spiritBox.paint(g, images,
                    sx, 5,
                    sx + spiritBox.x, 5 + spiritBox.y,
                    spiritBox.width, spiritBox.height,
                    null, null);
            TileLayout spiritBar = widgets[9].getFrame().getZone();
            // The fill is cropped to spirit * width / maxSpirit, the same scaling as the other
            // bars.
            spiritBar.paint(g, images,
                    sx, 5,
                    sx + spiritBar.x, 5 + spiritBar.y,
                    spirit * spiritBar.width / maxSpirit, spiritBar.height,
                    null, null);
        }
    }

    /**
     * 血条宽度
     */
    public final int getHpBarWidth() {
        // Full width of the HP fill zone, the pixel width that paintHpBar scales hp against.
        return widgets[11].getFrame().getZone().width;
    }

    public final void paintDigits(final Graphics g, int x, int y, int value, int style) {
        DebugLog.logTagged(28, "-----------type-" + style + "----value=" + value);
        // Style 0 draws with the damage glyphs, style 1 with the critical glyphs, style 2 with the
        // critical glyphs at the recovery spacing, and any other style draws nothing. All are
        // centred on x.
        switch (style) {
            case 0:   // 普通伤害
                DialogPanel.drawNumber(g, images, value, x, y, GameConfig.damageValueSpacing, 0, damageSprites, Graphics.TOP | Graphics.HCENTER);
                return;
            case 1:   // 暴击伤害
                DialogPanel.drawNumber(g, images, value, x, y, GameConfig.criticalValueSpacing, 0, critSprites, Graphics.TOP | Graphics.HCENTER);
                return;
            case 2:
                DialogPanel.drawNumber(g, images, value, x, y, GameConfig.recoveryValueSpacing, 0, critSprites, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }

    }

    /**
     * 绘制技能图标列表
     */
    public final void paintIconList(final Graphics g, Vector skills) {
        // Elements of the vector must be Skill objects, since each is cast for its name; the icon
        // sprite is the skill name followed by "icon".
        int baseX = iconX;
        int baseY = iconY;

        for (int i = 0; i < skills.size(); i++) {

            DebugLog.logTagged(26, String.valueOf(i) + "  " + ((Skill) skills.elementAt(i)).name);
            TileLayout skillZone = loader.getAnimation(String.valueOf(((Skill) skills.elementAt(i)).name) + "icon").getFrame().getZone();

            skillZone.paint(g, images,
                    baseX, baseY,
                    baseX + skillZone.x, baseY + skillZone.y,
                    skillZone.width, skillZone.height,
                    null, null);
            baseX += GameConfig.skillIconSpacing;
        }
    }

    /**
     * 在屏幕中心绘制图标（带抖动）
     * imgName: 动画名称  withShake: 抖动值
     */
    public final void paintCenteredIcon(final Graphics g, String imgName, int withShake) {
        // Set before painting because drawRegion, reached through the 'this' renderer argument,
        // reads shake during the paint call.
        shake = withShake;
        // The zone is painted at the screen centre, and its own x and y offsets position it around
        // that point.
        TileLayout layer = loader.getAnimation(imgName).getFrame().getZone();
        int cx = screenWidth / 2;
        int cy = screenHeight / 2;
        layer.paint(g, images,
                cx, cy,
                cx + layer.x, cy + layer.y,
                layer.width, layer.height,
                null, this);
    }

    /**
     * 绘制滚动文本
     *
     * @param lines      文本行数组
     * @param x,y        绘制起点，y为行顶部
     * @param w,h        可视区域宽高
     * @param autoScroll 是否自动滚动
     */
    private void paintScrollingText(Graphics g, String[] lines, int x, int y, int w, int h, boolean autoScroll) {
        // Row pitch is lineHeight + lineGap. Three lines give 3 * 23 = 69 pixels, which exceeds a
        // 35-pixel window, so the text scrolls up to 69 - 35 = 34 pixels.
        final int textH = lineHeight + lineGap;
        final int totalH = lines.length * textH;

        // The clip starts one pixel up and to the left of the text area so that glyph edges at x
        // and y are not cut off.
        g.setClip(x - 1, y - 1, w + 1, h + 1);
        g.setColor(255, 255, 255);

        // 判断是否需要滚动显示
        if (totalH > h) {
            // Lines are drawn shifted up by scrollOffset; the clip hides what scrolls out of the
            // window.
            DialogPanel.drawPlainLines(g, 0, lines, 0, lines.length, x, y - scrollOffset, textH, GameConfig.defaultFont);

            if (autoScroll) {
                // 滚动重置流程
                if (scrollReset) {
                    scrollTimer.duration = SCROLL_INIT_MS;
                    scrollTimer.reset();
                    scrollTimer.start();
                    scrollReset = false;
                    scrollWait = false;
                }

                // 滚动进行中
                if (!scrollReset && !scrollWait && scrollTimer.remaining() == 0L) {
                    scrollOffset += SCROLL_SPEED;
                    // Clamped to totalH - h, so the last line rests on the bottom edge of the
                    // window during the end pause.
                    if (scrollOffset > totalH - h) {
                        // 到达底部
                        scrollOffset = totalH - h;
                        scrollReset = false;
                        scrollWait = true;
                        scrollTimer.duration = SCROLL_END_MS;
                        scrollTimer.reset();
                        scrollTimer.start();
                    }
                }

                // 底部等待结束，重置到顶部
                if (scrollTimer.remaining() == 0L && scrollWait) {
                    scrollReset = true;
                    scrollOffset = 0;
                }
            }
        } else {
            // 静态显示
            DialogPanel.drawPlainLines(g, 0, lines, 0, lines.length, x, y, textH, GameConfig.defaultFont);
        }
    }

    /**
     * 绘制物品栏窗口
     */
    public final void paintPanelWindow(final Graphics g, int anchorX, int anchorY, int align) {
        // Converts the anchor to the window's top-left corner: RIGHT subtracts the full width,
        // HCENTER half of it. For example, x 120 with HCENTER and width 176 gives 32; with no
        // horizontal flag x is used as is.
        int rx = anchorX - ((align & Graphics.RIGHT) != 0 ? panelWidth : ((align & Graphics.HCENTER) != 0 ? panelWidth >> 1 : 0));
        int ry = anchorY - ((align & Graphics.BOTTOM) != 0 ? panelHeight : ((align & Graphics.VCENTER) != 0 ? panelHeight >> 1 : 0));
        // Counts props (type 3) first and materials (type 2) after them, the same order getItem
        // uses to turn a row number into an item.
        itemCount = inventory.getItems(3).size() + inventory.getItems(2).size();
        pageSize = 5;
        g.setFont(GameConfig.defaultFont);
        paintItemList(g, rx, ry, panelWidth, panelHeight, pageStart, itemCount, pageSize);

        // The tip auto-hides here once its timer runs out.
        paintTip(g, true);
    }

    /**
     * 绘制弹出提示
     *
     * @param autoHide 是否自动消失
     */
    public final void paintTip(Graphics g, boolean autoHide) {
        if (!tipVisible || tipText == null) return;

        // The tip box is centred horizontally, 50 pixels above the screen's middle.
        int cy = screenHeight >> 1;
        cy -= 50;
        TileLayout boxZone = loader.getAnimation("提示框").getFrame().getZone();
        boxZone.paint(g, images,
                screenWidth / 2, cy - 10,
                screenWidth / 2 + boxZone.x, cy - 10 + boxZone.y,
                boxZone.width, boxZone.height,
                null, null);
        // The clip is reset to the whole screen because the list drawing leaves it narrowed to the
        // window or to the description strip.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(GameConfig.defaultFont);
        DialogPanel.drawTextLine(g, 0, tipText, screenWidth / 2, cy - 3, Graphics.TOP | Graphics.HCENTER);   // 居中

        // 计时结束自动隐藏
        if (tipTimer.remaining() == 0L && autoHide) hideTip();
    }

    /**
     * 绘制商店窗口
     */
    public final void paintItemWindow(final Graphics g, int anchorX, int anchorY, int align) {
        int rx = anchorX - ((align & Graphics.RIGHT) != 0 ? panelWidth : ((align & Graphics.HCENTER) != 0 ? panelWidth >> 1 : 0));
        int ry = anchorY - ((align & Graphics.BOTTOM) != 0 ? panelHeight : ((align & Graphics.VCENTER) != 0 ? panelHeight >> 1 : 0));

        // Lists the consumables collected in the constructor, six rows per page, so the row height
        // is 110 / 6 = 18 pixels.
        itemCount = consumables.length;
        pageSize = 6;
        g.setFont(GameConfig.defaultFont);
        paintShopList(g, rx, ry, panelWidth, panelHeight, pageStart, itemCount, pageSize);

        paintTip(g, true);
    }

    /**
     * 绘制招式窗口
     */
    public final void paintShopWindow(final Graphics g, int anchorX, int anchorY, int align) {
        int rx = anchorX - ((align & Graphics.RIGHT) != 0 ? panelWidth : ((align & Graphics.HCENTER) != 0 ? panelWidth >> 1 : 0));
        int ry = anchorY - ((align & Graphics.BOTTOM) != 0 ? panelHeight : ((align & Graphics.VCENTER) != 0 ? panelHeight >> 1 : 0));

        // Lists the skills from openSkillList, five per page.
        itemCount = skills.length;
        pageSize = 5;
        g.setFont(GameConfig.defaultFont);
        paintSkillWindow(g, rx, ry, panelWidth, panelHeight, pageStart, itemCount, pageSize);
        // Auto-hides the tip only when keyBound is true, so the "press a number key" prompt stays
        // until a key resolves it.
        paintTip(g, keyBound);
        DebugLog.logTagged(42, "zhaoshiIndex===" + skillIndex);
    }

    /**
     * 绘制招式列表
     */
    private void paintSkillWindow(final Graphics g, int x, int y, int w, int h, int start, int count, int onPage) {
        // Text starts inside the window's margins, and listY adds a twelfth of the window height;
        // listW and listH are what is left after those margins.
        final int listX = x + GameConfig.systemBoxMaxHorizontalMargin + 1;
        final int listY = y + GameConfig.systemBoxMaxVerticalMargin + 5 + (h / 12);
        final int listW = w - (listX - x) * 2;
        final int listH = h - (listY - y + 8);
        final int iconMargin = 6;

        //画背景框
        TileLayout itemBoxZone = widgets[18].getFrame().getZone();
        itemBoxZone.paint(g, images,
                x, y,
                x + itemBoxZone.x, y + itemBoxZone.y,
                itemBoxZone.width, itemBoxZone.height,
                null, null);

        g.setClip(x, y, w + 5, h);
        g.setColor(0xFFFFFF);

        AppDisplay.drawString(g, 0, "招式", listX + 20, listY, Graphics.BOTTOM | Graphics.HCENTER);

        int ix = listX + 19;
        int iy = y + 27;
        // Rows share a 110-pixel band: five rows per page gives 22 pixels each.
        final int rowHeight = 110 / onPage;
        byte[] equipSkillIndexs;//已装备的招式
        equipSkillIndexs = profile.equipSlots;
        iy += 10;

        //有招式
        if ((equipSkillIndexs != null) && (equipSkillIndexs.length > 0)) {

            // The highlight sits on the rowInPage-th visible row and is 132 pixels wide and
            // lineHeight + 2 tall.
            drawBorderedRect(g, listX + 9, iy + (rowInPage * rowHeight) - 1, 132, lineHeight + 2, Graphics.TOP | Graphics.LEFT);

            DebugLog.logTagged(56, "totalElements：" + count);
            //=========显示招式列表===================
            for (int i = start; (i < count) && (i < (start + onPage)); i++) {
                Skill skill = skills[i];

                g.setClip(x, y, w, h);
                g.setColor(255, 255, 255);
                DebugLog.logTagged(60, "战斗中招式名称：" + skill.name + " i=" + profile.skillIndexes[i]);
                DialogPanel.drawTextLine(g, 0, skill.name, ix, iy, Graphics.TOP | Graphics.LEFT);

                // For a bindable skill, the equip slots are searched for its index; slot s shows
                // as key s + 1 beside the name.
                if (skill.bindable) {
                    int key = -100;
                    for (int slot = 0; slot < equipSkillIndexs.length; slot++) {
                        DebugLog.logTagged(60, "**" + equipSkillIndexs[slot] + " i=" + profile.skillIndexes[i]);
                        // A bindable skill that sits in an equip slot shows its key as slot+1; -100
                        // marks "not bound".
                        if (equipSkillIndexs[slot] == profile.skillIndexes[i]) {
                            key = (slot + 1);
                            DebugLog.logTagged(60, "*****************" + key);
                            break;
                        }
                    }
                    DebugLog.logTagged(38, "-----------");
                    if (key != -100) {
                        // 显示绑定的数字键
                        DialogPanel.drawTextLine(g, 0, ("---> " + key), listX + 9 + 142 - 15, iy, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                iy += rowHeight;
            }

            g.setClip(x, y + 160, panelWidth, 35);
            g.setColor(255, 255, 255);
            // The description is rewrapped from GameConfig.skillNames on every paint, indexed by
            // the selected skill's profile index, and scrolled in a 35-pixel strip 160 pixels
            // below the window top.
            paintScrollingText(g, StringUtil.wrapText(GameConfig.skillNames[profile.skillIndexes[skillIndex]], w - 35, GameConfig.defaultFont), x + 20, y + 160, panelWidth - 40, 35, true);
        }
        ix = listX + listW - 10;
        DebugLog.logTagged(46, String.valueOf(ix) + "  =================x4=" + ix + "==  " + listY);
        g.setClip(0, 0, screenWidth, screenHeight);
        //滚动条
        paintVerticalBar(g, ix + 5, listY + 5, iconMargin, listH - 50, skillIndex, itemCount, onPage);
    }

    /**
     * 绘制物品列表
     */
    private void paintItemList(final Graphics g, int x, int y, int w, int h, int start, int total, int onPage) {
        final int listX = x + GameConfig.systemBoxMaxHorizontalMargin + 1;
        final int listY = y + GameConfig.systemBoxMaxVerticalMargin + 5 + (h / 12);
        final int listW = w - (listX - x) * 2;
        final int listH = h - (listY - y + 8);
        final int iconMargin = 6;

        //画背景框
        TileLayout itemBoxZone = widgets[18].getFrame().getZone();
        itemBoxZone.paint(g, images,
                x, y,
                x + itemBoxZone.x, y + itemBoxZone.y,
                itemBoxZone.width, itemBoxZone.height,
                null, null);

        g.setClip(x, y, w, h);
        g.setColor(0xFFFFFF);

        //画--》物品文字
        AppDisplay.drawString(g, 0, "物品", listX + 20, listY + 2, Graphics.BOTTOM | Graphics.HCENTER);

        //画--》金钱文字
        AppDisplay.drawString(g, 0, "金钱：" + profile.gold, listX + 60, listY + 2, Graphics.BOTTOM | Graphics.LEFT);

        int ix = listX + 19;
        int iy = y + 27;
        final int rowHeight = 110 / onPage;

        //当前列表行的Y坐标-->  iy+rowHeight*i
        iy += 10;
        // The list is drawn when either type 3 or type 2 holds something; its length is the
        // itemCount that paintPanelWindow computed from the same two lists.
        int propCount = inventory.getItems(3).size();
        int materialCount = inventory.getItems(2).size();

        if ((propCount > 0) || (materialCount > 0)) {
            drawBorderedRect(g, listX + 9,
                    iy + (rowInPage * rowHeight) - 1,
                    127, lineHeight + 2, Graphics.TOP | Graphics.LEFT);

            for (int i = start; (i < total) && (i < (start + onPage)); i++) {
                // getItem maps the flat row index into the type-3 list first and then the type-2
                // list, so propCount must be the current size of type-3.
                final Item item = getItem(propCount, i);
                g.setClip(x, y, w, h);
                g.setColor(255, 255, 255);
                DialogPanel.drawTextLine(g, 0, item.name, ix, iy, Graphics.TOP | Graphics.LEFT);
                // The column after the name shows item.level prefixed by "X ".
                DialogPanel.drawTextLine(g, 0, "X " + item.level, listX + 9 + 142 - 15 - 30, iy, Graphics.TOP | Graphics.LEFT);
                iy += rowHeight;
            }

            g.setClip(x, y + 160, panelWidth, 35);
            g.setColor(255, 255, 255);
            // Shows descLines as last built by updateItemDesc, not rebuilt here.
            paintScrollingText(g, descLines, x + 20, y + 160, panelWidth - 40, 35, true);
        }
        paintVerticalBar(g, listX + listW - 10 + 5, listY + 5, iconMargin, listH - 50, selIndex, itemCount, onPage);
    }

    /**
     * propCount is the number of type-3 (prop) items. Indexes below it read type-3, and the rest
     * read type-2 (materials) at i - propCount.
     */
    private Item getItem(int propCount, int i) {
        DebugLog.logTagged(46, "propCount=" + propCount + "  i=" + i);
        Item it;
        // For example, with 3 props, row 4 reads materials element 1.
        if (i < propCount) {
            it = (Item) inventory.getItems(3).elementAt(i);
        } else {
            it = (Item) inventory.getItems(2).elementAt(i - propCount);
        }
        return it;
    }

    /**
     * 绘制商店商品列表
     */
    private void paintShopList(final Graphics g, int x, int y, int w, int h, int start, int total, int onPage) {
        final int listX = x + GameConfig.systemBoxMaxHorizontalMargin + 1;
        final int listY = y + GameConfig.systemBoxMaxVerticalMargin + 5 + (h / 12);
        final int listW = w - (listX - x) * 2;
        final int listH = h - (listY - y + 8);
        final int iconMargin = 6;

        //画背景框
        TileLayout itemBoxZone = widgets[18].getFrame().getZone();
        itemBoxZone.paint(g, images,
                x, y,
                x + itemBoxZone.x, y + itemBoxZone.y,
                itemBoxZone.width, itemBoxZone.height,
                null, null);

        g.setClip(x, y, w, h);
        g.setColor(0xFFFFFF);

        //画--》商店文字
        AppDisplay.drawString(g, 0, "商店", listX + 20, listY, Graphics.BOTTOM | Graphics.HCENTER);

        //画--》金钱文字
        AppDisplay.drawString(g, 0, "金钱:" + profile.gold, listX + 60, listY + 2, Graphics.BOTTOM | Graphics.LEFT);

        int ix = listX + 19;
        int iy = y + 27;
        final int rowHeight = 110 / onPage;

        iy += 10;
        if (consumables.length > 0) {
            drawBorderedRect(g, listX + 9, iy + (rowInPage * rowHeight) - 1, 127, lineHeight + 2, Graphics.TOP | Graphics.LEFT);
            for (int i = start; (i < total) && (i < (start + onPage)); i++) {
                final String cons = consumables[i][0];
                // The listed price is twice the value in column 4: "25" shows as $50.
                // handleShopKey charges with the same formula, so the shown and charged prices
                // agree.
                int money = 2 * Integer.parseInt(consumables[i][4]);
                g.setClip(x, y, w, h);
                g.setColor(255, 255, 255);
                DialogPanel.drawTextLine(g, 0, cons, ix, iy, Graphics.TOP | Graphics.LEFT);
                DialogPanel.drawTextLine(g, 0, "$ " + money, listX + 142 - 60, iy, Graphics.TOP | Graphics.LEFT);
                iy += rowHeight;
            }
            g.setClip(x, y + 160, panelWidth, 35);
            g.setColor(255, 255, 255);
            paintScrollingText(g, descLines, x + 20, y + 160, panelWidth - 40, 35, true);
        }
        ix = listX + listW - 10;
        DebugLog.logTagged(46, String.valueOf(ix) + "  =================x4=" + ix + "==  " + listY);
        paintVerticalBar(g, ix + 5, listY + 5, iconMargin, listH - 50, selIndex, itemCount, onPage);
    }

    /**
     * 更新商品描述
     */
    private void updatePending() {
        // Restarting the scroll cycle makes the new description start at its top after the usual
        // start delay.
        scrollOffset = 0;
        scrollReset = true;
        // With no consumables, descLines is left as it was.
        if (consumables.length > 0) {
            // The description is the item name, a colon, a line break and column 8; only page 1 of
            // the layout becomes descLines.
            descText = new TextLayout(consumables[selIndex][0] + "：\n" + consumables[selIndex][8], 140, 80 * 40, 5, GameConfig.defaultFont);
            descLines = descText.getPage(1);
        }
    }

    /**
     * 更新物品描述
     */
    private void updateItemDesc(int i) {
        scrollOffset = 0;
        scrollReset = true;
        // With both lists empty, getItem would have nothing to read, so descLines is left
        // unchanged.
        int propCount = inventory.getItems(3).size();
        int materialCount = inventory.getItems(2).size();
        if ((propCount > 0) || (materialCount > 0)) {
            final Item item = getItem(propCount, i);
            descText = new TextLayout(item.name + "：\n" + item.description, 140, 80 * 40, 5, GameConfig.defaultFont);
            descLines = descText.getPage(1);
        }
    }

    /**
     * 处理招式窗口按键（数字键绑定招式）
     */
    public final void handleKey(int keyCode, int tabTarget) {
        Skill skill;
        switch (keyCode) {
            // Key codes are single-bit values. These six are ignored here; 64 through 2048 are
            // number keys 1–6, and anything else is handled by tabTarget in the default branch.
            case 32:
            case 4096:
            case 8192:
            case 16384:
            case 32768:
            case 65536:
                return;
            case 64:  // 键1
                // When not waiting for a binding, a number key just breaks and does nothing.
                if (bindingKey) {   // 等待绑定
                    skill = skills[skillIndex];
                    // A binding writes the skill's profile index into equip slot 0. A non-bindable
                    // skill only cancels the wait, with no tip.
                    if (skill.bindable) {
                        profile.setEquipSlot(0, profile.skillIndexes[skillIndex]);
                        hideTip();
                        showTip("定义为数字1键");
                        keyBound = true;
                    }
                    bindingKey = false;
                    return;
                }
                break;
            case 128:  // 键2
                if (bindingKey) {
                    skill = skills[skillIndex];
                    if (skill.bindable) {
                        profile.setEquipSlot(1, profile.skillIndexes[skillIndex]);
                        hideTip();
                        showTip("定义为数字2键");
                        keyBound = true;
                    }
                    bindingKey = false;
                    return;
                }
                break;
            case 256:  // 键3
                if (bindingKey) {
                    skill = skills[skillIndex];
                    if (skill.bindable) {
                        profile.setEquipSlot(2, profile.skillIndexes[skillIndex]);
                        hideTip();
                        showTip("定义为数字3键");
                        keyBound = true;
                    }
                    bindingKey = false;
                    return;
                }
                break;
            case 512:  // 键4
                if (bindingKey) {
                    skill = skills[skillIndex];
                    if (skill.bindable) {
                        profile.setEquipSlot(3, profile.skillIndexes[skillIndex]);
                        hideTip();
                        showTip("定义为数字4键");
                        keyBound = true;
                    }
                    bindingKey = false;
                    return;
                }
                break;
            case 1024:  // 键5
                if (bindingKey) {
                    skill = skills[skillIndex];
                    if (skill.bindable) {
                        profile.setEquipSlot(4, profile.skillIndexes[skillIndex]);
                        hideTip();
                        showTip("定义为数字5键");
                        keyBound = true;
                    }
                    bindingKey = false;
                    return;
                }
                break;
            case 2048:  // 键6
                if (bindingKey) {
                    skill = skills[skillIndex];
                    if (skill.bindable) {
                        profile.setEquipSlot(5, profile.skillIndexes[skillIndex]);
                        hideTip();
                        showTip("定义为数字6键");
                        keyBound = true;
                    }
                    bindingKey = false;
                    return;
                }
                break;
            default:
                DebugLog.logTagged(42, "kkkkkkkkkkkkkkkkkkkkkk");
                switch (tabTarget) {
                    case 1:
                    case 131072:  // 确认
                        // A bindable skill starts the wait for a number key and clears keyBound so
                        // the prompt stays; a non-bindable one shows a refusal tip with keyBound
                        // set, so that tip auto-hides.
                        if (!bindingKey) {
                            skill = skills[skillIndex];
                            if (skill.bindable) {
                                showTip("请按数字键！");
                                keyBound = false;
                                bindingKey = true;
                                return;
                            }
                            showTip("技能无法定义!");
                            keyBound = true;
                            return;
                        }
                        break;
                    case 2:  // 上移
                        // Moving up past the first row wraps to the last. With itemCount 8 and
                        // pageSize 5, index 0 becomes 7 with pageStart 3 and rowInPage 4, and 3 +
                        // 4 = 7.
                        if (!bindingKey && itemCount > 0) {
                            skillIndex--;
                            rowInPage--;
                            if (rowInPage < 0) {
                                rowInPage = 0;
                                pageStart--;
                            }
                            // The wrap overrides the pageStart decrement made just above.
                            if (skillIndex < 0) {
                                skillIndex = itemCount - 1;
                                pageStart = Math.max(itemCount - pageSize, 0);
                                rowInPage = Math.min(pageSize - 1, skillIndex);
                                return;
                            }
                        }
                        break;

                    case 4:  // 下移
                        // Moving down past the last row returns to index 0 on the first page.
                        // Unlike the shop and item handlers, no description is rebuilt and
                        // scrollOffset is not reset, because paintSkillWindow rewraps the
                        // description from skillIndex on every paint.
                        if (!bindingKey && itemCount > 0) {
                            skillIndex++;
                            rowInPage++;
                            if (rowInPage > pageSize - 1) {
                                rowInPage = pageSize - 1;
                                pageStart++;
                            }
                            if (skillIndex > itemCount - 1) {
                                skillIndex = 0;
                                rowInPage = 0;
                                pageStart = 0;
                                return;
                            }
                        }
                        break;
                    case 262144:  // 返回
                        // Back first cancels a pending binding; only a second back reaches the
                        // close path.
                        if (bindingKey) {
                            bindingKey = false;
                            hideTip();
                            return;
                        }
                        // The list stays open when battle.useShortcut() returns false.
                        if (!battle.useShortcut()) {
                            DebugLog.logTagged(57, "+++++++++++");
                            return;
                        }
                        // Closing clears skillMode, returns to tab 0 and places the menu directly
                        // at its resting x.
                        closeSkillList();
                        resetTab();
                        snapScroll();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * 显示提示
     */
    public final void showTip(String text) {
        tipText = text;
        tipVisible = true;
        // Restarts the timer with its current duration, which hideTip keeps at 1000 ms.
        tipTimer.reset();
        tipTimer.start();
    }

    /**
     * 隐藏提示
     */
    private void hideTip() {
        // Stops the timer and restores the 1000 ms duration, so the next showTip starts from a
        // full second.
        tipText = null;
        tipVisible = false;
        tipTimer.stop();
        tipTimer.duration = 1000L;
        tipTimer.reset();
    }

    /**
     * 处理商店按键
     */
    public final void handleShopKey(int keyCode) {
        String it_name;

        switch (keyCode) {
            case 1:
            case 131072:      // 购买
                // Buying requires at least one consumable. Gold is checked against twice the
                // column 4 price, and a successful purchase deducts the gold and adds a new Item
                // made from the row's name.
                if (itemCount > 0) {
                    it_name = consumables[selIndex][0];
                    int money = 2 * Integer.parseInt(consumables[selIndex][4]);
                    if (profile.gold >= money) {
                        profile.setGold(profile.gold - money);
                        inventory.addItem(new Item(it_name));
                        showTip("购买成功！！");
                        return;
                    }
                    showTip("金钱不足！！");
                    // Outside tutorial mode, a failed purchase marks needRecharge, closes the shop
                    // and runs the script at GameConfig.gotoFeeTexts[2]; in tutorial mode only the
                    // tip appears.
                    if (!battle.tutorialMode) {
                        needRecharge = true;
                        resetTab();
                        closePanel();
                        String sc = GameConfig.gotoFeeTexts[2];
                        battle.parseScript(sc, null);
                        return;
                    }
                }
                break;
            case 2:      // 上移
                // Same paging and wrap rules as in handleKey, after which the description is
                // rebuilt for the new selIndex.
                if (itemCount > 0) {
                    selIndex--;
                    rowInPage--;
                    if (rowInPage < 0) {
                        rowInPage = 0;
                        pageStart--;
                    }
                    // 到顶循环
                    if (selIndex < 0) {
                        selIndex = itemCount - 1;
                        pageStart = Math.max(itemCount - pageSize, 0);
                        rowInPage = Math.min(pageSize - 1, selIndex);
                    }
                    updatePending();
                    return;
                }
                break;
            case 4:      // 下移
                if (itemCount > 0) {
                    selIndex++;
                    rowInPage++;
                    // 滚动翻页
                    if (rowInPage > pageSize - 1) {
                        rowInPage = pageSize - 1;
                        pageStart++;
                    }
                    // 到底循环
                    if (selIndex > itemCount - 1) {
                        selIndex = 0;
                        rowInPage = 0;
                        pageStart = 0;
                    }
                    updatePending();
                    return;
                }
                break;
            // Number keys and the other listed single-bit keys are ignored in the shop.
            case 32:
            case 64:
            case 128:
            case 256:
            case 512:
            case 1024:
            case 2048:
            case 4096:
            case 8192:
            case 16384:
            case 32768:
            case 65536:
                return;
            case 262144:     // 返回
                DebugLog.logTagged(38, "==================fightUI.keyPressed===================");
                // Back closes both the shop and the item list, then resets the tab and snaps the
                // menu into place.
                closePanel();
                closeItemMenu();
                resetTab();
                snapScroll();
                break;
            default:
                break;
        }
    }

    /**
     * 处理物品栏按键
     */
    public final void handleItemKey(int keyCode, PlayerModel callback) {
        Item item;

        switch (keyCode) {
            case 1:
            case 131072:    // 使用物品
                if (itemCount > 0) {
                    // 只有第一类物品可使用
                    if (selIndex < inventory.getItems(3).size()) {
                        item = (Item) inventory.getItems(3).elementAt(selIndex);
                        if (selIndex > inventory.getItems(3).size() - 1) {
                            selIndex = inventory.getItems(3).size() - 1;
                            if (selIndex < 0) selIndex = 0;
                            itemCount = selIndex + 1;
                            pageStart = Math.max(itemCount - pageSize, 0);
                            rowInPage = Math.min(pageSize - 1, selIndex);
                        }
                        // Items with effectType 0 stay in the menu and do nothing.
                        if (item.effectType != 0) {
                            // Using an item hands it to the player model and closes the item list.
                            callback.useItem(item);
                            closeItemMenu();
                            return;
                        }
                        break;
                    }
                    showTip("无法使用！");
                    return;
                }
                break;

            case 2:    // 上移
                // Same paging and wrap rules as the shop, with the description rebuilt from the
                // inventory for the new row.
                if (itemCount > 0) {
                    selIndex--;
                    rowInPage--;
                    if (rowInPage < 0) {
                        rowInPage = 0;
                        pageStart--;
                    }
                    if (selIndex < 0) {
                        selIndex = itemCount - 1;
                        pageStart = Math.max(itemCount - pageSize, 0);
                        rowInPage = Math.min(pageSize - 1, selIndex);
                    }
                    updateItemDesc(selIndex);
                    return;
                }
                break;
            case 4:    // 下移
                if (itemCount > 0) {
                    selIndex++;
                    rowInPage++;
                    if (rowInPage > pageSize - 1) {
                        rowInPage = pageSize - 1;
                        pageStart++;
                    }
                    if (selIndex > itemCount - 1) {
                        selIndex = 0;
                        rowInPage = 0;
                        pageStart = 0;
                    }
                    updateItemDesc(selIndex);
                    return;
                }
                break;
            case 32:
            case 64:
            case 128:
            case 256:
            case 512:
            case 1024:
            case 2048:
            case 4096:
            case 8192:
            case 16384:
            case 32768:
            case 65536:
                return;
            case 262144:      // 关闭
                DebugLog.logTagged(38, "==================fightUI.keyPressed===================");
                closeItemMenu();
                resetTab();
                snapScroll();
                break;
            default:
                break;
        }
    }

    /**
     * 绘制简单滚动条
     *
     * @param barX, barY 滚动条位置
     * @param barW       滑块宽度
     * @param barH       滚动条高度
     * @param selIndex   选中项索引
     * @param itemCount  总数量
     * @param pageSize   每页数量
     */
    private void paintVerticalBar(Graphics g, int barX, int barY, int barW, int barH, int selIndex, int itemCount, int pageSize) {

        // With one page or less, no scroll bar is drawn at all.
        if (itemCount > pageSize) {    // 只有超过一页才绘制滚动条
            g.setClip(barX - (barW / 3), barY, barW, barH);
            g.setClip(0, 0, screenWidth, screenHeight);

            // Draws a one-pixel vertical track plus a 10-pixel thumb that is barW wide and centred
            // around barX.
            g.setColor(0x73FEEC);
            //底线
            g.drawRect(barX, barY, 1, barH - 1);
            g.fillRect(barX, barY, 1, barH);
            //滑块
            int thumbY = selIndex * (barH - 10) / itemCount;
            g.fillRect(barX - barW / 3, barY + thumbY, barW, 10);
        }
    }

    // ----------------------- 窗口控制方法 -----------------------

    /**
     * 打开商店
     */
    public final void openPanel() {
        // Opens the shop with the cursor on the first row and its description built; itemCount is
        // set by the next paintItemWindow.
        panelOpen = true;
        panelWidth = 176;
        panelHeight = 204;
        selIndex = 0;
        pageStart = 0;
        rowInPage = 0;
        updatePending();
    }

    /**
     * 关闭商店
     */
    private void closePanel() {
        panelOpen = false;
    }

    /**
     * 重置标签页
     */
    public final void resetTab() {
        // Tab 0 also selects frame 0 of the sliding menu.
        tabIndex = 0;
        tabDirty = false;
    }


    /**
     * 打开招式列表
     */
    public final void openSkillList() {
        // Skills are fetched when the list opens, and the cursor starts at the top.
        skillMode = true;
        panelWidth = 176;
        panelHeight = 204;
        skillIndex = 0;
        pageStart = 0;
        rowInPage = 0;
        skills = profile.getAvailableSkills();
        DebugLog.logTagged(56, "---->>sk=" + skills.length);

    }

    /**
     * 关闭招式列表
     */
    public final void closeSkillList() {
        skillMode = false;
    }


    /**
     * 上一标签
     */
    public final void prevTab() {
        // Adding tabCount before subtracting keeps the value non-negative: from tab 0 the result
        // is (0 + 5 - 1) % 5 = 4.
        tabIndex = (tabIndex + tabCount - 1) % tabCount;
    }

    /**
     * 下一标签
     */
    public final void nextTab() {
        tabIndex = (tabIndex + 1) % tabCount;
    }

    /**
     * 绘制绿色选中高亮框
     * 绿色填充+亮绿色内框+绿色外框
     *
     * @param x      锚点X
     * @param y      锚点Y
     * @param width  宽度
     * @param height 高度
     * @param anchor 锚点
     */
    private static void drawBorderedRect(Graphics g, int x, int y, int width, int height, int anchor) {
        int dx, dy;
        // The anchor flags move (x, y) to the top-left corner, as the window paint methods do.
        if ((anchor & Graphics.RIGHT) != 0) x -= width;        // 右对齐
        else if ((anchor & Graphics.HCENTER) != 0) x -= width >> 1;   // 水平居中

        if ((anchor & Graphics.BOTTOM) != 0) y -= height;     // 底部
        else if ((anchor & Graphics.VCENTER) != 0) y -= height >> 1; // 垂直居中
        dx = x;
        dy = y;
        // The clip stays set to exactly this rectangle on return, which is why the list loops set
        // their clip again before drawing text.
        g.setClip(dx, dy, width, height);
        // 绿色填充
        g.setColor(74, 137, 4);
        g.fillRect(dx, dy, width, height);
        // 亮绿色内框
        g.setColor(138, 255, 0);
        g.drawRect(dx + 1, dy + 1, width - 3, height - 3);
        // 绿色外框
        g.setColor(106, 190, 8);
        // MIDP drawRect covers width + 1 by height + 1 pixels, so under the clip set above the
        // outer frame's right and bottom lines fall outside and only its top and left edges
        // appear.
        g.drawRect(dx, dy, width, height);
    }

    /**
     * 重置目标选择动画
     */
    public final void resetTarget() {
        // Calls update on the target arrow animation (slot 17).
        widgets[17].update();
    }

    /**
     * 设置锚点
     */
    public final void setAnchor(int x, int y) {
        // The sliding menu rests with its zone ending at x and is drawn at y.
        anchorX = x;
        anchorY = y;
    }

    /** 设置位置槽 (0-4) */
    public final void setSlot0Pos(int x, int y) {
        slot0X = x;
        slot0Y = y;
    }

    public final void setSlot1Pos(int x, int y) {
        slot1X = x;
        slot1Y = y;
    }

    public final void setSlot2Pos(int x, int y) {
        slot2X = x;
        slot2Y = y;
    }

    public final void setSlot3Pos(int x, int y) {
        slot3X = x;
        slot3Y = y;
    }

    public final void setSlot4Pos(int x, int y) {
        slot4X = x;
        slot4Y = y;
    }

    /** 设置组件槽 */
    public final void setBarPos(int barX, int barY) {
        // Origin for everything paintHpBar draws.
        this.barX = barX;
        this.barY = barY;
    }

    public final void setIconPos(int iconX, int iconY) {
        this.iconX = iconX;
        this.iconY = iconY;
    }

    /** 窗口状态 */
    public boolean panelOpen;
    public boolean itemMenuOpen;     // 物品栏面板

    /**
     * Opens the item list at row 0 and builds its description; when the inventory has no type 3 or
     * type 2 items, descLines keeps its previous value.
     */
    public final void openItemMenu() {
        itemMenuOpen = true;
        panelWidth = 176;
        panelHeight = 204;
        selIndex = 0;
        pageStart = 0;
        rowInPage = 0;
        updateItemDesc(selIndex);
    }

    public final void closeItemMenu() {
        itemMenuOpen = false;
    }

    /**
     * 绘制充值对话框
     */
    public final void paintSendDialog(Graphics g) {
        // 全屏背景
        background.drawBoxFrame(g, 0, 0, screenWidth, screenHeight, GameConfig.systemBoxBackgroundColor, 0);

        String[] lines;

        // 发送进度模式
        if (FeeStore.isReady()) {
            int sc = FeeStore.getValue();
            sendText = ("已发送" + sc) + ("条，还需发送"
                    + (sendCount - sc) + "条");
            lines = StringUtil.wrapText(sendText, AppDisplay.getInstance().width - 20, AppDisplay.defaultFont);
        } else {
            // 充值文本分页显示
            if (sendLayout == null) {
                sendLayout = new TextLayout(sendText, AppDisplay.getInstance().width - 20, screenHeight - 40, 5, AppDisplay.defaultFont);
            }
            lines = sendLayout.getPage(sendPage);
        }

        // 行居中偏移
        int rowH = GameConfig.defaultFont.getHeight() + 5;
        int rowCount = lines.length;
        int centerX = screenWidth >> 1;
        // Centres the block vertically. With a 12-pixel font, rowH is 17; four rows take 68
        // pixels, so on a 320-pixel screen the first row sits at (320 - 68) / 2 = 126.
        int rowY = (screenHeight - rowCount * rowH) >> 1;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xF9CC41);
        g.setFont(GameConfig.defaultFont);

        // 逐行绘制内容
        for (int i = 0; i < rowCount; i++) {
            DialogPanel.drawTextLine(g, 0x301403, lines[i], centerX, rowY + i * rowH, Graphics.TOP | Graphics.HCENTER);
        }

        // 底部左右按钮
        int btnY = screenHeight - 5;
        // The left label reads "下一页" while pages remain and "确定" on the last one, matching what
        // the confirm key does in handleSendKey.
        DialogPanel.drawTextLine(g, 0x301403,
                sendPage < sendLayout.pageCount ? "下一页" : "确定",
                8, btnY, Graphics.BOTTOM | Graphics.LEFT);
        DialogPanel.drawTextLine(g, 0x301403,
                "返回",
                screenWidth - 8, btnY, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 处理充值对话框按键
     */
    public final void handleSendKey(int keyCode) {
        switch (keyCode) {
            case 131072: {   // 确认
                // Confirm first walks through the remaining pages; on the last page it replaces
                // the text with a sending notice and starts FeeStore.runAsync with this object.
                if (sendPage < sendLayout.pageCount) {
                    sendPage++;
                    return;
                }
                sendText = "发送中...";
                DebugLog.logTagged(100, ("发送内容--》==" + sendTarget) + ("--" + sendCode) + ("--" + sendCount));
                FeeStore.runAsync(sendTarget, sendCode, sendCount, this);
                return;
            }
            case 262144: {   // 返回
                // Back resets FeeStore and sets skipSceneChange before calling endSend, so endSend
                // consumes the flag and does not run afterScene.
                FeeStore.reset();
                sending = false;
                skipSceneChange = true;
                endSend();
                // When fee 11 is not paid, the fight spirit is cleared.
                if (!GameConfig.isFeePaid(11)) {
                    battle.clearFightSpirit();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 开始发送
     */
    public final void beginSend(int fv, String pgs) {
        DebugLog.logTagged(75, "战斗--》》计费点");
        // Marks the send as active and pauses the music; endSend and leaveBattle resume it.
        sending = true;
        MusicPlayer.pause();
        sendText = pgs;
        sendPage = 1;  // 从第1页开始
        // A feeTexts entry is five "$"-separated fields: target, code, message count, the scene
        // run on completion, and the scene run after cancel or failure.
        String[] fm = StringUtil.split(GameConfig.feeTexts[fv], "$");
        sendTarget = fm[0];
        sendCode = fm[1];
        sendCount = Integer.parseInt(fm[2]);
        nextScene = fm[3];
        afterScene = fm[4];
    }

    /**
     * 关闭发送
     */
    public final void closeSend() {
        // Clears only the sending flag; the layout and the music are left for leaveBattle.
        sending = false;
    }

    /**
     * 结束发送
     */
    public final void endSend() {
        // Ends a cancelled or failed send: the layout, the send flags and the battle's escape flag
        // are cleared and the music resumes.
        sendLayout = null;
        sending = false;
        needRecharge = false;
        battle.escapeFlag = false;
        MusicPlayer.resume();
        // skipSceneChange is consumed here, so only the send where back was pressed skips
        // afterScene.
        if (skipSceneChange) {
            skipSceneChange = false;
        } else {
            battle.parseScript(afterScene, null);
        }
        // In the tutorial, ending the send without success ends the player's turn and runs the
        // defeat path once, then clears the flag.
        if (battle.tutorialFlag) {
            battle.setPlayerTurn(false);
            battle.onDefeat();
            battle.tutorialFlag = false;
        }
        if (!GameConfig.isFeePaid(11)) {
            battle.clearFightSpirit();
        }
    }

    /**
     * Every message went out: the send closes and the paid outcome follows.
     */
    public final void onDone() {
        // closeSend runs first so the sending flag is already cleared when leaveBattle runs the
        // next scene.
        closeSend();
        leaveBattle();
    }

    public final void onPurchaseFailed() {
        // Same cleanup as a cancel, except that skipSceneChange is normally false here, so
        // afterScene runs.
        endSend();
    }

    /**
     * 离开充值并切换场景
     */
    public final void leaveBattle() {
        sendLayout = null;
        MusicPlayer.resume();
        // Checked in priority order: a tutorial send revives the player, an escape send finishes
        // the battle, and a send started from a failed purchase reopens the shop. nextScene is
        // parsed after whichever branch runs.
        if (battle.tutorialFlag) {
            battle.revive();
            battle.tutorialFlag = false;
        } else if (battle.escapeFlag) {
            battle.escapeFlag = false;
            battle.finishBattle();
        } else if (needRecharge) {
            resetTab();
            openPanel();
        }
        battle.parseScript(nextScene, null);
    }

    /**
     * Within this class, only paintBurstEffect and paintCenteredIcon pass this object as the
     * renderer, so only their paints come through here.
     */
    public final void drawRegion(Graphics g, Image image, int x1, int y1, int x2, int y2, int srcX, int srcY, int width, int height) {
        // Renderer callback for layers painted with this object as the handler. In Renderer order
        // the arguments are the source region, the transform, the destination and the anchor; the
        // region is drawn shake pixels narrower and moved right by half of that, so a banner
        // grows from its centre as shake falls to 0.
        AppDisplay.drawRegion(g, image, x1, y1, x2, y2, 1, 0, -shake, srcY + (shake >> 1), width, height);
    }
}
