/*
 * Draws and drives the in-game menus, shop, purchase screens and dialogs of a J2ME game, and also
 * serves as a splash canvas that unpacks a bundled resource before the game starts. In the game
 * role, paintAll picks a view from shopOpen, promptOpen, menuOpen and screenState, then draws the
 * toast and the choice dialog on top. The key handlers only move cursors, flags and screenState
 * (mostly through setScreen); the painters clamp those cursors to valid ranges on the next frame,
 * so both sides share the same public and private fields. Purchases go openSend, then a confirm
 * key that calls FeeStore.runAsync with this canvas, and end in onDone or onPurchaseFailed, which
 * reset the flags and run the script from the fee entry. The splash role uses the second
 * constructor and run: loadResourceData decrypts and checks the resource, paint shows its image
 * while run counts frames, and markStarted then raises startCount, which gates currentMillis,
 * openResource and currentDisplayable.
 */
package unnamed;

import cyrotor.gykd.system.Startup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Both roles share one class, but the two constructors set up disjoint fields: the asset
 * constructor fills the menu fields, the MIDlet constructor the splash and decoding fields, so
 * methods of one role must not be called on an instance built for the other.
 */
public final class GameCanvas
extends Canvas
implements InputListener,
Runnable {

    /**
     * Sprite images handed to every TileLayout.paint and Animation.draw call; each named animation
     * below only describes regions inside these images.
     */
    private Image[] images;
    private Animation[] mainMenuItems;
    private Animation[] mainMenuIcons;
    private Animation background;
    private Animation[] menuLabels;
    private Animation[] attrButtons;
    private Animation[] systemButtons;
    private Animation systemTab;
    private Animation pathStatusLabel;
    private Animation meridianGraph;
    private Animation pathButton;
    private Animation bagTab;
    private Animation equipTab;
    private Animation equipStatTab;
    private Animation skillTab;
    private Animation[] keyConfigLabels;
    private Animation skillButtonTab;
    private Animation[] skillNames;
    private Animation compoundTab;
    private Animation taskTab;
    private Animation shopTabLabel;
    /**
     * Digit glyph sets share one layout: entries 0 to 9 hold the digits, and entries 10 and 11
     * hold the extra glyphs named by the static indexes below.
     */
    private Animation[] digitButtons;
    private Animation[] whiteNumberButtons;
    private Animation[] whiteBorderButtons;
    /**
     * Indexes into the 12-entry glyph arrays; percentIndex and slashIndex pick the extra glyphs of
     * the white number set, markerIndex and unusedButton those of the white border set, and all
     * are set in the static initializer.
     */
    private static byte percentIndex;
    private static byte slashIndex;
    private static byte markerIndex;
    private static byte unusedButton;
    private Animation dividerImage;
    private Animation[] yesNoButtons;
    /**
     * Option images of the open choice dialog; paintChoiceBox sizes the box from their widths and
     * heights, and clearOptions drops them.
     */
    private TileLayout[] dialogOptions;
    /**
     * Selected dialog option; handlers change it freely and paintChoiceBox clamps it to
     * 0..dialogOptionCount-1 each frame, so 0 is always the first option (the yes button in every
     * dialog built here).
     */
    private int dialogCursor;
    private int dialogOptionCount;
    private DialogPanel backgroundPainter;
    private int panelWidth;
    private int panelHeight;
    /**
     * Chooses the panel: 0 to 8 are the pages of the main menu list, 9 is the list itself, 110 is
     * the shop buy list and 120 the sell list; setScreen also handles 70 and 90, which only change
     * the panel size.
     */
    private int screenState;
    /**
     * Anchor for the panel; setScreen puts it at the bottom-left for the main menu and at the
     * screen centre otherwise, and updatePanels eases anchorY upward.
     */
    private int anchorX;
    private int anchorY;
    private int panelSpeed;
    /**
     * Music volume in steps 0 to 4; the player volume is this times 25, so step 3 is 75 and 4 is
     * 100.
     */
    private int volumeLevel;
    /**
     * True while a choice dialog is up; most handlers check it first so the direction keys move
     * dialogCursor instead of the list behind the dialog.
     */
    public boolean optionsShown;
    public boolean menuOpen;
    public boolean inSendMode;
    /**
     * Shop mode takes priority over every other view in paintMain; openShop sets it and
     * setScreen(9) or the back key in the buy/sell choice clears it.
     */
    public boolean shopOpen;
    public boolean promptOpen;
    public boolean shopChoiceOpen;
    private boolean shopBuyMode;
    private boolean dialogShown;
    private String[] prayerLines;
    private String dialogText;
    private String toastText;
    private String[] creditLines;
    /**
     * One-second timer for the toast; paintToast draws the toast only while it has time left.
     */
    private Timer longTimer;
    /**
     * Ten-second timer that paces paintScrollText; key handlers reset it whenever the text under
     * the cursor changes so the new text starts from the top.
     */
    private Timer shortTimer;
    private AppDisplay screenInfo;
    /**
     * lineHeight and charWidth come from the default font; charWidth is the width of one CJK glyph
     * and is used to estimate prompt widths in paintChoiceBox.
     */
    private int lineHeight;
    private int charWidth;
    private PlayerProfile player;
    private Inventory inventory;
    private Inventory shopInventory;
    private ElementFilter mainScreen;
    public boolean digPromptOpen;
    private int pendingChoice;
    /**
     * Half-second key repeat timer used by checkKeyReady, handleKeyPressed and onKeyReleased to
     * space out actions while a key is held.
     */
    private Timer keyTimer;
    public int menuFrame;
    public int menuScrollY;
    public int menuIndex;
    public byte menuLastIndex;
    public boolean menuSettled;
    public int systemMenuIndex;
    public int systemSubIndex;
    public boolean systemSubOpen;
    private int creditScroll;
    public int tabCursor;
    public int itemCursor;
    public boolean itemSelected;
    public int compoundType;
    public boolean inCompose;
    public int compoundIndex;
    public int compoundCount;
    public int meridianIndex;
    /**
     * Acupoint button offsets, as x,y pairs relative to the panel's top-left corner; meridians 1
     * and 3 use the four-point set and meridians 0 and 2 the six-point set.
     */
    public byte[][] fourAcupoints;
    public byte[][] sixAcupoints;
    public int acupointCursor;
    public boolean acupointMode;
    public int skillCursor;
    public int hotkeyCursor;
    public boolean hotkeyMode;
    public int scrollOffset;
    public int equipCursor;
    public boolean equipFromBag;
    public boolean equipListMode;
    public int equipCount;
    public String[] equipNames;
    public int equipListIndex;
    public Item equipChoice;
    public int taskCursor;
    public int taskCount;
    public int taskSideIndex;
    private int shopCount;
    private Item selectedItem;
    private int screenWidth;
    private int screenHeight;
    public int feeCursor;
    public boolean feeExtraPage;
    /**
     * Each entry is "id|text"; the id indexes skillNames, player.skills and GameConfig.skillNames,
     * and the text is drawn beside the skill name.
     */
    public String[] skillEntries;
    /**
     * Set by paintSkills from the entry under skillCursor, then read by handleSkillBindKey, so a
     * frame must be painted before the bind keys act on a newly moved cursor.
     */
    public int selectedSkill;
    public boolean sendConfirm;
    public boolean keyWasPressed;
    public boolean skillTrigger;
    private String[] shopButtonLabels;
    private int shopCursor;
    public int shopType;
    private String shopSuccessText;
    private String shopFailText;
    public String sendContent;
    public String sendTarget;
    public int sendPrice;
    public String sendStatus;
    public TextLayout shopDescriptor;
    public int sendPage;
    public boolean sendFromSkill;
    public boolean purchaseAborted;
    public boolean forceOpen;
    public boolean forceGive;
    /**
     * Twenty strings built from the first 80 decrypted resource bytes, then rewritten one per
     * splash frame by decodeText; checkTamperA and the others hash entries of it.
     */
    private static String[] checkStrings;
    /**
     * Raw bytes of the bundled resource until loadResourceData swaps in the decrypted payload and
     * then releases it.
     */
    private static byte[] resourceData;
    private int decodeIndex = 0;
    private int frameDelay;
    private long splashDuration;
    /**
     * Static count of splash milliseconds, raised by frameDelay per shown frame in run; the
     * checkTamper methods subtract it, so their result depends on how far the splash loop got.
     */
    private static long splashElapsed;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Required value of the first byte of the encrypted resource; decodeData rejects any other
     * value.
     */
    private byte formatVersion = 2;
    /**
     * RC4 permutation plus its two running indexes; initRc4 fills it and rc4Crypt advances it, so
     * decrypting continues the key stream across calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining registers; resetHashState loads the standard start values, hashBlock adds
     * each block's result, and hashFinish writes them out as the digest.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    /**
     * Bits of complete 64-byte blocks hashed so far; hashFinish adds the buffered bytes times 8 to
     * get the message length for padding.
     */
    private long hashBitCount;
    /**
     * Number of bytes waiting in hashBuffer, always below 64 between calls to hashUpdate.
     */
    private int bufferLength;
    private byte[] hashBuffer;
    private int[] hashWords;
    /**
     * Zero until run finishes the splash and calls markStarted; the static helpers below return
     * null or 0 while it is zero.
     */
    private static int startCount;
    /**
     * Stored comparison values; checkTamperA compares checkValue0 and checkTamperB and
     * checkTamperC compare checkValue3 with a string hash minus splashElapsed.
     */
    private static int checkValue0 = 19526;
    private static long checkValue1 = 285017570;
    private static int checkValue2 = -1938690742;
    private static long checkValue3 = 3172254;
    private static int checkValue4 = -1757983097;
    private static long checkValue5 = -118880052;
    private static int checkValue6 = -282501177;
    private static long checkValue7 = -1634563036;
    private static int checkValue8 = 1610905478;
    private static long checkValue9 = 1319798952;
    private static int checkValue10 = -118880052;
    private static long checkValue11 = -1938690742;
    private static int checkValue12 = 337966546;
    private static long checkValue13 = 995417835;
    private static int checkValue14 = -745015639;
    private static long checkValue15 = 456141970;
    private static int checkValue16 = 3172254;
    private static long checkValue17 = 1760009450;
    private static int checkValue18 = -136150828;
    private static long checkValue19 = -270746416;

    static {
        // Twenty slots match the 80 header bytes of the decrypted resource at four bytes each.
        checkStrings = new String[20];
        resourceData = new byte[3213];
        startCount = 0;
        percentIndex = 10;
        slashIndex = 11;
        // markerIndex and percentIndex share 10 and unusedButton and slashIndex share 11 because
        // they index different glyph arrays.
        markerIndex = 10;
        unusedButton = 11;
        try {
            // String.class resolves the absolute path against the JAR root; one read call fills at
            // most the 3213-byte buffer, and any failure is swallowed here, leaving decodeData to
            // reject the buffer later when its version byte or checksum does not match, after
            // which loadResourceData ends the MIDlet.
            InputStream inputStream = "".getClass().getResourceAsStream("/_bb");
            inputStream.read(resourceData);
            inputStream.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Builds the menu role: it copies the shared screen, config and player objects, creates the
     * timers and loads every named animation from the loader, so every animation name used here
     * must exist in the loader's data.
     */
    public GameCanvas(AnimationLoader assets, Image[] images, ElementFilter mainScreen, PlayerProfile player) throws IOException {
        this.dialogOptionCount = 2;
        this.panelWidth = 45;
        this.panelHeight = 180;
        this.screenState = 9;
        this.volumeLevel = 4;
        this.menuLastIndex = 8;
        this.compoundCount = 5;
        // Offsets are bytes, so every coordinate must stay below 128.
        this.fourAcupoints = new byte[][]{{69, 54}, {102, 54}, {102, 88}, {69, 88}};
        this.sixAcupoints = new byte[][]{{86, 49}, {105, 61}, {105, 81}, {86, 92}, {67, 81}, {67, 61}};
        this.scrollOffset = 0;
        this.taskCount = 0;
        this.mainScreen = mainScreen;
        this.images = images;
        this.player = player;
        this.screenInfo = AppDisplay.getInstance();
        this.backgroundPainter = GameConfig.getSpriteSheet();
        this.screenWidth = this.screenInfo.width;
        this.screenHeight = this.screenInfo.height;
        // The width of a single CJK glyph serves as the per-character width for all prompt text.
        this.charWidth = GameConfig.defaultFont.stringWidth("\u6c49");
        this.lineHeight = GameConfig.defaultFont.getHeight();
        this.longTimer = new Timer(1000L);
        this.shortTimer = new Timer(10000L);
        // Finished at once so no toast appears before the first showToast call.
        this.longTimer.finish();
        this.keyTimer = new Timer(500L);
        this.mainMenuItems = new Animation[4];
        this.mainMenuItems[0] = assets.getAnimation("\u83dc\u5355");
        this.mainMenuItems[1] = assets.getAnimation("\u5546\u57ce\u56fe\u6807");
        this.mainMenuItems[2] = assets.getAnimation("\u786e\u5b9a");
        this.mainMenuItems[3] = assets.getAnimation("\u8fd4\u56de");
        this.yesNoButtons = new Animation[2];
        this.yesNoButtons[0] = assets.getAnimation("\u662f");
        this.yesNoButtons[1] = assets.getAnimation("\u5426");
        this.background = assets.getAnimation("\u80cc\u666f");
        this.dividerImage = assets.getAnimation("\u5206\u5272\u7ebf");
        this.digitButtons = new Animation[12];
        this.whiteNumberButtons = new Animation[12];
        this.whiteBorderButtons = new Animation[12];
        // Digits 0 to 9 fill slots 0 to 9 of all three glyph sets by name, e.g. "3" or the
        // prefixed names with "_3"; slots 10 and 11 are filled separately below.
        for (int i = 0; i < 10; ++i) {
            this.digitButtons[i] = assets.getAnimation(new StringBuffer().append(i).toString());
            this.whiteNumberButtons[i] = assets.getAnimation(new StringBuffer("\u767d_").append(i).toString());
            this.whiteBorderButtons[i] = assets.getAnimation(new StringBuffer("\u767d\u8fb9_").append(i).toString());
        }
        this.whiteNumberButtons[percentIndex] = assets.getAnimation("\u767d_%");
        this.whiteNumberButtons[slashIndex] = assets.getAnimation("\u767d_/");
        this.whiteBorderButtons[markerIndex] = assets.getAnimation("x");
        this.whiteBorderButtons[unusedButton] = assets.getAnimation("\u65e0");
        this.digitButtons[percentIndex] = assets.getAnimation("%");
        this.digitButtons[slashIndex] = assets.getAnimation("/");
        this.menuLabels = new Animation[9];
        this.menuLabels[0] = assets.getAnimation("\u5c5e\u6027");
        this.menuLabels[1] = assets.getAnimation("\u7ecf\u8109");
        this.menuLabels[2] = assets.getAnimation("\u80cc\u5305");
        this.menuLabels[3] = assets.getAnimation("\u88c5\u5907");
        this.menuLabels[4] = assets.getAnimation("\u62db\u5f0f");
        this.menuLabels[5] = assets.getAnimation("\u5408\u6210");
        this.menuLabels[6] = assets.getAnimation("\u4efb\u52a1");
        this.menuLabels[7] = assets.getAnimation("\u7cfb\u7edf");
        this.menuLabels[8] = assets.getAnimation("\u5546\u57ce");
        // Recomputed from the array length so the menu wrap in paintByState follows the nine
        // labels, giving 8.
        this.menuLastIndex = (byte)(this.menuLabels.length - 1);
        this.menuFrame = 1;
        // Starting the menu below the screen makes it slide up from the bottom on its first
        // frames.
        this.menuScrollY = this.screenInfo.height;
        this.attrButtons = new Animation[2];
        this.attrButtons[0] = assets.getAnimation("\u5c5e\u6027\u754c\u9762");
        this.attrButtons[1] = assets.getAnimation("\u5c5e\u6027\u6807\u7b7e");
        this.pathStatusLabel = assets.getAnimation("\u7ecf\u8109\u6807\u7b7e");
        this.meridianGraph = assets.getAnimation("\u7ecf\u8109\u56fe");
        this.pathButton = assets.getAnimation("\u7a74\u9053\u6309\u94ae");
        this.equipTab = assets.getAnimation("\u88c5\u5907\u6807\u7b7e");
        this.equipStatTab = assets.getAnimation("\u88c5\u5907\u754c\u9762\u5c5e\u6027");
        this.bagTab = assets.getAnimation("\u80cc\u5305\u6807\u7b7e");
        this.skillTab = assets.getAnimation("\u62db\u5f0f\u6807\u7b7e");
        this.keyConfigLabels = new Animation[3];
        this.keyConfigLabels[0] = assets.getAnimation("\u65b9\u5411\u952e\u9009\u62e9\u6309\u952e");
        this.keyConfigLabels[1] = assets.getAnimation("\u5b9a\u4e49\u6280\u80fd\u6309\u952e");
        this.keyConfigLabels[2] = assets.getAnimation("\u5b9a\u4e49\u5230\u8be5\u952e");
        this.skillButtonTab = assets.getAnimation("\u6280\u80fd\u6309\u94ae\u6807\u7b7e");
        this.skillNames = new Animation[13];
        this.skillNames[0] = assets.getAnimation("\u666e\u901a\u653b\u51fb");
        this.skillNames[1] = assets.getAnimation("\u4e00\u6307\u8ffd\u9b42");
        this.skillNames[2] = assets.getAnimation("\u4e03\u661f\u8fde\u73e0");
        this.skillNames[3] = assets.getAnimation("\u542b\u6c99\u5c04\u5f71");
        this.skillNames[4] = assets.getAnimation("\u6ee1\u5929\u82b1\u96e8");
        this.skillNames[5] = assets.getAnimation("\u66b4\u96e8\u68a8\u82b1");
        this.skillNames[6] = assets.getAnimation("\u4f5b\u6012\u5510\u83b2");
        this.skillNames[7] = assets.getAnimation("\u5c01\u5589");
        this.skillNames[8] = assets.getAnimation("\u65ad\u80a0");
        this.skillNames[9] = assets.getAnimation("\u593a\u547d");
        this.skillNames[10] = assets.getAnimation("\u55dc\u5fc3");
        this.skillNames[11] = assets.getAnimation("\u6444\u9b42");
        this.skillNames[12] = assets.getAnimation("\u65a9\u9b44");
        this.compoundTab = assets.getAnimation("\u5408\u6210\u6807\u7b7e");
        this.taskTab = assets.getAnimation("\u4efb\u52a1\u6807\u7b7e");
        this.systemTab = assets.getAnimation("\u7cfb\u7edf\u6807\u7b7e");
        this.systemButtons = new Animation[5];
        this.systemButtons[0] = assets.getAnimation("\u4fdd\u5b58\u6e38\u620f");
        this.systemButtons[1] = assets.getAnimation("\u8bfb\u53d6\u6e38\u620f");
        this.systemButtons[2] = assets.getAnimation("\u6e38\u620f\u8bbe\u7f6e");
        this.systemButtons[3] = assets.getAnimation("\u6e38\u620f\u5e2e\u52a9");
        this.systemButtons[4] = assets.getAnimation("\u9000\u51fa\u6e38\u620f");
        this.shopTabLabel = assets.getAnimation("\u5546\u57ce\u6807\u7b7e");
        this.mainMenuIcons = new Animation[8];
        this.mainMenuIcons[0] = assets.getAnimation("\u7bad\u5934\u4e0a");
        this.mainMenuIcons[1] = assets.getAnimation("\u7bad\u5934\u4e0b");
        this.mainMenuIcons[2] = assets.getAnimation("\u7bad\u5934\u5de6");
        this.mainMenuIcons[3] = assets.getAnimation("\u7bad\u5934\u53f3");
        this.mainMenuIcons[4] = assets.getAnimation("\u7bad\u5934\u5de6\u4e0a");
        this.mainMenuIcons[5] = assets.getAnimation("\u7bad\u5934\u53f3\u4e0a");
        this.mainMenuIcons[6] = assets.getAnimation("\u7bad\u5934\u5de6\u4e0b");
        this.mainMenuIcons[7] = assets.getAnimation("\u7bad\u5934\u53f3\u4e0b");
        // Arrow icons are started here so the update calls in updatePanels advance their frames.
        this.mainMenuIcons[0].start();
        this.mainMenuIcons[1].start();
        this.mainMenuIcons[2].start();
        this.mainMenuIcons[3].start();
        this.mainMenuIcons[4].start();
        this.mainMenuIcons[5].start();
        this.mainMenuIcons[6].start();
        this.mainMenuIcons[7].start();
        this.loadPrayers();
        this.inventory = player.inventory;
        // Help text is laid out 140 pixels wide and only page 1 is kept; paintSystem scrolls
        // through these lines on the help sub-screen.
        this.creditLines = new TextLayout(GameConfig.helpText, 140, 3200, 5, GameConfig.defaultFont).getPage(1);
        this.screenState = 9;
    }

    /**
     * The views are tried in a fixed order: shop first, then the purchase prompt, then the main
     * menu pages; the x and y parameters are not read here.
     */
    private void paintMain(Graphics graphics, int x, int y, int speed) {
        if (this.shopOpen) {
            // A pending send screen covers the shop only when both sendConfirm and inSendMode are
            // set.
            if (this.sendConfirm && this.inSendMode) {
                this.paintSendStatus(graphics);
                return;
            }
            if (this.shopChoiceOpen) {
                // The buy/sell choice is placed by centring a 100 by 80 area; the box itself uses
                // panelWidth and panelHeight.
                this.paintTabMenu(graphics, this.screenInfo.width - 100 >> 1, this.screenInfo.height - 80 >> 1);
                return;
            }
            // The tab is clamped to the four categories before it is used as an index into the
            // inventory.
            this.tabCursor = this.tabCursor < 0 ? 0 : (this.tabCursor > 3 ? 3 : this.tabCursor);
            // The buy list (state 110) shows the shop's goods and any other state shows the
            // player's own bag, which is what the sell list needs.
            Inventory source = this.screenState == 110 ? this.shopInventory : this.inventory;
            this.shopCount = source.getItems(this.tabCursor).size();
            if (this.shopCount > 0) {
                // Clamps the cursor to the list and caches the item under it for the buy and sell
                // actions in handleKeyEvent; for example, with 5 items a cursor of 7 becomes 4.
                this.itemCursor = this.itemCursor > this.shopCount - 1 ? this.shopCount - 1 : (this.itemCursor < 0 ? 0 : this.itemCursor);
                this.selectedItem = (Item)source.getItems(this.tabCursor).elementAt(this.itemCursor);
            } else {
                // An empty category clears the selection so a later confirm cannot act on a stale
                // item.
                this.itemSelected = false;
                this.itemCursor = 0;
                this.selectedItem = null;
            }
            this.paintInventory(graphics, null, source);
            return;
        }
        if (this.promptOpen) {
            this.paintTabMenuAlt(graphics, this.screenInfo.width - 100 >> 1, this.screenInfo.height - 80 >> 1);
            return;
        }
        if (this.menuOpen) {
            if (this.inSendMode) {
                this.paintSendStatus(graphics);
                return;
            }
            // Only reached while the menu is open; with no flag set nothing is drawn by this
            // method.
            this.paintByState(graphics, null, speed);
        }
    }

    /**
     * Full-screen purchase text; while FeeStore reports ready it shows live progress, otherwise
     * the paged description in shopDescriptor.
     */
    private void paintSendStatus(Graphics graphics) {
        this.backgroundPainter.drawBoxFrame(graphics, 0, 0, this.screenWidth, this.screenHeight, GameConfig.systemBoxBackgroundColor, 0);
        String[] lines;
        // The progress text takes sent messages and remaining = sendPrice - sent; for example a
        // price of 3 with 1 sent reports 1 sent and 2 still to send.
        if (FeeStore.isReady()) {
            int sent = FeeStore.getValue();
            this.sendStatus = new StringBuffer("\u5df2\u53d1\u9001").append(sent).append("\u6761\uff0c\u8fd8\u9700\u53d1\u9001").append(this.sendPrice - sent).append("\u6761").toString();
            lines = StringUtil.wrapText(this.sendStatus, AppDisplay.getInstance().width - 20, AppDisplay.defaultFont);
        } else {
            // The paged layout is built once per purchase and reused; onPurchaseSuccess and
            // onPurchaseFailed clear it so the next purchase lays out its own text.
            if (this.shopDescriptor == null) {
                this.shopDescriptor = new TextLayout(this.sendStatus, AppDisplay.getInstance().width - 20, this.screenHeight - 40, 5, AppDisplay.defaultFont);
            }
            lines = this.shopDescriptor.getPage(this.sendPage);
        }
        int rowHeight = GameConfig.defaultFont.getHeight() + 5;
        int count = lines.length;
        int centerX = this.screenWidth >> 1;
        // Vertically centres the block: with a 320-pixel screen and 4 lines of 17 pixels, top =
        // (320 - 68) >> 1 = 126.
        int top = this.screenHeight - count * rowHeight >> 1;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16370753);
        graphics.setFont(GameConfig.defaultFont);
        for (int i = 0; i < count; ++i) {
            DialogPanel.drawTextLine(graphics, 3150851, lines[i], centerX, top + i * rowHeight, 17);
        }
        // The left label reads as next page until sendPage reaches the page count, matching the
        // key handlers that page before sending.
        DialogPanel.drawTextLine(graphics, 3150851, this.sendPage < this.shopDescriptor.pageCount ? "\u4e0b\u4e00\u9875" : "\u786e\u5b9a", 8, this.screenHeight - 5, 36);
        DialogPanel.drawTextLine(graphics, 3150851, "\u8fd4\u56de", this.screenWidth - 8, this.screenHeight - 5, 40);
    }

    /**
     * Dispatches on screenState; state 9 draws the sliding main menu list here, and each other
     * state has its own painter.
     */
    private void paintByState(Graphics graphics, TileLayout tileLayout, int speed) {
        if (this.screenState == 9) {
            int menuHeight = this.menuLabels.length * this.menuLabels[0].getFrame().getZone().height;
            // The list rests 8 pixels above the bottom edge.
            int targetY = this.screenInfo.height - menuHeight - 8;
            if (this.menuScrollY <= targetY) {
                this.menuScrollY = targetY;
                this.menuSettled = true;
            } else {
                // Moves two thirds of the remaining distance per frame, or 1 pixel when closer
                // than 3; for example with target 132 from 320 the steps give 195, 153, 139, 135,
                // 133, 132, and the next frame settles there.
                this.menuScrollY -= Math.abs(this.menuScrollY - targetY) < 3 ? 1 : 2 * Math.abs(this.menuScrollY - targetY) / 3;
            }
            // Wraps the index the key handler pushed past either end: 9 becomes 0 and -1 becomes
            // 8.
            this.menuIndex = this.menuIndex > this.menuLastIndex ? 0 : (this.menuIndex < 0 ? this.menuLastIndex : this.menuIndex);
            for (int i = 0; i < this.menuLabels.length; ++i) {
                // menuFrame is passed as the x coordinate below, so the selected label, once the
                // list has settled, is drawn at x 6 while the others are at x 1, which shifts it
                // right.
                if (i == this.menuIndex && this.menuSettled) {
                    this.menuFrame = 6;
                } else {
                    this.menuFrame = 1;
                }
                TileLayout tempTile = this.menuLabels[i].getFrame().getZone();
                tempTile.paint(graphics, this.images, this.menuFrame, this.menuScrollY + i * tempTile.height, this.menuFrame + tempTile.x, this.screenInfo.height - menuHeight - 8, tempTile.width, 8 + tempTile.height * this.menuLabels.length, null, null);
            }
            DebugLog.logTagged(24, new StringBuffer("\u4e00\u7ea7\u83dc\u5355").append(this.menuIndex).append("  ").append(this.menuFrame).toString());
            // The main menu shows only the bottom-right soft label; the inner pages use
            // paintSoftKeys for both.
            this.paintSoftKey(graphics, this.screenWidth, this.screenHeight, 3);
            return;
        }
        if (this.screenState == 0) {
            this.paintStats(graphics, tileLayout);
            return;
        }
        if (this.screenState == 7) {
            this.paintSystem(graphics, tileLayout);
            return;
        }
        if (this.screenState == 1) {
            this.paintMeridians(graphics, tileLayout);
            return;
        }
        if (this.screenState == 2) {
            this.paintInventory(graphics, tileLayout, this.inventory);
            return;
        }
        if (this.screenState == 3) {
            this.paintEquip(graphics, tileLayout);
            return;
        }
        if (this.screenState == 4) {
            this.paintSkills(graphics, tileLayout);
            return;
        }
        if (this.screenState == 5) {
            this.paintCompose(graphics, tileLayout);
            return;
        }
        if (this.screenState == 6) {
            this.paintTasks(graphics, tileLayout);
            return;
        }
        if (this.screenState == 8) {
            this.paintFeeMenu(graphics, tileLayout);
        }
    }

    /**
     * Shows the fee item list, four rows at a time, with the wrapped description of the selected
     * entry underneath.
     */
    private void paintFeeMenu(Graphics graphics, TileLayout tileLayout) {
        TileLayout panel = this.background.getFrame().getZone();
        int left = (this.screenInfo.width - panel.width) / 2;
        int top = (this.screenInfo.height - panel.height) / 2;
        int panelW = panel.width;
        int panelH = panel.height;
        panel.paint(graphics, this.images, left, top, left + panel.x, top + panel.y, panel.width, panel.height, null, null);
        TileLayout tab = this.shopTabLabel.getFrame().getZone();
        tab.paint(graphics, this.images, left, top, left + tab.x, top + tab.y, panelW, panelH, null, null);
        TileLayout divider = this.dividerImage.getFrame().getZone();
        divider.paint(graphics, this.images, left, top + 10, left + divider.x, top + divider.y, panelW, panelH, null, null);
        int listX = left + 31;
        int listY = top + 25;
        // Each entry is "label$description"; feeExtraPage switches to the second list opened from
        // cursor 9 in handleFeeKey.
        String[] entries = this.feeExtraPage ? GameConfig.feeMenuOptions : GameConfig.feeMenuTexts;
        graphics.setClip(left, top, panelW, panelH);
        this.feeCursor = this.feeCursor <= 0 ? 0 : (this.feeCursor >= entries.length - 1 ? entries.length - 1 : this.feeCursor);
        // The window keeps the cursor on the last visible row once it passes row 3; a cursor of 6
        // shows rows 3 to 6.
        int row = this.feeCursor > 3 ? this.feeCursor - 3 : 0;
        int line = 0;
        while (row < entries.length && line < 4) {
            String[] parts = StringUtil.split(entries[row], "$");
            if (row == this.feeCursor) {
                graphics.setColor(12490862);
                graphics.fillRect(listX - 5, listY - 2 + line * 20, panelW - 50, 20);
            }
            graphics.setColor(0);
            DialogPanel.drawTextLine(graphics, 10072237, parts[0], listX, listY + line * 20, 20);
            ++row;
            ++line;
        }
        // The bar is drawn only when the last index is at least 2, i.e. for three or more entries.
        GameCanvas.paintScrollBar(graphics, left + panelW - 15, listY, 5, 75, this.feeCursor, entries.length - 1, 2, 5186051);
        int textX = left + 22;
        int textY = top + 117;
        graphics.setClip(left, top, panelW, panelH);
        String[] entry = StringUtil.split(entries[this.feeCursor], "$");
        String[] lines = StringUtil.wrapText(entry[1], panelW - 35, GameConfig.defaultFont);
        this.paintScrollText(graphics, textX + 3, textY, panelW, this.lineHeight, lines, 3);
        this.paintSoftKeys(graphics);
    }

    /**
     * Shows the four equipped slots, or the bag's items for the chosen slot, with the attribute
     * panel previewing equipChoice.
     */
    private void paintEquip(Graphics graphics, TileLayout tileLayout) {
        TileLayout panel = this.background.getFrame().getZone();
        int left = (this.screenInfo.width - panel.width) / 2;
        int top = (this.screenInfo.height - panel.height) / 2;
        int panelW = panel.width;
        int panelH = panel.height;
        panel.paint(graphics, this.images, left, top, left + panel.x, top + panel.y, panel.width, panel.height, null, null);
        TileLayout tab = this.equipTab.getFrame().getZone();
        tab.paint(graphics, this.images, left, top, left + tab.x, top + tab.y, panelW, panelH, null, null);
        TileLayout divider = this.dividerImage.getFrame().getZone();
        divider.paint(graphics, this.images, left, top + 20, left + divider.x, top + divider.y, panelW, panelH, null, null);
        int statsY = top + 15;
        TileLayout statTab = this.equipStatTab.getFrame().getZone();
        statTab.paint(graphics, this.images, left, statsY, left + statTab.x, statsY + statTab.y, panelW, panelH, null, null);
        // A null equipChoice shows the current equipped totals; a chosen item shows the stats the
        // player would have with it.
        this.paintItemInfo(graphics, left, statsY, panelW, panelH, this.equipChoice);
        int listX = left + 31;
        int listY = top + 25;
        graphics.setClip(left, top, panelW, panelH);
        if (!this.equipListMode) {
            // The slot cursor wraps: -1 goes to 3 and 4 goes to 0; rows are helmet, body, feet and
            // weapon, the same order findEquipChoice uses.
            this.equipCursor = this.equipCursor < 0 ? 3 : (this.equipCursor > 3 ? 0 : this.equipCursor);
            graphics.setColor(12490862);
            graphics.fillRect(listX - 5, listY - 2 + this.equipCursor * 20, panelW - 35, 20);
            graphics.setColor(0);
            graphics.setClip(left, top, panelW, panelH);
            // Empty slots show a fixed placeholder text instead of an item name.
            String helmet = this.player.helmet != null ? this.player.helmet.name : "\u6ca1\u6709\u88c5\u5907";
            DialogPanel.drawTextLine(graphics, 10072237, new StringBuffer("\u5934\u90e8\uff1a").append(helmet).toString(), listX, listY, 20);
            String armor = this.player.armor != null ? this.player.armor.name : "\u6ca1\u6709\u88c5\u5907";
            DialogPanel.drawTextLine(graphics, 10072237, new StringBuffer("\u8eab\u4f53\uff1a").append(armor).toString(), listX, listY + 20, 20);
            String shoes = this.player.shoes != null ? this.player.shoes.name : "\u6ca1\u6709\u88c5\u5907";
            DialogPanel.drawTextLine(graphics, 10072237, new StringBuffer("\u8db3\u90e8\uff1a").append(shoes).toString(), listX, listY + 40, 20);
            String weapon = this.player.weapon != null ? this.player.weapon.name : "\u6ca1\u6709\u88c5\u5907";
            DialogPanel.drawTextLine(graphics, 10072237, new StringBuffer("\u6b66\u5668\uff1a").append(weapon).toString(), listX, listY + 60, 20);
        } else {
            // equipNames and equipCount come from the last findEquipChoice call, so the list must
            // have been built before list mode is entered.
            this.equipListIndex = this.equipListIndex <= 0 ? 0 : (this.equipListIndex >= this.equipCount - 1 ? this.equipCount - 1 : this.equipListIndex);
            int row = this.equipListIndex > 3 ? this.equipListIndex - 3 : 0;
            int line = 0;
            while (row < this.equipCount && line < 4) {
                if (row == this.equipListIndex) {
                    graphics.setColor(12490862);
                    graphics.fillRect(listX - 5, listY - 2 + line * 20, panelW - 50, 20);
                }
                graphics.setColor(0);
                DialogPanel.drawTextLine(graphics, 10072237, this.equipNames[row], listX, listY + line * 20, 20);
                ++row;
                ++line;
            }
            GameCanvas.paintScrollBar(graphics, left + panelW - 10, listY, 5, 80, this.equipListIndex, this.equipCount - 1, 4, 5186051);
        }
        this.paintSoftKeys(graphics);
    }

    /**
     * Lists the main task at row 0 and each active side task after it, then wraps the description
     * of the selected row below.
     */
    private void paintTasks(Graphics graphics, TileLayout tileLayout) {
        TileLayout panel = this.background.getFrame().getZone();
        int left = (this.screenInfo.width - panel.width) / 2;
        int top = (this.screenInfo.height - panel.height) / 2;
        int panelW = panel.width;
        int panelH = panel.height;
        panel.paint(graphics, this.images, left, top, left + panel.x, top + panel.y, panel.width, panel.height, null, null);
        TileLayout tab = this.taskTab.getFrame().getZone();
        tab.paint(graphics, this.images, left, top, left + tab.x, top + tab.y, panelW, panelH, null, null);
        TileLayout divider = this.dividerImage.getFrame().getZone();
        divider.paint(graphics, this.images, left, top, left + divider.x, top + divider.y, panelW, panelH, null, null);
        int listX = left + 31;
        int listY = top + 25;
        graphics.setClip(left, top, panelW, panelH);
        // The upper bound is taskCount itself, not taskCount - 1, because row 0 is the main task
        // and side tasks fill rows 1 to taskCount.
        this.taskCursor = this.taskCursor >= this.taskCount ? this.taskCount : (this.taskCursor < 0 ? 0 : this.taskCursor);
        int scrollY = 0;
        if (this.taskCursor > 2) {
            // Rows past the third scroll the list up 20 pixels each; a cursor of 4 shifts it by
            // -40.
            scrollY = - (this.taskCursor - 2) * 20;
        }
        graphics.setColor(12490862);
        graphics.fillRect(listX - 5, listY - 2 + scrollY + this.taskCursor * 20, panelW - 35, 20);
        graphics.setColor(0);
        String mainTask = GameConfig.mainTaskPairs[this.player.taskStage][0];
        graphics.setClip(listX, listY, panelW, 60);
        int line = 0;
        // Index -1 stands for the main task; each side task whose state is 1 takes the next row,
        // and taskCount only grows here until the back key resets it to 0.
        for (int task = -1; task < GameConfig.sideTaskPairs.length; ++task) {
            if (task == -1) {
                DialogPanel.drawTextLine(graphics, 10072237, mainTask, listX, listY + scrollY + line * 20, 20);
            } else if (this.player.getTaskState(task) == 1) {
                ++line;
                if (line >= this.taskCount) {
                    this.taskCount = line;
                }
                // Records which side task sits under the cursor so the description below can look
                // it up.
                if (line == this.taskCursor) {
                    this.taskSideIndex = task;
                }
                DialogPanel.drawTextLine(graphics, 10072237, new StringBuffer(String.valueOf(GameConfig.sideTaskPairs[task][0])).append("(\u652f\u7ebf)").toString(), listX, listY + scrollY + line * 20, 20);
            }
        }
        graphics.setClip(left, top, panelW, panelH);
        GameCanvas.paintScrollBar(graphics, left + panelW - 10, listY, 5, 60, this.taskCursor, this.taskCount, 3, 5186051);
        int textX = left + 22;
        int textY = top + 107;
        String[] lines;
        // Row 0 always reads the main task text for the player's current stage.
        if (this.taskCursor == 0) {
            lines = StringUtil.wrapText(GameConfig.mainTaskPairs[this.player.taskStage][1], panelW - 35, GameConfig.defaultFont);
        } else {
            lines = StringUtil.wrapText(GameConfig.sideTaskPairs[this.taskSideIndex][1], panelW - 35, GameConfig.defaultFont);
        }
        this.paintScrollText(graphics, textX + 3, textY, panelW, this.lineHeight, lines, 3);
        this.paintSoftKeys(graphics);
    }

    /**
     * Shows the recipe list of the chosen type, three rows at a time, and, once a recipe is being
     * composed, its materials.
     */
    private void paintCompose(Graphics graphics, TileLayout tileLayout) {
        TileLayout panel = this.background.getFrame().getZone();
        int left = (this.screenInfo.width - panel.width) / 2;
        int top = (this.screenInfo.height - panel.height) / 2;
        int panelW = panel.width;
        int panelH = panel.height;
        panel.paint(graphics, this.images, left, top, left + panel.x, top + panel.y, panel.width, panel.height, null, null);
        // The tab image frame follows the type, clamped to 0 or 1, before the type itself is
        // clamped below.
        this.compoundTab.setFrame(this.compoundType > 1 ? 1 : (this.compoundType < 0 ? 0 : this.compoundType));
        TileLayout tab = this.compoundTab.getFrame().getZone();
        tab.paint(graphics, this.images, left, top, left + tab.x, top + tab.y, panelW, panelH, null, null);
        TileLayout divider = this.dividerImage.getFrame().getZone();
        divider.paint(graphics, this.images, left, top, left + divider.x, top + divider.y, panelW, panelH, null, null);
        int listX = left + 31;
        int listY = top + 25;
        graphics.setClip(left, top, panelW, panelH);
        Recipe[] recipes = null;
        this.compoundType = this.compoundType < 0 ? 0 : (this.compoundType > 1 ? 1 : this.compoundType);
        if (this.compoundType == 0) {
            recipes = GameConfig.strengthenRecipes;
        } else if (this.compoundType == 1) {
            recipes = GameConfig.otherRecipes;
        }
        // Clamps the recipe cursor; the label shows each result with the output count from
        // updateComposeBonus.
        this.compoundIndex = this.compoundIndex <= 0 ? 0 : (this.compoundIndex >= recipes.length - 1 ? recipes.length - 1 : this.compoundIndex);
        int row = this.compoundIndex > 2 ? this.compoundIndex - 2 : 0;
        int line = 0;
        while (row < recipes.length && line < 3) {
            // The highlight appears only after confirm has entered the recipe list.
            if (row == this.compoundIndex && this.inCompose) {
                graphics.setColor(12490862);
                graphics.fillRect(listX - 5, listY - 2 + line * 20, panelW - 50, 20);
            }
            graphics.setColor(0);
            String label = new StringBuffer(String.valueOf(recipes[row].result)).append("     x").append(this.compoundCount).toString();
            DialogPanel.drawTextLine(graphics, 10072237, label, listX, listY + line * 20, 20);
            ++row;
            ++line;
        }
        GameCanvas.paintScrollBar(graphics, left + panelW - 15, listY, 5, 60, this.compoundIndex, recipes.length - 1, 2, 5186051);
        int textX = left + 22;
        int textY = top + 107;
        graphics.setClip(left, top, panelW, panelH);
        if (this.inCompose) {
            Vector materials = recipes[this.compoundIndex].materials;
            String[] lines = new String[materials.size()];
            for (int i = 0; i < lines.length; ++i) {
                Item item = (Item)materials.elementAt(i);
                // A material's level field holds how many are needed; hasMaterials and
                // consumeMaterials read it the same way.
                lines[i] = new StringBuffer(String.valueOf(item.name)).append("     ").append(item.level).append("\u4e2a").toString();
            }
            this.paintScrollText(graphics, textX + 3, textY, panelW, this.lineHeight, lines, 3);
        }
        this.paintSoftKeys(graphics);
    }

    /**
     * Lists the available skills with their hotkey slot, and either the selected skill's
     * description or a six-key grid for binding.
     */
    private void paintSkills(Graphics graphics, TileLayout tileLayout) {
        TileLayout panel = this.background.getFrame().getZone();
        int left = (this.screenInfo.width - panel.width) / 2;
        int top = (this.screenInfo.height - panel.height) / 2;
        int panelW = panel.width;
        int panelH = panel.height;
        panel.paint(graphics, this.images, left, top, left + panel.x, top + panel.y, panel.width, panel.height, null, null);
        TileLayout tab = this.skillTab.getFrame().getZone();
        tab.paint(graphics, this.images, left, top, left + tab.x, top + tab.y, panelW, panelH, null, null);
        TileLayout divider = this.dividerImage.getFrame().getZone();
        divider.paint(graphics, this.images, left, top, left + divider.x, top - 12 + divider.y, panelW, panelH, null, null);
        TileLayout keyLabel = this.keyConfigLabels[0].getFrame().getZone();
        keyLabel.paint(graphics, this.images, left, top, left + keyLabel.x, top + keyLabel.y, panelW, panelH, null, null);
        TileLayout modeLabel = !this.hotkeyMode ? this.keyConfigLabels[1].getFrame().getZone() : this.keyConfigLabels[2].getFrame().getZone();
        modeLabel.paint(graphics, this.images, left, top, left + modeLabel.x, top + modeLabel.y, panelW, panelH, null, null);
        int listX = left + 31;
        int listY = top + 25;
        int length = this.skillEntries.length;
        // Shows up to three rows, fewer when the player has fewer skills.
        int rows = length < 3 ? length : 3;
        int keyX = left + 130;
        this.skillCursor = this.skillCursor <= 0 ? 0 : (this.skillCursor >= length - 1 ? length - 1 : this.skillCursor);
        DebugLog.logTagged(47, new StringBuffer("===skillCursor=").append(this.skillCursor).toString());
        byte[] slots = this.player.equipSlots;
        int row = this.skillCursor > 2 ? this.skillCursor - 2 : 0;
        int line = 0;
        while (row < length && line < rows) {
            graphics.setClip(listX, listY, panelW, 60);
            int lineOffset = line * 20;
            DebugLog.logTagged(54, new StringBuffer("\u62db\u5f0f=").append(row).append("=").append(this.skillEntries[row]).toString());
            // Each entry is split into its numeric id and its display text; a non-numeric id would
            // throw here.
            String[] parts = StringUtil.split(this.skillEntries[row], "|");
            int skillId = Integer.parseInt(parts[0]);
            TileLayout name = this.skillNames[skillId].getFrame().getZone();
            name.paint(graphics, this.images, listX - 3, listY + lineOffset, listX - 3 + name.x, listY + lineOffset + name.y, name.width, name.height, null, null);
            graphics.setClip(left, top, panelW, panelH);
            if (row == this.skillCursor) {
                this.skillButtonTab.setFrame(1);
                DialogPanel.drawTextLine(graphics, 10072237, parts[1], listX + name.width, listY + lineOffset, 20);
            } else {
                this.skillButtonTab.setFrame(0);
                DialogPanel.drawTextLine(graphics, 14534569, parts[1], listX + name.width, listY + lineOffset, 20);
            }
            TileLayout button = this.skillButtonTab.getFrame().getZone();
            button.paint(graphics, this.images, keyX + 2, listY + lineOffset + 3, listX, listY, panelW, 60, null, null);
            // -100 means the skill is not bound to any hotkey
            int slot = -100;
            // Scans every hotkey slot for this skill; slot numbers shown are 1-based, and if the
            // skill sits in more than one slot the last one wins.
            for (int i = 0; i < slots.length; ++i) {
                if (slots[i] == skillId) {
                    slot = i + 1;
                }
            }
            if (slot != -100) {
                DialogPanel.drawNumber(graphics, this.images, slot, keyX + 4, listY + 3 + lineOffset, 6, 0, this.whiteBorderButtons, 20);
            } else {
                TileLayout unbound = this.whiteBorderButtons[unusedButton].getFrame().getZone();
                unbound.paint(graphics, this.images, keyX + 2, listY + lineOffset + 2, listX, listY, panelW, 60, null, null);
            }
            ++row;
            ++line;
        }
        GameCanvas.paintScrollBar(graphics, left + panelW - 15, listY, 5, 60, this.skillCursor, length - 1, 2, 5186051);
        int textX = left + 22;
        int textY = top + 107;
        graphics.setClip(left, top, panelW, panelH);
        if (this.hotkeyMode) {
            textX += 20;
            textY += 10;
            // Key cursor is clamped to the six keys, drawn as two rows of three: keys 0 to 2 on
            // the first row and 3 to 5 thirty pixels lower, 40 pixels apart.
            this.hotkeyCursor = this.hotkeyCursor < 0 ? 0 : (this.hotkeyCursor > 5 ? 5 : this.hotkeyCursor);
            for (int key = 0; key < 6; ++key) {
                if (key == this.hotkeyCursor) {
                    this.skillButtonTab.setFrame(1);
                } else {
                    this.skillButtonTab.setFrame(0);
                }
                TileLayout keyButton = this.skillButtonTab.getFrame().getZone();
                if (key < 3) {
                    keyButton.paint(graphics, this.images, textX + key * 40, textY, left, top, panelW, panelH, null, null);
                    DialogPanel.drawNumber(graphics, this.images, key + 1, textX + 2 + key * 40, textY + 1, 6, 0, this.whiteBorderButtons, 20);
                } else {
                    keyButton.paint(graphics, this.images, textX + (key - 3) * 40, textY + 30, left, top, panelW, panelH, null, null);
                    DialogPanel.drawNumber(graphics, this.images, key + 1, textX + 2 + (key - 3) * 40, textY + 1 + 30, 6, 0, this.whiteBorderButtons, 20);
                }
            }
        } else {
            // Caches the skill under the cursor for handleSkillBindKey and shows its description.
            this.selectedSkill = Integer.parseInt(StringUtil.split(this.skillEntries[this.skillCursor], "|")[0]);
            String[] lines = StringUtil.wrapText(GameConfig.skillNames[this.selectedSkill], panelW - 35, GameConfig.defaultFont);
            this.paintScrollText(graphics, textX + 3, textY, panelW, this.lineHeight, lines, 3);
        }
        this.paintSoftKeys(graphics);
    }

    /**
     * The text lines scroll only when there are at least 3. The timer restarts the cycle when
     * nothing remains of it. The text holds still for the first fifth of its 10 s; after that the
     * offset moves up visibleRows px per frame, stopping once the last visibleRows lines are
     * visible.
     */
    private void paintScrollText(Graphics graphics, int x, int y, int width, int rowHeight, String[] lines, int visibleRows) {
        // Below three lines the text never moves and the offset is pinned at 0.
        if (lines.length < 3) {
            this.scrollOffset = 0;
        } else if (this.shortTimer.stopped) {
            this.shortTimer.start();
        } else if (this.shortTimer.remaining() == 0L) {
            this.shortTimer.reset();
            this.shortTimer.start();
            this.scrollOffset = 0;
        } else if (this.shortTimer.remaining() <= this.shortTimer.duration * 4L / 5L) {
            // With 5 lines, 3 visible rows and 16-pixel rows the limit is -32; the offset drops 3
            // per frame (0, -3, ... -30, -33) and the frame after passing the limit it is set to
            // -32.
            this.scrollOffset = this.scrollOffset <= - (lines.length - visibleRows) * rowHeight ? - (lines.length - visibleRows) * rowHeight : this.scrollOffset - visibleRows;
        }
        graphics.setClip(x, y, width, visibleRows * rowHeight);
        for (int i = 0; i < lines.length; ++i) {
            DialogPanel.drawTextLine(graphics, 14534569, lines[i], x, this.scrollOffset + y + i * rowHeight, 20);
        }
    }

    /**
     * Draws one category of an inventory, three rows at a time, with either counts (bag) or prices
     * (shop), and the selected item's description.
     */
    private void paintInventory(Graphics graphics, TileLayout tileLayout, Inventory source) {
        TileLayout panel = this.background.getFrame().getZone();
        int left = (this.screenInfo.width - panel.width) / 2;
        int top = (this.screenInfo.height - panel.height) / 2;
        int panelW = panel.width;
        int panelH = panel.height;
        panel.paint(graphics, this.images, left, top, left + panel.x, top + panel.y, panel.width, panel.height, null, null);
        this.tabCursor = this.tabCursor >= 3 ? 3 : (this.tabCursor <= 0 ? 0 : this.tabCursor);
        // The tab image frame is the category index, so its four frames follow the four tabs.
        this.bagTab.setFrame(this.tabCursor);
        TileLayout tab = this.bagTab.getFrame().getZone();
        tab.paint(graphics, this.images, left, top, left + tab.x, top + tab.y, panelW, panelH + tab.height, null, null);
        TileLayout divider = this.dividerImage.getFrame().getZone();
        divider.paint(graphics, this.images, left, top, left + divider.x, top + divider.y, panelW, panelH, null, null);
        DialogPanel.drawNumber(graphics, this.images, this.player.gold, left + 130, top + 9, 6, 0, this.whiteBorderButtons, 20);
        int listX = left + 31;
        int listY = top + 25;
        Vector items = source.getItems(this.tabCursor);
        TileLayout marker = this.whiteBorderButtons[markerIndex].getFrame().getZone();
        // Clamps the cursor first, so an empty list gives 0 rather than -1 before the early return
        // below.
        this.itemCursor = this.itemCursor <= 0 ? 0 : (this.itemCursor >= items.size() - 1 ? items.size() - 1 : this.itemCursor);
        if (items.size() == 0) {
            this.itemSelected = false;
            this.paintSoftKeys(graphics);
            return;
        }
        // The window starts two rows above the cursor once it passes row 2; a cursor of 5 shows
        // rows 3 to 5.
        int index = this.itemCursor > 2 ? this.itemCursor - 2 : 0;
        for (int line = 0; index < items.size() && line < 3; ++line, ++index) {
            graphics.setClip(left, top, panelW, panelH);
            int rowY = listY + line * 20;
            if (this.itemSelected && index == this.itemCursor) {
                graphics.setColor(12490862);
                graphics.fillRect(listX - 5, rowY - 2, panelW - 40, 20);
            }
            graphics.setColor(0);
            Item item = (Item)items.elementAt(index);
            DialogPanel.drawTextLine(graphics, 10072237, item.name, listX, rowY, 20);
            if (this.shopOpen) {
                graphics.setClip(left, top, panelW, panelH);
                // The sell list (state 120) shows what the shop pays; any other shop state shows
                // the buy price.
                DialogPanel.drawTextLine(graphics, 10072237, new StringBuffer().append(this.screenState == 120 ? item.sellPrice() : item.price()).toString(), listX + 73, rowY + 1, 20);
            } else {
                // Outside the shop each row shows the marker glyph and the item's level, used here
                // as its count.
                marker.paint(graphics, this.images, listX + 90, rowY + 3, listX + 90 + marker.x, rowY + 3 + marker.y, marker.width, marker.height, null, null);
                DialogPanel.drawNumber(graphics, this.images, item.level, listX + 100, rowY + 3, 6, 0, this.whiteBorderButtons, 20);
            }
        }
        GameCanvas.paintScrollBar(graphics, left + panelW - 10, listY, 5, 60, this.itemCursor, items.size() - 1, 2, 5186051);
        int textX = left + 22;
        int textY = top + 107;
        if (this.itemSelected) {
            Item item = (Item)items.elementAt(this.itemCursor);
            String[] lines = StringUtil.wrapText(item.description, panelW - 35, GameConfig.defaultFont);
            this.paintScrollText(graphics, textX + 8, textY, panelW, this.lineHeight, lines, 3);
        }
        this.paintSoftKeys(graphics);
    }

    /**
     * Draws the meridian chart with its acupoint buttons and the text of either the meridian or
     * the selected acupoint.
     */
    private void paintMeridians(Graphics graphics, TileLayout tileLayout) {
        TileLayout panel = this.background.getFrame().getZone();
        int left = (this.screenInfo.width - panel.width) / 2;
        int top = (this.screenInfo.height - panel.height) / 2;
        int panelW = panel.width;
        int panelH = panel.height;
        panel.paint(graphics, this.images, left, top, left + panel.x, top + panel.y, panel.width, panel.height, null, null);
        TileLayout label = this.pathStatusLabel.getFrame().getZone();
        label.paint(graphics, this.images, left, top, left + label.x, top + label.y, panelW, panelH, null, null);
        // Four meridians, 0 to 3; the chart frame is the clamped index.
        this.meridianGraph.setFrame(this.meridianIndex < 0 ? 0 : (this.meridianIndex > 3 ? 3 : this.meridianIndex));
        TileLayout graph = this.meridianGraph.getFrame().getZone();
        graph.paint(graphics, this.images, left, top, left + graph.x, top + graph.y, panelW, panelH, null, null);
        graphics.setClip(left, top, panelW, panelH);
        graphics.setColor(0);
        DialogPanel.drawNumber(graphics, this.images, this.player.cultivation, left + 78, top + 8, 6, 0, this.whiteBorderButtons, 20);
        // Meridians 1 and 3 use four buttons and 0 and 2 use six; in acupoint mode the cursor
        // wraps within that count, otherwise it rests at 0.
        if (this.meridianIndex != 0 && this.meridianIndex != 2) {
            if (this.acupointMode) {
                this.acupointCursor = this.acupointCursor < 0 ? this.fourAcupoints.length - 1 : (this.acupointCursor > this.fourAcupoints.length - 1 ? 0 : this.acupointCursor);
            } else {
                this.acupointCursor = 0;
            }
            for (int i = 0; i < this.fourAcupoints.length; ++i) {
                if (i == this.acupointCursor && this.acupointMode) {
                    // Frame 2 marks the selected point as already open, frame 1 as still closed,
                    // and frame 0 is every unselected point.
                    if (this.player.isMeridianOpen(this.meridianIndex, this.acupointCursor)) {
                        this.pathButton.setFrame(2);
                    } else {
                        this.pathButton.setFrame(1);
                    }
                } else {
                    this.pathButton.setFrame(0);
                }
                TileLayout button = this.pathButton.getFrame().getZone();
                button.paint(graphics, this.images, left + this.fourAcupoints[i][0], top + this.fourAcupoints[i][1], left, top, panelW, panelH, null, null);
            }
        } else {
            if (this.acupointMode) {
                this.acupointCursor = this.acupointCursor < 0 ? this.sixAcupoints.length - 1 : (this.acupointCursor > this.sixAcupoints.length - 1 ? 0 : this.acupointCursor);
            } else {
                this.acupointCursor = 0;
            }
            for (int i = 0; i < this.sixAcupoints.length; ++i) {
                if (i == this.acupointCursor && this.acupointMode) {
                    if (this.player.isMeridianOpen(this.meridianIndex, this.acupointCursor)) {
                        this.pathButton.setFrame(2);
                    } else {
                        this.pathButton.setFrame(1);
                    }
                } else {
                    this.pathButton.setFrame(0);
                }
                TileLayout button = this.pathButton.getFrame().getZone();
                button.paint(graphics, this.images, left + this.sixAcupoints[i][0], top + this.sixAcupoints[i][1], left, top, panelW, panelH, null, null);
            }
        }
        graphics.setColor(10714955);
        graphics.setClip(left, top, panelW, panelH);
        graphics.fillRect(left + 27, top + 140, 130, 56);
        graphics.setColor(0);
        String[] lines;
        int textOffset = 0;
        if (!this.acupointMode) {
            lines = StringUtil.wrapText(this.prayerLines[this.meridianIndex], 130, GameConfig.defaultFont);
        } else {
            // offset of the first acupoint text of each meridian
            if (this.meridianIndex == 0) {
                textOffset = 4;
            } else if (this.meridianIndex == 1) {
                textOffset = 10;
            } else if (this.meridianIndex == 2) {
                textOffset = 14;
            } else if (this.meridianIndex == 3) {
                textOffset = 20;
            }
            lines = StringUtil.wrapText(this.prayerLines[this.acupointCursor + textOffset], 130, GameConfig.defaultFont);
        }
        this.paintScrollText(graphics, left + 27 + 4, top + 140, 130, this.lineHeight, lines, 2);
        this.paintSoftKeys(graphics);
    }

    /**
     * Draws the system page: five buttons, or one of the save/load, volume and help sub-screens
     * once a button is confirmed.
     */
    private void paintSystem(Graphics graphics, TileLayout tileLayout) {
        TileLayout panel = this.background.getFrame().getZone();
        int left = (this.screenInfo.width - panel.width) / 2;
        int top = (this.screenInfo.height - panel.height) / 2;
        int panelW = panel.width;
        int panelH = panel.height;
        panel.paint(graphics, this.images, left, top, left + panel.x, top + panel.y, panel.width, panel.height, null, null);
        TileLayout tab = this.systemTab.getFrame().getZone();
        tab.paint(graphics, this.images, left, top, left + tab.x, top + tab.y, tab.width, tab.height, null, null);
        if (!this.systemSubOpen) {
            for (int i = 0; i < this.systemButtons.length; ++i) {
                if (i == this.systemMenuIndex) {
                    this.systemButtons[i].setFrame(1);
                } else {
                    this.systemButtons[i].setFrame(0);
                }
                TileLayout button = this.systemButtons[i].getFrame().getZone();
                button.paint(graphics, this.images, left, top, left + button.x, top + button.y, panelW, panelH, null, null);
            }
        } else if (this.systemMenuIndex == 0 || this.systemMenuIndex == 1) {
            int slotX = left + 20;
            int slotY = top + 30;
            // Three save slots 54 pixels apart; the cursor is clamped to 0..2 here because the key
            // handler moves it without limits.
            this.systemSubIndex = this.systemSubIndex <= 0 ? 0 : (this.systemSubIndex > 2 ? 2 : this.systemSubIndex);
            graphics.setClip(left, top, panelW, panelH);
            for (int slot = 0; slot < 3; ++slot) {
                if (slot == this.systemSubIndex) {
                    graphics.setColor(12490862);
                    graphics.fillRect(slotX, slotY - 15 + slot * 54, panelW - 30, 50);
                }
                graphics.setColor(16777215);
                graphics.setClip(left, top, panelW, panelH);
                if (GameConfig.shareSlots[slot] != null) {
                    AppDisplay.drawString(graphics, 0, GameConfig.shareSlots[slot].label, this.screenInfo.centerX + 20, slotY + slot * 54, 17);
                    // A stored slot shows its label and a 40 by 40 RGB thumbnail; an empty one
                    // shows a placeholder date text.
                    graphics.drawRGB(GameConfig.shareSlots[slot].thumbnail, 0, 40, slotX + 5, slotY - 10 + slot * 54, 40, 40, false);
                } else {
                    AppDisplay.drawString(graphics, 0, "--/-- --:--", this.screenInfo.centerX + 20, slotY + slot * 54, 17);
                }
            }
        } else if (this.systemMenuIndex == 2) {
            int barsX = left + 60;
            int barsY = top + 80;
            graphics.setClip(left, top, panelW, panelH);
            graphics.setColor(16777215);
            AppDisplay.drawString(graphics, 0, "\u97f3\u4e50\u8bbe\u7f6e", this.screenInfo.centerX, barsY - 24, 17);
            for (int bar = 1; bar < 5; ++bar) {
                // Four bars of rising height, bar i being i*6 pixels tall; bars up to volumeLevel
                // are filled, so level 2 fills the first two.
                if (this.volumeLevel >= bar) {
                    graphics.setColor(0, 255, 0);
                    graphics.fillRect(barsX + bar * 8, barsY + 24 - bar * 6, 4, bar * 6);
                }
                graphics.setColor(0);
                graphics.drawRect(barsX + bar * 8, barsY + 24 - bar * 6, 4, bar * 6);
            }
        } else if (this.systemMenuIndex == 3) {
            int rowHeight = this.lineHeight + 5;
            // creditScroll counts whole lines, each lineHeight + 5 pixels tall.
            int scrollY = - this.creditScroll * rowHeight;
            int textX = left + 24;
            int textY = top + 16;
            graphics.setClip(left, top, panelW, panelH);
            graphics.setColor(16777215);
            for (int i = 0; i < this.creditLines.length; ++i) {
                int lineY = textY + i * rowHeight + scrollY;
                // Only credit lines between the panel top and panelHeight are drawn.
                if (lineY > top && lineY < this.panelHeight) {
                    AppDisplay.drawString(graphics, 0, this.creditLines[i], textX, lineY, 20);
                }
            }
            GameCanvas.paintScrollBar(graphics, left + panelW - 5, top + 10, 5, panelH - 20, this.creditScroll, this.creditLines.length, 10, 5186051);
        }
        this.paintSoftKeys(graphics);
    }

    /**
     * Draws the attribute page: HP, the mana figure and experience as current/max pairs, then
     * equipped combat stats, level and gold.
     */
    private void paintStats(Graphics graphics, TileLayout tileLayout) {
        TileLayout panel = this.background.getFrame().getZone();
        int left = (this.screenInfo.width - panel.width) / 2;
        int top = (this.screenInfo.height - panel.height) / 2;
        int panelW = panel.width;
        int panelH = panel.height;
        panel.paint(graphics, this.images, left, top, left + panel.x, top + panel.y, panel.width, panel.height, null, null);
        TileLayout firstButton = this.attrButtons[0].getFrame().getZone();
        firstButton.paint(graphics, this.images, left, top, left + firstButton.x, top + firstButton.y, panelW, panelH, null, null);
        TileLayout secondButton = this.attrButtons[1].getFrame().getZone();
        secondButton.paint(graphics, this.images, left, top, left + secondButton.x, top + secondButton.y, panelW, panelH, null, null);
        TileLayout divider = this.dividerImage.getFrame().getZone();
        divider.paint(graphics, this.images, left, top + 12, left + divider.x, top + divider.y, panelW, panelH, null, null);
        this.paintFraction(graphics, left, top, panelW, panelH, 95, 28, this.player.currentHp, this.player.getMaxHp());
        // The same sum is passed as both current and max, so this pair always shows a full bar of
        // maxJili plus mpBonus.
        this.paintFraction(graphics, left, top, panelW, panelH, 95, 57, this.player.maxJili + this.player.mpBonus(), this.player.maxJili + this.player.mpBonus());
        this.paintFraction(graphics, left, top, panelW, panelH, 95, 87, this.player.exp, this.player.requiredExp);
        this.paintItemInfo(graphics, left, top, panelW, panelH, null);
        DialogPanel.drawNumber(graphics, this.images, this.player.level, left + 68, top + 82, 6, 0, this.whiteBorderButtons, 24);
        DialogPanel.drawNumber(graphics, this.images, this.player.gold, 70 + left, 180 + top, 6, 0, this.digitButtons, 20);
        this.paintSoftKeys(graphics);
    }

    /**
     * Draws six combat numbers; with a null item each total is base + task bonus + equipped bonus,
     * and with an item the player's xWith(item) value replaces the equipped part to preview the
     * change.
     */
    private void paintItemInfo(Graphics graphics, int left, int top, int panelW, int panelH, Item item) {
        DebugLog.logTagged(60, new StringBuffer("item=").append(item).toString());
        int attackX = left + 50;
        int attackY = top + 121;
        int itemAttack = item != null ? this.player.attackWith(item) : 0;
        int baseAttack = this.player.attack + this.player.taskBook.attackBonus;
        int gearAttack = item == null ? this.player.equippedAttack() : itemAttack;
        DialogPanel.drawNumber(graphics, this.images, baseAttack + gearAttack, attackX, attackY, 6, 0, this.whiteNumberButtons, 20);
        int defenseX = left + 119;
        int defenseY = top + 121;
        int itemDefense = item != null ? this.player.defenseWith(item) : 0;
        int baseDefense = this.player.defense + this.player.taskBook.defenseBonus;
        int gearDefense = item == null ? this.player.equippedDefense() : itemDefense;
        DialogPanel.drawNumber(graphics, this.images, baseDefense + gearDefense, defenseX, defenseY, 6, 0, this.whiteNumberButtons, 20);
        int critX = left + 50;
        int critY = top + 140;
        int itemCrit = item != null ? this.player.critWith(item) : 0;
        int crit = this.player.critRate + this.player.taskBook.critBonus + (item == null ? this.player.equippedCrit() : itemCrit);
        DialogPanel.drawNumber(graphics, this.images, crit, critX, critY, 6, 0, this.whiteNumberButtons, 20);
        int critWidth = 0;
        // The percent sign is placed after the digits at 6 pixels per digit, for 1, 2 or 3+
        // digits; a crit of 25 puts it 12 pixels right of critX.
        if (crit < 10) {
            critWidth += 6;
        } else if (crit >= 10 && crit < 100) {
            critWidth += 12;
        } else {
            critWidth += 18;
        }
        TileLayout critPercent = this.whiteNumberButtons[percentIndex].getFrame().getZone();
        critPercent.paint(graphics, this.images, critX + critWidth, critY, left + critPercent.x, top + critPercent.y, panelW, panelH, null, null);
        int zhanYiX = left + 119;
        int zhanYiY = top + 140;
        int itemZhanYi = item != null ? this.player.zhanYiWith(item) : 0;
        int zhanYi = this.player.warSpirit + this.player.taskBook.zhanYiBonus + (item == null ? this.player.equippedZhanYi() : itemZhanYi);
        DialogPanel.drawNumber(graphics, this.images, zhanYi, zhanYiX, zhanYiY, 6, 0, this.whiteNumberButtons, 20);
        int zhanYiWidth = 0;
        if (zhanYi < 10) {
            zhanYiWidth += 6;
        } else if (zhanYi >= 10 && zhanYi < 100) {
            zhanYiWidth += 12;
        } else {
            zhanYiWidth += 18;
        }
        TileLayout zhanYiPercent = this.whiteNumberButtons[percentIndex].getFrame().getZone();
        zhanYiPercent.paint(graphics, this.images, zhanYiX + zhanYiWidth, zhanYiY, left + zhanYiPercent.x, top + zhanYiPercent.y, panelW, panelH, null, null);
        int hitX = left + 50;
        int hitY = top + 160;
        int itemHit = item != null ? this.player.hitWith(item) : 0;
        int hit = this.player.hitRate + this.player.taskBook.hitBonus + (item == null ? this.player.equippedHit() : itemHit);
        DialogPanel.drawNumber(graphics, this.images, hit, hitX, hitY, 6, 0, this.whiteNumberButtons, 20);
        int hitWidth = 0;
        if (hit < 10) {
            hitWidth += 6;
        } else if (hit >= 10 && hit < 100) {
            hitWidth += 12;
        } else {
            hitWidth += 18;
        }
        TileLayout hitPercent = this.whiteNumberButtons[percentIndex].getFrame().getZone();
        hitPercent.paint(graphics, this.images, hitX + hitWidth, hitY, left + hitPercent.x, top + hitPercent.y, panelW, panelH, null, null);
        int counterX = left + 119;
        int counterY = top + 160;
        int itemCounter = item != null ? this.player.counterWith(item) : 0;
        int counter = this.player.counterRate + this.player.taskBook.counterBonus + (item == null ? this.player.equippedCounter() : itemCounter);
        DialogPanel.drawNumber(graphics, this.images, counter, counterX, counterY, 6, 0, this.whiteNumberButtons, 20);
        int counterWidth = 0;
        if (counter < 10) {
            counterWidth += 6;
        } else if (counter >= 10 && counter < 100) {
            counterWidth += 12;
        } else {
            counterWidth += 18;
        }
        TileLayout counterPercent = this.whiteNumberButtons[percentIndex].getFrame().getZone();
        counterPercent.paint(graphics, this.images, counterX + counterWidth, counterY, left + counterPercent.x, top + counterPercent.y, panelW, panelH, null, null);
    }

    /**
     * Draws the slash 30 pixels right of dx and the two numbers around it, capping both at five
     * digits so they fit; 123456 shows as 99999.
     */
    private void paintFraction(Graphics graphics, int left, int top, int panelW, int panelH, int dx, int dy, int current, int max) {
        TileLayout slash = this.whiteNumberButtons[slashIndex].getFrame().getZone();
        slash.paint(graphics, this.images, left + dx + 30, top + dy, left + slash.x, top + slash.y, panelW, panelH, null, null);
        if (max > 99999) {
            max = 99999;
        }
        if (current > 99999) {
            current = 99999;
        }
        DialogPanel.drawNumber(graphics, this.images, max, left + 36 + dx, top + dy, 6, 0, this.whiteNumberButtons, 20);
        DialogPanel.drawNumber(graphics, this.images, current, left + 30 + dx, top + dy, 6, 0, this.whiteNumberButtons, 24);
    }

    /**
     * Order matters: the toast and the dialog are drawn after the panel so they stay on top.
     */
    public final void paintAll(Graphics graphics) {
        graphics.setFont(GameConfig.defaultFont);
        this.paintMain(graphics, this.anchorX, this.anchorY, this.panelSpeed);
        this.paintToast(graphics);
        this.paintDialog(graphics);
    }

    /**
     * The pending choice is kept until handleDialogKey hands it to mainScreen.dig on a yes.
     */
    public final void showDigConfirm(int choice) {
        this.digPromptOpen = true;
        this.pendingChoice = choice;
        this.showDialog("\u662f\u5426\u6316\u6398\uff1f", new TileLayout[]{this.yesNoButtons[0].getFrame().getZone(), this.yesNoButtons[1].getFrame().getZone()});
    }

    /**
     * Each call restarts the one-second toast even if one is already showing.
     */
    public final void showToast(String text) {
        this.toastText = text;
        this.longTimer.reset();
        this.longTimer.start();
    }

    /**
     * showOptions resets the cursor to 0, so every dialog opens on its first option.
     */
    private void showDialog(String text, TileLayout[] options) {
        this.dialogText = text;
        this.dialogShown = true;
        this.showOptions(options);
    }

    private void showOptions(TileLayout[] options) {
        this.dialogCursor = 0;
        this.dialogOptionCount = options.length;
        this.dialogOptions = options;
        this.optionsShown = true;
    }

    private void clearOptions() {
        this.dialogCursor = 0;
        this.dialogOptions = null;
        this.optionsShown = false;
    }

    private void closeDialog() {
        this.dialogShown = false;
        this.dialogText = null;
        this.clearOptions();
    }

    /**
     * Switches the panel and applies its side effects: tip scripts for the meridian, skill and
     * compose pages, panel sizes for the shop and option states, and the anchor position and
     * speed.
     */
    public final void setScreen(int state) {
        try {
            this.screenState = state;
            switch (this.screenState) {
                case 1: {
                    DebugLog.logTagged(49, "==========\u7ecf\u8109==============");
                    this.mainScreen.runScript(GameConfig.tips[0], null);
                    break;
                }
                case 4: {
                    DebugLog.logTagged(49, "==========\u62db\u5f0f==============");
                    this.mainScreen.runScript(GameConfig.tips[1], null);
                    break;
                }
                case 5: {
                    DebugLog.logTagged(49, "==========\u5408\u6210==============");
                    this.mainScreen.runScript(GameConfig.tips[2], null);
                    break;
                }
                // Returning to the main menu list closes any shop or prompt view.
                case 9: {
                    this.shopOpen = false;
                    this.promptOpen = false;
                    this.panelWidth = 45;
                    this.panelHeight = 240;
                    break;
                }
                case 70: {
                    this.panelWidth = 176;
                    this.panelHeight = 204;
                    break;
                }
                case 90: {
                    this.panelWidth = 70;
                    this.panelHeight = 95;
                    if (!MusicPlayer.isMuted() && MusicPlayer.getVolume() != 0) {
                        // Reads the player's volume back into steps of 25; a volume of 75 gives
                        // step 3, and a muted or zero volume gives 0.
                        this.volumeLevel = MusicPlayer.getVolume() / 25;
                        break;
                    }
                    this.volumeLevel = 0;
                    break;
                }
                case 110: {
                    this.panelWidth = 176;
                    this.panelHeight = 204;
                    break;
                }
                case 120: {
                    this.panelWidth = 176;
                    this.panelHeight = 204;
                    break;
                }
                default:
                    break;
            }
            // The main menu anchors at the bottom-left and moves fast; all other states anchor at
            // the centre and move slowly.
            if (this.screenState == 9) {
                this.anchorX = 0;
                this.anchorY = this.screenInfo.height;
                this.panelSpeed = 20;
                return;
            }
            this.anchorX = this.screenInfo.width >> 1;
            this.anchorY = this.screenInfo.height >> 1;
            this.panelSpeed = 3;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The resource starts with an entry count, and each string is read by index; any failure is
     * printed and leaves prayerLines partly filled or null.
     */
    private void loadPrayers() {
        try {
            this.prayerLines = new String[StringTable.readIntResource("/str/prayer.str")];
            for (int i = 0; i < this.prayerLines.length; ++i) {
                this.prayerLines[i] = StringTable.readStringAtResource("/str/prayer.str", i);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key handling for the two-button prompt from openPurchaseConfirm: confirm runs the first or
     * second script and closes the prompt, the direction keys cycle the cursor.
     */
    public final void keyPressedCore(int key) {
        switch (key) {
            case 1: 
            case 131072: {
                switch (this.shopCursor) {
                    case 0: {
                        this.mainScreen.runScript(this.shopSuccessText, null);
                        break;
                    }
                    case 1: {
                        // The second script runs only when shopBuyMode is false;
                        // openPurchaseConfirm always clears it.
                        if (!this.shopBuyMode) {
                            this.mainScreen.runScript(this.shopFailText, null);
                        }
                        break;
                    }
                    // Any other cursor value leaves the prompt open.
                    default:
                        return;
                }
                this.promptOpen = false;
                break;
            }
            case 2: {
                // Adding the length before the modulo keeps the result non-negative: with two
                // labels, cursor 0 goes to 1.
                this.shopCursor = (this.shopCursor + this.shopButtonLabels.length - 1) % this.shopButtonLabels.length;
                return;
            }
            case 4: {
                this.shopCursor = (this.shopCursor + 1) % this.shopButtonLabels.length;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Key handling for the shop; it serves three layers in order: the purchase send screen, the
     * buy/sell choice box and the item list.
     */
    public final void handleKeyEvent(int key) {
        if (this.inSendMode) {
            // The confirm variant coded 1 is ignored here, so only 131072 can page or send.
            if (key == 1) {
                return;
            }
            if (key == 131072) {
                // Pages through the description before the send starts, one page per key.
                if (this.sendPage < this.shopDescriptor.pageCount) {
                    ++this.sendPage;
                    return;
                }
                this.sendStatus = "\u53d1\u9001\u4e2d...";
                DebugLog.logTagged(100, new StringBuffer("\u53d1\u9001\u5185\u5bb9--\u300b==").append(this.sendContent).append("--").append(this.sendTarget).append("--").append(this.sendPrice).toString());
                // The canvas is passed as the listener; onDone and onPurchaseFailed are the hooks
                // that close the send view.
                FeeStore.runAsync(this.sendContent, this.sendTarget, this.sendPrice, this);
            } else if (key == 262144) {
                FeeStore.reset();
                this.inSendMode = false;
                this.sendConfirm = false;
                this.purchaseAborted = true;
                this.onPurchaseFailed();
            }
            // Every key that reaches this point, sent or cancelled, returns to the buy list and
            // drops any dialog.
            this.setScreen(110);
            this.closeDialog();
            return;
        }
        if (this.shopChoiceOpen) {
            DebugLog.logTagged(76, "\\\\\\\\\\\\\\\\\\\\\\\\");
            switch (key) {
                case 1: 
                case 131072: {
                    switch (this.shopCursor) {
                        case 0: {
                            this.shopChoiceOpen = false;
                            // Buying opens on the first non-empty category found by openShop.
                            this.tabCursor = this.shopType;
                            this.setScreen(110);
                            return;
                        }
                        case 1: {
                            this.shopChoiceOpen = false;
                            this.setScreen(120);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                case 2: {
                    this.shopCursor = (this.shopCursor + this.shopButtonLabels.length - 1) % this.shopButtonLabels.length;
                    return;
                }
                case 4: {
                    this.shopCursor = (this.shopCursor + 1) % this.shopButtonLabels.length;
                    return;
                }
                case 262144: {
                    // Back from the choice box leaves the shop entirely.
                    this.shopOpen = false;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case 1: 
            case 131072: {
                // Confirm works in three steps: select the list, open a yes/no dialog for the
                // item, then on yes buy or sell it.
                if (this.itemSelected) {
                    if (this.optionsShown) {
                        if (this.dialogCursor == 0) {
                            if (this.screenState == 110) {
                                // Buying needs enough gold; a fresh Item is made by name rather
                                // than handing over the shop's own object.
                                if (this.player.gold >= this.selectedItem.price()) {
                                    this.player.setGold(this.player.gold - this.selectedItem.price());
                                    DebugLog.logTagged(73, new StringBuffer("\u8d2d\u4e70\u7269\u54c1\uff1a=").append(this.selectedItem.name).append("-->>").append(this.selectedItem.level).toString());
                                    this.inventory.addItem(new Item(this.selectedItem.name));
                                    this.showToast("\u5df2\u653e\u5165\u80cc\u5305");
                                } else {
                                    this.showToast("\u91d1\u94b1\u4e0d\u8db3");
                                    // Too little gold also flags sendConfirm and runs fee script
                                    // 2, which can lead into a purchase screen.
                                    this.sendConfirm = true;
                                    this.mainScreen.runScript(GameConfig.gotoFeeTexts[2], null);
                                }
                            } else if (this.screenState == 120) {
                                // The sell list caches a null item when the category is empty, so
                                // selling falls back to clearing the selection.
                                if (this.selectedItem != null) {
                                    this.player.addGold(this.selectedItem.sellPrice());
                                    this.inventory.removeItem(this.selectedItem, 1);
                                    this.showToast("\u5df2\u5356\u51fa");
                                } else {
                                    this.itemSelected = false;
                                    this.itemCursor = 0;
                                }
                            }
                        }
                        this.closeDialog();
                        return;
                    }
                    String string = null;
                    if (this.screenState == 110) {
                        string = "\u662f\u5426\u8d2d\u4e70\uff1f";
                    } else if (this.screenState == 120) {
                        string = "\u662f\u5426\u5356\u51fa\uff1f";
                    }
                    this.showDialog(string, new TileLayout[]{this.yesNoButtons[0].getFrame().getZone(), this.yesNoButtons[1].getFrame().getZone()});
                    return;
                }
                if (this.shopCount > 0) {
                    this.itemSelected = true;
                    this.itemCursor = 0;
                    return;
                }
                this.showToast("\u6ca1\u6709\u7269\u54c1");
                return;
            }
            case 2: {
                if (this.optionsShown) {
                    --this.dialogCursor;
                    return;
                }
                if (this.itemSelected) {
                    --this.itemCursor;
                    return;
                }
                // The tab may step to -1 here; the painters clamp it back to 0 on the next frame.
                this.tabCursor = this.tabCursor < 0 ? 0 : this.tabCursor - 1;
                return;
            }
            case 4: {
                if (this.optionsShown) {
                    ++this.dialogCursor;
                    return;
                }
                if (this.itemSelected) {
                    ++this.itemCursor;
                    return;
                }
                this.tabCursor = this.tabCursor > 3 ? 3 : this.tabCursor + 1;
                return;
            }
            case 262144: {
                if (this.itemSelected) {
                    if (this.optionsShown) {
                        this.closeDialog();
                        return;
                    }
                    this.itemCursor = 0;
                    this.itemSelected = false;
                    return;
                }
                // Back from the list returns to the buy/sell choice box, resized to its 100 by 70
                // panel.
                this.tabCursor = this.shopType;
                this.itemCursor = 0;
                this.shopChoiceOpen = true;
                this.panelWidth = 100;
                this.panelHeight = 70;
                break;
            }
            default:
                break;
        }
    }

    /**
     * A held key acts on the first press and then only once the repeat timer has run out or is
     * still within its first 100 ms; with 500 ms, 450 ms left is handled and 300 ms is ignored.
     */
    public final void handleKeyPressed(int key) {
        DebugLog.logTagged(51, new StringBuffer(String.valueOf(this.keyWasPressed)).append("==keyPressed==").append(this.keyTimer.remaining()).append("    ===keyCode=").append(key).toString());
        if (this.keyWasPressed && this.menuOpen && (this.keyTimer.remaining() == 0L || this.keyTimer.remaining() >= this.keyTimer.duration - 100L)) {
            this.handleScreenKey(key);
        }
    }

    /**
     * Arms the repeat timer and marks a press, but only when the timer is idle and full, so a key
     * held down does not re-arm it.
     */
    public final void checkKeyReady() {
        if (this.keyTimer.stopped && this.keyTimer.remaining() == this.keyTimer.duration) {
            this.keyTimer.start();
            this.keyWasPressed = true;
        }
    }

    /**
     * Handles the dig confirmation; yes runs the dig with the stored choice, and both outcomes
     * clear the screen's key state so the press does not leak into play.
     */
    public final void handleDialogKey(int key) {
        if (this.digPromptOpen) {
            DebugLog.logTagged(50, new StringBuffer("inblock=").append(this.digPromptOpen).toString());
            switch (key) {
                case 1: 
                case 131072: {
                    if (this.dialogCursor == 0) {
                        this.mainScreen.dig(this.pendingChoice);
                        this.mainScreen.afterDig();
                    }
                    this.mainScreen.keyState.clear();
                    this.closeDialog();
                    this.digPromptOpen = false;
                    return;
                }
                case 2: {
                    // The cursor is clamped to the two buttons here, so it never leaves 0..1.
                    this.dialogCursor = this.dialogCursor <= 0 ? 0 : this.dialogCursor - 1;
                    return;
                }
                case 4: {
                    this.dialogCursor = this.dialogCursor >= 1 ? 1 : this.dialogCursor + 1;
                    return;
                }
                case 262144: {
                    this.mainScreen.keyState.clear();
                    this.closeDialog();
                    this.digPromptOpen = false;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Routes menu keys to the handler of the current page; state 9 is the main menu list itself.
     */
    private void handleScreenKey(int key) {
        switch (this.screenState) {
            case 0: {
                this.handleEmptyKey(key);
                return;
            }
            case 1: {
                this.handleMeridianKey(key);
                return;
            }
            case 2: {
                this.handleInventoryKey(key);
                return;
            }
            case 3: {
                this.handleEquipKey(key);
                return;
            }
            case 4: {
                this.handleSkillBindKey(key);
                return;
            }
            case 5: {
                this.handleComposeKey(key);
                // The output count is recomputed after every compose key so it follows a change of
                // recipe type.
                this.updateComposeBonus();
                return;
            }
            case 6: {
                this.handleTaskKey(key);
                return;
            }
            case 7: {
                this.handleSettingsKey(key);
                return;
            }
            case 8: {
                this.handleFeeKey(key);
                break;
            }
            case 9: {
                switch (key) {
                    case 1: 
                    case 131072: {
                        switch (this.menuIndex) {
                            case 0: {
                                this.setScreen(0);
                                return;
                            }
                            case 1: {
                                this.setScreen(1);
                                return;
                            }
                            case 2: {
                                this.setScreen(2);
                                return;
                            }
                            case 3: {
                                this.setScreen(3);
                                return;
                            }
                            case 4: {
                                // The skill page stays closed until the event is set; until then
                                // only the tip script runs.
                                if (this.mainScreen.events.evaluate("event11100") == 0L) {
                                    this.mainScreen.runScript(GameConfig.tips[1], null);
                                    return;
                                }
                                this.skillEntries = this.player.listAvailableSkills();
                                this.setScreen(4);
                                return;
                            }
                            case 5: {
                                // Computes the output count before the compose page's first frame.
                                this.updateComposeBonus();
                                this.setScreen(5);
                                return;
                            }
                            case 6: {
                                this.setScreen(6);
                                return;
                            }
                            case 7: {
                                this.setScreen(7);
                                return;
                            }
                            case 8: {
                                this.skillTrigger = false;
                                this.setScreen(8);
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    case 2: {
                        // The index may pass either end here; paintByState wraps it on the next
                        // frame.
                        this.menuIndex = this.menuIndex < 0 ? this.menuLastIndex : this.menuIndex - 1;
                        return;
                    }
                    case 4: {
                        this.menuIndex = this.menuIndex > this.menuLastIndex ? 0 : this.menuIndex + 1;
                        return;
                    }
                    // Closing the menu resets its slide-in state so it slides up again the next
                    // time it opens.
                    case 262144: {
                        this.menuOpen = false;
                        this.menuIndex = 0;
                        this.menuFrame = 5;
                        this.menuScrollY = this.screenInfo.height;
                        this.menuSettled = false;
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Handles the fee list: confirm maps the cursor to a fee script index, pages or sends while a
     * send is open, and back leaves the extra page or the list.
     */
    private void handleFeeKey(int n) {
        this.scrollOffset = 0;
        // Any fee key restarts the description scroll from the top.
        this.shortTimer.reset();
        switch (n) {
            case 1: 
            case 131072: {
                if (this.inSendMode) {
                    if (n == 1) {
                        return;
                    }
                    if (this.sendPage < this.shopDescriptor.pageCount) {
                        ++this.sendPage;
                        return;
                    }
                    this.sendStatus = "\u53d1\u9001\u4e2d...";
                    DebugLog.logTagged(100, new StringBuffer("\u53d1\u9001\u5185\u5bb9--\u300b==").append(this.sendContent).append("--").append(this.sendTarget).append("--").append(this.sendPrice).toString());
                    FeeStore.runAsync(this.sendContent, this.sendTarget, this.sendPrice, this);
                    return;
                }
                int n3 = 0;
                if (this.feeExtraPage) {
                    // The extra page maps cursor 0 to 3 onto script indexes 20, 9, 18 and 19.
                    if (this.feeCursor == 0) {
                        n3 = 20;
                    } else if (this.feeCursor == 1) {
                        n3 = 9;
                    } else if (this.feeCursor == 2) {
                        n3 = 18;
                    } else if (this.feeCursor == 3) {
                        n3 = 19;
                    }
                } else {
                    // Cursor 9 of the main list opens the extra page instead of running a script.
                    if (this.feeCursor == 9) {
                        this.feeCursor = 0;
                        this.feeExtraPage = true;
                        return;
                    }
                    // Cursor 4 is refused until fee 4 has been paid.
                    if ((n3 = this.feeCursor) == 4 && !GameConfig.isFeePaid(4)) {
                        this.showToast("\u8bf7\u5148\u8d2d\u4e70\u98de\u884c\u795e\u517d");
                        return;
                    }
                    // -1 marks an item that has already been bought
                    if (n3 == 0) {
                        // Cursor 0 steps through a chain, giving the script of the first unpaid
                        // fee: 0, then 15, 16 or 17 for fees 1 to 3; for example with fees 0 and 1
                        // paid it picks 16, and with all four paid it is marked bought.
                        n3 = !GameConfig.isFeePaid(0) ? 0 : (!GameConfig.isFeePaid(1) ? 15 : (!GameConfig.isFeePaid(2) ? 16 : (!GameConfig.isFeePaid(3) ? 17 : -1)));
                    } else if (n3 == 3 && GameConfig.isFeePaid(4)) {
                        n3 = -1;
                    } else if (n3 == 4 && GameConfig.isFeePaid(5)) {
                        n3 = -1;
                    } else if (n3 == 5 && GameConfig.isFeePaid(6)) {
                        n3 = -1;
                    } else if (n3 == 6 && GameConfig.isFeePaid(7)) {
                        n3 = -1;
                    } else if (n3 == 7) {
                        // Cursor 7 is never marked bought; it sets forceGive so onPurchaseSuccess
                        // adds the recipe results.
                        this.forceGive = true;
                        n3 = 7;
                    } else if (n3 == 8 && GameConfig.isFeePaid(9)) {
                        n3 = -1;
                    } else if (n3 == 10 && GameConfig.isFeePaid(10)) {
                        n3 = -1;
                    }
                    if (n3 < 0) {
                        this.showToast("\u5df2\u8d2d\u4e70");
                        return;
                    }
                }
                this.mainScreen.runScript(GameConfig.gotoFeeTexts[n3], null);
                return;
            }
            case 2: {
                --this.feeCursor;
                return;
            }
            case 4: {
                ++this.feeCursor;
                return;
            }
            case 262144: {
                if (this.inSendMode) {
                    FeeStore.reset();
                    this.inSendMode = false;
                    // sendFromSkill means the send began outside the fee page, so the whole menu
                    // is closed as well.
                    if (this.sendFromSkill) {
                        this.menuOpen = false;
                        this.menuIndex = 0;
                        this.menuFrame = 5;
                        this.menuScrollY = this.screenInfo.height;
                        this.menuSettled = false;
                        this.screenState = 9;
                        this.feeCursor = 0;
                    }
                    // Marking the purchase aborted makes onPurchaseFailed skip the fail script.
                    this.purchaseAborted = true;
                    this.onPurchaseFailed();
                    return;
                }
                this.feeCursor = 0;
                if (this.feeExtraPage) {
                    this.feeExtraPage = false;
                    return;
                }
                this.setScreen(9);
                // skillTrigger closes the menu after leaving the fee list; the main menu clears it
                // before opening the fee page.
                if (this.skillTrigger) {
                    this.menuOpen = false;
                    this.menuIndex = 0;
                    this.menuFrame = 5;
                    this.menuScrollY = this.screenInfo.height;
                    this.menuSettled = false;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles the meridian page: in chart mode the directions pick a meridian and confirm enters
     * acupoint mode; in acupoint mode the directions move the point and confirm asks to open it.
     */
    private void handleMeridianKey(int key) {
        this.scrollOffset = 0;
        this.shortTimer.reset();
        switch (key) {
            case 1: 
            case 131072: {
                if (this.acupointMode) {
                    if (this.optionsShown) {
                        if (this.dialogCursor == 0) {
                            int cost;
                            // A positive cost on a closed point opens it; any other result takes
                            // the else branch instead.
                            if ((cost = this.player.getMeridianCost(this.meridianIndex, this.acupointCursor)) > 0 && !this.player.isMeridianOpen(this.meridianIndex, this.acupointCursor)) {
                                // While the event is 0 this marks a tutorial step (only for
                                // meridian 0) and shows the tip script again.
                                if (this.mainScreen.events.evaluate("event11100") == 0L) {
                                    DebugLog.logTagged(59, new StringBuffer("------------>>>>>>xdIndex=").append(this.meridianIndex).toString());
                                    if (this.meridianIndex == 0) {
                                        DebugLog.logTagged(59, "------------\u6807\u8bb0\u4e8b\u4ef6>>>>>>event11100=1");
                                        this.mainScreen.events.evaluate("event11100=1");
                                    }
                                    this.mainScreen.runScript(GameConfig.tips[0], null);
                                }
                                this.player.setMeridianOpen(this.meridianIndex, this.acupointCursor, true);
                                this.player.refreshStats();
                                // Re-applies current HP after the stat refresh so it is checked
                                // against the new maximum.
                                this.player.setCurrentHp(this.player.currentHp);
                                this.player.cultivation = this.player.cultivation - cost;
                                this.showToast(new StringBuffer("\u5f00\u901a\u6210\u529f\uff01\u6d88\u8017\u4fee\u4e3a").append(cost).append("\u70b9").toString());
                            } else {
                                // When the event is 1, fee script 14 runs with forceOpen set, and
                                // a later onPurchaseSuccess opens this same point.
                                if (this.mainScreen.events.evaluate("event10004") == 1L) {
                                    this.forceOpen = true;
                                    this.mainScreen.runScript(GameConfig.gotoFeeTexts[14], null);
                                }
                                this.showToast("\u4fee\u4e3a\u503c\u4e0d\u591f");
                            }
                        }
                        this.closeDialog();
                        return;
                    }
                    DebugLog.logTagged(23, "------");
                    if (!this.player.isMeridianOpen(this.meridianIndex, this.acupointCursor)) {
                        // Point 5 of meridian 0 needs points 0, 1 and 2 open, and point 5 of
                        // meridian 2 needs points 1, 2 and 3.
                        if (this.meridianIndex == 0 && this.acupointCursor == 5) {
                            if (this.player.isMeridianOpen(0, 1) && this.player.isMeridianOpen(0, 0) && this.player.isMeridianOpen(0, 2)) {
                                this.showDialog("\u662f\u5426\u6253\u901a\u7a74\u9053\uff1f", new TileLayout[]{this.yesNoButtons[0].getFrame().getZone(), this.yesNoButtons[1].getFrame().getZone()});
                                return;
                            }
                            this.showToast("\u8bf7\u5148\u6253\u901a\u66f2\u9aa8\u3001\u4f1a\u9634\u3001\u5de8\u53a5\uff01");
                            return;
                        }
                        if (this.meridianIndex == 2 && this.acupointCursor == 5) {
                            if (this.player.isMeridianOpen(2, 1) && this.player.isMeridianOpen(2, 2) && this.player.isMeridianOpen(2, 3)) {
                                this.showDialog("\u662f\u5426\u6253\u901a\u7a74\u9053\uff1f", new TileLayout[]{this.yesNoButtons[0].getFrame().getZone(), this.yesNoButtons[1].getFrame().getZone()});
                                return;
                            }
                            this.showToast("\u8bf7\u5148\u6253\u901a\u8170\u6108\u3001\u547d\u95e8\u3001\u7075\u53f0\uff01");
                            return;
                        }
                        this.showDialog("\u662f\u5426\u6253\u901a\u7a74\u9053\uff1f", new TileLayout[]{this.yesNoButtons[0].getFrame().getZone(), this.yesNoButtons[1].getFrame().getZone()});
                        return;
                    }
                    this.showToast("\u7a74\u9053\u5df2\u5f00\u901a");
                    return;
                }
                // Entering acupoint mode is held back by the tutorial: meridian 0 sets the first
                // event and continues, other meridians only rerun the tip until it is set.
                if (this.meridianIndex == 0 && this.mainScreen.events.evaluate("event11000") == 0L) {
                    DebugLog.logTagged(49, "------------>\u6807\u8bb0\u4e8b\u4ef6>>>>>>event11000=1");
                    this.mainScreen.events.evaluate("event11000=1");
                    this.mainScreen.runScript(GameConfig.tips[0], null);
                } else if (this.mainScreen.events.evaluate("event11000") == 0L) {
                    this.mainScreen.runScript(GameConfig.tips[0], null);
                    return;
                }
                this.acupointMode = true;
                return;
            }
            case 2: {
                if (!this.optionsShown) {
                    if (this.acupointMode) {
                        --this.acupointCursor;
                        if (this.meridianIndex != 0) {
                            return;
                        }
                        break;
                    }
                    // In chart mode each direction key picks a meridian directly: key 2 picks 0, 4
                    // picks 2, 8 picks 3 and 16 picks 1.
                    this.meridianIndex = 0;
                    return;
                }
                --this.dialogCursor;
                return;
            }
            case 4: {
                if (!this.optionsShown) {
                    if (this.acupointMode) {
                        ++this.acupointCursor;
                        if (this.meridianIndex != 0) {
                            return;
                        }
                        break;
                    }
                    this.meridianIndex = 2;
                    return;
                }
                ++this.dialogCursor;
                return;
            }
            case 8: {
                if (!this.optionsShown) {
                    if (this.acupointMode) {
                        --this.acupointCursor;
                        if (this.meridianIndex != 0) {
                            return;
                        }
                        break;
                    }
                    this.meridianIndex = 3;
                    return;
                }
                break;
            }
            case 16: {
                if (!this.optionsShown) {
                    if (this.acupointMode) {
                        ++this.acupointCursor;
                        if (this.meridianIndex != 0) {
                            return;
                        }
                        break;
                    }
                    this.meridianIndex = 1;
                    return;
                }
                break;
            }
            case 262144: {
                if (this.optionsShown) {
                    this.closeDialog();
                    return;
                }
                if (this.acupointMode) {
                    // During the tutorial step where event11000 is 1 but event11100 is 0, back
                    // only reruns the tip and keeps acupoint mode.
                    if (this.mainScreen.events.evaluate("event11100") == 0L && this.mainScreen.events.evaluate("event11000") == 1L) {
                        this.mainScreen.runScript(GameConfig.tips[0], null);
                        return;
                    }
                    this.acupointMode = false;
                    return;
                }
                // Leaving the page resets the meridian and point so the page reopens on the first
                // chart.
                this.meridianIndex = 0;
                this.acupointCursor = 0;
                this.setScreen(9);
                DebugLog.logTagged(49, "----------\u8fd4\u56de\u4e3b\u83dc\u5355--------------");
                this.mainScreen.runScript(GameConfig.tips[0], null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles the system page: the button list, save and load slots, volume, help scrolling and
     * leaving the game.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case 1: 
            case 131072: {
                if (!this.systemSubOpen) {
                    // Button 4 stops the music and shows the title screen.
                    if (this.systemMenuIndex == 4) {
                        MusicPlayer.stop();
                        this.screenInfo.showScreen(new LoadScreen(LoadScreen.TITLE));
                    } else if (this.systemMenuIndex == 2) {
                        // Opening the volume sub-screen syncs the step from the player so the bars
                        // match the real volume.
                        if (!MusicPlayer.isMuted() && MusicPlayer.getVolume() != 0) {
                            this.volumeLevel = MusicPlayer.getVolume() / 25;
                        } else {
                            this.volumeLevel = 0;
                        }
                        DebugLog.logTagged(60, new StringBuffer("volume=").append(this.volumeLevel).toString());
                    }
                    this.systemSubOpen = true;
                    return;
                }
                switch (this.systemMenuIndex) {
                    case 0: {
                        // Save writes to the selected slot and leaves the sub-screen open.
                        this.mainScreen.saveGame(this.systemSubIndex);
                        return;
                    }
                    case 1: {
                        // Loading an empty slot does nothing; a stored slot stops the music and
                        // starts loading that save.
                        if (GameConfig.shareSlots[this.systemSubIndex] != null) {
                            MusicPlayer.stop();
                            this.screenInfo.showScreen(new LoadScreen(GameConfig.shareSlots[this.systemSubIndex], false));
                            return;
                        }
                        return;
                    }
                    case 2: {
                        this.systemSubOpen = false;
                        return;
                    }
                    case 3: {
                        this.systemSubOpen = false;
                        return;
                    }
                    default:
                        return;
                }
            }
            case 2: {
                if (this.systemSubOpen) {
                    if (this.systemMenuIndex == 3) {
                        this.creditScroll = this.creditScroll == 0 ? this.creditLines.length - 1 : this.creditScroll - 1;
                        return;
                    }
                    --this.systemSubIndex;
                    return;
                }
                // The button cursor wraps over the five buttons, 0 to 4.
                this.systemMenuIndex = this.systemMenuIndex <= 0 ? 4 : this.systemMenuIndex - 1;
                return;
            }
            case 4: {
                if (this.systemSubOpen) {
                    if (this.systemMenuIndex == 3) {
                        this.creditScroll = this.creditScroll == this.creditLines.length - 1 ? 0 : this.creditScroll + 1;
                        return;
                    }
                    ++this.systemSubIndex;
                    return;
                }
                this.systemMenuIndex = this.systemMenuIndex >= 4 ? 0 : this.systemMenuIndex + 1;
                return;
            }
            case 8: {
                if (this.systemMenuIndex == 2) {
                    // Lowering to 0 mutes instead of setting a zero volume; raising from 0 to 1
                    // unmutes before setting 25.
                    --this.volumeLevel;
                    if (this.volumeLevel <= 0) {
                        this.volumeLevel = 0;
                        MusicPlayer.setMuted(true);
                        return;
                    }
                    MusicPlayer.setVolume(this.volumeLevel * 25);
                    return;
                }
                break;
            }
            case 16: {
                if (this.systemMenuIndex == 2) {
                    ++this.volumeLevel;
                    if (this.volumeLevel > 4) {
                        this.volumeLevel = 4;
                        return;
                    }
                    if (this.volumeLevel == 1) {
                        MusicPlayer.setMuted(false);
                    }
                    MusicPlayer.setVolume(this.volumeLevel * 25);
                    return;
                }
                break;
            }
            case 262144: {
                // Back resets both cursors before it closes a sub-screen, so the button list
                // reopens on its first entry.
                this.systemSubIndex = 0;
                this.systemMenuIndex = 0;
                if (this.systemSubOpen) {
                    this.systemSubOpen = false;
                    return;
                }
                this.setScreen(9);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles the skill page: confirm first enters hotkey mode for the selected skill, then binds
     * it to the chosen key; back leaves hotkey mode or the page.
     */
    private void handleSkillBindKey(int key) {
        switch (key) {
            case 1: 
            case 131072: {
                DebugLog.logTagged(48, new StringBuffer("------------->KEY_SOFTKEY_LEFT ").append(this.hotkeyMode).toString());
                if (this.hotkeyMode) {
                    this.hotkeyCursor = this.hotkeyCursor < 0 ? 0 : (this.hotkeyCursor > 5 ? 5 : this.hotkeyCursor);
                    // Binding during the tutorial step where event21000 is 1 and event21100 is 0
                    // sets event21100 and shows the tip.
                    if (this.mainScreen.events.evaluate("event21000") == 1L && this.mainScreen.events.evaluate("event21100") == 0L) {
                        DebugLog.logTagged(49, "------------>\u6807\u8bb0\u4e8b\u4ef6>>>>>>event21100=1");
                        this.mainScreen.events.evaluate("event21100=1");
                        this.mainScreen.runScript(GameConfig.tips[1], null);
                    }
                    // Only skills flagged bindable are stored; the toast shows the 1-based key
                    // number.
                    if (this.player.skills[this.selectedSkill].bindable) {
                        this.player.setEquipSlot(this.hotkeyCursor, (byte)this.selectedSkill);
                        this.showToast(new StringBuffer("\u5feb\u6377\u952e\u8bbe\u7f6e\u4e3a ").append(this.hotkeyCursor + 1).append(" \u952e").toString());
                    } else {
                        this.showToast("\u65e0\u6cd5\u5b9a\u4e49");
                    }
                    this.hotkeyMode = false;
                    return;
                }
                if (this.mainScreen.events.evaluate("event21000") == 0L && this.mainScreen.events.evaluate("event21100") == 0L) {
                    DebugLog.logTagged(49, "------------\u6807\u8bb0\u4e8b\u4ef6>>>>>>event21000=1");
                    this.mainScreen.events.evaluate("event21000=1");
                    this.mainScreen.runScript(GameConfig.tips[1], null);
                }
                // Entering hotkey mode stops the description scroll because the grid replaces the
                // text.
                if (this.player.skills[this.selectedSkill].bindable) {
                    this.scrollOffset = 0;
                    this.shortTimer.reset();
                    this.shortTimer.stop();
                    this.hotkeyMode = true;
                    return;
                }
                this.showToast("\u65e0\u6cd5\u5b9a\u4e49");
                return;
            }
            case 2: {
                if (this.hotkeyMode) {
                    // Up and down move between the two rows of three: cursor 4 up becomes 1 and
                    // cursor 1 stays.
                    this.hotkeyCursor = this.hotkeyCursor >= 3 ? this.hotkeyCursor - 3 : this.hotkeyCursor;
                    return;
                }
                --this.skillCursor;
                this.scrollOffset = 0;
                this.shortTimer.reset();
                return;
            }
            case 4: {
                if (this.hotkeyMode) {
                    this.hotkeyCursor = this.hotkeyCursor < 3 ? this.hotkeyCursor + 3 : this.hotkeyCursor;
                    return;
                }
                ++this.skillCursor;
                this.scrollOffset = 0;
                this.shortTimer.reset();
                return;
            }
            case 8: {
                if (this.hotkeyMode) {
                    // Left and right step by one; paintSkills clamps the result to 0..5.
                    --this.hotkeyCursor;
                    return;
                }
                break;
            }
            case 16: {
                if (this.hotkeyMode) {
                    ++this.hotkeyCursor;
                    return;
                }
                break;
            }
            case 262144: {
                DebugLog.logTagged(60, "\u53f3\u8f6f\u4ef6");
                // The page can be left only when event21000 is set and the tutorial is not halfway
                // (event21000 is 1 with event21100 still 0); in that halfway state back only shows
                // the tip.
                if (this.mainScreen.events.evaluate("event21000") != 0L && (this.mainScreen.events.evaluate("event21100") != 0L || this.mainScreen.events.evaluate("event21000") != 1L)) {
                    if (this.hotkeyMode) {
                        this.hotkeyMode = false;
                        return;
                    }
                    this.shortTimer.reset();
                    this.shortTimer.stop();
                    this.skillCursor = 0;
                    this.hotkeyCursor = 0;
                    this.scrollOffset = 0;
                    this.setScreen(9);
                    DebugLog.logTagged(60, "-------\u62db\u5f0f\u8fd4\u56de\u4e3b\u83dc\u5355--------------");
                    this.mainScreen.runScript(GameConfig.tips[1], null);
                    break;
                }
                DebugLog.logTagged(60, "\u6761\u4ef6\u7b26\u5408");
                this.mainScreen.runScript(GameConfig.tips[1], null);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Handles the task page; every key stops and rewinds the description scroll.
     */
    private void handleTaskKey(int key) {
        this.shortTimer.reset();
        this.shortTimer.stop();
        this.scrollOffset = 0;
        switch (key) {
            case 1: 
            case 131072: {
                return;
            }
            case 2: {
                --this.taskCursor;
                return;
            }
            case 4: {
                ++this.taskCursor;
                return;
            }
            case 8: {
                return;
            }
            case 262144: {
                // Resetting taskCount lets paintTasks count the active side tasks again on the
                // next visit.
                this.taskCount = 0;
                this.taskCursor = 0;
                this.setScreen(9);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles the compose page: the direction keys switch recipe type or move through recipes,
     * confirm enters the list, asks and composes.
     */
    private void handleComposeKey(int key) {
        this.shortTimer.reset();
        this.shortTimer.stop();
        this.scrollOffset = 0;
        switch (key) {
            case 1: 
            case 131072: {
                if (this.inCompose) {
                    if (!this.optionsShown) {
                        this.showDialog("\u662f\u5426\u5408\u6210\uff1f", new TileLayout[]{this.yesNoButtons[0].getFrame().getZone(), this.yesNoButtons[1].getFrame().getZone()});
                        return;
                    }
                    if (this.dialogCursor == 0) {
                        // Materials are checked before they are consumed, so a failed check leaves
                        // the bag unchanged.
                        if (this.hasMaterials(this.compoundType, this.compoundIndex)) {
                            Item item;
                            if (this.compoundType == 0) {
                                item = new Item(GameConfig.strengthenRecipes[this.compoundIndex].result);
                            } else {
                                item = new Item(GameConfig.otherRecipes[this.compoundIndex].result);
                            }
                            this.consumeMaterials(this.compoundType, this.compoundIndex);
                            this.updateComposeBonus();
                            // The level field of the new item carries the output count, so one
                            // compose adds compoundCount units.
                            item.level = this.compoundCount;
                            this.inventory.addItem(item);
                            this.showToast("\u5408\u6210\u6210\u529f\uff01\u8bf7\u5230\u80cc\u5305\u4e2d\u67e5\u770b!");
                        } else {
                            this.showToast("\u6750\u6599\u4e0d\u8db3");
                            // Missing materials run fee script 7 with forceGive set, the same path
                            // as fee cursor 7.
                            this.forceGive = true;
                            this.mainScreen.runScript(GameConfig.gotoFeeTexts[7], null);
                        }
                    }
                    this.closeDialog();
                    return;
                }
                this.inCompose = true;
                return;
            }
            case 2: {
                if (this.optionsShown) {
                    --this.dialogCursor;
                    return;
                }
                if (this.inCompose) {
                    --this.compoundIndex;
                    return;
                }
                // The type may step out of range here; paintCompose and updateComposeBonus clamp
                // it.
                this.compoundType = this.compoundType < 0 ? 0 : this.compoundType - 1;
                return;
            }
            case 4: {
                if (this.optionsShown) {
                    ++this.dialogCursor;
                    return;
                }
                if (this.inCompose) {
                    ++this.compoundIndex;
                    return;
                }
                this.compoundType = this.compoundType > 1 ? 1 : this.compoundType + 1;
                return;
            }
            case 262144: {
                if (this.inCompose) {
                    if (!this.optionsShown) {
                        // Back from the list resets the type and recipe so the page reopens at the
                        // start.
                        this.compoundType = 0;
                        this.compoundIndex = 0;
                        this.inCompose = false;
                        return;
                    }
                    this.closeDialog();
                    return;
                }
                this.setScreen(9);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Output count starts at 5 and the two bonuses add 40% and 80% of that base with integer
     * division: +2 and +4, so both give 11.
     */
    private void updateComposeBonus() {
        this.compoundCount = 5;
        this.compoundType = this.compoundType < 0 ? 0 : (this.compoundType > 1 ? 1 : this.compoundType);
        int baseCount = this.compoundCount;
        if (this.compoundType == 0) {
            if (this.player.strengthenBonusSmall) {
                this.compoundCount += baseCount * 4 / 10;
            }
            if (this.player.strengthenBonusLarge) {
                this.compoundCount += baseCount * 8 / 10;
                return;
            }
        } else {
            if (this.player.otherBonusSmall) {
                this.compoundCount += baseCount * 4 / 10;
            }
            if (this.player.otherBonusLarge) {
                this.compoundCount += baseCount * 8 / 10;
            }
        }
    }

    /**
     * Returns false at the first material with fewer units in the bag than its level; a recipe
     * with no materials counts as satisfied.
     */
    private boolean hasMaterials(int type, int index) {
        Vector materials;
        if (type == 0) {
            materials = GameConfig.strengthenRecipes[index].materials;
        } else {
            materials = GameConfig.otherRecipes[index].materials;
        }
        for (int i = 0; i < materials.size(); ++i) {
            Item item = (Item)materials.elementAt(i);
            DebugLog.logTagged(24, new StringBuffer(String.valueOf(this.inventory.getCount(item))).append("---").append(item.level).toString());
            int needed = item.level;
            if (this.inventory.getCount(item) < needed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes level units of each material; it does not check counts, so callers run hasMaterials
     * first.
     */
    private void consumeMaterials(int type, int index) {
        Vector materials;
        if (type == 0) {
            materials = GameConfig.strengthenRecipes[index].materials;
        } else {
            materials = GameConfig.otherRecipes[index].materials;
        }
        for (int i = 0; i < materials.size(); ++i) {
            Item item = (Item)materials.elementAt(i);
            DebugLog.logTagged(24, new StringBuffer("\u5220\u9664\u6750\u6599  ").append(this.inventory.getCount(item)).append("---").append(item.level).toString());
            int count = item.level;
            this.inventory.removeItem(item, count);
        }
    }

    /**
     * Handles the equip page: confirm opens the bag list for the slot, asks, and swaps the chosen
     * item in; back leaves the list, returns to the bag when entered from it, or goes to the main
     * menu.
     */
    private void handleEquipKey(int key) {
        switch (key) {
            case 1: 
            case 131072: {
                if (!this.equipListMode) {
                    this.equipListIndex = 0;
                    // A slot with nothing to equip returns here; findEquipChoice has already shown
                    // the toast.
                    this.equipChoice = this.findEquipChoice();
                    if (this.equipChoice == null) {
                        return;
                    }
                    this.equipListMode = true;
                    break;
                }
                if (!this.optionsShown) {
                    this.showDialog("\u662f\u5426\u88c5\u5907", new TileLayout[]{this.yesNoButtons[0].getFrame().getZone(), this.yesNoButtons[1].getFrame().getZone()});
                    break;
                }
                if (this.dialogCursor == 0) {
                    // The item is looked up again from the list index so the swap uses the row
                    // under the cursor.
                    this.equipChoice = this.findEquipChoice();
                    // Slot codes are 1 weapon, 2 armour, 3 shoes and 4 helmet; the worn item goes
                    // back into the bag before the new one is equipped.
                    switch (this.equipChoice.slot) {
                        case 1: {
                            this.inventory.addItem(this.player.weapon);
                            this.player.equipWeapon(this.equipChoice, this.mainScreen);
                            break;
                        }
                        case 2: {
                            this.inventory.addItem(this.player.armor);
                            this.player.equipArmor(this.equipChoice, this.mainScreen);
                            break;
                        }
                        case 3: {
                            this.inventory.addItem(this.player.shoes);
                            this.player.equipShoes(this.equipChoice, this.mainScreen);
                            break;
                        }
                        case 4: {
                            this.inventory.addItem(this.player.helmet);
                            this.player.equipHelmet(this.equipChoice, this.mainScreen);
                            break;
                        }
                        default:
                            break;
                    }
                    this.player.refreshStats();
                    // The new item leaves the bag only after the swap, with a count of 1.
                    this.inventory.removeItem(this.equipChoice, 1);
                    this.equipChoice = null;
                }
                this.equipListMode = false;
                this.closeDialog();
                break;
            }
            case 2: {
                if (this.equipListMode) {
                    if (this.optionsShown) {
                        --this.dialogCursor;
                        break;
                    }
                    --this.equipListIndex;
                    break;
                }
                --this.equipCursor;
                break;
            }
            case 4: {
                if (this.equipListMode) {
                    if (this.optionsShown) {
                        ++this.dialogCursor;
                        break;
                    }
                    ++this.equipListIndex;
                    break;
                }
                ++this.equipCursor;
                break;
            }
            case 262144: {
                if (!this.optionsShown) {
                    if (this.equipListMode) {
                        this.equipListMode = false;
                        this.equipChoice = null;
                        break;
                    }
                    if (this.equipFromBag) {
                        this.equipFromBag = false;
                        this.setScreen(2);
                        break;
                    }
                    this.equipCursor = 0;
                    this.setScreen(9);
                    break;
                }
                this.closeDialog();
                break;
            }
            default:
                break;
        }
        // While the list is open and no dialog is up, each key refreshes the previewed item so the
        // stat panel follows the list cursor.
        if (this.equipListMode && !this.optionsShown) {
            this.equipChoice = this.findEquipChoice();
        }
    }

    /**
     * Picks the bag list for the slot under equipCursor, fills equipNames and equipCount for the
     * list, clamps equipListIndex and returns the item under it.
     */
    private Item findEquipChoice() {
        Vector items = null;
        if (this.equipCursor == 0) {
            items = this.inventory.helmets;
        } else if (this.equipCursor == 1) {
            items = this.inventory.armors;
        } else if (this.equipCursor == 2) {
            items = this.inventory.shoes;
        } else if (this.equipCursor == 3) {
            items = this.inventory.weapons;
        }
        // An empty list shows a toast and returns null so the caller stays on the slot view.
        if (items.size() <= 0) {
            this.showToast("\u6ca1\u6709\u53ef\u7528\u88c5\u5907");
            return null;
        }
        DebugLog.logTagged(73, new StringBuffer(String.valueOf(this.equipListIndex)).append("<====").toString());
        this.equipCount = items.size();
        this.equipNames = new String[items.size()];
        for (int i = 0; i < this.equipCount; ++i) {
            this.equipNames[i] = ((Item)items.elementAt(i)).name;
        }
        this.equipListIndex = this.equipListIndex <= 0 ? 0 : (this.equipListIndex >= this.equipCount - 1 ? this.equipCount - 1 : this.equipListIndex);
        DebugLog.logTagged(73, new StringBuffer(String.valueOf(this.equipListIndex)).append("====>").append(items.elementAt(this.equipListIndex)).toString());
        Item item = (Item)items.elementAt(this.equipListIndex);
        if (item != null) {
            // Running the item's equip script and refreshing stats happens on every lookup,
            // including the preview after each key.
            this.mainScreen.runScript(item.equipScript, item);
            this.player.refreshStats();
            return item;
        }
        return null;
    }

    /**
     * Handles the bag page: confirm selects the list, asks and uses or equips the item; tabs 0 and
     * 2 cannot be used.
     */
    private void handleInventoryKey(int key) {
        switch (key) {
            case 1: 
            case 131072: {
                if (this.itemSelected) {
                    if (this.optionsShown) {
                        if (this.dialogCursor == 0) {
                            // Tab 3 items are used directly through their own use method.
                            if (this.tabCursor == 3) {
                                Item item = (Item)this.inventory.getItems(this.tabCursor).elementAt(this.itemCursor);
                                item.use(this.mainScreen);
                            } else if (this.tabCursor == 1) {
                                Item item = (Item)this.inventory.getItems(this.tabCursor).elementAt(this.itemCursor);
                                // Equipping from the bag also sets equipCursor to the matching row
                                // of the equip page (weapon 3, armour 1, shoes 2, helmet 0), then
                                // switches to that page.
                                switch (item.slot) {
                                    case 1: {
                                        this.equipCursor = 3;
                                        this.inventory.addItem(this.player.weapon);
                                        this.player.equipWeapon(item, this.mainScreen);
                                        break;
                                    }
                                    case 2: {
                                        this.equipCursor = 1;
                                        this.inventory.addItem(this.player.armor);
                                        this.player.equipArmor(item, this.mainScreen);
                                        break;
                                    }
                                    case 3: {
                                        this.equipCursor = 2;
                                        this.inventory.addItem(this.player.shoes);
                                        this.player.equipShoes(item, this.mainScreen);
                                        break;
                                    }
                                    case 4: {
                                        this.equipCursor = 0;
                                        this.inventory.addItem(this.player.helmet);
                                        this.player.equipHelmet(item, this.mainScreen);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                this.inventory.removeItem(item, 1);
                                // equipFromBag makes back on the equip page return here instead of
                                // to the main menu.
                                this.equipFromBag = true;
                                this.setScreen(3);
                            }
                        }
                        this.closeDialog();
                        return;
                    }
                    if (this.tabCursor != 2 && this.tabCursor != 0) {
                        String string;
                        if (this.tabCursor == 3) {
                            string = "\u662f\u5426\u4f7f\u7528\u7269\u54c1\uff1f";
                        } else if (this.tabCursor == 1) {
                            string = "\u662f\u5426\u88c5\u5907\uff1f";
                        } else {
                            string = "\u662f\u5426\u4f7f\u7528\uff1f";
                        }
                        this.showDialog(string, new TileLayout[]{this.yesNoButtons[0].getFrame().getZone(), this.yesNoButtons[1].getFrame().getZone()});
                        return;
                    }
                    this.showToast("\u65e0\u6cd5\u4f7f\u7528");
                    return;
                }
                // Selecting a category with no entries shows a toast instead.
                if (this.inventory.getItems(this.tabCursor).size() != 0) {
                    this.itemSelected = true;
                    return;
                }
                this.showToast("\u6ca1\u6709\u6761\u76ee");
                return;
            }
            case 2: {
                if (this.optionsShown) {
                    --this.dialogCursor;
                    return;
                }
                if (this.itemSelected) {
                    --this.itemCursor;
                    return;
                }
                this.tabCursor = this.tabCursor < 0 ? 0 : this.tabCursor - 1;
                return;
            }
            case 4: {
                if (this.optionsShown) {
                    ++this.dialogCursor;
                    return;
                }
                if (this.itemSelected) {
                    ++this.itemCursor;
                    return;
                }
                this.tabCursor = this.tabCursor > 3 ? 3 : this.tabCursor + 1;
                return;
            }
            case 262144: {
                if (this.optionsShown) {
                    this.closeDialog();
                    return;
                }
                if (this.itemSelected) {
                    this.itemCursor = 0;
                    this.itemSelected = false;
                    return;
                }
                this.equipFromBag = false;
                this.tabCursor = 0;
                this.itemCursor = 0;
                this.setScreen(9);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The attribute page has no actions; only the back key is handled.
     */
    private void handleEmptyKey(int key) {
        switch (key) {
            case 262144: {
                this.setScreen(9);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Releasing a key stops the repeat timer and clears the press flag so the next press acts at
     * once.
     */
    public final void onKeyReleased() {
        if (!this.keyTimer.stopped) {
            this.keyTimer.reset();
            this.keyTimer.stop();
            this.keyWasPressed = false;
        }
        DebugLog.logTagged(51, new StringBuffer(String.valueOf(this.keyTimer.stopped)).append("----keyReleased==").append(this.keyTimer.remaining()).toString());
    }

    /**
     * Advances the arrow icon animations and, for the main menu, the anchor slide.
     */
    public final void updatePanels() {
        this.mainMenuIcons[0].update();
        this.mainMenuIcons[1].update();
        this.mainMenuIcons[2].update();
        this.mainMenuIcons[3].update();
        this.mainMenuIcons[4].update();
        this.mainMenuIcons[5].update();
        this.mainMenuIcons[6].update();
        this.mainMenuIcons[7].update();
        // While the main menu is shown, the anchor eases up by a quarter of its value each frame
        // and stops at height - panelHeight.
        if (this.screenState == 9 && this.anchorY > this.screenInfo.height - this.panelHeight) {
            // With a 320-pixel screen and panelHeight 240 the floor is 80; from 320 the steps give
            // 240, 180, 135, 102, then 77, which is raised to 80.
            this.anchorY -= this.anchorY / 4;
            if (this.anchorY <= this.screenInfo.height - this.panelHeight) {
                this.anchorY = this.screenInfo.height - this.panelHeight;
            }
        }
    }

    /**
     * Draws one of the eight arrow icons, clipped to the whole screen.
     */
    public final void paintButton(Graphics graphics, int x, int y, int index) {
        this.mainMenuIcons[index].draw(graphics, this.images, x, y, 0, 0, this.screenInfo.width, this.screenInfo.height, null);
    }

    private void paintSoftKeys(Graphics graphics) {
        this.paintSoftKey(graphics, this.screenWidth, this.screenHeight, 3);
        this.paintSoftKey(graphics, 0, this.screenHeight, 2);
    }

    /**
     * Draws a soft key label at the given corner point; the label's own offsets place it inside
     * the screen.
     */
    public final void paintSoftKey(Graphics graphics, int x, int y, int index) {
        TileLayout label = this.mainMenuItems[index].getFrame().getZone();
        label.paint(graphics, this.images, x, y, x + label.x, y + label.y, label.width, label.height, null, null);
    }

    /**
     * The toast stays visible for the one second after the last showToast call.
     */
    private void paintToast(Graphics graphics) {
        if (this.longTimer.remaining() > 0L) {
            this.backgroundPainter.drawLabel(graphics, this.toastText);
        }
    }

    private static void paintSelectBox(Graphics graphics, int x, int y, int width, int height, int anchor) {
        // Anchor bits: 8 is right, 1 is horizontal centre, 32 is bottom and 2 is vertical centre.
        // The box is shifted so (x, y) is that anchor point.
        x -= (anchor & 8) != 0 ? width : ((anchor & 1) != 0 ? width >> 1 : 0);
        y -= (anchor & 32) != 0 ? height : ((anchor & 2) != 0 ? height >> 1 : 0);
        // Fill then two outlines: a light inner rectangle one pixel in and a mid-tone outer
        // rectangle on the edge.
        graphics.setClip(x, y, width, height);
        graphics.setColor(74, 137, 4);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(138, 255, 0);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(106, 190, 8);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * The bar is drawn only when max reaches threshold. The 10 px thumb sits at pos*(height-10)/max;
     * for example, pos 3, height 60 and max 10 give 3*50/10 = 15 px down.
     */
    private static void paintScrollBar(Graphics graphics, int x, int y, int width, int height, int pos, int max, int threshold, int color) {
        if (max >= threshold) {
            // The clip is centred on x, so the thumb extends width/2 to the left of the track
            // line.
            graphics.setClip(x - width / 2, y, width, height);
            graphics.setColor(color);
            graphics.fillRect(x, y, 1, height);
            int thumbY = pos * (height - 10) / max;
            graphics.fillRect(x - width / 2, y + thumbY, width, 10);
        }
    }

    /**
     * Draws a boxed prompt with its option images stacked below; nothing is drawn unless
     * optionsShown.
     */
    private void paintChoiceBox(Graphics graphics, String prompt, TileLayout[] options, int cursor, int x, int y, int anchor) {
        DebugLog.logTagged(23, "----drawChoiceBox--2222222");
        if (this.optionsShown) {
            // Handlers change dialogCursor without limits, so it is clamped here to the number of
            // options.
            this.dialogCursor = this.dialogCursor >= this.dialogOptionCount - 1 ? this.dialogOptionCount - 1 : (this.dialogCursor <= 0 ? 0 : this.dialogCursor);
            // Option width is twice the option image width plus the margin; two 30-pixel options
            // with an 8-pixel margin give 76.
            int optionsWidth = (options[0].width + GameConfig.systemBoxMaxHorizontalMargin) * 2;
            for (int i = 0; i < options.length - 1; ++i) {
                if (options[i].width < options[i + 1].width) {
                    optionsWidth = (options[i + 1].width + GameConfig.systemBoxMaxHorizontalMargin) * 2;
                }
            }
            // Height reserves one row per option plus one more, each option height + 2, and
            // vertical margins on both sides.
            int optionsHeight = (options.length + 1) * (options[0].height + 2) + GameConfig.systemBoxMaxVerticalMargin * 2;
            int promptWidth = prompt.length() * this.charWidth + GameConfig.systemBoxMaxHorizontalMargin;
            int promptHeight = this.lineHeight + GameConfig.systemBoxMinVerticalMargin;
            int boxWidth = optionsWidth > promptWidth ? optionsWidth : promptWidth;
            // Anchor 3 combines the horizontal and vertical centre bits, so the box is centred on
            // the given point.
            int boxX = x + 5 - ((anchor & 8) != 0 ? boxWidth + 10 : ((anchor & 1) != 0 ? boxWidth + 10 >> 1 : 0));
            int boxY = y - ((anchor & 32) != 0 ? optionsHeight : ((anchor & 2) != 0 ? optionsHeight >> 1 : 0));
            this.backgroundPainter.drawBoxFrame(graphics, boxX - 2, boxY, optionsWidth > promptWidth ? optionsWidth : promptWidth, optionsHeight + promptHeight, GameConfig.systemBoxBackgroundColor, 0);
            graphics.setClip(boxX, boxY, optionsWidth > promptWidth ? optionsWidth : promptWidth, optionsHeight + promptHeight);
            AppDisplay.drawString(graphics, 0, prompt, boxX + 2 + GameConfig.systemBoxMinVerticalMargin, boxY + GameConfig.systemBoxMinVerticalMargin, 20);
            int centerX = boxX + (boxWidth >> 1) - 5;
            int optionY = boxY + GameConfig.systemBoxMinVerticalMargin + promptHeight;
            int rowHeight = (optionsHeight - (GameConfig.systemBoxMinVerticalMargin << 1)) / (options.length + 1);
            for (int i = 0; i < options.length; ++i) {
                optionY += rowHeight;
                if (i == cursor) {
                    GameCanvas.paintSelectBox(graphics, centerX - options[i].width / 2 - 10, optionY - options[i].height / 2 - 2, options[i].width + 20, options[i].height + 5, 20);
                }
                // Options with no offset in their layout are centred on the column; others are
                // placed by their own offsets.
                if (options[i].x == 0 && options[i].y == 0) {
                    options[i].paint(graphics, this.images, centerX - options[i].width / 2, optionY - options[i].height / 2, centerX - options[i].width / 2 + options[i].x, optionY - options[i].height / 2 + options[i].y, options[i].width, options[i].height, null, null);
                } else {
                    options[i].paint(graphics, this.images, centerX, optionY, centerX + options[i].x, optionY + options[i].y, options[i].width, options[i].height, null, null);
                }
            }
        }
    }

    /**
     * The dig prompt and ordinary dialogs use the same centred box; only the flags choosing them
     * differ.
     */
    private void paintDialog(Graphics graphics) {
        if (this.dialogShown && !this.digPromptOpen) {
            DebugLog.logTagged(23, "+++++++++");
            this.paintChoiceBox(graphics, this.dialogText, this.dialogOptions, this.dialogCursor, this.screenInfo.centerX, this.screenInfo.centerY, 3);
            return;
        }
        if (this.digPromptOpen) {
            this.paintChoiceBox(graphics, this.dialogText, this.dialogOptions, this.dialogCursor, this.screenInfo.centerX, this.screenInfo.centerY, 3);
        }
    }

    /**
     * Draws the two-entry buy/sell box with the highlight on shopCursor.
     */
    private void paintTabMenu(Graphics graphics, int x, int y) {
        this.backgroundPainter.drawBoxFrame(graphics, x, y, this.panelWidth, this.panelHeight, GameConfig.systemBoxBackgroundColor, 0);
        // Rows are a third of the inner height; with panelHeight 70 and a 5-pixel margin the rows
        // are 20 tall and sit 15 and 35 pixels below y.
        int rowHeight = (this.panelHeight - (GameConfig.systemBoxMinVerticalMargin << 1)) / 3;
        int rowY = y + GameConfig.systemBoxMinVerticalMargin - (rowHeight >> 1);
        graphics.setFont(GameConfig.defaultFont);
        for (int i = 0; i < 2; ++i) {
            rowY += rowHeight;
            if (i == this.shopCursor) {
                GameCanvas.paintSelectBox(graphics, x + (this.panelWidth >> 1), rowY, this.panelWidth - 20, rowHeight + 1, 17);
            }
            graphics.setColor(16777215);
            // The clip is reset to a 240 by 320 area before the labels so no earlier clip cuts
            // them.
            graphics.setClip(0, 0, 240, 320);
            DialogPanel.drawTextLine(graphics, 0, this.shopButtonLabels[i], x + (this.panelWidth >> 1), rowY + 1, 17);
        }
    }

    /**
     * Same layout as paintTabMenu, used for the prompt from openPurchaseConfirm.
     */
    private void paintTabMenuAlt(Graphics graphics, int x, int y) {
        this.backgroundPainter.drawBoxFrame(graphics, x, y, this.panelWidth, this.panelHeight, GameConfig.systemBoxBackgroundColor, 0);
        int rowHeight = (this.panelHeight - (GameConfig.systemBoxMinVerticalMargin << 1)) / 3;
        int rowY = y + GameConfig.systemBoxMinVerticalMargin - (rowHeight >> 1);
        graphics.setFont(GameConfig.defaultFont);
        for (int i = 0; i < 2; ++i) {
            rowY += rowHeight;
            if (i == this.shopCursor) {
                GameCanvas.paintSelectBox(graphics, x + (this.panelWidth >> 1), rowY, this.panelWidth - 20, rowHeight + 1, 17);
            }
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 240, 320);
            DialogPanel.drawTextLine(graphics, 0, this.shopButtonLabels[i], x + (this.panelWidth >> 1), rowY + 1, 17);
        }
    }

    /**
     * Opens the shop on the buy/sell choice box with the given goods and closes the other views.
     */
    public final void openShop(Inventory shopItems, boolean buyFirst) {
        this.shopInventory = shopItems;
        this.shopButtonLabels = new String[]{"\u8d2d\u4e70", "\u5356\u51fa"};
        this.optionsShown = false;
        this.menuOpen = false;
        this.promptOpen = false;
        this.shopOpen = true;
        this.shopChoiceOpen = true;
        // buyFirst chooses whether the cursor starts on buy (0) or sell (1).
        this.shopCursor = buyFirst ? 0 : 1;
        this.panelWidth = 100;
        this.panelHeight = 70;
        int type = 0;
        int count;
        // pick the first non-empty category
        do {
            // With all four categories empty the loop ends with shopType 3.
            count = shopItems.getItems(type).size();
            this.shopType = type;
            ++type;
        } while (count <= 0 && type < 4);
        DebugLog.logTagged(55, new StringBuffer("-------->>>>typeShop=").append(this.shopType).toString());
    }

    /**
     * Shows a two-button prompt; keyPressedCore runs firstScript or secondScript for the chosen
     * button.
     */
    public final void openPurchaseConfirm(String firstLabel, String firstScript, String secondLabel, String secondScript) {
        this.shopSuccessText = firstScript;
        this.shopFailText = secondScript;
        this.shopButtonLabels = new String[]{firstLabel, secondLabel};
        this.optionsShown = false;
        this.menuOpen = false;
        this.shopOpen = false;
        this.promptOpen = true;
        this.shopBuyMode = false;
        this.shopCursor = 0;
        this.panelWidth = 100;
        this.panelHeight = 70;
    }

    /**
     * Starts a purchase send screen from fee entry n, whose fields split by "$" are content,
     * target, price, success script and fail script.
     */
    public final void openSend(int n, String string) {
        this.menuOpen = true;
        this.inSendMode = true;
        MusicPlayer.stop();
        // Records whether the send began outside the fee page so a cancel can close the whole
        // menu.
        this.sendFromSkill = this.screenState != 8;
        this.screenState = 8;
        this.sendStatus = string;
        // Paging starts at page 1 of the description before any send.
        this.sendPage = 1;
        String[] arrstring = StringUtil.split(GameConfig.feeTexts[n], "$");
        this.sendContent = arrstring[0];
        this.sendTarget = arrstring[1];
        // The price must be a decimal integer; it is also the number of messages the progress text
        // counts down.
        this.sendPrice = Integer.parseInt(arrstring[2]);
        this.shopSuccessText = arrstring[3];
        this.shopFailText = arrstring[4];
    }

    public final void cancelSend() {
        this.inSendMode = false;
    }

    /**
     * Closes the send view before the success handling so the menu flags do not keep it open.
     */
    public final void onDone() {
        this.cancelSend();
        this.onPurchaseSuccess();
    }

    /**
     * Resets every purchase flag, resumes music and runs the fail script unless the user
     * cancelled, then repaints the shared screen at once.
     */
    public final void onPurchaseFailed() {
        this.shopDescriptor = null;
        DebugLog.logTagged(67, new StringBuffer("\u8d2d\u4e70\u5931\u8d25\uff01\uff01").append(this.shopFailText).toString());
        this.menuOpen = false;
        this.inSendMode = false;
        this.feeExtraPage = false;
        this.forceGive = false;
        this.forceOpen = false;
        this.sendConfirm = false;
        MusicPlayer.resume();
        if (this.purchaseAborted) {
            this.purchaseAborted = false;
        } else {
            this.mainScreen.runScript(this.shopFailText, null);
        }
        ((Canvas)this.screenInfo).repaint();
        ((Canvas)this.screenInfo).serviceRepaints();
    }

    /**
     * Resets the purchase flags, resumes music, runs the success script, then applies a pending
     * reward.
     */
    public final void onPurchaseSuccess() {
        this.shopDescriptor = null;
        DebugLog.logTagged(67, new StringBuffer("\u6210\u529f\uff01\uff01").append(this.shopSuccessText).toString());
        this.menuOpen = false;
        this.feeExtraPage = false;
        this.sendConfirm = false;
        MusicPlayer.resume();
        this.mainScreen.runScript(this.shopSuccessText, null);
        // forceOpen opens the acupoint still selected on the meridian page, the one the failed
        // open attempt was on.
        if (this.forceOpen) {
            this.forceOpen = false;
            this.forceGive = false;
            this.player.setMeridianOpen(this.meridianIndex, this.acupointCursor, true);
            this.player.refreshStats();
        } else if (this.forceGive) {
            // forceGive adds every recipe result from both lists, each with a count of 30.
            this.forceGive = false;
            Inventory bag = this.player.inventory;
            for (int i2 = 0; i2 < GameConfig.strengthenRecipes.length; ++i2) {
                Item item = new Item(GameConfig.strengthenRecipes[i2].result);
                item.level = 30;
                bag.addItem(item);
            }
            for (int i3 = 0; i3 < GameConfig.otherRecipes.length; ++i3) {
                Item item = new Item(GameConfig.otherRecipes[i3].result);
                item.level = 30;
                bag.addItem(item);
            }
        }
        this.mainScreen.onFeeSuccess();
        ((Canvas)this.screenInfo).repaint();
        ((Canvas)this.screenInfo).serviceRepaints();
    }

    /**
     * RC4 key scheduling: the identity permutation is shuffled with the key bytes used cyclically;
     * masking with 255 keeps the index in 0..255 even though bytes are signed.
     */
    private void initRc4(byte[] arrby) {
        for (int i2 = 0; i2 < 256; ++i2) {
            this.rc4State[i2] = (byte)i2;
        }
        int n = 0;
        for (int i3 = 0; i3 < 256; ++i3) {
            n = n + this.rc4State[i3] + arrby[i3 % arrby.length] & 255;
            byte by = this.rc4State[i3];
            this.rc4State[i3] = this.rc4State[n];
            this.rc4State[n] = by;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    /**
     * Multiplies by 147 and XORs each byte, walking from the last byte to the first from a start
     * of 147; a single byte 65 gives 147*147 ^ 65 = 21544. The bytes come from the platform's
     * default encoding.
     */
    private static final int hashString(String string) {
        byte[] arrby = string.getBytes();
        int n = 147;
        try {
            int n2 = arrby.length;
            while (n2 > 0) {
                --n2;
                n = n * 147 ^ arrby[n2];
            }
            return n;
        }
        catch (Exception e) {
            return n;
        }
    }

    /**
     * Reports 0 until the splash has finished.
     */
    public static long currentMillis() {
        if (startCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Before the splash finishes this returns null; with a class the path is resolved by that
     * class, otherwise a leading slash is added and String.class looks it up from the JAR root.
     */
    public static InputStream openResource(Class type, String path) {
        if (startCount >= 1) {
            if (type != null) {
                return type.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Each character becomes (c - 1) XOR its index; for example "bc" becomes "ac".
     */
    private String decodeText(String string) {
        char[] arrc = new char[string.length()];
        string.getChars(0, string.length(), arrc, 0);
        int c = 0;
        for (int i2 = 0; i2 < arrc.length; ++i2) {
            arrc[i2] = (char)(arrc[i2] - 1 ^ c++);
        }
        return new String(arrc);
    }

    /**
     * RC4 output: XORs n3 bytes from the input offset into the output offset and saves the
     * indexes, so consecutive calls continue one key stream.
     */
    private void rc4Crypt(byte[] arrby, int n, byte[] arrby2, int n2, int n3) {
        int n5 = this.rc4I;
        int n6 = this.rc4J;
        for (int n4 = 0; n4 < n3; ++n4) {
            n5 = n5 + 1 & 255;
            n6 = n6 + this.rc4State[n5] & 255;
            byte by = this.rc4State[n5];
            this.rc4State[n5] = this.rc4State[n6];
            this.rc4State[n6] = by;
            arrby2[n2 + n4] = (byte)(arrby[n + n4] ^ this.rc4State[this.rc4State[n5] + this.rc4State[n6] & 255]);
        }
        this.rc4I = n5;
        this.rc4J = n6;
    }

    /**
     * Loads the SHA-1 start registers and allocates the 64-byte block buffer and the 80-word
     * schedule; it must run before each new digest because hashFinish releases both arrays.
     */
    private final void resetHashState() {
        this.hashA = 1732584193;
        this.hashB = -271733879;
        this.hashC = -1732584194;
        this.hashD = 271733878;
        this.hashE = 0;
        this.hashBitCount = 0L;
        this.bufferLength = 0;
        this.hashE = -1009589776;
        this.hashBuffer = new byte[64];
        this.hashWords = new int[80];
    }

    /**
     * Writes the int as four bytes, most significant first; 0x01020304 becomes 1, 2, 3, 4.
     */
    private static void writeIntBE(byte[] arrby, int n, int n2) {
        arrby[n] = (byte)(n2 >>> 24);
        arrby[n + 1] = (byte)(n2 >>> 16);
        arrby[n + 2] = (byte)(n2 >>> 8);
        arrby[n + 3] = (byte)n2;
    }

    /**
     * SHA-1 compression of the 64 bytes at offset n: 16 big-endian words, expansion to 80 with a
     * one-bit left rotate, then four 20-step rounds with their own function and constant, added
     * back into the registers.
     */
    private void hashBlock(byte[] arrby, int n) {
        int[] arrn = this.hashWords;
        int n2 = 0;
        while (n2 < 16) {
            // The top byte is not masked because the shift discards its sign extension.
            arrn[n2] = arrby[n] << 24 | (arrby[n + 1] & 255) << 16 | (arrby[n + 2] & 255) << 8 | arrby[n + 3] & 255;
            ++n2;
            n += 4;
        }
        n2 = 16;
        while (n2 < 80) {
            int n3 = arrn[n2 - 3] ^ arrn[n2 - 8] ^ arrn[n2 - 14] ^ arrn[n2 - 16];
            arrn[n2] = n3 << 1 | n3 >>> 31;
            ++n2;
        }
        int n4 = this.hashA;
        int n5 = this.hashB;
        int n6 = this.hashC;
        int n7 = this.hashD;
        int n8 = this.hashE;
        n2 = 0;
        while (n2 < 20) {
            int n9 = (n4 << 5 | n4 >>> 27) + (n5 & n6 | ~ n5 & n7) + n8 + arrn[n2] + 1518500249;
            n8 = n7;
            n7 = n6;
            n6 = n5 << 30 | n5 >>> 2;
            n5 = n4;
            n4 = n9;
            ++n2;
        }
        while (n2 < 40) {
            int n10 = (n4 << 5 | n4 >>> 27) + (n5 ^ n6 ^ n7) + n8 + arrn[n2] + 1859775393;
            n8 = n7;
            n7 = n6;
            n6 = n5 << 30 | n5 >>> 2;
            n5 = n4;
            n4 = n10;
            ++n2;
        }
        while (n2 < 60) {
            int n11 = (n4 << 5 | n4 >>> 27) + (n5 & n6 | n5 & n7 | n6 & n7) + n8 + arrn[n2] - 1894007588;
            n8 = n7;
            n7 = n6;
            n6 = n5 << 30 | n5 >>> 2;
            n5 = n4;
            n4 = n11;
            ++n2;
        }
        while (n2 < 80) {
            int n12 = (n4 << 5 | n4 >>> 27) + (n5 ^ n6 ^ n7) + n8 + arrn[n2] - 899497514;
            n8 = n7;
            n7 = n6;
            n6 = n5 << 30 | n5 >>> 2;
            n5 = n4;
            n4 = n12;
            ++n2;
        }
        this.hashA += n4;
        this.hashB += n5;
        this.hashC += n6;
        this.hashD += n7;
        this.hashE += n8;
        this.hashBitCount += 512L;
    }

    /**
     * SHA-1 padding: a 0x80 byte, zeros up to byte 56, and the message length in bits as a 64-bit
     * big-endian value, then the last block.
     */
    private final void hashFinish(byte[] arrby, int n) {
        byte[] arrby2 = this.hashBuffer;
        if (arrby2 != null) {
            int n2 = this.bufferLength;
            // The length is taken before padding is added, from full blocks plus buffered bytes
            // times 8.
            long l2 = this.hashBitCount + (n2 << 3);
            arrby2[n2++] = -128;
            // If fewer than 8 bytes remain for the length, this block is zero-filled and hashed,
            // and the length goes into a fresh block; with 60 bytes buffered that takes two
            // blocks.
            if (n2 > 56) {
                while (n2 < 64) {
                    arrby2[n2++] = 0;
                }
                this.hashBlock(arrby2, 0);
                n2 = 0;
            }
            while (n2 < 56) {
                arrby2[n2++] = 0;
            }
            GameCanvas.writeIntBE(arrby2, 56, (int)(l2 >> 32));
            GameCanvas.writeIntBE(arrby2, 60, (int)l2);
            this.hashBlock(arrby2, 0);
            // Releasing the buffers makes a second call only rewrite the register values.
            this.hashBuffer = null;
            this.hashWords = null;
        }
        GameCanvas.writeIntBE(arrby, n, this.hashA);
        GameCanvas.writeIntBE(arrby, n + 4, this.hashB);
        GameCanvas.writeIntBE(arrby, n + 8, this.hashC);
        GameCanvas.writeIntBE(arrby, n + 12, this.hashD);
        GameCanvas.writeIntBE(arrby, n + 16, this.hashE);
    }

    /**
     * Returns the 20-byte digest; the hash state must be reset before it is used again.
     */
    private final byte[] hashDigest() {
        byte[] arrby = new byte[20];
        this.hashFinish(arrby, 0);
        return arrby;
    }

    /**
     * Fills a partly used buffer first, hashes whole 64-byte blocks straight from the input, then
     * keeps the rest; with 10 bytes buffered and 100 added, 54 complete a block and 46 stay
     * buffered.
     */
    private final void hashUpdate(byte[] arrby, int n, int n2) {
        if (this.bufferLength > 0) {
            int n3 = 64 - this.bufferLength;
            if (n2 >= n3) {
                System.arraycopy(arrby, n, this.hashBuffer, this.bufferLength, n3);
                this.hashBlock(this.hashBuffer, 0);
                this.bufferLength = 0;
                n += n3;
                n2 -= n3;
            }
        }
        while (n2 >= 64) {
            this.hashBlock(arrby, n);
            n += 64;
            n2 -= 64;
        }
        System.arraycopy(arrby, n, this.hashBuffer, this.bufferLength, n2);
        this.bufferLength += n2;
    }

    /**
     * Null before the splash has finished or when nothing is on the display.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (startCount < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    /**
     * Only run calls this, once the splash loop ends.
     */
    private void markStarted() {
        ++startCount;
    }

    /**
     * Reads four bytes as a big-endian int; bytes 1, 2, 3, 4 give 0x01020304.
     */
    private static int readIntBE(byte[] arrby, int n) {
        return (arrby[n] & 255) << 24 | (arrby[n + 1] & 255) << 16 | (arrby[n + 2] & 255) << 8 | arrby[n + 3] & 255;
    }

    // Decrypts the packed resource and verifies its SHA-1 checksum
    private byte[] decodeData(byte[] arrby, byte[] arrby2) {
        // Layout: byte 0 is the version, bytes 1 to 7 a salt, the rest RC4 data; at least 36 bytes
        // are needed for 8 header bytes, 8 bytes of length and marker, and a 20-byte digest.
        int n = arrby2.length;
        if (n < 36 || arrby2[0] != this.formatVersion) {
            throw new IllegalArgumentException();
        }
        this.resetHashState();
        this.hashUpdate(arrby2, 1, 7);
        this.hashUpdate(arrby, 0, arrby.length);
        // The RC4 key is the SHA-1 of the salt followed by the 16-byte key bytes.
        this.initRc4(this.hashDigest());
        byte[] arrby3 = new byte[n - 8];
        this.rc4Crypt(arrby2, 8, arrby3, 0, n - 8);
        this.resetHashState();
        // The check digest covers the 8 header bytes and the decrypted bytes before the stored
        // digest, which is the last 20 decrypted bytes; for 3213 input bytes, 3185 are checked and
        // the digest sits at 3185 to 3204.
        this.hashUpdate(arrby2, 0, 8);
        this.hashUpdate(arrby3, 0, n - 28);
        byte[] arrby4 = this.hashDigest();
        for (int i2 = 0; i2 < 20; ++i2) {
            if (arrby4[i2] != arrby3[n - 28 + i2]) {
                throw new IllegalArgumentException();
            }
        }
        // The decrypted data begins with the payload length and a marker word that must be -1; the
        // payload follows at offset 8 and is n - 36 bytes long.
        int n2 = GameCanvas.readIntBE(arrby3, 0);
        int n3 = GameCanvas.readIntBE(arrby3, 4);
        byte[] arrby5 = new byte[n2];
        if (n3 == -1) {
            System.arraycopy(arrby3, 8, arrby5, 0, n - 36);
            return arrby5;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds the 16-byte key from the bytes of two transformed 8-character strings; any failure,
     * including a rejected resource, returns null.
     */
    private byte[] loadData() {
        try {
            byte[] arrby = new byte[16];
            System.arraycopy(this.decodeText("e2a5>1c1").getBytes(), 0, arrby, 0, 8);
            System.arraycopy(this.decodeText("c9e5==cf").getBytes(), 0, arrby, 8, 8);
            return this.decodeData(arrby, GameCanvas.resourceData);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits the decrypted payload: its first 80 bytes become the 20 check strings as decimal
     * text, and the rest is decoded as the splash image; any failure ends the MIDlet.
     */
    private void loadResourceData() {
        try {
            GameCanvas.resourceData = this.loadData();
            int n = 0;
            for (int i2 = 0; i2 < GameCanvas.checkStrings.length; ++i2) {
                GameCanvas.checkStrings[i2] = new StringBuffer().append("").append((GameCanvas.resourceData[n] & 255) << 24 | (GameCanvas.resourceData[n + 1] & 255) << 16 | (GameCanvas.resourceData[n + 2] & 255) << 8 | GameCanvas.resourceData[n + 3] & 255).toString();
                n += 4;
            }
            this.splashImage = Image.createImage(GameCanvas.resourceData, 80, GameCanvas.resourceData.length - 80);
            // The payload is released once the image is built; only checkStrings and splashImage
            // keep data from it.
            GameCanvas.resourceData = null;
            if (this.splashImage == null) {
                GameCanvas.midlet.notifyDestroyed();
            }
        }
        catch (Exception e) {
            GameCanvas.resourceData = null;
            GameCanvas.midlet.notifyDestroyed();
        }
    }

    /**
     * Draws the text in black one pixel up, left, right and down, then in white on top, giving a
     * one-pixel outline.
     */
    private static final void drawOutlinedText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Hands control to the MIDlet's startup sequence; the MIDlet must be a Startup or the cast
     * throws.
     */
    public void runStartup() throws Exception {
        ((Startup)GameCanvas.midlet).startGame();
        ((Startup)GameCanvas.midlet).continueGame();
    }

    private void tick() {
    }

    /**
     * Builds the splash role: frameDelay 64 ms over 2048 ms gives 32 counted frames; the resource
     * is decoded before the canvas is shown so the first paint has its image.
     */
    public GameCanvas(MIDlet mIDlet, int n, int n2, int n3, int n4) {
        this.frameDelay = 64;
        this.splashDuration = 2048L;
        splashElapsed = 0L;
        midlet = mIDlet;
        this.loadResourceData();
        this.setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    /**
     * Counts only frames drawn while the canvas is shown, adding frameDelay each time whatever the
     * real duration, so the loop ends after 32 shown frames.
     */
    public void run() {
        while (GameCanvas.splashElapsed < this.splashDuration) {
            if (this.isShown()) {
                long l2 = System.currentTimeMillis();
                this.tick();
                this.repaint();
                this.serviceRepaints();
                int n = (int)(System.currentTimeMillis() - l2);
                // Sleeps out the rest of the 64 ms slot when the frame finished early; a slow
                // frame still counts as 64 ms.
                if (n < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - n);
                    }
                    catch (Exception e) {
                    }
                    GameCanvas.splashElapsed += (long)this.frameDelay;
                    continue;
                }
                GameCanvas.splashElapsed += (long)this.frameDelay;
            }
        }
        // startCount is raised before startup so the static helpers work once the game code runs.
        this.markStarted();
        try {
            this.runStartup();
        }
        catch (Exception e) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Before start each frame transforms one more check string, so all 20 are done within the 32
     * splash frames; the image is centred on a black screen with anchor 3. After start this canvas
     * draws nothing.
     */
    public void paint(Graphics graphics) {
        if (GameCanvas.startCount < 1) {
            if (this.decodeIndex < 20) {
                GameCanvas.checkStrings[this.decodeIndex] = this.decodeText(GameCanvas.checkStrings[this.decodeIndex]);
                ++this.decodeIndex;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * Returns true when the stored value differs from the hash of check string 0 minus
     * splashElapsed; the int hash is widened to long before the subtraction.
     */
    public static boolean checkTamperA() {
        return GameCanvas.checkValue0 != GameCanvas.hashString(GameCanvas.checkStrings[0]) - GameCanvas.splashElapsed;
    }

    /**
     * Same test as checkTamperA, using checkValue3 and check string 3.
     */
    public static boolean checkTamperB() {
        return GameCanvas.checkValue3 != GameCanvas.hashString(GameCanvas.checkStrings[3]) - GameCanvas.splashElapsed;
    }

    /**
     * Same comparison as checkTamperB, over checkValue3 and check string 3.
     */
    public static boolean checkTamperC() {
        return GameCanvas.checkValue3 != GameCanvas.hashString(GameCanvas.checkStrings[3]) - GameCanvas.splashElapsed;
    }
}
