import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
   extends BaseCanvas
   implements Runnable
{
   static int initialOffset = -10;

   static final String[] menuTabs = {"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};

   static final String[] systemOptions = {"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u57ce\u9547", "\u4fdd\u5b58\u6e38\u620f",
         "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};

   static final byte itemCount = GameScreen.itemLimit;

   static Menu mainMenu;

   static Menu tabMenu;

   static Menu optionMenu;

   static Menu listMenu;

   static Menu popupMenu;

   static int kills;

   static int coins;

   static int blockInput;

   /**
    * lineHeight is the horizontal gap the AI movement patterns try to keep from the hero.
    */
   public int lineHeight = 80;

   /**
    * Initialised from screenWidth, not screenHeight.
    */
   static int screenHeightRef = BaseCanvas.screenWidth;

   static Vector eventQueue = new Vector();

   static Vector sprites = new Vector();

   static Fighter selectedMonster;

   static Image digitImage;

   static Image digitImage3;

   Image backgroundImage;

   static int gold;

   public static String[] dialogLines = new String[] {
         "\u4e3b\u4eba..\u6211\u7231\u4f60!", "\u5495\u5495..\u5471\u5471!",
         "\u4e3b\u4eba..!", "\u5495.\u597d\u60f3\u4f11\u606f\u54c7!",
         "\u5471..\u98de\u7684\u597d\u7d2f\u5594!"};

   static int enemyCount;

   static byte menuState;

   static int paused;

   static boolean hideCursor;

   static boolean gameOver;

   static int gameTimer = -1;

   static int animTick;

   static int scrollX;

   static int scrollY;

   Camera scroller;

   static Image bottomBanner;

   static boolean debugMode = false;

   static int lastKey;

   static int score;

   static int maxScore;

   int hitFlash;

   int stepCounter;

   static int chainMax;

   static int chainCount;

   static boolean dashUsed;

   static boolean dashReady;

   static boolean gameStarted;

   static boolean keyHeld;

   static Image cachedImage;

   static int columnX;

   static int columnY;

   static int lastKey2 = -1;

   static int frameTick;

   int gridRows;

   static int activeIndex;

   /**
    * actors[0] is the reference fighter for every AI distance and facing test.
    */
   static Fighter[] actors = new Fighter[3];

   Image[] brImages;

   static boolean inputLocked = false;

   Vector dialogLines2 = new Vector();

   static Item[] equipSlots = new Item[10];

   static String currentLabel = GameScreen.defaultLabel;

   /**
    * maxDelay is the level cap used by levelCost and applyLevelUp.
    */
   int maxDelay = 2000;

   // target position and step of the camera pan
   int clipY;

   /**
    * clipW is the vertical pan target and clipH is the step per frame.
    */
   int clipW;

   int clipH;

   /**
    * Set while a camera pan is in progress. updateScene clears it once both axes are within one
    * step of the target.
    */
   boolean clipFlag;

   private void drawInventory(Graphics graphics) {
      graphics.drawImage(brImages[0], 0, 0, 0);
      // Each bar's clip width is its current value scaled to the image width, e.g. hp 30 of maxHp
      // 120 on a 60 px image gives 15 px. maxHp and maxArmor must be non-zero.
      graphics.setClip(47, 5, actors[0].hp * brImages[1].getWidth() / actors[0].maxHp, brImages[1].getHeight());
      graphics.drawImage(brImages[1], 47, 5, 0);
      graphics.setClip(47, 16, actors[0].armor * brImages[2].getWidth() / actors[0].maxArmor, brImages[2].getHeight());
      graphics.drawImage(brImages[2], 47, 16, 0);
      // levelCost can clamp size and clear stamina, so drawing this bar may change the fighter.
      graphics.setClip(47, 26, actors[0].stamina * brImages[3].getWidth() / levelCost(actors[0]), brImages[3].getHeight());
      graphics.drawImage(brImages[3], 47, 26, 0);
      // The clip is reset before drawing the numbers so they are not cut off by the last bar's
      // clip.
      resetClip(graphics);
      drawDigits(graphics, digitImage3, new StringBuffer().append("").append(actors[0].hp).toString(), 51 + brImages[1].getWidth(), 2, 5, 0);
      drawDigits(graphics, digitImage3, new StringBuffer().append("").append(actors[0].armor).toString(), 51 + brImages[2].getWidth(), 14, 5, 0);
      drawDigits(graphics, digitImage3, new StringBuffer().append("").append(actors[0].stamina).toString(), 51 + brImages[3].getWidth(), 24, 5, 0);
      graphics.drawImage(brImages[5], 3, 49, 0);
      drawDigits(graphics, digitImage, new StringBuffer().append("").append(actors[0].size).toString(), 20, 49, 10, 0);
      if(kills>0){
         drawDigits(graphics, digitImage3, new StringBuffer().append(kills).append("/").append(coins).toString(), 3, 60, 5, 0);
      }
   
      drawBossBar(graphics);
      drawGoldBar(graphics);
   }
   
   private static void drawBossBar(Graphics graphics)
   {
      if (selectedMonster == null || selectedMonster.hp <= 0 || !isOnScreen(selectedMonster))
      {
         return;
      }
   
      final int segmentBase = selectedMonster.maxHp;
      final int barWidth = 156;
      final int barHeight = 10;
      final int barX = (BaseCanvas.screenWidth - barWidth) / 2;
      final int bottomUiHeight = 34;
      // With a 320 px screen this gives a bar top of 320 - 34 - 10 - 2 = 274, leaving room for the
      // bottom UI.
      final int barY = BaseCanvas.screenHeight - bottomUiHeight - barHeight - 2;
   
      final int segmentFullHp = selectedMonster.maxHp;
      // Both operands are maxHp, so the capacity always equals maxHp.
      final int segmentCapacity = segmentFullHp > segmentBase ? segmentBase : segmentFullHp;
      // Worked example: maxHp 200, hp 450 gives extraLoops 2 and mainFillW 156 * 50 / 200 = 39 px,
      // so the bar shows the remainder and the label reads "X2". maxHp must be non-zero.
      final int mainFillW = barWidth * (selectedMonster.hp % segmentBase) / segmentCapacity;
      final int extraLoops = selectedMonster.hp / segmentBase;
   
      if (extraLoops > 0)
      {
         graphics.setColor(0x444444);
         graphics.fillRect(barX, barY, barWidth, barHeight);
      }
   
      graphics.setColor(0x000000);
      graphics.drawLine(barX, barY - 1, barX + barWidth - 1, barY - 1);
      graphics.drawLine(barX, barY + barHeight, barX + barWidth - 1, barY + barHeight);
      graphics.drawLine(barX - 1, barY, barX - 1, barY + barHeight - 1);
      graphics.drawLine(barX + barWidth, barY, barX + barWidth, barY + barHeight - 1);
   
      // The clip keeps the main and burn fills inside the 156 x 10 box. The burn fill starts at
      // the main fill's right edge and may run past the box, so it relies on this clip.
      graphics.setClip(barX, barY, barWidth, barHeight);
      switch (selectedMonster.barStyle)
      {
         case 3:
            graphics.setColor(0xCE00CC);
            break;
         default:
            graphics.setColor(0xEF0000);
            break;
      }
      graphics.fillRect(barX, barY, mainFillW, barHeight);
      graphics.setColor(0xF55B5B);
      graphics.drawRect(barX - 1, barY, mainFillW + 1, barHeight - 1);
   
      if (selectedMonster.burnDamage > 0)
      {
         final int burnFillW = barWidth * (selectedMonster.burnDamage % segmentBase) / segmentCapacity;
         graphics.setColor(0xFBA7A7);
         graphics.fillRect(barX + mainFillW, barY, burnFillW, barHeight);
      }
   
      // The clip is reset before the name and counter are drawn so the text is not cut to the bar
      // height.
      resetClip(graphics);
   
      graphics.setColor(0x00FFFF);
      graphics.drawString(selectedMonster.displayName, barX + 1, barY + barHeight - BaseCanvas.fontAscent, 0);
   
      if (extraLoops > 0)
      {
         final String bonus = "X" + extraLoops;
         graphics.drawString(bonus, barX + barWidth - measureText(bonus) - 3, barY + barHeight - BaseCanvas.fontAscent, 0);
      }
   }

   public static void resetClip(Graphics graphics)
   {
      graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
   }

   private void drawGoldBar(Graphics graphics)
   {
      int barX = (BaseCanvas.screenWidth - brImages[4].getWidth()) / 2;
      int barY = BaseCanvas.screenHeight - brImages[4].getHeight();
      graphics.drawImage(brImages[4], barX, barY, 0);

      // Each full 100 gold draws one icon, 27 px apart and starting 30 px in. The remainder sets
      // the fill, e.g. gold 250 gives two icons and a half-width fill.
      int loops = gold / 100;
      for (int i = 0; i < loops; ++i)
      {
         graphics.drawImage(brImages[7], barX + 30 + i * 27, barY + 7, 0);
      }

      graphics.setClip(barX + 3, barY + 2, gold % 100 * brImages[6].getWidth() / 100, brImages[6].getHeight());
      graphics.drawImage(brImages[6], barX + 3, barY + 2, 0);
      resetClip(graphics);
   }

   // cost of the next step up; at the cap the size is clamped and stamina cleared
   private int levelCost(Fighter fighter)
   {
      int level = fighter.size;
      if (fighter.size >= maxDelay)
      {
         fighter.size = maxDelay;
         fighter.stamina = 0;
         return 13 * (level * level + 5) - 20;
      }
      return 13 * (level * level + 5) - 20;
   }

   private static void tryDashAttack(Fighter fighter)
   {
      if (rectsOverlap(fighter.posX - 100, fighter.posY - 40, 100, 80,
                       actors[0].posX - 10, actors[0].posY - 20, 20, 10))
      {
         // The dash is tried only from states 0 or 1, and only when rollCast succeeds.
         if ((fighter.state == 0 || fighter.state == 1) && fighter.rollCast())
         {
            fighter.setFacing(2);
         }
      }
   }

   private void aiDispatch(Fighter fighter)
   {
      if (fighter.aiMode == 0)
      {
         chaseRange(fighter);
         return;
      }
      if (fighter.aiMode != 1)
      {
         if (fighter.aiMode != 2)
         {
            return;
         }
         // Mode 2 chases for the first 50 ticks of every 100 and uses the dash check for the rest.
         // Modes other than 0, 1 and 2 do nothing.
         if (animTick % 100 < 50)
         {
            chaseRange(fighter);
            return;
         }

      }
      tryDashAttack(fighter);
   }

   private void addExp(Fighter fighter, int exp)
   {
      int rawAmount = exp;
      int levels = absValue(exp);

      // A positive exp grants exactly that many levels by adding one level's cost at a time. Zero
      // or a negative value only raises the fighter to level |exp| and never lowers it.
      if (rawAmount > 0)
      {
         for (int i = 0; i < levels; ++i)
         {
            fighter.stamina += levelCost(fighter);
            applyLevelUp(fighter, false);
         }
         return;
      }
      while (fighter.size < levels)
      {
         fighter.stamina += levelCost(fighter);
         applyLevelUp(fighter, false);
      }
   }

   private void applyLevelUp(Fighter fighter, boolean showMessage)
   {
      // The cap check comes before the subtraction, so stamina is not spent once size reaches
      // maxDelay.
      while (fighter.stamina >= levelCost(fighter))
      {
         if (fighter.size >= maxDelay)
         {
            fighter.size = maxDelay;
            return;
         }

         fighter.stamina -= levelCost(fighter);
         fighter.maxHp += 20;
         fighter.maxArmor += 10;
         fighter.attack += 40;
         fighter.defense += 30;
         fighter.range += 36;
         fighter.agility += 26;
         // A level up refills hp and armor to the new maxima.
         fighter.hp = fighter.maxHp;
         fighter.armor = fighter.maxArmor;
         ++fighter.size;
         enemyCount += 3;
         // run counts blockInput down by one per frame, so at the 80 ms frame pace this lasts
         // about 800 ms.
         blockInput = 10;

      }
      // The message is shown even when the loop raised no level.
      if (showMessage)
      {
         addTextPanel(new StringBuffer().append("\u5347\u81f3").append(fighter.size).append("\u7ea7").toString(), 20);
      }
   }

   private boolean isInDataTable(int value)
   {
      for (int i = 0; i < tileTable.length; ++i)
      {
         if (value == tileTable[i])
         {
            return true;
         }
      }
      return false;
   }

   // runs queued lines at once while their three-digit prefix is a table entry
   private void skipPendingEvents(String line)
   {
      int skipCount = 0;
      // Nothing is skipped while menuState is 5.
      if (line != null && line.length() > 0 && menuState != 5)
      {
         // The line must have at least three characters or substring throws.
         String prefix = line.substring(0, 3);
         int prefixValue = parseIntOrDefault(prefix);
         boolean z = isInDataTable(prefixValue);
         while (z)
         {
            if (columnY >= 0 && columnY < eventQueue.size())
            {
               String nextLine = (String)eventQueue.elementAt(columnY);
               runScriptCommand(nextLine, (Fighter) null);
               prefix = nextLine.substring(0, 3);
               prefixValue = parseIntOrDefault(prefix);
               z = isInDataTable(prefixValue);
            }
            else
            {
               z = false;
            }
            // columnY and gridRows also advance on the final pass, including the pass where the
            // index was out of range.
            ++columnY;
            --gridRows;
         }
      }
   }
   
   public final void run()
   {
      for (;;)
      {
         long timeStart = System.currentTimeMillis();

         if (blockInput > 0)
         {
            --blockInput;
         }

         if (keyHeld)
         {
            handleKey(lastKey);
            keyHeld = false;
         }

         switch (menuState)
         {
            case 2: // game
               // Player input is read only while no dialog lines and no queued events are pending.
               // The fire key is handled as key code 53, the MIDP code for the 5 key.
               if (dialogLines2.size() == 0 && eventQueue.size() == 0 && menuState == 2)
               {
                  handleInput(actors[activeIndex]);
                  if (BaseCanvas.fireKeyPressed)
                  {
                     handleMenuKey(53);
                  }
               }
               // Pending stamina is applied every frame without a message.
               applyLevelUp(actors[0], false);
               updateNpcs();
               // dashUsed and dashReady each clear themselves after five frames.
               if (dashUsed)
               {
                  ++chainMax;
                  if (chainMax >= 5)
                  {
                     chainMax = 0;
                     dashUsed = false;
                  }
               }
               if (dashReady)
               {
                  ++chainCount;
                  if (chainCount >= 5)
                  {
                     chainCount = 0;
                     dashReady = false;
                  }
               }
               updateAnimationTimer();
               updateSlide();
               break;

            default:
               break;
         }

         repaintCanvas();

         // hold each frame for at least 80 ms
         while (System.currentTimeMillis() - timeStart < 80L)
         {
            Thread.yield();
         }
      }
   }

   private void updateScene()
   {
      if (debugMode)
      {
         // The shake alternates +frameTick and -frameTick. It stops only after an even number of
         // steps, so scrollY returns to its start value if frameTick did not change.
         if (score % 2 == 0)
         {
            scrollY += frameTick;
         }
         else
         {
            scrollY -= frameTick;
         }
         ++score;
         if (score > maxScore && score % 2 == 0)
         {
            frameTick = 0;
            debugMode = false;
            score = 0;
            maxScore = 0;
         }
      }

      for (int i = 0; i < sprites.size(); ++i)
      {
         Fighter fighter;
         Sprite sprite;
         if ((sprite = (Sprite)sprites.elementAt(i)) == null || sprite.idleFlag != 0)
            continue;
         fighter = (Fighter)sprite;

         if (fighter.effectTimer > 0)
         {
            --fighter.effectTimer;
            if (fighter.pendingFacing != -1)
            {
               fighter.facing = (byte)fighter.pendingFacing;
            }

            if (fighter.typeId == 0)
            {
               fighter.faceTurn(fighter.turnDir());
               moveActor(fighter, fighter.facing, true);
            }
            else
            {
               // Draw and logical positions move by the same step so they stay in sync during the
               // effect.
               fighter.drawX += fighter.stepX;
               fighter.drawY += fighter.stepY;

               fighter.posX += fighter.stepX;
               fighter.posY += fighter.stepY;
            }

            if (fighter.effectTimer <= 0)
            {
               // Speed and columnX are restored only for fighters that are not locked. Locked
               // fighters keep their effect speed.
               if (!fighter.locked)
               {
                  fighter.moveSpeed = fighter.baseSpeed;
                  columnX = 0;
               }
            }
         }
      }

      updateCamera();

      if (clipFlag)
      {
         repaintAreaCheck();

         int bound = clipY;
         int bound2 = clipW;
         boolean horizontalPan = true;
         boolean verticalPan = true;
         boolean positiveXPan = true;
         boolean negativeXPan = true;

         // Each axis moves by one clipH step toward its target only while the target is more than
         // clipH away. The scroller is shifted the opposite way by the same amount. clipH must be
         // positive, or the pan never ends.
         if (scrollX + clipH < bound)
         {
            panMap(clipH, 0);
            if (scroller != null)
            {
               scroller.shift(-clipH, 0);
            }
         }
         else
         {
            horizontalPan = false;
         }

         if (scrollX - clipH > bound)
         {
            panMap(-clipH, 0);
            if (scroller != null)
            {
               scroller.shift(clipH, 0);
            }
         }
         else
         {
            positiveXPan = false;
         }

         if (scrollY + clipH < bound2)
         {
            panMap(0, clipH);
            if (scroller != null)
            {
               scroller.shift(0, -clipH);
            }
         }
         else
         {
            verticalPan = false;
         }

         if (scrollY - clipH > bound2)
         {
            panMap(0, -clipH);
            if (scroller != null)
            {
               scroller.shift(0, clipH);
            }
         }
         else
         {
            // Despite its name, negativeXPan records the negative Y step here.
            negativeXPan = false;
         }

         // The pan ends only when no step was taken on either axis. Clearing columnX here lets
         // updateNpcs run the AI again.
         if (!horizontalPan && !positiveXPan && !negativeXPan && !verticalPan)
         {
            clipFlag = false;
            columnX = 0;
         }
      }
   }

   private void repaintCanvas()
   {
      repaint();
      // serviceRepaints waits for the paint to finish, so drawing counts toward the 80 ms frame
      // time.
      serviceRepaints();
   }

   private void updateNpcs()
   {
      // NPC AI pauses during a pan or effect (columnX 1), queued events, locked input, after
      // gameStarted, or while ActionQueue holds work.
      if (columnX == 1 || eventQueue.size() > 0 || inputLocked || gameStarted || ActionQueue.queue.size() > 0)
      {
         return;
      }

      // Index 0 is never updated here.
      for (int i = 1; i < sprites.size(); ++i)
      {
         Fighter fighter;
         Sprite sprite;
         if ((sprite = (Sprite)sprites.elementAt(i)) == null || sprite.idleFlag != 0)
         {
            continue;
         }

         fighter = (Fighter)sprite;
         if (fighter.kind != 1)
         {
            continue;
         }

         boolean handledBanner = processBanner(fighter);
         if (handledBanner)
         {
            continue;
         }

         // Fighters in these states finish their current action without new AI decisions.
         switch (fighter.state)
         {
            case 14:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 20:
               continue;
         }

         updateAiState(fighter);
      }
   }

   private boolean processBanner(Fighter fighter)
   {
      boolean handled = false;

      // It returns true while the banner is waiting or running. When the banner ends it returns
      // false, so the AI still runs in the same frame.
      if (fighter.bannerState == 1)
      {
         handled = true;
         if (fighter.messageLines == null)
         {
            fighter.bannerState = 0;
            return false;
         }

         if (fighter.messageDelay > 0)
         {
            --fighter.messageDelay;
         }
         else
         {
            if (fighter.messageIndex < 0 || fighter.messageIndex >= fighter.messageLines.length)
            {
               fighter.bannerState = 0;
               return false;
            }

            String line = fighter.messageLines[fighter.messageIndex];
            runScriptLine(fighter, line);
            ++fighter.messageIndex;

            // Each line needs at least three characters for the prefix read.
            String prefix = line.substring(0, 3);
            int prefixValue = parseIntOrDefault(prefix);

            int skipCount = 0;
            boolean z = isInDataTable(prefixValue);
            // Lines whose prefix is in tileTable run in the same tick as the line before them.
            while (z)
            {
               if (fighter.messageIndex < 0 || fighter.messageIndex >= fighter.messageLines.length)
               {
                  fighter.bannerState = 0;
                  fighter.messageIndex = 0;
                  return false;
               }

               String nextLine = fighter.messageLines[fighter.messageIndex];
               runScriptLine(fighter, nextLine);
               ++fighter.messageIndex;

               prefix = nextLine.substring(0, 3);
               prefixValue = parseIntOrDefault(prefix);
               z = isInDataTable(prefixValue);
            }

            // messageIndex is reset so the banner can be replayed from the start.
            if (fighter.messageIndex >= fighter.messageLines.length)
            {
               fighter.bannerState = 0;
               fighter.messageIndex = 0;
            }
         }
      }

      return handled;
   }

   private void runScriptLine(Fighter fighter, String line)
   {
      try
      {
         if (line == null || line.length() == 0)
         {
            return;
         }
         runScriptCommand(line, fighter);
      }
      catch (Exception ex) // ignore
      {
         ;
      }
   }

   private void updateAiState(Fighter fighter)
   {
      // A new random pattern and duration are chosen every patternLength ticks. patternLength must
      // be non-zero on the first call.
      if (fighter.patternTick % fighter.patternLength == 0)
      {
         fighter.patternLength = randomRange(5, 40);
         fighter.pattern = randomRange(0, 19);
         fighter.patternTick = 0;
      }
      ++fighter.patternTick;

      // A fighter that is mid-action keeps its previous pattern until it is back in state 0 or 1.
      if (fighter.state == 0 || fighter.state == 1)
      {
         fighter.currentPattern = fighter.pattern;
      }

      if (fighter.posX < actors[0].posX)
      {
         fighter.faceTurn(2);
      }
      else
      {
         fighter.faceTurn(3);
      }

      // Pattern values with no case leave the fighter's movement unchanged this tick. Case 10
      // falls into 11, which only returns.
      switch (fighter.currentPattern)
      {
         case 0:
            aiDispatch(fighter);
            return;

         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
            aiDispatch(fighter);
            return;

         case 1:
            patrolState(fighter);
            return;

         case 2:
            moveTowardHero(fighter);
            return;

         case 3:
            moveVertical(fighter);
            return;

         case 4:
            moveDiagonal(fighter);
            return;

         case 5:
            guardState(fighter);
            return;

         case 6:
         case 7:
         case 12:
         case 13:
            attackState(fighter);
            return;

         case 8:
            specialAttack(fighter);
            return;

         case 9:
            return;

         case 10:
            chaseState(fighter);
         case 11:
            return;
      }
   }

   private void chaseRange(Fighter fighter)
   {
      // Fighters in state 2 or higher are already acting and are left alone.
      if (fighter.state >= 2)
      {
         return;
      }

      if (rectsOverlap(fighter.posX - 20, fighter.posY - 20, 40, 20,
                       actors[0].posX - 10, actors[0].posY - 20, 20, 10))
      {
         if (fighter.rollCast())
         {
            fighter.setFacing(1);
         }
         return;
      }

      chaseTarget(fighter);
   }

   public static String randomDialog()
   {
      return dialogLines[randomRange(0, dialogLines.length)];
   }

   private static void idleState(Fighter fighter)
   {
      // Only idle or walking fighters are steered. A vertical step is always taken because the two
      // y tests cover every case.
      if (fighter.state != 0 && fighter.state != 1)
      {
         return;
      }

      fighter.state = 1;
      if (fighter.posX < actors[0].posX)
      {
         fighter.stepDir(3);
         fighter.faceTurn(2);
      }

      if (fighter.posY > actors[0].posY)
      {
         fighter.stepDir(0);
      }

      if (fighter.posX > actors[0].posX)
      {
         fighter.stepDir(2);
         fighter.faceTurn(3);
      }

      if (fighter.posY <= actors[0].posY)
      {
         fighter.stepDir(1);
      }
   }

   private void patrolState(Fighter fighter)
   {
      if (rectsOverlap(fighter.posX - 50, fighter.posY - 50, 100, 50,
                       actors[0].posX - 25, actors[0].posY - 50, 50, 50))
      {
         fighter.state = 0;
      }
      else
      {
         fighter.state = 1;
         idleState(fighter);
      }

      if (fighter.posX - actors[0].posX > lineHeight)
      {
         fighter.moveChecked(2, fighter.moveSpeed + 1);
      }
   }

   private void moveTowardHero(Fighter fighter)
   {
      fighter.state = 1;
      if (fighter.posX < actors[0].posX)
      {
         fighter.stepDir(2);
      }
      if (fighter.posX > actors[0].posX)
      {
         fighter.stepDir(3);
      }
      if (fighter.posY <= actors[0].posY)
      {
         fighter.stepDir(0);
      }
      if (fighter.posY > actors[0].posY)
      {
         fighter.stepDir(1);
      }

      // Pushing on both sides keeps the fighter about lineHeight (80 px) off the hero
      // horizontally. A gap of 100 moves it with code 2, a gap of 30 with code 3, and exactly 80
      // moves nothing.
      if (fighter.posX - actors[0].posX > lineHeight)
      {
         fighter.moveChecked(2, fighter.moveSpeed + 1);
      }
      if (fighter.posX - actors[0].posX < lineHeight)
      {
         fighter.moveChecked(3, fighter.moveSpeed + 1);
      }
   }

   private void moveVertical(Fighter fighter)
   {
      fighter.state = 1;
      if (fighter.posY <= actors[0].posY)
      {
         fighter.stepDir(0);
      }
      if (fighter.posY > actors[0].posY)
      {
         fighter.stepDir(1);
      }

      if(fighter.posX - actors[0].posX > lineHeight)
      {
         fighter.moveChecked(2, fighter.moveSpeed + 1);
      }
      if(fighter.posX - actors[0].posX < lineHeight)
      {
         fighter.moveChecked(3, fighter.moveSpeed + 1);
      }
   }

   private void moveDiagonal(Fighter fighter)
   {
      fighter.state = 1;
      if (fighter.posX < actors[0].posX)
      {
         fighter.stepDir(2);
      }
      if (fighter.posX > actors[0].posX)
      {
         fighter.stepDir(3);
      }
      if (fighter.posX < actors[0].posX)
      {
         fighter.stepDir(2);
      }
      if (fighter.posX > actors[0].posX)
      {
         fighter.stepDir(3);
      }

      // This uses half of lineHeight, so the fighter keeps a 40 px gap.
      if (fighter.posX - actors[0].posX > lineHeight/2)
      {
         fighter.moveChecked(2, fighter.moveSpeed + 1);
      }
      if (fighter.posX - actors[0].posX < lineHeight/2)
      {
         fighter.moveChecked(3, fighter.moveSpeed + 1);
      }
      if (fighter.posY <= actors[0].posY)
      {
         fighter.stepDir(0);
      }
      if (fighter.posY > actors[0].posY)
      {
         fighter.stepDir(1);
      }
   }

   private void guardState(Fighter fighter)
   {
      fighter.state = 1;
      if (rectsOverlap(fighter.posX - 40, fighter.posY - 40, 80, 40,
                       actors[0].posX - 20, actors[0].posY - 40, 40, 40))
      {
         if (rectsOverlap(fighter.posX - 80, fighter.posY - 80, 160, 80,
                          actors[0].posX - 40, actors[0].posY - 80, 80, 80))
         {
            if (fighter.posX < actors[0].posX)
            {
               fighter.stepDir(2);
            }
            if (fighter.posX > actors[0].posX)
            {
               fighter.stepDir(3);
            }
            if (fighter.posX < actors[0].posX)
            {
               fighter.stepDir(2);
            }
            if (fighter.posX > actors[0].posX)
            {
               fighter.stepDir(3);
            }
         }
      }
      else
      {
         // Outside the near box the direction codes are swapped relative to the branch above.
         if (fighter.posX < actors[0].posX)
         {
            fighter.stepDir(3);
         }
         if (fighter.posX > actors[0].posX)
         {
            fighter.stepDir(2);
         }
         if (fighter.posY <= actors[0].posY)
         {
            fighter.stepDir(1);
         }
         if (fighter.posY > actors[0].posY)
         {
            fighter.stepDir(0);
         }
      }

      if (fighter.posX - actors[0].posX > lineHeight)
      {
         fighter.moveChecked(2, fighter.moveSpeed + 1);
      }
   }

   private void attackState(Fighter fighter)
   {
      if (rectsOverlap(fighter.posX - 50, fighter.posY - 20, 50, 50,
                       actors[0].posX - 10, actors[0].posY - 20, 20, 10))
      {
         if ((fighter.state == 0 || fighter.state == 1) && fighter.rollCast())
         {
            fighter.setFacing(6);
         }
      }
      else
      {
         idleState(fighter);
      }
   }

   private void specialAttack(Fighter fighter)
   {
      faceDirection(fighter, actors[0].posX);

      fighter.state = 0;
      // recoil drops by 2 on every tick this pattern is selected.
      fighter.recoil -= 2;
   }

   private void chaseState(Fighter fighter)
   {
      chaseTarget(fighter);
   }

   private void setStateIfChanged(Fighter fighter, int newState)
   {
      // Returning early on an unchanged state keeps the running animation from restarting at frame
      // 0.
      if (fighter.state == newState)
      {
         return;
      }
      faceDirection(fighter, actors[0].posX);
      fighter.animFrame = 0;
      fighter.state = (byte) newState;
   }
}
