/*
 * Runs one turn-based battle between the hero (a PlayerModel) and up to two Enemy fighters, from
 * staged resource loading to the victory or defeat screen. Loading is split into numbered steps:
 * getResourceCount gives the count and loadResource(i) does one step. Step 0 must come first,
 * because it builds hero, enemies and fightUI, which later steps read. The last step creates the
 * back buffer that paint needs. After loading, each onUpdate consumes the key stored by
 * onKeyPressed, drains queued script statements through processScript, eases the camera, and
 * triggers paint. paint draws the scene off-screen and overlays the active menu window. The state
 * field (0 fighting, 1 victory, 2 defeat) is changed only through setState, which also pays out
 * rewards or leaves the screen. Script text from the battle files passes through parseScript,
 * which either runs each statement at once or queues it while a script list is open.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightCanvas
extends ProgressScreen
implements ScriptHandler {

    // --- 英雄与敌人 ---
    private Image backBuffer;
    /**
     * Off-screen target for every scene frame, created in the last loading step and sized 5 pixels
     * beyond the screen each way so that the shake offsets never expose an undrawn edge.
     */
    private Graphics backBufferGraphics;
    private PlayerModel hero;
    /**
     * Two enemy slots; arrangeActors moves a lone enemy into slot 0, and slots are set to null
     * when their enemy dies (resetParty) or on victory.
     */
    private Enemy[] enemies;

    /**
     * Fighter whose action is playing out; resetParty clears it to null, and paint's
     * non-player-turn branch dereferences it, so it must be set before playerTurn turns false.
     */
    public FighterModel currentActor;
    /**
     * Draw and update order of the fighters: hero, enemies[0], enemies[1] as filled by
     * loadEnemies, later reordered by sortActors, with dead enemies nulled by resetParty.
     */
    private FighterModel[] actors;

    // --- 动画加载器 ---
    private AnimationLoader zhandouUIAnim;
    /**
     * Hero action animation, passed to the PlayerModel built in loading step 0.
     */
    private AnimationLoader heroActionAnim;
    /**
     * Loaded only when enemyGroups lists -1; showDialogBox with three arguments reads its
     * portraits.
     */
    private AnimationLoader simonPortraitAnim;
    /**
     * Effect animation picked from the enemy types in loading step 0; stays null when neither type
     * maps to a magic file.
     */
    private AnimationLoader magicAnim;
    /**
     * Indexed directly by enemy id, so enemy ids in enemyIdsA and enemyIdsB must be below 50.
     */
    private AnimationLoader[] enemyAnims;
    /**
     * Indexed by the NPC ids listed in enemyGroups; showDialogBox with four arguments reads a
     * portrait from here.
     */
    private AnimationLoader[] npcAnims;
    private AnimationLoader backgroundAnim;

    // --- 图片资源 ---
    private Image[] uiImages;
    /**
     * Each image array below is sized from its bin file but only holds entries that some loaded
     * animation uses; all other entries stay null.
     */
    private Image[] actorImages;
    private Image[] backgroundImages;
    private Image[] portraitImages;

    // --- 摄像机 ---
    public int cameraX;  // 摄像机 X 偏移
    /**
     * cameraDelta is the distance left for the eased camera pan started by panCamera; cameraFrames
     * is the number of ease steps left, and tickCameraMove consumes one per update.
     */
    private int cameraDelta;
    private int cameraFrames;

    // --- 脚本队列 ---
    private Vector scriptQueue;
    /**
     * Script name to StringTable, filled by script.load so that script.include can read an entry
     * without opening the file again.
     */
    private Hashtable loadedScripts;

    /**
     * Set only through setPlayerTurn, which resolves the round whenever this turns true.
     */
    public boolean playerTurn;  // 玩家可动标志（true=玩家行动中）
    /**
     * While true, parseScript queues statements instead of running them and processScript does not
     * drain the queue.
     */
    private boolean scriptListOpen;
    /**
     * Set with scriptListOpen by openScriptList and cleared again only if that statement's bracket
     * conditions pass; while it stays set, statements up to closeScriptList are dropped, which
     * makes the list a conditional block.
     */
    private boolean scriptListHold;

    /**
     * Screen to return to after the battle; null marks a tutorial battle, which changes the hero's
     * tips, the start script and every exit path.
     */
    public ElementFilter owner;
    /**
     * Expression evaluator holding the screen size, the layout expressions and the eventN flags
     * that scripts mark, unmark and test.
     */
    private ExpressionParser eventFlags;
    public FightUI fightUI;
    private DialogPanel canvasPainter;
    private AppDisplay host;

    /**
     * Both enemy id lists are "|"-separated; loadEnemies draws one id from each, and -1 leaves
     * that slot empty.
     */
    private String enemyIdsA;
    private String enemyIdsB;
    /**
     * Parts of nameSource split on "_": the first names the background animation, and one or two
     * parts prefix each enemy's config file name.
     */
    private String[] nameParts;
    /**
     * "|"-separated portrait ids whose animations load in step 0; -1 selects the Simon portrait.
     */
    private String enemyGroups;
    /**
     * Parsed once, when the final loading step has placed everything.
     */
    private String onWinScript;

    /**
     * When positive, actor image 1 is read from chunk 23+variant instead, e.g. variant 2 reads
     * chunk 25.
     */
    private int variant;
    /**
     * Escape success chance out of 100, passed to StringUtil.chance.
     */
    private int escapeChance;
    /**
     * Set when the player's turn ends so that the action menu scrolls back to its start once when
     * the next turn's menu appears.
     */
    private boolean needRefresh;

    /**
     * battleTimer (3 s) is started by paint once the victory text has scrolled far enough, and
     * onUpdate leaves the battle when it reads zero.
     */
    private Timer battleTimer;
    /**
     * Despite its name, this timer holds the length of a queued script.wait; processScript drains
     * nothing until it runs out.
     */
    private Timer cameraTimer;
    /**
     * winTimer (1.5 s) is restarted by restartTurnTimer; while it runs, paint shows the burst
     * effect, and onUpdate neither sorts actors nor spends auto-fight points.
     */
    private Timer winTimer;
    /**
     * turnTimer (0.9 s) is restarted by resumeWaitTimer only when stopped; paint stops it once it
     * reaches zero.
     */
    private Timer turnTimer;
    /**
     * Bottom dialog driven by showDialogBox scripts; while it is active, keys only advance it and
     * scripts are held.
     */
    private TextPanel dialogBox;

    private PlayerProfile profile;
    /**
     * Also set to -1 by finishBattle, a value with no case in setState or paint, which hides the
     * battle HUD until the victory delay ends.
     */
    private int state; // 0=进行中 / 1=胜利 / 2=失败
    /**
     * Hero level at the start of the battle, compared after rewards to choose between the level-up
     * text and the experience-still-needed text.
     */
    private int initialLevel;
    /**
     * expGained and goldGained sum the addExperience and addGold calls, then setState(1)
     * multiplies them before paying out.
     */
    private int expGained;
    private int goldGained;
    /**
     * Items dropped during the battle, one entry per name; addItemDrop counts repeats in the
     * stored item's level.
     */
    private Vector droppedItems;

    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;

    /**
     * Victory panel text: winTextLines holds the rewards and levelTextLines the level note, both
     * wrapped to the panel width in setState(1).
     */
    private String[] winTextLines;
    private String[] levelTextLines;
    /**
     * Timer for the skill name banner; paint slides the banner in and clears skillNameText when it
     * runs out.
     */
    private Timer messageTimer;
    /**
     * Prompt text shown while waitKeyMask is non-zero, taken from the second argument of
     * game.waitForKey.
     */
    private String pendingKeyName;

    /**
     * Key bits a script is waiting for; while non-zero, other keys are dropped and scripts pause
     * until a matching key clears it.
     */
    public int waitKeyMask;
    /**
     * lastKey and keyPending carry one key from onKeyPressed to the next handleKeyAction call; a
     * newer key overwrites an unhandled one.
     */
    private int lastKey;
    private boolean keyPending;
    /**
     * Set on resume unless a send dialog is open; only key 32768 (the bit waitForKey maps to "*")
     * clears it, matching the "按*键继续" prompt.
     */
    private boolean waitingAnyKey;

/**
 * winTextMax is the scroll needed to bring the last victory line into view; winTextY is the scroll
 * so far, growing 5 pixels per frame.
 */
private int winTextMax;
    private int winTextY;


    /**
     * The victory panel is inset by a fifth of the screen on each side.
     */
    private int marginX;
    private int marginY;
    
    /**
     * One random loading tip, wrapped for drawLoading.
     */
    private String[] introLines;

    /**
     * Fixed at 1 here, so the (battleLevel-1) added to enemy level bounds is 0; loading compares
     * it with levelLimit.
     */
    private int battleLevel=1;
    private int levelLimit;

    /**
     * True while the action menu has focus, false while the left and right keys pick a target.
     */
    private boolean menuTurn=true;

    /**
     * Skill name banner text; null when no banner is shown.
     */
    private String skillNameText;

    /**
     * In auto fight, paint skips the background, startDelay waits three times as long, and
     * onUpdate spends zhanYi each tick.
     */
    public boolean autoFight;
    /**
     * Timer behind startDelay; while it runs, paint flashes the screen red.
     */
    private Timer actionTimer;
    /**
     * When the startDelay wait ends, this requests victory (setState(1)).
     */
    private boolean pendingSkipWait;
    private boolean scriptWaiting;

    // ---- 闪烁 / 抖动 ----
    private boolean flashToggle;
    /**
     * While shakeActive, paint toggles shakeX between 0 and -5, or shakeY between 0 and -3 when
     * shakeHorizontal is false, until shakeTimer runs out.
     */
    private boolean shakeActive;
    private Timer shakeTimer;
    private int shakeX;
    private int shakeY;
    private boolean shakeHorizontal;

    /**
     * tutorialMode is true exactly when owner is null. tutorialFlag records that the defeat script
     * has already run for hero HP 0, which also keeps setPlayerTurn from calling onDefeat.
     */
    public boolean tutorialMode;
    public boolean tutorialFlag;
    /**
     * Reset in loading step 0 and set when menu tab 3 runs its script.
     */
    public boolean escapeFlag;



    /**
     * Crit and zhanYi adjustments of the last item consumed by removeItem; cleared on a failed
     * consume and on every party reset.
     */
    public int ammoCrit;
    public int ammoZhanYi;

    /**
     * 构造：记录战斗参数，创建计时器、容器与资源数组。
     */
    public FightCanvas(ElementFilter owner, String enemyIdsA, String enemyIdsB, String nameSource, boolean flag, String enemyGroups, String onWinScript, int escapeChance, int variant, PlayerProfile profile, int levelLimit) {
          // Any Throwable here is reported with the first battle arguments, leaving the canvas
          // partly built.
          try {
           this.owner=owner;
           this.enemyIdsA=enemyIdsA;
           this.enemyIdsB=enemyIdsB;
           // nameSource must contain at least one part, since loading reads nameParts[0].
           this.nameParts=StringUtil.split(nameSource, "_");
           this.enemyGroups=enemyGroups;
           this.onWinScript=onWinScript;
           this.variant=variant;
           this.escapeChance=escapeChance;
           this.profile=profile;
           this.levelLimit=levelLimit;

              actionTimer=new Timer(200);
              shakeTimer=new Timer(300);

          // Taken before the battle so that setState(1) can detect a level-up caused by gainExp.
          this.initialLevel=profile.level;

    	  this.host=AppDisplay.getInstance();
	      this.canvasPainter = GameConfig.getSpriteSheet();

	      this.eventFlags=new ExpressionParser();

		this.scriptQueue=new Vector();
		this.loadedScripts=new Hashtable();

              // Room for the hero and two enemies; ResourceReader.readInt gives each image array
              // its length, and loadResource fills entry k from chunk k of the same bin file.
              enemies=new Enemy[2];
              actors=new FighterModel[3];
              this.enemyAnims = new AnimationLoader[50];
              this.backgroundImages = new Image[ResourceReader.readInt("/bin/zhandoubeijing.bin")];
              this.uiImages = new Image[ResourceReader.readInt("/bin/zhandouUI.bin")];
              this.actorImages = new Image[ResourceReader.readInt("/bin/zhandourenwu.bin")];
              this.portraitImages = new Image[ResourceReader.readInt("/bin/portrait.bin")];
              this.npcAnims = new AnimationLoader[GameConfig.npcCount];

              this.battleTimer = new Timer(3000);
              this.cameraTimer = new Timer(0);
              this.winTimer = new Timer(1500);
              this.turnTimer = new Timer(900);
              this.messageTimer = new Timer(1000);
              // screenWidth and screenHeight are still 0 at this point, so the dialog box is
              // resized below once the host size has been read.
              this.dialogBox = new TextPanel(GameConfig.dialogBackgroundColor, screenWidth-8, screenHeight>>2, GameConfig.defaultFont, GameConfig.dialogLineSpacing);

              this.droppedItems = new Vector();

              this.screenWidth = host.width;
              this.screenHeight = host.height;
              this.centerX = host.centerX;
              this.centerY = host.centerY;

              this.needRefresh = true;

              this.dialogBox.resize(screenWidth-8, screenHeight>>2);

              // State 0 has no case in setState, so this only marks the battle as running.
              setState(0);

              this.marginX = screenWidth/5;
              this.marginY = screenHeight/5;
              
              // Picks one tip at random and wraps it 30 pixels narrower than the screen.
              this.introLines=StringUtil.wrapText(GameConfig.tipsLoading[StringUtil.randomRange(0, GameConfig.tipsLoading.length-1)], screenWidth-30, GameConfig.defaultFont);

          }
          catch(Throwable e) {
          host.reportError(e, new StringBuffer("FightCanvas(rpg,").append(enemyIdsA).append(",").append(enemyIdsB).append(",").append(nameSource).append(",").append(flag).append(")").toString());
                     }
     }

    /**
     * Number of loading steps for loadResource. Step 0 loads animations and enemies, steps 1..N
     * load one image each, and step N+1 builds the back buffer and places everything. That gives
     * N+2 steps in all.
     */
    public final int getResourceCount() {
            // Example: 10 UI, 4 background, 20 actor and 5 portrait images give 41 steps, i = 0
            // for setup, 1..39 for images and 40 for the final layout.
            return uiImages.length+backgroundImages.length+actorImages.length+portraitImages.length+2;
     }

    /**
     * Runs loading step i and returns true on success, or false after reporting and collecting
     * garbage on any Throwable. Step 0 builds the models, steps 1..N decode one image each in the
     * order UI, background, actor, portrait, and the last step lays out the screen and starts the
     * first turn.
     */
    public final boolean loadResource(int i)
    {
         try {if(i == 0)
	 {
           this.escapeFlag=false;
           this.tutorialFlag=false;
	   // Defines screen.width and screen.height in the evaluator first, so that every GameConfig
	   // layout expression evaluated later can refer to them.
	   eventFlags.evaluate(new StringBuffer("screen.width=").append(screenWidth).toString());
	   eventFlags.evaluate(new StringBuffer("screen.height=").append(screenHeight).toString());
	   canvasPainter.setAnchor((int)eventFlags.evaluate(GameConfig.systemBoxX),
                                                           (int)eventFlags.evaluate(GameConfig.systemBoxY));
                 this.zhandouUIAnim = AnimationLoader.load("/ant/zhandouUI.ant");
                 this.heroActionAnim = AnimationLoader.load("/ant/zhujuedongzuo.ant");
                DebugLog.logTagged(100, new StringBuffer("战斗背景文件名：fight_").append(this.nameParts[0]).append(".ant").toString());
                 this.backgroundAnim = AnimationLoader.load(new StringBuffer("/ant/fight_").append(this.nameParts[0]).append(".ant").toString());
                 // With no owner screen this is the tutorial battle, and the hero receives the
                 // in-battle tips.
                 if(this.owner == null){
                     tutorialMode = true;
                     this.hero = new PlayerModel(this.heroActionAnim, this, this.profile, StringTable.readStringsResource("/str/tips_in_battle.str"));
                 }
                 else{
                     tutorialMode = false;
                     this.hero = new PlayerModel(this.heroActionAnim, this, this.profile, null);
                 }
                 this.loadEnemies();
                 // Enemy types 3 and 6 map to magic file 1, type 7 to 2, and types 4 and 5 to 3;
                 // for example, enemies of type 6 and 7 load magic_1, because the first enemy's
                 // match wins.
                 int magicId1=-100;
                 int magicId2=-100;
                 int type1;
                 if(enemies[0]!=null&&(type1=enemies[0].enemyType)>0){
                 magicId1=(type1==3||type1==6)?1:(type1==7)?2:((type1==4)||(type1==5))?3:-100;
                 }
                 int type2;
                 if(enemies[1]!=null&&(type2=enemies[1].enemyType)>0){
                 magicId2=(type2==3||type2==6)?1:(type2==7)?2:((type2==4)||(type2==5))?3:-100;
                 }
                 DebugLog.logTagged(59, new StringBuffer("id1=").append(magicId1).append("   id2=").append(magicId2).toString());
                 if(magicId1>0){
                     this.magicAnim = AnimationLoader.load(new StringBuffer("/ant/magic_").append(magicId1).append(".ant").toString());
                 }
                 else if(magicId1<0&&magicId2>0){
                 //按敌人的类型加载图片
                     this.magicAnim = AnimationLoader.load(new StringBuffer("/ant/magic_").append(magicId2).append(".ant").toString());
                 }
                 else{
                 this.magicAnim=null;
                 }
             this.fightUI = new FightUI(this.zhandouUIAnim, this.uiImages, this.profile, this);
	 // Each non-empty id loads a portrait animation: -1 gives portrait_simon, and an id such as 4
	 // gives portrait_npc_4 stored in npcAnims[4].
	 if(enemyGroups!=null)
	 {
	 String[]str=StringUtil.split(enemyGroups,"|");
	 for(int idx=0;idx<str.length;idx++)
              {
		str[idx]=str[idx].trim();
		if(str[idx].length() > 0){
                    int id;
                    if((id = Integer.parseInt(str[idx]))==-1){
                    //-1代表Simon
                      this.simonPortraitAnim = AnimationLoader.load("/ant/portrait_simon.ant");
                     }
                    else{this.npcAnims[id] = AnimationLoader.load(new StringBuffer("/ant/portrait_npc_").append(id).append(".ant").toString()); }}
               }
	   return true;
	 }
	}else{
         // The image ranges are consecutive; with 10 UI images, i = 3 decodes UI chunk 2 and i =
         // 11 decodes background chunk 0.
         if(i<=uiImages.length){
             int index=i-1;
             if(this.zhandouUIAnim.usesImage(index)){
               byte[] bytes=ResourceReader.readChunk("/bin/zhandouUI.bin",index);
               uiImages[index] = Image.createImage(bytes, 0, bytes.length);
    	     }
         }else if(i<=uiImages.length+this.backgroundImages.length){
           int index=i-uiImages.length-1;
           if(this.backgroundAnim.usesImage(index)){
                DebugLog.logTagged(33, new StringBuffer("resIndex==").append(i).toString());
               byte[] bytes=ResourceReader.readChunk("/bin/zhandoubeijing.bin",index);
               backgroundImages[index] = Image.createImage(bytes, 0, bytes.length);
           }
         }else if(i<=uiImages.length+backgroundImages.length+actorImages.length){
           int index=i-uiImages.length-backgroundImages.length-1;
           // Below levelLimit, an actor image loads if any enemy id named in either list uses it,
           // not just the two drawn; otherwise only the drawn enemies are checked.
           if(battleLevel<levelLimit){
               if(hero.usesImage(index)||isEnemyImageUsed(index)){
              // 1 号人物图在 variant>0 时读取 23+variant 号资源
              byte[] bytes=ResourceReader.readChunk("/bin/zhandourenwu.bin",(index==1&&variant>0)?23+variant:index);
              actorImages[index] = Image.createImage(bytes, 0, bytes.length);
              }}
           else{if(hero.usesImage(index)||(enemies[0]!=null&&enemies[0].usesImage(index))||(enemies[1]!=null&&enemies[1].usesImage(index))){
        byte[] bytes=ResourceReader.readChunk("/bin/zhandourenwu.bin",(index==1&&variant>0)?23+variant:index);
        actorImages[index] = Image.createImage(bytes, 0, bytes.length);
            }}
         }else if(i<=uiImages.length+backgroundImages.length+actorImages.length+portraitImages.length){
         int index=i-uiImages.length-backgroundImages.length-actorImages.length-1;
         // A portrait loads if the Simon animation uses it or if GameConfig.anyMatches finds it
         // among the loaded NPC animations.
         if(((simonPortraitAnim!=null)&&(simonPortraitAnim.usesImage(index)))||GameConfig.anyMatches(npcAnims,index)){
         byte[] bytes=ResourceReader.readChunk("/bin/portrait.bin",index);
         portraitImages[index] = Image.createImage(bytes, 0, bytes.length);
         }
         }else{
       	  backBuffer = Image.createImage(screenWidth + 5, screenHeight + 5);
       	  backBufferGraphics = backBuffer.getGraphics();
            // Every HUD position comes from a GameConfig expression evaluated against the screen
            // size defined in step 0.
            this.fightUI.setAnchor((int)eventFlags.evaluate(GameConfig.keyHintX),(int)eventFlags.evaluate(GameConfig.keyHintY));
            this.fightUI.setSlot0Pos((int)eventFlags.evaluate(GameConfig.heroStatusBoxX),(int)eventFlags.evaluate(GameConfig.heroStatusBoxY));
            this.fightUI.setSlot1Pos((int)eventFlags.evaluate(GameConfig.enemy1StatusBoxX),(int)eventFlags.evaluate(GameConfig.enemy1StatusBoxY));
            this.fightUI.setSlot2Pos((int)eventFlags.evaluate(GameConfig.enemy2StatusBoxX),(int)eventFlags.evaluate(GameConfig.enemy2StatusBoxY));
            this.fightUI.setSlot3Pos((int)eventFlags.evaluate(GameConfig.leftStatusBoxX),(int)eventFlags.evaluate(GameConfig.leftStatusBoxY));
            this.fightUI.setSlot4Pos((int)eventFlags.evaluate(GameConfig.rightStatusBoxX),(int)eventFlags.evaluate(GameConfig.rightStatusBoxY));
            this.fightUI.setBarPos((int)eventFlags.evaluate(GameConfig.targetHpBarX),(int)eventFlags.evaluate(GameConfig.targetHpBarY));
            this.fightUI.setIconPos((int)eventFlags.evaluate(GameConfig.skillIconX),(int)eventFlags.evaluate(GameConfig.skillIconY));
             DebugLog.logTagged(5, new StringBuffer("simon: ").append(GameConfig.heroBattleX).toString());
             this.hero.setFixedPosition((int)eventFlags.evaluate(GameConfig.heroBattleX),(int)eventFlags.evaluate(GameConfig.heroBattleY));
             // Positions and targets depend on the hero and enemies from step 0, so this final
             // step must run after it.
             this.arrangeActors();
             // Finishes winTimer so that it does not hold the first turn.
             this.winTimer.finish();
             this.setCameraX(this.hero.getAbsoluteX());
             // playerTurn starts false, so this call resolves a fresh round; with the hero alive
             // and enemies present it runs resetParty.
             this.setPlayerTurn(true);
             this.parseScript(this.onWinScript,this);
             // Tutorial battles also run entry 0 of battle.str; an empty string makes parseScript
             // do nothing.
             this.parseScript(this.owner==null?StringTable.readStringAtResource("/str/battle.str", 0):"",this);
             }
         }
         return true;
         }catch(Throwable e){
       	  this.host.reportError(e,
                       new StringBuffer("FightCanvas.loadResource(").append(i).append(")").toString());
       	  System.gc();}
          return false;}


     /**
      * Reports whether any enemy id in either list uses actor image res. Each positive id takes
      * the first free slot of enemyIds[] unless it is there already; past six different ids the rest
      * are left out. Each candidate animation is loaded again here on every call.
      */
     private boolean isEnemyImageUsed(int res){
    // Six slots, each -1 when free; for example, A = "3|-1|3" and B = "5" give {3, 5, -1, -1, -1,
    // -1}, since repeats reuse their slot and non-positive ids are skipped.
    int[] enemyIds=new int[]{-1, -1, -1, -1, -1, -1};
         String[] ids=StringUtil.split(this.enemyIdsA,"|");
               for(int i=0;i<ids.length;i++){
               int id=Integer.parseInt(ids[i]);
                    if(id>0){
                        for(int j=0;j<enemyIds.length;j++){
                          if(enemyIds[j]==id||enemyIds[j]<0){
                          enemyIds[j]=id;
                          break;
                          }
                        }
                    }
               }
        ids=StringUtil.split(this.enemyIdsB,"|");
        for(int i=0;i<ids.length;i++){
            int id=Integer.parseInt(ids[i]);
                if(id>0){
                    for(int j=0;j<enemyIds.length;j++){
                         if(enemyIds[j]==id||enemyIds[j]<0){
                         enemyIds[j]=id;
                         break;
                         }
                    }
                }
        }
        AnimationLoader anim=null;
        for(int i=0;i<enemyIds.length;i++){
            if(enemyIds[i]<=0){
                       continue;
                       }
            DebugLog.logTagged(56, new StringBuffer("多回合战斗ant=").append(enemyIds[i]).toString());
            // If loading fails, anim keeps the previously loaded animation for the check below.
            try{
            anim=AnimationLoader.load(new StringBuffer("/ant/fight_enemy_").append(enemyIds[i]).append(".ant").toString());
            }catch(IOException e){
             this.host.reportError(e,new StringBuffer("enemyIDImagesUsed(").append(enemyIds[i]).append(")").toString());
            }
            if((anim!=null)&&(anim.usesImage(res))){
                return true;
                }
        }
         return false;
     }

    /**
     * Gives each present enemy the hero as target and its fixed battle position, orders the two
     * slots, then aims the hero at slot 0.
     */
    private void arrangeActors()
    {
      if(enemies[0]!=null) {
		enemies[0].target = hero;
         DebugLog.logTagged(5, new StringBuffer("enemy[0]: ").append(GameConfig.enemy1BattleX).toString());
		     enemies[0].setFixedPosition
               ((int)eventFlags.evaluate(GameConfig.enemy1BattleX),(int)eventFlags.evaluate(GameConfig.enemy1BattleY));
                                }
      if(enemies[1]!=null) {
		enemies[1].target= hero;
          DebugLog.logTagged(5, new StringBuffer("enemy[1]: ").append(GameConfig.enemy2BattleX).toString());
		   enemies[1].setFixedPosition((int)eventFlags.evaluate(GameConfig.enemy2BattleX),(int)eventFlags.evaluate(GameConfig.enemy2BattleY));
	}
   // Swaps the slots when enemies[0] has priority; positions were assigned before the swap, so
   // each enemy keeps its screen place and only its slot changes.
   if(enemies[0]!=null&&enemies[0].hasPriorityOver(enemies[1]))
	{
          Enemy enemy=enemies[0];
		enemies[0]=enemies[1];
		enemies[1]=enemy;
	}
   // Moves a lone enemy into slot 0, so slot 0 is null only when there are no enemies.
   if(enemies[0] == null){
        enemies[0] = enemies[1];
        enemies[1] = null;
    }
        hero.target = enemies[0];
    }

    /**
     * Picks the two enemies at random from the id lists, builds each from its animation and its
     * config file with shifted level bounds, then fills actors[] and shares the actor image array.
     */
    private void loadEnemies()
    throws IOException {
           {
               int enemy1Id;
               int enemy2Id;
            // Precondition: at least one list holds an id other than -1, because the draw repeats
            // until both picks are not -1 at the same time.
            do{
                String[] ids;
                ids=StringUtil.split(this.enemyIdsA,"|");
                enemy1Id=StringUtil.randomRange(0,ids.length-1);
                enemy1Id=Integer.parseInt(ids[enemy1Id].trim());
                ids=StringUtil.split(this.enemyIdsB,"|");
                enemy2Id=StringUtil.randomRange(0,ids.length-1);
                enemy2Id=Integer.parseInt(ids[enemy2Id].trim());
            }while((enemy1Id==-1)&&(enemy2Id==-1));
            DebugLog.logTagged(14, new StringBuffer("enemy1Id=").append(enemy1Id).append("  enemy2Id=").append(enemy2Id).toString());
            // Only ids 0 and above are loaded, so a slot stays null for -1.
            if(enemy1Id>=0){
            this.enemyAnims[enemy1Id] = AnimationLoader.load(new StringBuffer("/ant/fight_enemy_").append(enemy1Id).append(".ant").toString());
            DebugLog.logTagged(100, new StringBuffer("怪一的str：").append((this.nameParts.length==2)?new StringBuffer(String.valueOf(this.nameParts[0])).append("_").append(this.nameParts[1]).toString():this.nameParts[0]).append("_enemy_").append(enemy1Id).append(".str").toString());
            // The config path joins the name parts and the id; for example, nameParts {"a", "b"}
            // and id 4 give /str/a_b_enemy_4.str, and a single part "a" gives /str/a_enemy_4.str.
            ConfigFile configFile=new ConfigFile(new StringBuffer("/str/").append((this.nameParts.length==2)?new StringBuffer(String.valueOf(this.nameParts[0])).append("_").append(this.nameParts[1]).toString():this.nameParts[0]).append("_enemy_").append(enemy1Id).append(".str").toString());
                // Rewrites the level bounds as "value+(battleLevel-1)" and evaluates them; with
                // battleLevel 1, a minimum of 5 stays 5.
                configFile.set("最低等级", new StringBuffer().append(eventFlags.evaluate(new StringBuffer(String.valueOf(configFile.getValue("最低等级"))).append("+").append(battleLevel-1).toString())).toString());
                configFile.set("最高等级", new StringBuffer().append(eventFlags.evaluate(new StringBuffer(String.valueOf(configFile.getValue("最高等级"))).append("+").append(battleLevel-1).toString())).toString());
            enemies[0]=new Enemy(this.enemyAnims, enemy1Id, configFile, this, profile); }
            if(enemy2Id>=0){
            this.enemyAnims[enemy2Id] = AnimationLoader.load(new StringBuffer("/ant/fight_enemy_").append(enemy2Id).append(".ant").toString());
            DebugLog.logTagged(100, new StringBuffer("怪二的str：").append((this.nameParts.length==2)?new StringBuffer(String.valueOf(this.nameParts[0])).append("_").append(this.nameParts[1]).toString():this.nameParts[0]).append("_enemy_").append(enemy2Id).append(".str").toString());
            ConfigFile configFile=new ConfigFile(new StringBuffer("/str/").append((this.nameParts.length==2)?new StringBuffer(String.valueOf(this.nameParts[0])).append("_").append(this.nameParts[1]).toString():this.nameParts[0]).append("_enemy_").append(enemy2Id).append(".str").toString());
                configFile.set("最低等级", new StringBuffer().append(eventFlags.evaluate(new StringBuffer(String.valueOf(configFile.getValue("最低等级"))).append("+").append(battleLevel-1).toString())).toString());
                configFile.set("最高等级", new StringBuffer().append(eventFlags.evaluate(new StringBuffer(String.valueOf(configFile.getValue("最高等级"))).append("+").append(battleLevel-1).toString())).toString());
            enemies[1]=new Enemy(this.enemyAnims, enemy2Id, configFile, this, profile); }
        }
            // Each fighter gets the same actorImages array object, so images decoded in later
            // loading steps are visible to them without another setImages call.
            actors[0]=hero;
            actors[1]=enemies[0];
            actors[2]=enemies[1];
            for(int i=0;i<actors.length;i++){
                if(actors[i]!=null){
                    actors[i].setImages(actorImages);}
           }
     }

     /**
      * Switches the shared painter to type 2 when the screen stops.
      */
     public final void onStop(){
           canvasPainter.showType(2,null);
          }

     /**
      * Drops the listeners registered on the shared painter.
      */
     public final void onDestroy(){
           canvasPainter.clearListeners();
          }

    /**
     * Draws the progress bar, then centres the tip lines vertically at font height + 5 pixels per
     * row; for example, a 12-pixel font and 3 lines give rows of 17 and a top at centerY - 25
     * ((17*3)>>1).
     */
    public final void drawLoading(Graphics g, int progress, int total)
    {
        this.canvasPainter.drawProgress(g, progress, total, this.screenWidth, this.screenHeight);
        g.setColor(0xffffff);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        DialogPanel.drawPlainLines(g, 0, this.introLines, 0, this.introLines.length, 15, this.centerY - ((GameConfig.defaultFont.getHeight()+5)*(this.introLines.length)>>1), (GameConfig.defaultFont.getHeight()+5), GameConfig.defaultFont);
     }

    /**
     * Draws the whole frame into backBuffer (background, timed effects, fighters, HUD for the
     * current state, skill banner), copies it to the screen at the shake offset, and then draws
     * windows and prompts straight to g, so those do not shake.
     */
    public final void paint( Graphics g )
    {try{
        int baseX=0;
        int i;
      int camX = cameraX;
        this.backBufferGraphics.setColor(0);
    	this.backBufferGraphics.setClip(0,0,this.screenWidth+5,this.screenHeight+5);
    	this.backBufferGraphics.fillRect(0,0,this.screenWidth+5,this.screenHeight+5);
                    DebugLog.logTagged(63, "111");
           // The background is positioned by the camera, screen x = centerX - cameraX; auto fight
           // skips it and clears to black instead.
           if(!autoFight){
               Animation animation=backgroundAnim.getAnimation("changjing");
           i=(this.centerX-camX);
             DebugLog.logTagged(35, new StringBuffer("cameraX===").append(camX).append("   xx=").append(i).toString());
            animation.draw(this.backBufferGraphics, backgroundImages, i+baseX ,0, 0, 0, this.screenWidth, this.screenHeight, null);}
           else{
        		     this.backBufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        		     this.backBufferGraphics.setColor(0);
        		     this.backBufferGraphics.fillRect(0,0,this.screenWidth,this.screenHeight);
           }
                    DebugLog.logTagged(63, "222");
           // A startDelay wait takes precedence over a shake in the same frame.
           if(this.scriptWaiting){
             DebugLog.logTagged(63, "////////");
                if(this.actionTimer.remaining()>0L){
                    if(this.flashToggle){
                        this.backBufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        this.backBufferGraphics.setColor(16711680);
                        this.backBufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        this.flashToggle = false;
                    }
                    else{
                        this.flashToggle = true;
                    }
                }
                else if(this.actionTimer.remaining()==0L){
                this.actionTimer.stop();
                this.scriptWaiting = false;
                    if(this.pendingSkipWait){
                        this.setState(1);
                    }
                }
                else if(this.actionTimer.stopped){
                this.actionTimer.reset();
                this.actionTimer.start();
             }
           DebugLog.logTagged(63, "---------------");
           }
           else if(this.shakeActive){
              if(this.shakeTimer.remaining()>0L){
                 if(this.shakeHorizontal){
                 this.shakeX=(this.shakeX==0)?this.shakeX-5:0;
                 }
                else{this.shakeY=(this.shakeY==0)?this.shakeY-3:0;}
              }
           else if(this.shakeTimer.remaining()==0L||this.shakeTimer.stopped){
                this.shakeX=0;
                this.shakeY=0;
                this.shakeActive=false;
           }
           DebugLog.logTagged(63, "===============");
           }
               DebugLog.logTagged(63, "3333");
        // Passing -cameraX places each fighter at centerX + its absolute x - cameraX, the same
        // mapping as the background.
        this.drawActors(this.backBufferGraphics, baseX - camX);
               DebugLog.logTagged(63, "444444");
         // Anchor values such as 17 and 33 used in this method are the MIDP Graphics flags
         // HCENTER|TOP and HCENTER|BOTTOM; 3 is HCENTER|VCENTER.
         if(this.state==0){
              if(this.winTimer.remaining()>0L){this.canvasPainter.drawArrowStart(this.backBufferGraphics,0, 0, this.screenWidth, this.screenHeight);}
              else{this.canvasPainter.drawMask(this.backBufferGraphics, 0, 0, this.screenWidth, this.screenHeight);}
         }
           // Stops turnTimer once it has run out, so resumeWaitTimer can start it again.
           if(!this.turnTimer.stopped&&this.turnTimer.remaining()==0L){this.turnTimer.stop();}
               DebugLog.logTagged(63, "5555555");
           switch(this.state){
               case 0:
               DebugLog.logTagged(63, "511111111");
                // During the player's turn, enemies use status slots 1 and 2, and the second enemy
                // moves up to slot 1 when the first is gone.
                if(hero.isAlive()){
                    if(this.playerTurn){
                    DebugLog.logTagged(69, "ttttttttttttttttttttttttttttttttttttttttt");
                        if(enemies[0]!=null&&enemies[0].isAlive()){
                        this.fightUI.paintUnitWithAction(this.backBufferGraphics, enemies[0].displayName, enemies[0].hp, enemies[0].getMaxHp(), enemies[0].jiLi, enemies[0].getMaxJiLi(),0,0,1);
                        }
                        if(enemies[1]!=null&&enemies[1].isAlive()){
                        this.fightUI.paintUnitWithAction(this.backBufferGraphics, enemies[1].displayName, enemies[1].hp, enemies[1].getMaxHp(), enemies[1].jiLi, enemies[1].getMaxJiLi(),0,0,((enemies[0]!=null&&enemies[0].isAlive())?2:1));
                        }
                       this.fightUI.paintHpBar(this.backBufferGraphics,hero.displayName,hero.hp, hero.getHp(), hero.getMaxHp(),false);
                       this.fightUI.paintUnitWithAction(this.backBufferGraphics, hero.displayName, hero.hp, hero.getMaxHp(), hero.jiLi, hero.getMaxJiLi(),0,0, 0);
                       // The action menu appears only when jiLi is full; it scrolls back to its
                       // start once per turn, controlled by needRefresh.
                       if(hero.jiLi==hero.getMaxJiLi()){
                       if(this.needRefresh){
                       this.fightUI.scrollToStart();
                       this.needRefresh=false;
                       }
                           if(this.menuTurn){
                           this.fightUI.paintSlidingBar(this.backBufferGraphics);
                           }
                       }
                   }
                  else{
                     DebugLog.logTagged(69, "fffffffffffffffffffffffffffffffff");
                      // During the other side's action, the fighter shown is the current actor, or
                      // its target when that target is attacking back.
                      FighterModel fighter=currentActor;
                      if(fighter.target.isAttacking()){
                          fighter=fighter.target;
                      }
                      FighterModel target=fighter.target;
                  	    if(fighter==hero){
                    DebugLog.logTagged(26, "5555555555555");
                  	     this.fightUI.paintHpBar(this.backBufferGraphics,hero.displayName,hero.hp, hero.getHp(), hero.getMaxHp(),false);
                  	   this.fightUI.paintUnitWithAction(this.backBufferGraphics, hero.displayName, hero.hp, hero.getMaxHp(), hero.jiLi, hero.getMaxJiLi(), hero.zhanYi, hero.getZhanYiLimit(), 0);
                      this.fightUI.paintIconList(this.backBufferGraphics,hero.attackQueue);
                      this.fightUI.paintUnitWithAction(this.backBufferGraphics, target.displayName, target.hp, target.getMaxHp(), target.jiLi, target.getMaxJiLi(),0,0, 1);
                  	    }
                          else{
                      this.fightUI.paintUnitWithAction(this.backBufferGraphics, fighter.displayName, fighter.hp, fighter.getMaxHp(), fighter.jiLi, fighter.getMaxJiLi(),0,0,1);
                      this.fightUI.paintHpBar(this.backBufferGraphics,hero.displayName,hero.hp, hero.getHp(), hero.getMaxHp(),false);
                      this.fightUI.paintUnitWithAction(this.backBufferGraphics, hero.displayName, hero.hp, hero.getMaxHp(), hero.jiLi, hero.getMaxJiLi(), 0,0,0);
                      }
                           // The burst slides in by remaining time; with a 1500 ms winTimer, it is
                           // drawn at screenWidth above 1400 ms, at centerX above 1300 ms, and at
                           // 0 after that.
                           if(this.winTimer.remaining()>0L){
                                if(this.winTimer.remaining() >= (this.winTimer.duration-100)){
                                this.fightUI.paintBurstEffect(this.backBufferGraphics, this.screenWidth);}
                                else if(this.winTimer.remaining() >= (this.winTimer.duration-200)){
                                this.fightUI.paintBurstEffect(this.backBufferGraphics, this.centerX);}
                                else{this.fightUI.paintBurstEffect(this.backBufferGraphics, 0);}
                               }
           DebugLog.logTagged(63, "54444444");
                  }
               }
             break;
               case 1:
             DebugLog.logTagged(63, "566666666");
             this.canvasPainter.drawArrowStart(this.backBufferGraphics, this.marginX - 20, this.marginY - 20, this.screenWidth - (this.marginX - 20 << 1), this.screenHeight - (this.marginY - 20 << 1));
             // Lines start at marginY and rise by winTextY, moving 5 pixels per frame until
             // winTextY passes winTextMax; from then on, every frame starts battleTimer, which
             // ends the battle.
             i = this.marginY - this.winTextY;
             if(this.winTextY>this.winTextMax){
             this.battleTimer.start();//提示结束时的终了
             }
             else{
             this.winTextY+=5;//胜利时各帧向上回卷的提升值
             }
             DebugLog.logTagged(63, "57777777777");
             this.backBufferGraphics.setColor(0xffffff);
             this.backBufferGraphics.setClip(this.marginX, this.marginY, this.screenWidth - (this.marginX << 1), this.screenHeight - (this.marginY << 1));
                this.backBufferGraphics.setFont(GameConfig.defaultFont);
                AppDisplay.drawString(this.backBufferGraphics, 0, "战斗胜利", this.centerX, i, 17);
                i += GameConfig.defaultFont.getHeight();
                     if(owner!=null){
                DialogPanel.drawPlainLines(this.backBufferGraphics, 0, this.winTextLines, 0, this.winTextLines.length, this.marginX, i, GameConfig.defaultFont.getHeight(), GameConfig.defaultFont);
                    // The level text turns yellow when the hero gained a level.
                    if(this.profile.level>this.initialLevel){this.backBufferGraphics.setColor(0xffff00);}
                                DebugLog.logTagged(63, "599999999");
                    // Skips one blank row after the reward lines.
                    i+=GameConfig.defaultFont.getHeight()*(this.winTextLines.length+1);
                DialogPanel.drawPlainLines(this.backBufferGraphics, 0, this.levelTextLines, 0, this.levelTextLines.length, this.marginX, i, GameConfig.defaultFont.getHeight(), GameConfig.defaultFont);}
             DebugLog.logTagged(63, "500000000000");
                 break;
          default:
          }
             DebugLog.logTagged(63, "6666666");
                 // The skill name banner uses the same three-stage slide as the burst, then clears
                 // itself when messageTimer runs out.
                 if(this.skillNameText!=null){
                   if(this.messageTimer.remaining()>0L){
                       if(this.messageTimer.remaining() >= (this.messageTimer.duration-100)){
                        this.fightUI.paintCenteredIcon(this.backBufferGraphics, this.skillNameText, this.screenWidth);
                       }
                       else if(this.messageTimer.remaining() >= (this.messageTimer.duration-200)){
                        this.fightUI.paintCenteredIcon(this.backBufferGraphics, this.skillNameText, this.centerX);
                       }
                       else{
                        this.fightUI.paintCenteredIcon(this.backBufferGraphics, this.skillNameText, 0);
                       }
                   }
                      else{
                        this.skillNameText=null;
                      }
                 }
             DebugLog.logTagged(63, "7777777");
                 g.drawImage(this.backBuffer, this.shakeX, this.shakeY, 0 );
                       // Only one window draws per frame, chosen in the fixed order tabDirty,
                       // panelOpen, itemMenuOpen, sending, skillMode, otherwise the tip line.
                       if(this.fightUI.tabDirty){
                           DebugLog.logTagged(45, "+++菜单++++");
                           if(this.menuTurn){
                       this.fightUI.paintSlidingBar(g);//战斗操作菜单绘制内容
                     }
                    DebugLog.logTagged(39, "fightUI.menuVisible()-------------------");
                       }
                    else{
                       if(this.fightUI.panelOpen){
                       this.fightUI.paintItemWindow(g, this.centerX, this.centerY, 3);
                    	  }
                    	  else{
                       if(this.fightUI.itemMenuOpen){
                        this.fightUI.paintPanelWindow(g, this.centerX, this.centerY, 3);
                      DebugLog.logTagged(39, "fightUI.itemVisible()-------------------");
                         }
                       else{
                       if(this.fightUI.sending){
                       this.fightUI.paintSendDialog(g);//计费点绘制内容
                       }
                        else{
                        if(this.fightUI.skillMode){
                        this.fightUI.paintShopWindow(g, this.centerX , this.centerY, 3);
                        }
                        else{
                       this.fightUI.paintTip(g, true);
                        }}}}}
                 DebugLog.logTagged(63, "888888888");
          this.dialogBox.paint(g, this.centerX, this.screenHeight - 4, 33, this.portraitImages);
           // The resume prompt takes precedence over a script's key prompt.
           if(this.waitingAnyKey){
           this.canvasPainter.drawLabelAt(g,"按*键继续",this.centerX, this.centerY,GameConfig.defaultFont,3);
           }
           else{
            if(this.waitKeyMask!=0){
            DebugLog.logTagged(47, new StringBuffer("key=").append(this.waitKeyMask).toString());
            this.canvasPainter.drawLabelAt(g, this.pendingKeyName, this.centerX, this.centerY, GameConfig.defaultFont, 3);
            }
           }
                 DebugLog.logTagged(63, "99999999");
      }catch(Throwable e){
      this.host.reportError(e,"FightCanvas.paint(g)");
      }
    }

    /**
     * Starts a 300 ms shake that paint plays back; horizontal chooses shakeX instead of shakeY.
     */
    public final void startTransition(boolean horizontal){
        this.shakeHorizontal=horizontal;
        this.shakeTimer.reset();
        this.shakeTimer.start();
        this.shakeX=0;
        this.shakeY=0;
        this.shakeActive=true;
    }


    /**
     * Starts a timed wait with a red flash; a duration of 0 or less reuses the previous length,
     * and auto fight triples it (1000 ms becomes 3000 ms). If winAfter is true, victory follows
     * when the wait ends.
     */
    public final void startDelay(boolean winAfter,long duration){
    if(duration>0L){
         this.actionTimer.duration=(autoFight?(duration*3):duration);
    }
    this.actionTimer.reset();
    this.actionTimer.start();
    this.scriptWaiting = true;
    this.pendingSkipWait = winAfter;
    }
     
    /**
     * Filters a key press and stores it for the next onUpdate. Key 0 is ignored, a pending resume
     * prompt accepts only key 32768, and a script key wait accepts only its masked keys.
     */
    public final void onKeyPressed(int i)
    {
        if(i != 0)
        {
            if(this.waitingAnyKey){
                if(i==32768){
                this.waitingAnyKey=false;
                MusicPlayer.play();
                }
            }
            else{
                 if(this.waitKeyMask==0&&isIntroDone()&&!this.dialogBox.isActive()){
                     DebugLog.logTagged(57, new StringBuffer("------->>>>教学战斗未完成").append(this.owner).toString());
                     // In the tutorial, once the intro is done (event808 is 0), keys are dropped
                     // while event809 is set or event803 is not 1.
                     if(this.tutorialMode&&((eventFlags.evaluate("event809")!=0L)||(eventFlags.evaluate("event803")!=1L))){
                     return;
                     }
            }
               // A key matching any waited bit clears the wait and is then stored as well; a
               // non-matching key while waiting is dropped.
               if( (this.waitKeyMask & i)!=0 ){this.waitKeyMask=0;}
               if(this.waitKeyMask==0){this.lastKey=i;this.keyPending=true;}
            }
        }
    }

    /**
     * True when the event808 flag evaluates to 0.
     */
    public final boolean isIntroDone(){
        if(this.eventFlags.evaluate("event808")==0L)
        return true;
        else
        return false;
    }
     
    /**
     * Routes the stored key once. An active dialog, the send dialog, the panel, the item menu and
     * the skill list each take it in that order; only when none is open do raw battle keys apply
     * in state 0.
     */
    private void handleKeyAction(int i)
    {
    if(keyPending)
    {
        keyPending=false;
        if(this.dialogBox.isActive()){
            DebugLog.logTagged(29, "对话框");
            // Only game action 1 advances the dialog; other keys are consumed without effect.
            if(this.host.getGameAction(i)==1)
            this.dialogBox.advance();
        }
        else{
        if(this.fightUI.sending){
          DebugLog.logTagged(71, "计费点");
        	 this.fightUI.handleSendKey(this.host.getGameAction(i));
        }
        else{
        if(this.fightUI.panelOpen){
      	  this.fightUI.handleShopKey(this.host.getGameAction(i));
        }
        else{
        if(this.fightUI.itemMenuOpen){
          DebugLog.logTagged(29, "物品");
      	  this.fightUI.handleItemKey(this.host.getGameAction(i),this.hero);
        }
        else{
        if(this.fightUI.skillMode){
        	  this.fightUI.handleKey(i,this.host.getGameAction(i));
        }
        else{
        if(state==0){
   // Raw key bits follow the waitForKey table: 32 is "0", 64 to 2048 are "1" to "6", and 4096,
   // 8192 and 16384 are "7", "8" and "9". The menu keys need the player's turn and full jiLi.
   switch(i){
   case 32: if(this.playerTurn&&this.hero.jiLi==this.hero.getMaxJiLi()){
   this.fightUI.resetTab();
   this.fightUI.openItemMenu();
       }break;
       // The slot keys call useItemSlot without the turn and jiLi test that the menu keys apply.
       case 64:useItemSlot(0); break;
       case 128:useItemSlot(1); break;
       case 256:useItemSlot(2); break;
       case 512:useItemSlot(3); break;
       case 1024:useItemSlot(4); break;
       case 2048:useItemSlot(5); break;
   case 4096: if(this.playerTurn&&this.hero.jiLi==this.hero.getMaxJiLi()){
   this.fightUI.resetTab();
   this.fightUI.openSkillList();this.fightUI.scrollToStart();
       }break;
   case 8192: if(this.playerTurn&&this.hero.jiLi==this.hero.getMaxJiLi()){
   this.fightUI.resetTab();
   this.fightUI.openPanel();
       }break;
   case 16384: if(this.playerTurn&&this.hero.jiLi==this.hero.getMaxJiLi()){
              this.fightUI.resetTab();
              DebugLog.logTagged(100, new StringBuffer("逃跑的概率=").append(this.escapeChance).toString());
                // A failed escape empties jiLi, so the menu stays locked until jiLi is full again.
                if(StringUtil.chance(this.escapeChance,100)){
                    this.profile.setCurrentHp(hero.hp);
                    this.exitBattle();
                }
                else{
                     this.hero.setJiLi(0);
                     this.showMessage("逃跑失败");
                }
   }
       break;
   default:if(this.playerTurn){
         int gameAction;
         switch(gameAction = this.host.getGameAction(i)){
            case 1: case 131072:
            // Confirm runs the highlighted tab only while the menu has focus and jiLi is full.
            if((this.playerTurn&&this.hero.jiLi==this.hero.getMaxJiLi())&&this.menuTurn) {
                      this.panCamera(this.hero.getAbsoluteX());
                      this.performSelectedAction();
            }break;
            case 2:
            // With targeting active, these keys pick enemy 0 or 1 if it is alive and pan to the
            // target; with the menu focused, they move the tab.
            if(!this.menuTurn){
              if(this.enemies[0]!=null && this.enemies[0].isAlive()){
               this.hero.target=this.enemies[0];
               }
          this.panCamera(this.hero.target.getAbsoluteX());
             }
          else{
            this.fightUI.prevTab();
           }
          break;
            case 4:
            if(!this.menuTurn){
             if(this.enemies[1]!=null && this.enemies[1].isAlive()){
       this.hero.target=this.enemies[1];
             }
          this.panCamera(this.hero.target.getAbsoluteX());
             }
          else{
        this.fightUI.nextTab();}
          break;
            // These two keys switch focus between targeting and the menu and pan to the target or
            // the hero; panCamera has no effect while the hero is the current actor.
            case 8: this.menuTurn=false;this.panCamera(this.hero.target.getAbsoluteX()); break;
            case 16: this.menuTurn=true;this.panCamera(this.hero.getAbsoluteX()); break;
            default: break;   }
       }
         break;
            }
        }
            }
         }
      }
        }
        }
    DebugLog.logTagged(30, new StringBuffer("tomenu==").append(this.menuTurn).append(" 菜单").append(this.fightUI.tabDirty).append(" 物品").append(this.fightUI.itemMenuOpen).toString());
        }
    }

    /**
     * Returns true when the hero has a short key; it then marks event809, which the tutorial key
     * lock in onKeyPressed tests, and in the tutorial runs entry 1 of the battle script.
     */
    public final boolean useShortcut(){
      if(this.hero.hasShortKey()){
          DebugLog.logTagged(57, "--------->getShortKey()");
          this.eventFlags.evaluate("event809=1");
          // The tutorial's next step is entry 1 of its script.
          if(this.tutorialMode){this.parseScript("script.include(battle,1)",this);}
          return true;
      }
        return false;
    }

    /**
     * Casts the skill equipped in slot i; a negative entry does nothing, and entry 0 casts without
     * an item check. For other skills, requiredItem "x,y" is looked up as "xy" first; if that is
     * missing, paid fee point 7 casts without an item, otherwise "y" is tried. No item found shows
     * "暗器不足！". The item is not removed here.
     */
    private void useItemSlot(int i)
    {
         byte[] b;
         if((b=profile.equipSlots)[i]>=0){
         if(b[i]!=0){
              String[] s;
             Inventory playerbag=profile.inventory;
              DebugLog.logTagged(46, (s=StringUtil.split(hero.getSkill(b[i]).requiredItem, ","))[0]+s[1]);
              Item item=null;
              if((s.length==2)&&((item=playerbag.findItem(new StringBuffer(String.valueOf(s[0])).append(s[1]).toString()))==null)){
                   if(GameConfig.isFeePaid(7)){
                   this.hero.castSkill(b[i]);
                   return;
                   }
                   else{
                   item=playerbag.findItem(s[1]);
                   }
              }
             if(item==null){
                 this.fightUI.showTip("暗器不足！");
                 return;
             }
         }
           this.hero.castSkill(b[i]);
       }
    }

    /**
     * Runs the highlighted menu tab: 0 opens the skill list, 1 the panel, 2 the item menu, 3 runs
     * fee script 12 (refused in the tutorial), and 4 tries to escape with escapeChance.
     */
    private void performSelectedAction(){
    switch(this.fightUI.tabIndex){
       case 0:
       this.fightUI.resetTab();
       this.fightUI.openSkillList();
       this.fightUI.scrollToStart();
       break;
   case 1:
    this.fightUI.resetTab();
    this.fightUI.openPanel();
    break;
   case 2:
    this.fightUI.resetTab();
    this.fightUI.openItemMenu();
    break;
   case 3:
       if(this.tutorialMode){
           this.fightUI.showTip("教学中不可用秒杀!");
           return;
       }
      this.escapeFlag=true;
      this.parseScript(GameConfig.gotoFeeTexts[12],null);
      break;
   case 4:
    this.fightUI.resetTab();
    DebugLog.logTagged(38, new StringBuffer("逃跑的概率=").append(this.escapeChance).toString());
      if(StringUtil.chance(this.escapeChance,100)){
          this.profile.setCurrentHp(hero.hp);
          this.exitBattle();
          }
         else{
           this.hero.setJiLi(0);
           this.showMessage("逃跑失败");
          }
   break;  }
    }

    /**
     * Ends the battle at once: every enemy is killed and dies, state -1 hides the battle HUD, and
     * a 1 s delay (3 s in auto fight) leads to victory through paint.
     */
    public final void finishBattle()
    {
            this.setCameraX(this.hero.target.getAbsoluteX());
            this.fightUI.resetTab();
			this.removeEnemies(99999);
			for(int i=0;i<this.enemies.length;i++)
			{
				if(this.enemies[i]!=null) this.enemies[i].die();
			}
          this.setState(-1);
          this.startDelay(true,1000);
    }

    /**
     * Consumes the ammunition named by equip ("x,y") and records its crit and zhanYi adjustments.
     * It returns true when nothing is needed (null or "null"), when paid fee point 7 covers a
     * missing "xy", or when an item is used; it returns false, with the adjustments cleared, when
     * neither "xy" nor "y" is in the bag.
     */
    public final boolean removeItem(String equip){
         Inventory playerbag=profile.inventory;
         DebugLog.logTagged(73, new StringBuffer("remove lost!!  itemname=").append(equip).toString());
         String[] key=null;
         Item item=null;
         if((equip!=null)&&(!equip.equals("null"))){
            key=StringUtil.split(equip,",");
                DebugLog.logTagged(46, new StringBuffer(String.valueOf(key[0])).append(key[1]).toString());
                if((key.length==2)&&((item=playerbag.findItem(new StringBuffer(String.valueOf(key[0])).append(key[1]).toString()))==null)){
                    if(GameConfig.isFeePaid(7)){
                    DebugLog.logTagged(73, "消耗暗器计费点");
                    return true;
                    }
                    else{
                    item=playerbag.findItem(key[1]);
                }
            }
                DebugLog.logTagged(46, new StringBuffer("remove lost!!=").append(item).toString());
                if(item==null){
                   this.fightUI.showTip("暗器不足！");
                   this.ammoCrit=0;
                   this.ammoZhanYi=0;
                   return false;
                }
               // The item is applied to the hero before exactly one is removed from the bag.
               item.use(this.hero);
               this.ammoCrit=item.critAdjust;
               this.ammoZhanYi=item.zhanYiAdjust;
               DebugLog.logTagged(73, new StringBuffer("删除暗器:").append(item.name).toString());
               DebugLog.logTagged(73, new StringBuffer("暗器------aq_huixin->>").append(this.ammoCrit).toString());
               DebugLog.logTagged(73, new StringBuffer("暗器------aq_zhanyi->>").append(this.ammoZhanYi).toString());
               playerbag.removeItem(item,1);
               return true;
                                                             }
                   else{this.ammoCrit=0;
                        this.ammoZhanYi=0;
                        return true;}

    }

    /**
     * Force-kills every enemy still in a slot through the hero.
     */
    public final void removeEnemies(int n){
    	for(int i=0;i<this.enemies.length;i++)
        {
	       if(this.enemies[i]!=null)
		   this.hero.forceKill(this.enemies[i]);
	    }
	
    }

    /**
     * Stops the music and returns to the owner screen, or to a new LoadScreen in the tutorial.
     */
    public final void exitBattle(){
         MusicPlayer.stop();
         MusicPlayer.setSource(null);
         if(this.owner==null){
         DebugLog.logTagged(49, new StringBuffer("---------->").append(this.owner).toString());
           host.showScreen(new LoadScreen(null, false));
         }
        else{
            this.host.showScreen(this.owner);
        }
    }

    /**
     * Returns to state 0 with full HP and full jiLi, so the menu is available at once.
     */
    public final void revive(){
        DebugLog.logTagged(71, "复活");
        this.setState(0);
        this.hero.resetToStand();
        this.hero.setHp(this.hero.getMaxHp());
        this.hero.setJiLi(this.hero.getMaxJiLi());
    }


    
     /**
      * One game tick. It handles the first HP 0, the stored key and the auto potion, then advances
      * scripts only through the gate that fits the open window, then eases the camera, checks the
      * exit timer and repaints synchronously.
      */
     public final void onUpdate()
     {

        if(GameCanvas.checkTamperA()){ return;}
        try{

                // Runs fee script 11 once when HP hits 0; tutorialFlag blocks a repeat and also
                // keeps setPlayerTurn from calling onDefeat.
                if(this.hero.hp==0&&!this.tutorialFlag){
        DebugLog.logTagged(71, "ddddddddddddddddddddddd");
                    this.parseScript(GameConfig.gotoFeeTexts[11],null);
        DebugLog.logTagged(71, "22222222222222222222222222222222");
                this.tutorialFlag=true;
                }
            
                this.handleKeyAction(this.lastKey);
            
                this.fightUI.resetTarget();
            
    	        this.canvasPainter.update();

                    if(this.playerTurn&&this.hero.jiLi==this.hero.getMaxJiLi()){
                    int hpmin=(this.hero.getMaxHp()*3)/10;
                    DebugLog.logTagged(70, new StringBuffer("hpmin=").append(hpmin).toString());
                    // The condition reduces to paid fee point 9 and HP below 30% of max; for
                    // example, max 200 gives hpmin 60, so HP 59 uses the first potion found in the
                    // order listed. This repeats on each tick while the condition holds.
                    if((GameConfig.isFeePaid(9)||this.hero.hp>=hpmin)&&GameConfig.isFeePaid(9)&&(this.hero.hp<hpmin)){
                        Item item=null;
                              if(this.profile.inventory.findItem("仙丹")!=null){
                              item=this.profile.inventory.findItem("仙丹");
                              }
                              else if(this.profile.inventory.findItem("大还丹")!=null){
                              item=this.profile.inventory.findItem("大还丹");
                              }
                              else if(this.profile.inventory.findItem("小还丹")!=null){
                              item=this.profile.inventory.findItem("小还丹");
                              }
                              else if(this.profile.inventory.findItem("金疮药")!=null){
                              item=this.profile.inventory.findItem("金疮药");
                              }
                                  if(item!= null){
                                   this.hero.useItem(item);
                                  }
                                  else{
                                   this.fightUI.showTip("药品不足");
                                  }
                    }
                    }
                // Scripts advance only with no prompt, no open window and no dialog; actors are
                // re-sorted only when winTimer is idle and the queue is empty.
                if(!this.waitingAnyKey&&this.waitKeyMask==0&&!this.fightUI.sending&&!this.fightUI.panelOpen&&!this.fightUI.skillMode&&!this.fightUI.tabDirty&&!this.fightUI.itemMenuOpen&&!this.dialogBox.isActive()){
                        DebugLog.logTagged(72, "---------------");
               this.processScript();
               if(this.winTimer.remaining()==0L&&this.scriptQueue.size()==0){
            	this.sortActors();
            	}
               // Each idle tick of auto fight spends 1 zhanYi while the hero acts and stops at 0;
               // any other actor ends auto fight and drains zhanYi.
               if(autoFight&&(this.winTimer.remaining()==0L)&&(!this.dialogBox.isActive())){
                   FighterModel fighter=currentActor;
                          if(fighter==hero){
                               hero.reduceZhanYi(1);
                               if(hero.zhanYi==0){
                                 this.setAutoFight(false);
                               }
                          }
                          else{
                               this.setAutoFight(false);
                               hero.reduceZhanYi(hero.maxZhanYi);
                          }}
                }
                else if(!this.waitingAnyKey&&this.waitKeyMask==0&&!this.fightUI.panelOpen&&this.fightUI.skillMode&&!this.fightUI.tabDirty&&!this.fightUI.itemMenuOpen&&!this.dialogBox.isActive()){
                    this.processScript();
                }
    	        else if(fightUI.needRecharge&&scriptQueue.size()>0){
    	        		 processScript();
    	        		 if(scriptQueue.size()==0){
    	        			 fightUI.needRecharge=false;
    	        		 }
    	        }
    	        else if(fightUI.sending&&scriptQueue.size()>0){
    	        		 processScript();
    	        }
       DebugLog.logTagged(62, "4444444");
                this.tickCameraMove();
                if((!this.waitingAnyKey)&&(this.battleTimer.remaining()==0L)){
                    this.exitBattle();
                }
         DebugLog.logTagged(62, "5555555");
                ((Canvas) this.host).repaint();
                ((Canvas) this.host).serviceRepaints();
        DebugLog.logTagged(62, "6666666");
            }
                catch(Throwable th){
       	                this.host.reportError(th, "FightCanvas.update()");
      	       }
    }

     /**
      * Precondition: magicAnim was loaded, meaning an enemy type from 3 to 7 was present;
      * otherwise it is null.
      */
     public final Animation findAnimation(String s){
         return this.magicAnim.getAnimation(s);
     }



     /**
      * Returns the hero's selected skill.
      */
     public final Skill getActiveCharacter(){
        return this.hero.getSelectedSkill();
     }

     /**
      * Moves the camera up to min(speed, battleCameraMaxSpeed) toward i; a negative speed does not
      * move. It returns true only if the camera was already at i before this call, so callers see
      * true one tick after arrival. When the hero acts with another attack than the selected skill
      * and the camera is right of i, i is shifted by half the flip offset.
      */
     public final boolean moveCameraTowards(int i,int speed)
    {
        int current = this.cameraX;
        if(this.currentActor==hero&&this.currentActor.currentAttack!=this.hero.getSelectedSkill()){
        if(current>i){
        i+=this.hero.skillOffsetX/2;
        }
        }
        // Example: camera 100, target 40, speed 30 and a max speed of 20 give 80, then 60, then
        // 40, and the next call returns true.
        if(speed>=0){
            if(current<i){
                this.setCameraX(Math.min(current+Math.min(speed,GameConfig.battleCameraMaxSpeed),i));
            }else if(current>i)
            {
                this.setCameraX(Math.max(current-Math.min(speed,GameConfig.battleCameraMaxSpeed),i));
            }
        }
        if(current == i){
            return true;
        }
         return false;
      }

     /**
      * Starts a three-step eased pan toward x, except while the hero is the current actor.
      */
     public final void panCamera(int i)
     {
         if(currentActor!=hero){
         cameraDelta=i-cameraX;
         cameraFrames=3;
         }
     }

     /**
      * Puts the camera back on the hero's fixed x and cancels any pan.
      */
     private void resetCamera(){
        this.setCameraX(hero.fixedX);
     }

     /**
      * Cancels any eased pan and jumps straight to x.
      */
     public final void setCameraX(int i){
         cameraFrames=0;
         cameraX=i;
     }

    /**
     * Restarts turnTimer only if paint has stopped it.
     */
    public final void resumeWaitTimer()
    {
            if(this.turnTimer.stopped)
            {
            this.turnTimer.reset();
            this.turnTimer.start();
        }
    }

    /**
     * Restarts winTimer, which holds sorting and auto-fight spending while it runs.
     */
    public final void restartTurnTimer(){
        this.winTimer.reset();
        this.winTimer.start();
    }

   /**
    * True only in state 0 with no window, prompt, dialog, running winTimer or queued script; false
    * whenever GameCanvas.checkTamperA() reports true.
    */
   public final boolean isIdle(){
          if(GameCanvas.checkTamperA())
            return false;

        if(this.state!=0||this.fightUI.sending||this.fightUI.panelOpen||this.fightUI.skillMode||this.waitingAnyKey||this.fightUI.tabDirty||this.fightUI.itemMenuOpen||this.dialogBox.isActive()||this.winTimer.remaining()!=0L||this.scriptQueue.size()!=0){
            return false;
        }
        else{
            return true;
        }
   }

   /**
    * True when each slot is null or dead, including when both are null.
    */
   private boolean areEnemiesDefeated(){
       if((enemies[0]!=null&&!enemies[0].isDead())||(enemies[1]!=null&&!enemies[1].isDead())){
           return false;
       }else{
           return true;
       }
   }
   /**
    * Entering the player's turn resolves the round: defeat, victory (enemies cleared, state 1) or
    * a party reset. Leaving it closes menus and marks the skill list to scroll back.
    */
   public final void setPlayerTurn(boolean turn)
    {
            // Repeating the current value has no effect.
            if(this.playerTurn!=turn){
                this.playerTurn=turn;
                if(turn){
                    DebugLog.logTagged(75, new StringBuffer("------->>STA_LOST>").append(this.hero.isDead()).append("  ").append(this.tutorialFlag).toString());
                    // With tutorialFlag set, a dead hero falls through to the victory or reset
                    // checks instead of defeat.
                    if(this.hero.isDead()&&!this.tutorialFlag){
                        this.onDefeat();
                        }
                      else if(areEnemiesDefeated()){
                          this.setAutoFight(false);
                          // Clearing the slots stops paint and the status boxes from showing the
                          // defeated enemies.
                          enemies[0]=null;
                          enemies[1]=null;
                          this.setState(1);
                      }
                      else{
            this.resetParty();}
                  }
                else{
             DebugLog.logTagged(38, "==================setActionEnabled===================");
                    // Closes every menu when the turn passes to the other side.
                    this.fightUI.resetTab();
                    this.fightUI.closeItemMenu();
                    this.fightUI.closeSkillList();
                    this.needRefresh=true;}
            }
   }

   /**
    * Defeat: the refresh and screen change happen in setState(2).
    */
   public final void onDefeat(){
           this.setState(2);
   }

   /**
    * Starts a fresh round: recentres the camera, clears the current actor, auto fight, ammo
    * adjustments and zhanYi, gives the menu focus, resets each fighter, removes dead enemies from
    * actors[] and enemies[], and retargets the hero if its target died.
    */
   private void resetParty(){
        DebugLog.logTagged(45, "*****************");
        this.resetCamera();
        this.currentActor=null;
        this.setAutoFight(false);
        this.ammoCrit=0;
        this.ammoZhanYi=0;
        this.hero.reduceZhanYi(hero.maxZhanYi);
        this.menuTurn=true;
            for(int i=0;i<actors.length;i++){
             if(actors[i]!=null){
               this.actors[i].reset();
               if(actors[i].isDead()&&(this.actors[i] instanceof Enemy)){
                 if(enemies[0]==actors[i]){
                 enemies[0]=null;
                 }
               else if(enemies[1]==actors[i]){
                 enemies[1]=null;
                 }
                 actors[i]=null;
               }
             }
            }
            if(this.hero.target.isDead()){
                if(enemies[0]!=null){
                    this.hero.target=enemies[0];
                }
                else if(enemies[1]!=null){
                    this.hero.target=enemies[1];
                }
            }
   }

    /**
     * Added up during the battle and multiplied in setState(1).
     */
    public final void addExperience(int params){
            this.expGained+=params;
    }
    
    /**
     * Added up during the battle and multiplied in setState(1).
     */
    public final void addGold(int value){
            this.goldGained+=value;
    }
    
    /**
     * A repeat name raises the stored item's level instead of adding a second entry; the reward
     * text prints that level as name<level>, so two drops of one item show as <level+1> of the
     * first.
     */
    public final void addItemDrop(Item item){
    	 if(item!=null){
               DebugLog.logTagged(63, new StringBuffer(String.valueOf(item.name)).append("  ").append(item.level).toString());
               Item dropped=null;
               for(int i=0;i<this.droppedItems.size();i++)
               {
                 if((dropped=(Item)droppedItems.elementAt(i)).name.equals(item.name)){
                    dropped.level=dropped.level+1;
                    DebugLog.logTagged(63, new StringBuffer("for---->>").append(dropped.name).append("  ").append(dropped.level).toString());
                    return;
                 }
               }
    this.droppedItems.addElement(item);
         }
    }

    /**
     * Starts the skill banner for every name except "普通攻击".
     */
    public final void showSkillName(String skill_name){
         DebugLog.logTagged(43, new StringBuffer("名字提示：").append(skill_name).toString());
         if(!skill_name.equals("普通攻击")){
         this.skillNameText=skill_name;
         this.messageTimer.reset();
         this.messageTimer.start();
         }
     }

    /**
     * Shows text as a fightUI tip.
     */
    public final void showMessage(String text){
         fightUI.showTip(text);
     }

    /**
     * Stores the new state and acts on 1 and 2 only. Victory pays out rewards and builds the panel
     * text (the tutorial leaves at once); defeat leaves the battle.
     */
    private void setState(int newState){
           state=newState;
        switch(state){
        case 1:
        if(this.owner==null){
               MusicPlayer.stop();
               MusicPlayer.setSource(null);
               host.showScreen(new LoadScreen(null, false));
               }
        else{
          this.profile.taskBook.refresh();
         DebugLog.logTagged(57, new StringBuffer("tangfeng.getHP()==").append(this.hero.hp).toString());
            this.profile.setCurrentHp(this.hero.hp);
                // Only the highest paid fee point counts: 3 gives x8, 2 gives x6, 1 gives x4, 0
                // gives x2; for example, 50 gold with fee points 0 and 2 paid becomes 300.
                this.goldGained=GameConfig.isFeePaid(3)?(goldGained*8):(GameConfig.isFeePaid(2)?(goldGained*6):(GameConfig.isFeePaid(1)?(goldGained*4):(GameConfig.isFeePaid(0)?(goldGained*2):goldGained)));
                this.expGained=GameConfig.isFeePaid(3)?(expGained*8):(GameConfig.isFeePaid(2)?(expGained*6):(GameConfig.isFeePaid(1)?(expGained*4):(GameConfig.isFeePaid(0)?(expGained*2):expGained)));
                this.profile.addGold(this.goldGained);
                this.profile.gainExp(this.expGained);
                this.profile.inventory.addItems(this.droppedItems);
                String rewardText;
                // Example text: "阅历值 120\n金钱 300\n掉落 A<2>，B<1>"; the gold line is left out when
                // gold is 0.
                if(this.goldGained>0){
                 rewardText=new StringBuffer("阅历值 ").append(this.expGained).append("\n金钱 ").append(this.goldGained).toString();
                 }
                else{
                 rewardText=new StringBuffer("阅历值 ").append(this.expGained).toString();
                 }
                if(this.droppedItems.size()>0){
                 rewardText=new StringBuffer(String.valueOf(rewardText)).append("\n掉落 ").toString();
                 }
                   int size=this.droppedItems.size();
                   for(int i=0;i<size;i++){
                       if(i>0){
                       rewardText=new StringBuffer(String.valueOf(rewardText)).append("，").toString();
                       }
                       rewardText=new StringBuffer(String.valueOf(rewardText)).append(((Item)this.droppedItems.elementAt(i)).name).append("<").append(((Item)this.droppedItems.elementAt(i)).level).append(">").toString();
                   }
                DebugLog.logTagged(64, new StringBuffer("WIN").append(rewardText).toString());
                this.winTextLines=StringUtil.wrapText(rewardText, this.screenWidth-(this.marginX<<1), GameConfig.defaultFont);
                String text;
                if(this.initialLevel==this.profile.level){
                text=new StringBuffer("还剩").append(this.profile.requiredExp-this.profile.exp).append("点阅历升级").toString();}
                else{
                text="你的等级提升了！\n你获得了25点修为值！\n请到经脉界面查看！";}
                DebugLog.logTagged(56, text);
                this.levelTextLines=StringUtil.wrapText(text, this.screenWidth-(this.marginX<<1), GameConfig.defaultFont);
                // Scroll needed equals title height plus one font row per line plus two rows,
                // minus the panel height. For example, a 320-pixel screen (panel 192), a 16-pixel
                // title, a 12-pixel font and 4 lines give 88 - 192 = -104, so no scroll is needed
                // and the exit timer starts on the first frame.
                this.winTextMax=((AppDisplay.titleFont.getHeight()+(GameConfig.defaultFont.getHeight()*((this.winTextLines.length+this.levelTextLines.length)+2)))-(this.screenHeight-(this.marginY<<1)));
                this.canvasPainter.showType(1,null);
                // Reset so that the exit countdown begins only when paint starts it after the
                // scroll.
                this.battleTimer.reset();}
         break;
        case 2:
          DebugLog.logTagged(71, "lllllllllllllllllllllllllll");
                this.profile.taskBook.refresh();
                if(this.owner==null){
                     this.exitBattle();
                }
                else{
                       MusicPlayer.stop();
                       MusicPlayer.setSource(null);
                       // Outside the tutorial, defeat returns to the title screen.
                       host.showScreen(new LoadScreen(LoadScreen.TITLE));
                }
        break;
      }
    }

    /**
     * Drains queued statements in order while the wait timer is idle and no list is open. A
     * script.wait whose conditions pass starts the timer for its evaluated duration and stops; a
     * passing script.break stops until the next call, keeping the rest queued; a wait or break
     * whose conditions fail is dropped.
     */
    private void processScript(){
           if(this.cameraTimer.remaining()<=0L&&!this.scriptListOpen){
              while(this.scriptQueue.size()>0){
                 Object[] entry=(Object[])scriptQueue.firstElement();
                  String statement;
                  String methodName=(GameConfig.extractMethodName(statement=(String)entry[0]));
                     scriptQueue.removeElementAt(0);
                  if(!(statement.startsWith("script")&&(methodName.equals("wait")||methodName.equals("break"))))
                  {this.parseScript(statement,entry[1]);}
                  else{
               DebugLog.printObject(new StringBuffer("updata -->").append(statement).toString());
                     if(this.checkConditions(GameConfig.extractBracketItems(statement))){
                           if(methodName.equals("wait")){
                           this.cameraTimer.duration=(int)this.eventFlags.evaluate(GameConfig.extractArgs(statement)[0]);
                           this.cameraTimer.reset();
                           this.cameraTimer.start();
                           return;}
                   break;}}
            }
        }
    }

    /**
     * Calls destroy on each fighter, then sorts actors[] with adjacent swaps so that nulls go to
     * the end and a fighter with priority moves after the one it beats. For example, [null, hero,
     * e] becomes [hero, e, null], then hero and e swap if hero has priority.
     */
    private void sortActors(){
            for(int i=0;i<actors.length;i++){
                 if(this.actors[i]!=null){
                  actors[i].destroy();
                 }
            }
            int i,j;
           for(i=1;i<actors.length;i++){
              for(j=i;j>0;j--){
                  FighterModel fighter=this.actors[j-1];
                  FighterModel otherFighter=this.actors[j];
                  if((fighter==null)||(fighter.hasPriorityOver(otherFighter))){
                      FighterModel temp=fighter;
                      this.actors[j-1]=otherFighter;
                      this.actors[j]=temp;
                      }
               }
                    }
        }

    /**
     * Each step but the last moves 60% of the remaining distance, and the last moves the rest; for
     * example, 100 moves 60, then 24, then 16.
     */
    private void tickCameraMove(){
            if(this.cameraFrames>0){
                if(this.cameraFrames>1){
                    int i=(this.cameraDelta*6)/10;
                    this.cameraDelta-=i;
                    this.cameraX+=i;
                   }
                else{
                    this.cameraX+=this.cameraDelta;
                    }
             this.cameraFrames--;
               }
    }

    /**
     * Two passes, so every target marker is drawn on top of all fighters; the marker shows only on
     * the hero's target during the player's turn in state 0.
     */
    private void drawActors(Graphics g,int i){
            for(int n=0;n<this.actors.length;n++){
                  if(this.actors[n]!=null){
                      int x,y;
                 x=actors[n].getAbsoluteX();
                 y=actors[n].getAbsoluteY();
                  DebugLog.logTagged(34, new StringBuffer("xxxxxxx=").append((this.centerX+x+i)).append("  yyyyy=").append(y).toString());
                 this.actors[n].paint(g,(this.centerX+x+i),y,0,0,this.screenWidth,this.screenHeight);
                 this.actors[n].drawEffects(g,(this.centerX+x+i),y,this.fightUI);
               }
             }
            for(int n=0;n<this.actors.length;n++){
                  if(this.actors[n]!=null){
                         int x,y;
                 x=this.actors[n].getAbsoluteX();
                 y=this.actors[n].getAbsoluteY();
                  if(this.state==0&&this.playerTurn&&this.actors[n]==hero.target&&hero.isAlive()){
                      this.fightUI.paintTargetSelect(g,(this.centerX+x+i),y); }
        }
      }
    }

    /**
     * Every non-empty bracket item must pass. "eventMarked" needs its event flag non-zero and
     * "!eventMarked" needs it not equal to 1, with the event number taken as the first value from
     * GameConfig.extractPipeArgs. Any other item fails, and an empty list passes.
     */
    private boolean checkConditions(String[] condition){
            boolean result=true;
            for(int i=0;i<condition.length;i++){
              condition[i]=condition[i].trim();
            if(condition[i].length()>0){
                if(condition[i].startsWith("eventMarked")){
                if(this.eventFlags.evaluate(new StringBuffer("event").append((GameConfig.extractPipeArgs(condition[i]))[0]).toString())==0L){
                    return false;}}
                else{
                if(condition[i].startsWith("!eventMarked")){
                if(this.eventFlags.evaluate(new StringBuffer("event").append((GameConfig.extractPipeArgs(condition[i]))[0]).toString())==1L){
                    return false;}}
                else{
                	return false;}}}
          }
            return result;
     }

    /**
     * Splits script on semicolons after removing one trailing ";" and handles each statement. List
     * open and close statements are handled first; while a list is open, the rest are queued with
     * data. Otherwise a statement runs only if its bracket conditions pass, dispatched by prefix
     * (dialogBox, script, game, player, system, midi) and method name. Outside a list, script.wait
     * and script.break match no branch and do nothing.
     */
    public final void parseScript(String script,Object data){
	  String[] statements;
	  if(script!=null&&(script=script.trim()).length()>0){
        if(script.endsWith(";")){
            script=script.substring(0,(script.length()-1));
            }
        statements=GameConfig.splitSemicolon(script);
          for(int i=0;i<statements.length;i++){
                    boolean flag=false;
                    statements[i]=statements[i].trim();
              String methodName=GameConfig.extractMethodName(statements[i]);
               if(statements[i].startsWith("script")){
                          // openScriptList also runs through the execute path below, where passing
                          // conditions clear scriptListHold; closeScriptList is never queued.
                          if((methodName.equals("openScriptList"))){
                             this.scriptListOpen=true;
                             this.scriptListHold=true;
                             flag=true;
                          }
                          else if(methodName.equals("closeScriptList")){
                             this.scriptListOpen=false;
                             this.scriptListHold=false;
                                DebugLog.printObject(statements[i]);
                           continue;
                            }
                       }
            if((this.scriptListOpen)&&(!flag)){
                if(!this.scriptListHold){
                        DebugLog.printObject(new StringBuffer("<< ").append(statements[i]).toString());
                       this.scriptQueue.addElement(new Object[]{statements[i],data});
                                    }
            }else {
            String[] args=GameConfig.extractArgs(statements[i]);
                DebugLog.printObject(statements[i]);
            if(this.checkConditions(GameConfig.extractBracketItems(statements[i]))){
                if(statements[i].startsWith("dialogBox")){
                    if(methodName.equals("setPlace")){
                        this.dialogBox.setOverride((int)this.eventFlags.evaluate(args[0]),(int)this.eventFlags.evaluate(args[1]),(int)this.eventFlags.evaluate(args[2]),(int)this.eventFlags.evaluate(args[3]));
                    }
                    else if(methodName.equals("showDialogBox")){
                            this.dialogBox.rightAlign=args[0].equals("type_right");
                            this.dialogBox.setText(args[1]);
                            // Two arguments show no portrait; three use a Simon portrait
                            // animation; four use NPC args[2]'s animation args[3].
                            if(args.length<3){
                                this.dialogBox.finished=false;
                            }
                            else if(args.length==3){
                                this.dialogBox.icon=this.simonPortraitAnim.getAnimation(args[2]);
                                this.dialogBox.finished=true;
                            }
                            else{
                                this.dialogBox.icon=this.npcAnims[(int)this.eventFlags.evaluate(args[2])].getAnimation(args[3]);
                                this.dialogBox.finished=true;
                            }
                        this.dialogBox.setPaging(true);
                                   this.profile.taskBook.refresh();
                    }
                }
                else if(statements[i].startsWith("script")){
                    if(methodName.equals("load")){
                        try{
                            this.loadedScripts.put(args[0],new StringTable(new StringBuffer("/str/").append(args[0]).append(".str").toString()));
                        }catch(IOException e){
                            this.host.reportError(e, "RolePlayingCanvas.parse(script,host)");
                        }
                    }
                    else if(methodName.equals("include")){
                        try{
                            Object obj;
                            // An included entry is parsed with the same data, from the cache when
                            // script.load ran, otherwise read directly from /str/<name>.str.
                            if((obj=this.loadedScripts.get(args[0]))==null){
                                this.parseScript(StringTable.readStringAtResource(new StringBuffer("/str/").append(args[0]).append(".str").toString(),(int)this.eventFlags.evaluate(args[1])),data);
                            }
                            else{
                                this.parseScript(((StringTable)obj).getString((int)this.eventFlags.evaluate(args[1])),data);
                            }
                        }catch(IOException e){
                            this.host.reportError(e, "RolePlayingCanvas.parse(script,host)");
                        }
                    }
                    else if(methodName.equals("openScriptList")){
                          this.scriptListHold=false;
                    }
                }
                else if(statements[i].startsWith("game")){
                    if(methodName.equals("markEvent")){
                        this.eventFlags.evaluate(new StringBuffer("event").append(args[0]).append("=1").toString());
                    }
                    else if(methodName.equals("unmarkEvent")){
                        this.eventFlags.evaluate(new StringBuffer("event").append(args[0]).append("=0").toString());
                    }
                    else if(methodName.equals("waitForKey")){
                      String[] keys=StringUtil.split(args[0],"|");
                      this.pendingKeyName=args[1];
                      this.waitKeyMask=0;
                      // Each key name adds one bit; for example, "1|fire" sets 0x40|1 = 0x41, and
                      // unknown names add nothing.
                      for(int ii=0;ii<keys.length;ii++){
                          if(keys[ii].equals("0")){
                          this.waitKeyMask|=0x20;}
                          else if(keys[ii].equals("1")){
                          this.waitKeyMask|=0x40;}
                          else if(keys[ii].equals("2")){
                          this.waitKeyMask|=0x80;}
                          else if(keys[ii].equals("3")){
                          this.waitKeyMask|=0x100;}
                          else if(keys[ii].equals("4")){
                          this.waitKeyMask|=0x200;}
                          else if(keys[ii].equals("5")){
                          this.waitKeyMask|=0x400;}
                          else if(keys[ii].equals("6")){
                          this.waitKeyMask|=0x800;}
                          else if(keys[ii].equals("7")){
                          this.waitKeyMask|=0x1000;}
                          else if(keys[ii].equals("8")){
                          this.waitKeyMask|=0x2000;}
                          else if(keys[ii].equals("9")){
                          this.waitKeyMask|=0x4000;}
                          else if(keys[ii].equals("*")){
                          this.waitKeyMask|=0x8000;}
                          else if(keys[ii].equals("#")){
                          this.waitKeyMask|=0x10000;}
                          else if(keys[ii].equals("left")){
                          this.waitKeyMask|=8;}
                          else if(keys[ii].equals("right")){
                          this.waitKeyMask|=0x10;}
                          else if(keys[ii].equals("up")){
                          this.waitKeyMask|=2;}
                          else if(keys[ii].equals("down")){
                          this.waitKeyMask|=4;}
                          else if(keys[ii].equals("fire")){
                          this.waitKeyMask|=1;}
                          else if(keys[ii].equals("shoft_right")){
                          this.waitKeyMask|=0x40000;}
                          else if(keys[ii].equals("shoft_left")){
                          this.waitKeyMask|=0x20000;}}
                    }
                }
                else if(statements[i].startsWith("player")){
                    if(methodName.equals("addGold")){
                    // Gold added here goes straight to the profile and is not multiplied at
                    // victory.
                    profile.addGold(Integer.parseInt(args[0]));
                    }
                }
                else if(statements[i].startsWith("system")){
                    if(methodName.equals("showFee")){
             this.fightUI.beginSend(Integer.parseInt(args[0]), args[1]);
                    }
                    else if(methodName.equals("hideFee")){
             this.fightUI.endSend();
                    }
                    else if(methodName.equals("showInfo")){
              this.fightUI.showTip(args[0]);
              this.fightUI.tipTimer.duration=(this.eventFlags.evaluate(args[1]));
              this.fightUI.tipTimer.reset();
              this.fightUI.tipTimer.start();
                    }
                    else if(methodName.equals("hideMenu")){
             this.fightUI.resetTab();
             this.fightUI.closeItemMenu();
             this.fightUI.closeSkillList();
       DebugLog.logTagged(38, "==================parse()===================");
                    }
                    else if(methodName.equals("markFee")){
                   GameConfig.markFeePaid(Integer.parseInt(args[0]));
                    }
                    else if(methodName.equals("unmarkFee")){
                    GameConfig.markFeeUnpaid(Integer.parseInt(args[0]));
                    }
                }
                else if(statements[i].startsWith("midi")){
                    if(methodName.equals("play")){
                   MusicPlayer.stop();
                   MusicPlayer.setSource(null);
                   // args[1] gives the loop count and args[0] names /mid/<name>.mid.
                   MusicPlayer.setLoopCount((int)this.eventFlags.evaluate(args[1]));
                   MusicPlayer.setSource(new StringBuffer("/mid/").append(args[0]).append(".mid").toString());
                   MusicPlayer.play();
                    }
                    else if(methodName.equals("stop")){
                   MusicPlayer.stop();
                   MusicPlayer.setSource(null);
                    }
                }
            }
            }
       }
        }
     }

    /**
     * Forwards to parseScript.
     */
    public final void runScript(String script, Object data) {
        parseScript(script, data);
    }

    /**
     * Resumes the host when the screen is shown.
     */
    public final void onShow(){
         this.host.resume();
    }

    /**
     * Pauses the host when the screen is hidden.
     */
    public final void onHide(){
         this.host.pause();
    }

    public final void onPause(){}

    /**
     * Stops each fighter's stats and music on resume and, unless a send dialog is open, waits for
     * "*", which restarts the music in onKeyPressed.
     */
    public final void onResume(){
          for(int i=0;i<this.actors.length;i++){
              if(this.actors[i]!=null){
                 this.actors[i].stats.stop();
              }
          }
           if(!this.fightUI.sending){
               this.waitingAnyKey=true;
           }
          MusicPlayer.stop();
     }

    /**
     * Turning auto fight on outside the tutorial is free the first time, which marks fee point
     * 502. After that, it needs paid fee point 11; otherwise fee script 13 runs and auto fight
     * stays off. Turning it off, or any change in the tutorial, applies directly.
     */
    public final void setAutoFight(boolean auto){
         if(auto&&(!this.tutorialMode)){
         DebugLog.logTagged(72, new StringBuffer("------------------------->>").append(GameConfig.isFeePaid(502)).toString());
                 if(GameConfig.isFeePaid(502)){
                 if(!GameConfig.isFeePaid(11)){
                 DebugLog.logTagged(72, "------------------------->>潜能爆发！");
                 this.parseScript(GameConfig.gotoFeeTexts[13],null);
                 return;
                 }
                 }
                 else{
                 GameConfig.markFeePaid(502);
                 }
         }
         autoFight=auto;
    }

    /**
     * Does nothing when GameCanvas.checkTamperB() reports true; otherwise ends auto fight and
     * empties zhanYi and valorActive.
     */
    public final void clearFightSpirit(){
         if(GameCanvas.checkTamperB())
         return;
         DebugLog.logTagged(72, "-----------------------战意清理-->>");
         this.setAutoFight(false);
         this.hero.setZhanYi(0);
         this.hero.valorActive=false;
    }


}
