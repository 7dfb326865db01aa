/*
 * Loads the game's tunable settings, text tables, task lists and crafting recipes from bundled
 * resources into static fields, and keeps paid-feature flags and share records in the device
 * record store. loadConfig reads config_game.str into numeric and coordinate fields, then the
 * string tables, tasks and recipes, and finally calls loadShareRecords and loadFeeSymbols. The fee
 * methods all go through feeStore, an expression parser used as a name-to-number table, so they
 * need loadConfig to have run first. Each fee change is written back at once by saveFeeSymbols.
 * The string helpers parse the small call-like and bracketed syntax used inside resource lines.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameConfig {
	/**
	 * Filled by loadShareSprites only while null, so the chunks are decoded once.
	 */
	private static Image[] shareImages;// 分享精灵图片
	private static DialogPanel shareSprites;// 分享精灵
	/**
	 * One entry per share record store, indexes 0 to 2; filled by loadShareRecords, null where
	 * that store holds no record.
	 */
	public static final ShareRecord[] shareSlots = new ShareRecord[3];
	/**
	 * Null until loadConfig reaches loadFeeSymbols, so every fee method needs loadConfig to have
	 * run.
	 */
	private static ExpressionParser feeStore;// 收费符号集
	/**
	 * Shared zero-length result of the extract helpers when there is nothing to split.
	 */
	private static final String[] EMPTY_STRINGS = new String[0];

	public static int doubleClickKey, distortDelay, cameraFollowSpeed, screenBorderColor, screenBorderFadeSpeed;
	public static int systemBoxMinVerticalMargin, systemBoxMaxVerticalMargin, systemBoxMaxHorizontalMargin, systemBoxBackgroundColor;
	public static int dialogBackgroundColor, dialogLineSpacing, dialogScrollSpeed, heroWalkSpeed, heroRunSpeed, heroPushSpeed;
	public static int heroCarrySpeed, heroDetourDistance, npcCount, npcMinMoveDistance, npcMaxMoveDistance, npcMinStandTime;
	public static int npcMaxStandTime, birdFlySpeed, squirrelFleeSpeed, squirrelSpawnChance, battleCameraMaxSpeed, hpGhostFadeSpeed, hpMaxDigits;
	public static int battleValueSpacing, battleValueMaxHorizontalSpeed, battleValueVerticalSpeed, battleValueVerticalAcceleration;
	public static int damageValueSpacing, criticalValueSpacing, recoveryValueSpacing, skillIconSpacing, skillQueueLength;
	/**
	 * Each row holds four integers followed by a direction bit, as built by parseZones; the whole
	 * array is null when the config value is missing or malformed.
	 */
	public static int[][] smallStoneZones;
	public static int[][] largeStoneZones;

	public static String helpText, aboutText, stoneOreDrops, lotteryConfig, systemBoxX, systemBoxY, keyHintX, keyHintY, heroStatusBoxX, heroStatusBoxY;
	public static String enemy1StatusBoxX, enemy1StatusBoxY, enemy2StatusBoxX, enemy2StatusBoxY, leftStatusBoxX, leftStatusBoxY, rightStatusBoxX, rightStatusBoxY, targetHpBarX, targetHpBarY;
	public static String heroBattleX, heroBattleY, enemy1BattleX, enemy1BattleY, enemy2BattleX, enemy2BattleY, skillIconX, skillIconY;
	public static String markerSymbol;

	public static String[] tipsLoading, tips;
	public static String[] gotoFeeTexts;
	public static String[] feeMenuTexts;
	public static String[] feeMenuOptions;
	public static String[] feeTexts;

	/**
	 * One row per line of config_item.str, holding that line's '|'-separated fields.
	 */
	public static String[][] configItems;
	/**
	 * Each pair holds the second and third '|' fields of a task line.
	 */
	public static String[][] mainTaskPairs, sideTaskPairs;
	public static Recipe[] strengthenRecipes, otherRecipes;
	public static String[] skillNames;

	public static Font defaultFont = AppDisplay.defaultFont;
	/** What a story enemy's defeat sets the hero's hp to; setCurrentHp caps it at full. */
	public static int resetHp = 99999;
	/** Debug: enemies always chain another attack. */
	public static boolean alwaysAttack;

	public static void loadConfig() throws IOException {
		// Bumped at each stage so the failure message shows how far loading got: 1 once the file
		// opens, 2 after the single values, and up to 8 once all recipes are built.
		int step = 0;
		try {
			ConfigFile cfg = new ConfigFile("/str/config_game.str");
			step++;
			doubleClickKey = Integer.parseInt(cfg.getValue("双击按键"));
			distortDelay = Integer.parseInt(cfg.getValue("扭曲延迟"));
			Integer.parseInt(cfg.getValue("白天时间"));
			Integer.parseInt(cfg.getValue("晚上时间"));
			cameraFollowSpeed = Integer.parseInt(cfg.getValue("镜头跟随速度"));
			screenBorderColor = Integer.parseInt(cfg.getValue("屏幕黑边颜色"));
			screenBorderFadeSpeed = Integer.parseInt(cfg.getValue("屏幕黑边渐变速度"));
			Integer.parseInt(cfg.getValue("面板背景色"));
			Integer.parseInt(cfg.getValue("面板边框色"));
			Integer.parseInt(cfg.getValue("容器背景色"));
			systemBoxMinVerticalMargin = Integer.parseInt(cfg.getValue("系统框最小上下边距"));
			systemBoxMaxVerticalMargin = Integer.parseInt(cfg.getValue("系统框最大上下边距"));
			Integer.parseInt(cfg.getValue("系统框最小左右边距"));
			systemBoxMaxHorizontalMargin = Integer.parseInt(cfg.getValue("系统框最大左右边距"));
			systemBoxBackgroundColor = Integer.parseInt(cfg.getValue("系统框背景色"));
			dialogBackgroundColor = Integer.parseInt(cfg.getValue("对话框背景色"));
			dialogLineSpacing = Integer.parseInt(cfg.getValue("对话框文字行间距"));
			dialogScrollSpeed = Integer.parseInt(cfg.getValue("对话框文字滚动速度"));
			heroWalkSpeed = Integer.parseInt(cfg.getValue("主角走路速度"));
			heroRunSpeed = Integer.parseInt(cfg.getValue("主角跑步速度"));
			heroPushSpeed = Integer.parseInt(cfg.getValue("主角推重物移动速度"));
			heroCarrySpeed = Integer.parseInt(cfg.getValue("主角举东西移动速度"));
			heroDetourDistance = Integer.parseInt(cfg.getValue("主角自动绕路距离"));
			Integer.parseInt(cfg.getValue("主角扔出的石头飞行速度"));
			npcCount = Integer.parseInt(cfg.getValue("NPC数量"));
			npcMinMoveDistance = Integer.parseInt(cfg.getValue("NPC最小移动距离"));
			npcMaxMoveDistance = Integer.parseInt(cfg.getValue("NPC最大移动距离"));
			npcMinStandTime = Integer.parseInt(cfg.getValue("NPC最短站立时间"));
			npcMaxStandTime = Integer.parseInt(cfg.getValue("NPC最长站立时间"));
			birdFlySpeed = Integer.parseInt(cfg.getValue("小鸟飞行速度"));
			squirrelFleeSpeed = Integer.parseInt(cfg.getValue("松鼠逃跑速度"));
			squirrelSpawnChance = Integer.parseInt(cfg.getValue("松鼠出现概率"));
			Integer.parseInt(cfg.getValue("战地摄像机最大角度"));
			Integer.parseInt(cfg.getValue("战地摄像机仰角修正系数"));
			battleCameraMaxSpeed = Integer.parseInt(cfg.getValue("战地摄像机最大移动速度"));
			Integer.parseInt(cfg.getValue("敌人种类"));
			hpGhostFadeSpeed = Integer.parseInt(cfg.getValue("被攻击方生命残影消逝速度"));
			hpMaxDigits = Integer.parseInt(cfg.getValue("生命值最大显示位数"));
			battleValueMaxHorizontalSpeed = Integer.parseInt(cfg.getValue("战斗数值水平最大速度"));
			battleValueVerticalSpeed = Integer.parseInt(cfg.getValue("战斗数值垂直速度"));
			battleValueVerticalAcceleration = Integer.parseInt(cfg.getValue("战斗数值垂直加速度"));
			damageValueSpacing = Integer.parseInt(cfg.getValue("伤害数值间距"));
			criticalValueSpacing = Integer.parseInt(cfg.getValue("爆击数值间距"));
			recoveryValueSpacing = Integer.parseInt(cfg.getValue("恢复数值间距"));
			skillIconSpacing = Integer.parseInt(cfg.getValue("技能图标间距"));
			skillQueueLength = Integer.parseInt(cfg.getValue("技能列队长度"));
			// parseZones returns null instead of throwing, so a broken zone entry leaves the array
			// null without stopping the load.
			smallStoneZones = parseZones(cfg.getValue("小石头控制区域"));
			largeStoneZones = parseZones(cfg.getValue("大石头控制区域"));
			stoneOreDrops = cfg.getValue("砸石头掉落矿石");
			lotteryConfig = cfg.getValue("抽奖");
			systemBoxX = cfg.getValue("系统框X坐标");
			systemBoxY = cfg.getValue("系统框Y坐标");
			heroBattleX = cfg.getValue("主角战斗X坐标");
			heroBattleY = cfg.getValue("主角战斗Y坐标");
			enemy1BattleX = cfg.getValue("敌一战斗X坐标");
			enemy1BattleY = cfg.getValue("敌一战斗Y坐标");
			enemy2BattleX = cfg.getValue("敌二战斗X坐标");
			enemy2BattleY = cfg.getValue("敌二战斗Y坐标");
			keyHintX = cfg.getValue("按键提示X坐标");
			keyHintY = cfg.getValue("按键提示Y坐标");
			heroStatusBoxX = cfg.getValue("主角战斗属性框X坐标");
			heroStatusBoxY = cfg.getValue("主角战斗属性框Y坐标");
			enemy1StatusBoxX = cfg.getValue("敌一战斗属性框X坐标");
			enemy1StatusBoxY = cfg.getValue("敌一战斗属性框Y坐标");
			enemy2StatusBoxX = cfg.getValue("敌二战斗属性框X坐标");
			enemy2StatusBoxY = cfg.getValue("敌二战斗属性框Y坐标");
			leftStatusBoxX = cfg.getValue("左战斗属性框X坐标");
			leftStatusBoxY = cfg.getValue("左战斗属性框Y坐标");
			rightStatusBoxX = cfg.getValue("右战斗属性框X坐标");
			rightStatusBoxY = cfg.getValue("右战斗属性框Y坐标");
			targetHpBarX = cfg.getValue("被攻击方生命槽X坐标");
			targetHpBarY = cfg.getValue("被攻击方生命槽Y坐标");
			skillIconX = cfg.getValue("技能图标X坐标");
			skillIconY = cfg.getValue("技能图标Y坐标");
			helpText = cfg.getValue("帮助");
			aboutText = cfg.getValue("关于");
			step++;
			markerSymbol = cfg.getValue("对话框中地图名的标记符");
			tipsLoading = StringTable.readStringsResource("/str/tips_in_loading.str");
			tips = StringTable.readStringsResource("/str/tips.str");
			gotoFeeTexts = StringTable.readStringsResource("/str/GotoFee.str");

			StringTable feeMenuTable = new StringTable("/str/fee_menu.str");
			// Entries 0 to 10 of the table are menu texts and 11 to 14 are the options.
			feeMenuTexts = feeMenuTable.getStrings(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
			feeMenuOptions = feeMenuTable.getStrings(new int[]{11, 12, 13, 14});
			feeTexts = StringTable.readStringsResource("/str/fee.str");

			StringTable itemTable = new StringTable("/str/config_item.str");
			configItems = new String[itemTable.getCount()][];
			step++;
			for (int i = 0; i < configItems.length; i++) {
				configItems[i] = StringUtil.split(itemTable.getString(i), "|");
			}
			String[] taskStrs = new StringTable("/str/task.str").strings;
			int mainTaskCount = 0;
			int sideTaskCount = 0;
			// The first pass only counts, so both arrays can be sized exactly; a line is main only
			// when its first '|' field is exactly "主线", and every other line is a side task.
			for (int i = 0; i < taskStrs.length; i++) {
				String[] parts = StringUtil.split(taskStrs[i], "|");
				if (parts[0].equals("主线")) mainTaskCount++;
				else sideTaskCount++;
			}
			step++;
			mainTaskPairs = new String[mainTaskCount][2];
			sideTaskPairs = new String[sideTaskCount][2];
			// Takes the first mainTaskCount lines in file order; each task line needs at least
			// three '|' fields, since parts[1] and parts[2] are read.
			for (int i = 0; i < mainTaskPairs.length; i++) {
				String[] parts = StringUtil.split(taskStrs[i], "|");
				mainTaskPairs[i][0] = parts[1];
				mainTaskPairs[i][1] = parts[2];
				DebugLog.logTagged(23, new StringBuffer("********").append(parts[0]).toString());
			}
			// side tasks follow the main tasks in the file
			for (int i = 0; i < sideTaskPairs.length; i++) {
				String[] parts = StringUtil.split(taskStrs[i + mainTaskCount], "|");
				sideTaskPairs[i][0] = parts[1];
				sideTaskPairs[i][1] = parts[2];
				DebugLog.logTagged(23, new StringBuffer("////////").append(parts[0]).toString());
			}
			step++;
			String[] recipeStrs = new StringTable("/str/config_make.str").strings;
			int strengthenCount = 0;
			int otherCount = 0;
			// Same count-then-fill pattern as the tasks, keyed on the second comma field being
			// "强化".
			for (int i = 0; i < recipeStrs.length; i++) {
				String[] parts = StringUtil.split(recipeStrs[i], ",");
				DebugLog.logTagged(23, new StringBuffer("============>>>").append(parts[1]).toString());
				if (parts[1].equals("强化")) strengthenCount++;
				else otherCount++;
			}
			step++;
			strengthenRecipes = new Recipe[strengthenCount];
			// Uses the first strengthenCount lines; a material such as "x.name(3)" becomes
			// Item("name", 3) through extractMethodName and the first value of extractArgs.
			for (int i = 0; i < strengthenRecipes.length; i++) {
				String[] parts = StringUtil.split(recipeStrs[i], ",");
				// Type code 0 for "强化", 1 for anything else.
				strengthenRecipes[i] = new Recipe(parts[0], parts[1].equals("强化") ? 0 : 1);
				DebugLog.logTagged(23, new StringBuffer("11 ============>>>").append(parts[0]).toString());
				String[] materials = StringUtil.split(parts[2], "|");
				for (int j = 0; j < materials.length; j++) {
					Item item = new Item(extractMethodName(materials[j]), Integer.parseInt(extractArgs(materials[j])[0]));
					strengthenRecipes[i].addMaterial(item);
				}
			}
			step++;
			otherRecipes = new Recipe[otherCount];
			for (int i = 0; i < otherRecipes.length; i++) {
				// Other recipes are read from the lines after the strengthen ones, so the file
				// must list all strengthen recipes first.
				String[] parts = StringUtil.split(recipeStrs[i + strengthenCount], ",");
				otherRecipes[i] = new Recipe(parts[0], parts[1].equals("强化") ? 0 : 1);
				DebugLog.logTagged(23, new StringBuffer("22 ============>>>").append(parts[0]).toString());
				String[] materials = StringUtil.split(parts[2], "|");
				for (int j = 0; j < materials.length; j++) {
					Item item = new Item(extractMethodName(materials[j]), Integer.parseInt(extractArgs(materials[j])[0]));
					otherRecipes[i].addMaterial(item);
				}
			}
			step++;
			// The resource's leading integer gives the count, and each name is then read by its
			// index.
			skillNames = new String[StringTable.readIntResource("/str/skill.str")];
			for (int i = 0; i < skillNames.length; i++) {
				skillNames[i] = StringTable.readStringAtResource("/str/skill.str", i);
			}

			// Run last, so feeStore stays null if any earlier step throws.
			loadShareRecords();
			loadFeeSymbols();
		} catch (Exception e) {
			System.out.println(new StringBuffer("loadConfig()-->dd==").append(step).toString());
			AppDisplay.getInstance().reportError(e, "loadConfig()");
		}
	}

	/**
	 * Images are decoded from the chunks of share.bin only when not cached yet, then combined with
	 * the animation from share.ant.
	 */
	private static void loadShareSprites() throws IOException {
		if (shareSprites == null) {
			if (shareImages == null) {
				byte[][] chunks = ResourceReader.readChunks("/bin/share.bin");
				int i = 0;
				shareImages = new Image[chunks.length];
				for (i = 0; i < shareImages.length; i++) {
					shareImages[i] = Image.createImage(chunks[i], 0, chunks[i].length);
				}
			}
			shareSprites = new DialogPanel(shareImages, AnimationLoader.load("/ant/share.ant"));
		}
	}

	/**
	 * The first call loads from resources and may throw IOException; later calls return the same
	 * panel.
	 */
	public static DialogPanel getSpriteSheet() throws IOException {
		if (shareSprites == null) {
			loadShareSprites();
		}
		return shareSprites;
	}

	/**
	 * Maps a direction word to one bit (up 1, down 2, left 4, right 8) or to -1 for "keep"; any
	 * other word, including a different case, throws, and parseZones turns that into a null
	 * result.
	 */
	public static int directionToBit(String dir) {
		if (dir.equals("up")) return 1;
		if (dir.equals("down")) return 2;
		if (dir.equals("left")) return 4;
		if (dir.equals("right")) return 8;
		if (dir.equals("keep")) return -1;
		throw new IllegalArgumentException();
	}

	public static String[] splitSemicolon(String str) {
		return StringUtil.split(str, ";");
	}

	/**
	 * Returns the text between the first '.' and the first '(': "bag.potion(3)" gives "potion",
	 * and with no '.' the start is index 0, so "potion(3)" also gives "potion". A missing '('
	 * makes substring throw.
	 */
	public static String extractMethodName(String fullMethod) {
		return fullMethod.substring(fullMethod.indexOf(".") + 1, fullMethod.indexOf("("));
	}

	/**
	 * Splits the text between the first '(' and the first ')' on commas: "f(3,4)" gives {"3","4"},
	 * while "f()" or "f(  )" gives the shared empty array.
	 */
	public static String[] extractArgs(String fullMethod) {
		String inner = fullMethod.substring(fullMethod.indexOf("(") + 1, fullMethod.indexOf(")"));
		return inner.trim().length() > 0 ? StringUtil.split(inner, ",") : EMPTY_STRINGS;
	}

	/**
	 * Same as extractArgs but separates on '|': "f(a|b)" gives {"a","b"}.
	 */
	public static String[] extractPipeArgs(String fullMethod) {
		String inner = fullMethod.substring(fullMethod.indexOf("(") + 1, fullMethod.indexOf(")"));
		return inner.trim().length() > 0 ? StringUtil.split(inner, "|") : EMPTY_STRINGS;
	}

	/**
	 * Without a '[' the result is the empty array; otherwise the text up to the first ']' is split
	 * on commas, so "x[1,2]" gives {"1","2"}.
	 */
	public static String[] extractBracketItems(String str) {
		int start = str.indexOf("[");
		if (start == -1) return EMPTY_STRINGS;
		String inner = str.substring(start + 1, str.indexOf("]"));
		return inner.trim().length() > 0 ? StringUtil.split(inner, ",") : EMPTY_STRINGS;
	}

	/**
	 * Expects "{...},{...}" with five comma fields per region. For example,
	 * "{0,0,16,8,up},{4,4,8,8,keep}" loses its outer braces, is split on "},{" and yields
	 * {{0,0,16,8,1},{4,4,8,8,-1}}. It returns null for null input, missing outer braces, or any
	 * region that is short, non-numeric or has an unknown direction.
	 */
	public static int[][] parseZones(String str) {
		if (str == null) return null;
		if (!str.startsWith("{")) return null;
		if (!str.endsWith("}")) return null;
		String[] regions = StringUtil.split(str.substring(1, str.length() - 1), "},{");
		int[][] result = new int[regions.length][];
		try {
			for (int i = 0; i < result.length; i++) {
				String[] fields = StringUtil.split(regions[i], ",");
				result[i] = new int[]{
					Integer.parseInt(fields[0]),
					Integer.parseInt(fields[1]),
					Integer.parseInt(fields[2]),
					Integer.parseInt(fields[3]),
					directionToBit(fields[4])
				};
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Linear scan that skips null slots and stops at the first entity whose usesImage accepts
	 * frameIndex; an empty array gives false.
	 */
	public static boolean anyMatches(AnimationLoader[] entities, int frameIndex) {
		int i = 0;
		boolean found = false;
		while (i < entities.length) {
			if (entities[i] != null && entities[i].usesImage(frameIndex)) {
				found = true;
				break;
			}
			i++;
		}
		return found;
	}

	/**
	 * Slot i reads the store "GYKD_TITLE"+i, creating it if absent. Record 1 holds an int count,
	 * that many ints, a long and three UTF strings, in that order.
	 */
	private static void loadShareRecords() {
		for (int i = 0; i < shareSlots.length; i++) {
			RecordStore store = null;
			DataInputStream in = null;
			try {
				store = RecordStore.openRecordStore(new StringBuffer("GYKD_TITLE").append(i).toString(), true);
				// An empty store clears the slot. A read failure is reported, leaves the slot
				// unchanged, and the loop goes on to the next slot.
				if (store.getNumRecords() != 0) {
					byte[] raw0 = store.getRecord(1);
					in = StringUtil.openDataInput(raw0, 0, raw0.length);
					int[] sceneRatings = new int[in.readInt()];
					for (int j = 0; j < sceneRatings.length; j++) {
						sceneRatings[j] = in.readInt();
					}
					shareSlots[i] = new ShareRecord(i, sceneRatings, in.readLong(), in.readUTF(), in.readUTF(), in.readUTF());
				} else {
					shareSlots[i] = null;
				}
			} catch (Exception e) {
				AppDisplay.getInstance().reportError(e, "Share.initRecord()");
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Sets the flag to 1 and rewrites the whole flag record at once, so the change survives a
	 * restart.
	 */
	public static void markFeePaid(int id) {
		feeStore.evaluate(new StringBuffer("fee").append(id).append("=1").toString());
		saveFeeSymbols();
	}

	public static void markFeeUnpaid(int id) {
		feeStore.evaluate(new StringBuffer("fee").append(id).append("=0").toString());
		saveFeeSymbols();
	}

	/**
	 * True only when the value is exactly 1; the 0 set by markFeeUnpaid, or any other number,
	 * reads as unpaid.
	 */
	public static boolean isFeePaid(int id) {
		return feeStore.evaluate(new StringBuffer("fee").append(id).toString()) == 1 ? true : false;
	}

	/**
	 * Starts from a fresh parser, then replays each saved name and long value as an assignment
	 * such as "fee5=1"; the record layout is the one saveFeeSymbols writes.
	 */
	private static void loadFeeSymbols() {
		feeStore = new ExpressionParser();
		RecordStore store = null;
		DataInputStream in = null;
		try {
			store = RecordStore.openRecordStore("GYKD_FEE_SYMBOL", true);
			if (store.getNumRecords() > 0) {
				byte[] raw = store.getRecord(1);
				in = StringUtil.openDataInput(raw, 0, raw.length);
				int symbolCount = in.readInt();
				for (int i = 0; i < symbolCount; i++) {
					feeStore.evaluate(new StringBuffer(String.valueOf(in.readUTF())).append("=").append(in.readLong()).toString());
				}
			}
		} catch (Exception e) {
			AppDisplay.getInstance().reportError(e, "Share.initFeeSymbol()");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes every variable the parser holds, as a count followed by name and value pairs. The
	 * first save adds the record, which becomes record 1 of the new store, and later saves
	 * overwrite record 1.
	 */
	private static void saveFeeSymbols() {
		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream out = null;
		try {
			store = RecordStore.openRecordStore("GYKD_FEE_SYMBOL", true);
			baos = new ByteArrayOutputStream();
			out = new DataOutputStream(baos);
			String[] symbolNames = feeStore.getVariableNames();
			out.writeInt(symbolNames.length);
			for (int i = 0; i < symbolNames.length; i++) {
				out.writeUTF(symbolNames[i]);
				out.writeLong(feeStore.evaluate(symbolNames[i]));
			}
			byte[] rawData = baos.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(rawData, 0, rawData.length);
			} else {
				store.setRecord(1, rawData, 0, rawData.length);
			}
		} catch (Throwable e) {
			AppDisplay.getInstance().reportError(e, "Share.saveFeeSymbol()");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A paid fee 5 adds 3 to the run speed: with heroRunSpeed 4 the result is 7 when paid, and 4
	 * otherwise.
	 */
	public static int getAdjustedSpeed() {
		return isFeePaid(5) ? (heroRunSpeed + 3) : heroRunSpeed;
	}
}
