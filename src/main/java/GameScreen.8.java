import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
static final String[] tabNames = {"状态", "物品", "技能", "任务", "系统"};

//menu option 菜单选项
static final String[] menuLabels = {"返回游戏", "返回城镇", "保存游戏", "游戏设置", "游戏帮助", "回主菜单"};

// System Menus 系统菜单
static Menu mainMenu,statusMenu, itemMenu2, systemMenu, listMenu,confirmMenu , bagPanel2;

static Panel fontSmall, battleScreen;

// images
static Image cursorImage, digitImage, counterFont, digitImage3;

// sprites 动态精灵
static Vector sprites = new Vector();

static Vector effectSprites = new Vector();

static Vector pendingList = new Vector();

static Effect[] cachedResources = new Effect[EFFECT_COUNT];

//current menu state 
static byte menuState;

static Fighter[] actors = new Fighter[3];

static Fighter cursorActor ;

static boolean paused, gameOver;    // game state flags 

static int gameTimer;

static Item[] equipSlots = new Item[10];

static int selectedSlot = -1, flagBits[];

static String defaultMusicPath = "/1.ms";  // script path

static int currentLevel;

Sprite mainMenuSprite ;

static Sprite gameMenuSprite ;

Image backgroundImage;

static int gold;
static int mpValues[];
static int atkValues[];

static int enemyCount;
boolean hasSavedPos;      // set when a saved game was loaded

/**
 * bossState is the map's row count and bossLevel its column count. bossHp and bossMaxHp hold how
 * many tile columns and rows fit on screen, plus one.
 */
static int columnX, tileWidth, tileHeight, bossHp,bossMaxHp,bossState,  bossLevel;

boolean running = true, itemOpen;

Camera scroller;      // the tile scrolling system / scroller

int currentEventId;

static Vector cache = new Vector();

String[] choiceTexts;

static byte[][] dataTable3, dataTable4;

static byte[] dataBytes;

static int dataCount;

static Vector eventQueue2 = new Vector();

static boolean[] flags;

static String lastFile;

static boolean  loadedFlag;

int actorIndex;

public static int versionMajor;

public static int versionMinor;

int heroCount = 3;

// Load map data and tileset 加载地图
private void loadMapData(String mapKey, String tilesetPath){
   // The id is the text between the first character and the first dot, e.g. "/12.map" gives 12 and
   // the file path "/map/12.map".
   currentEventId  = parseIntOrDefault(mapKey.substring(1, mapKey.indexOf(".")));
   String mapFilePath = new StringBuffer().append("/map").append(mapKey).toString(); // 路径- 地 图地址
    cursorImage = null;
     dataTable3 = null;
    dataCount = 0;
    eventQueue2.removeAllElements();
    dataTable3 = null;dataTable4 = null;
   cursorImage = loadMapImage(tilesetPath); // map tileset 地图贴图
    // -------------------- Load map data file (.map) --------------------
           try{
            dataBytes = loadBytes(mapFilePath); // map binary data 数据
            if(dataBytes != null){
            // header fields
            readScriptShort();
            readScriptShort();
            readScriptString();
             bossState = readScriptShort();
             bossLevel = readScriptShort();
           tileWidth = readScriptByte(); 
           tileHeight = readScriptByte();
          // One extra column covers a tile cut by the screen edge: a 176-px screen with 16-px
          // tiles gives 176 / 16 + 1 = 12. The cast to byte limits these counts to 127.
          bossHp = (byte)(screenWidth / tileWidth + 1);
          bossMaxHp = (byte)(screenHeight / tileHeight + 1);
        
            // two tile layers
            dataTable3 = new byte[bossState][bossLevel];
            dataTable4 = new byte[bossState][bossLevel];

            // Both layers are stored row by row, bossLevel bytes per row, the first layer followed
            // by the second.
            for(int m = 0; m < bossState; m++)
              for(int n = 0; n < bossLevel; n++)
                dataTable3[m][n] = readScriptByte();

           for(int i1 = 0; i1 < bossState; i1++)
              for(int k2 = 0; k2 < bossLevel; k2++)
                dataTable4[i1][k2] = readScriptByte();

            
             short flagCount;
             flags = new boolean[flagCount = readScriptShort()];
              // map event entries: tile index and event string
             for(int l2 = 0; l2 < flagCount; l2++){
              short i4 = readScriptShort();//tile index
              String s2 = readScriptString();
              String aS3[] = { (new StringBuffer()).append("").append(i4).toString(), (new StringBuffer()).append("").append(s2).toString() };
              eventQueue2.addElement(aS3);
                       int k3 = parseIntOrDefault(s2);
                     // Only events whose text parses to a non-negative number or starts with "w"
                     // get a drop spawned on their tile.
                     if(k3 >= 0 ||s2.substring(0, 1).endsWith("w"))
                     {
                       // Tile indices are row-major. With 20 columns and 16-px tiles, index 45 is
                       // column 5, row 2, so the drop spawns at the tile's center (88, 40).
                       int k4 = i4 % bossLevel * tileWidth;
                       int l4 = i4 / bossLevel * tileHeight;
                      spawnDrop(10, k4 + tileWidth / 2, l4 + tileHeight / 2, 0);
                     } 
               }
           short word8 = readScriptShort();
            for(int i12 = 0; i12 < word8; i12++){
            short  CorX = readScriptShort();
             short CorY = readScriptShort();
             String s5 = readScriptString();
            
            // Entry text is split on '+'. Field 0 is the object number, field 1 an index, and
            // later fields depend on the branch.
            String[] strings = splitText(s5, 9999, '+');
            int number = parseIntOrDefault(strings[0]);
                  int  index= 0;
            if(strings.length > 1)
                index = parseIntOrDefault(strings[1]);
            // The number 9898998 routes the entry to the conditional branch below. Any other
            // number is spawned now and the loop moves on.
            if(number != 9898998){
             // type 4 entries carry extra parameters
            int m3 = Fighter.dataTable.getValue(number, 1);
            // Type 4 from column 1 of Fighter.dataTable takes fields 1 to 3 as extra parameters.
            // Every other type is spawned with just its index.
            if(m3 != 4){
               spawnDrop(number, CorX, CorY, index);
               } 
            else{
              String s7 = "";
               int k5 = 0, i6 = 0;
              if(strings.length > 1)
              k5 = parseIntOrDefault(strings[1]);
              if(strings.length > 2)
               s7 = strings[2];
              if(strings.length > 3)
               i6 = parseIntOrDefault(strings[3]);
              spawnEntity(number, k5, CorX, CorY, s7, i6);
              }
               continue;
            } 
                String s8 = strings[0];
                String s9 = "";
                String s10 = "";
                String s11 = "";
                int i7 = 0;
               if(strings.length > 2)
               s9 = strings[2];
              if(strings.length > 3)
               s10 = strings[3];
              if(strings.length > 4)
              s11 = strings[4];// condition
              if(strings.length > 5)
             i7 = parseIntOrDefault(strings[5]);
              String aS4[] = { "<", "=", ">", "!"};
             int k7 = -1;
            // entries without a comparison operator are always created
            for(int l7 = 0; l7 < aS4.length && (k7 = s11.indexOf(aS4[l7])) < 0; l7++);
            if(k7 < 0 || evalCondition(s11))
                createSpriteEntry(s8, CorX, CorY, index, s9, s10, i7);
               } 
            // This is cleared only when parsing reaches the end. An exception skips it, but the
            // map setup below still runs with whatever was read.
            dataBytes = null;
                }
              }
           catch(Exception exception){
              exception.printStackTrace();
              }
              
              // The camera is built only while running is true; otherwise the previous scroller is
              // kept.
              if(running)
               {
                scroller = new Camera(screenWidth, screenHeight, tileWidth);
                scroller.setMap(cursorImage, dataTable3, dataTable4);
             }
              lastFile=null;
              loadedFlag = false;
              finishMapLoad(false, actorIndex);
}

// Toggle background setting mode -- 开启背景盘
private void startBgSprite(String bgSpriteFile,String activityFile ){
 bgSprite = new Sprite(activityFile, bgSpriteFile, 1);//背景图片
 if(bgSprite != null){
     bgSprite.drawX = screenWidth / 2;
     bgSprite.drawY = screenHeight / 2;}
 animIndex = 0;// selected background
 // "wr" holds the selected action plus one, so 1 is the first background. Key 7 in handleBgKey
 // resets it to 0.
 setVariableValue("wr", 1);
 menuState = 9; // 9--背景
 columnX =1;
 
}
static Sprite bgSprite;
int animIndex;

// Draw background customization screen 背景

private void drawBgSprite(Graphics graphics ){
    
    bgSprite.setAction(animIndex);
    bgSprite.draw(graphics, bgSprite.drawX, bgSprite.drawY);
}

private void handleBgKey(int keyCode) {
        switch (keyCode) {
            case 1:
            case 50: // '2'
                animIndex--;
                // Selection wraps in both directions over bgSprite.actions.
                if (animIndex < 0)
                    animIndex = bgSprite.actions.length - 1;
                setVariableValue("wr", animIndex + 1);
                return;

            case 2:
            case 56: // '8'
                animIndex++;
                if (animIndex > bgSprite.actions.length - 1)
                    animIndex = 0;
                setVariableValue("wr", animIndex + 1);
                return;

            // Confirm keeps the current "wr" value and drops the preview sprite. Key 7 instead
            // resets "wr" to 0 and returns to menu state 2.
            case 5:
            case 6:
            case 53: // '5'
                bgSprite = null;
                actors[0].bubbleTimer = 0;
                resetMapData();
                columnX = 0;
                break;
              case 7:
              setVariableValue("wr", 0);
              columnX = 0;
              actors[0].bubbleTimer = 0;
              menuState = 2;
		break;
        }
}


// ====================================================================
// Terrain query and movement validation 碰撞检测结构
// --------------------------------------------------------------------

// Check if pixel (px, py) is solid wall 获取地 图数据



private static boolean isBlockedPixel(int px, int py){
    // If tile index < 0, the cell is not walkable
  return  (getSceneTile(px / tileWidth, py / tileHeight, 0)<0)?true : false;
}

// Test if actor can move from (bx,by) by distance 'spd' in direction 'dir' 
public static boolean canMoveInDirection(int bx, int by, int spd, int dir){
  boolean flag = true;
  // A direction outside 0 to 3 is never rejected.
  switch(dir){
  case 0: // down: check (bx, by + spd) and that it stays within the map
    // Margins differ per side. Moving down needs 10 px of room above the map's bottom edge, moving
    // right 4 px before the right edge, left keeps x at 4 or more, and up only keeps y
    // non-negative.
    if(isBlockedPixel(bx, by + spd) || by + spd + 10 > bossState * tileHeight)
            flag = false;
      break;

  case 1: // up: check (bx, by - spd)
   if(isBlockedPixel(bx, by - spd) || by - spd < 0)
           flag = false;
         break;

  case 2: // right: check (bx + spd, by)
        if(isBlockedPixel(bx + spd, by) || bx + spd + 4 > bossLevel * tileWidth)
             flag = false;
       break;

  case 3: // left: check (bx - spd, by)
          if(isBlockedPixel(bx - spd, by) || bx - spd < 4)
           flag = false;
        break;
    }

    return flag;
}

// Test if actor can move at its current speed in direction 'dir' 
public static boolean canActorMove(Fighter actor, int dir)
{
    return canMoveInDirection(actor.posX, actor.posY, actor.moveSpeed, dir);
}

// Test if actor can move by a given distance 'spd' in direction 'dir' 
public static boolean canActorMoveBy(Fighter actor, int dir, int spd)
{
    return canMoveInDirection(actor.posX, actor.posY, spd, dir);
}



// ====================================================================
// Low-level drawing helpers 绘制工具
// --------------------------------------------------------------------

// Draw one frame of a strip image through a clip rectangle

public static void drawClippedFrame(Graphics g, final Image img, int dstX, int dstY, int w, int h, int frameIdx, int flipMode)
{
    g.setClip(dstX, dstY, w, h);  //裁剪 动画

    // Any flipMode other than 0 or 1 draws nothing but still changes the clip.
    switch(flipMode){
        case 0: // frames stacked vertically

            // Shifting the strip by frameIdx * h puts the wanted frame under the clip: frame 2 of
            // 16-px frames is drawn at dstY - 32.
            g.drawImage(img, dstX, dstY - frameIdx * h, 0);
            break;

        case 1: // frames laid out horizontally

            g.drawImage(img, dstX - frameIdx * w, dstY, 0);
            break;
    }

    // The clip is reset to the full screen, not restored, so a caller's own clip is lost.
    g.setClip(0, 0, screenWidth, screenHeight);
}



// Draw a full image at (dstX, dstY) 画贴图

private static  void drawWholeImage(Graphics g, final Image img, int dstX, int dstY, int flipMode){
       drawImageMaybeClip(g, img, 0, 0, img.getWidth(), img.getHeight(), dstX, dstY, flipMode, false);
}

// Draw an image only if non-null (safe wrapper)

private static void drawImageAt(Graphics g, final Image img, int x, int y){
       if(img != null)
       g.drawImage(img, x, y, 0);
}



// Draw an image region with optional clipping bounds

public static void drawImageClippedTo(Graphics g, final Image img, int srcRow, int srcColumn, int w, int h, int dstX, int dstY, int flipMode, final Hitbox bounds)
{
    int clipX = dstX;
    int clipY = dstY;
    int clipW = w;
    int clipH = h;

   // Only the right and bottom sides are trimmed to bounds. With dstX 100, w 30 and bounds
   // spanning x 0 to 120, the clip width becomes 20.
   if(flipMode < 4){
      if(bounds != null){
        if(clipX + clipW > bounds.x + bounds.width)
           clipW -= (clipX + clipW) - (bounds.x + bounds.width);
        if(clipY + clipH > bounds.y + bounds.height)
           clipH -= (clipY + clipH) - (bounds.y + bounds.height);
            }

            g.setClip(clipX, clipY, clipW, clipH);
    } 
    else{
         // rotated transforms swap width and height
         int j2 = h;
         // For transforms 4 and up the drawn footprint is h wide and w tall, so the clip uses the
         // swapped sizes.
         int k2 = w;
         if(bounds != null){
           if(clipX + j2 > bounds.x + bounds.width)
               j2 -= (clipX + j2) - (bounds.x + bounds.width);
           if(clipY + k2 > bounds.y + bounds.height)
             k2 -= (clipY + k2) - (bounds.y + bounds.height);
           }
          g.setClip(clipX, clipY, j2, k2);
         }
         drawRegionRaw(g, img, srcRow, srcColumn, w, h, dstX, dstY, flipMode);
        g.setClip(0, 0, screenWidth, screenHeight);
}

// Draw an image region, optionally applying graphics clip

public static void drawImageMaybeClip(Graphics g, final Image img, int srcX, int srcY, int w, int h, int dstX, int dstY, int flipMode, boolean clip)
{
  if(clip){
    if(flipMode < 4){
        g.setClip(dstX, dstY, w, h);
        g.clipRect(dstX, dstY, w, h);
    } 
    else{
         g.setClip(dstX, dstY, h, w);
         g.clipRect(dstX, dstY, h, w);
     }
}
 drawRegionRaw(g, img, srcX, srcY, w, h, dstX, dstY, flipMode);

     if(clip)
       g.setClip(0, 0, screenWidth, screenHeight);
}



// Raw draw-region implementation with firmware compatibility checks
// Try Graphics.drawRegion; fall back to DirectGraphics with proper rotation when needed

private static void drawRegionRaw(Graphics g, final Image img, int srcX, int srcY, int w, int h, int dstX, int dstY, int flipMode)
{
    // Safety bounds check
    if(img == null || w + srcX > img.getWidth() || h + srcY > img.getHeight() || srcX > img.getWidth() || srcY > img.getHeight() || srcX < 0 ||srcY < 0)
          return;

    // Check device list for known bad implementations
    boolean useDirect = true;
    // A source rectangle outside the image has already returned without drawing. These two models
    // always take the DirectGraphics path below, and every other device uses Graphics.drawRegion.
    if(DeviceInfo.isModel("N7610") || DeviceInfo.isModel("X800"))
        useDirect = false;

    if(useDirect){


        // Any exception from drawRegion is printed and swallowed, so a failed draw leaves the area
        // unchanged.
        try
        {
            g.drawRegion(img, srcX, srcY, w, h, flipMode, dstX, dstY, 0);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }

        return;
    }
     DirectGraphics dg = DirectUtils.getDirectGraphics(g);

      // DirectGraphics rotations run counterclockwise, so MIDP transform 5 (clockwise 90) maps to
      // 270 and transform 6 maps to 90. The whole image is drawn, shifted so the source region
      // lands on (dstX, dstY), and only the caller's clip hides the rest.
      switch(flipMode)
        {
        default:
            dg.drawImage(img, dstX - srcX, dstY - srcY, 0, 0);
            break;

        case 2: // '\002'
            // After a horizontal flip the region starts at width - w - srcX. For a 100-px image
            // with srcX 20 and w 30 that is 50, so the image is drawn at dstX - 50.
            dg.drawImage(img, dstX - (img.getWidth() - w - srcX), dstY - srcY, 0, 8192);
            break;

        case 1: // '\001'
            dg.drawImage(img, dstX - srcX, dstY - (img.getHeight() - h - srcY), 0, 16384);
            break;

        case 3: // '\003'
            dg.drawImage(img, dstX - (img.getWidth() - w - srcX), dstY - (img.getHeight() - h - srcY), 0, 180);
            break;

        // Transforms 4 to 7 are the quarter-turn ones, so the source offsets swap axes here. 8462
        // is FLIP_HORIZONTAL (8192) plus a 270 rotation, and 8282 is 8192 plus 90.
        case 4: // '\004'
            dg.drawImage(img, dstX - srcY, dstY - srcX, 0, 8462);
            break;

        case 5: // '\005'
            dg.drawImage(img, dstX - (img.getHeight() - h - srcY), dstY - srcX, 0, 270);
            break;

        case 6: // '\006'
            dg.drawImage(img, dstX - srcY, dstY - (img.getWidth() - w - srcX), 0, 90);
            break;

        case 7: // '\007'
            dg.drawImage(img, dstX - (img.getHeight() - h - srcY), dstY - (img.getWidth() - w - srcX), 0, 8282);
            break;
    }
}


// Draw a numeric string using a bitmap-font style sheet 数字图
private static  void drawNumberText(Graphics g, String text, int x, int y, int style){
            // Cell widths are 10 px for styles 0 and 1, 25 for style 2 and 5 for style 3. The y
            // value is passed as the spacing argument.
            switch(style){
              case 0:   // small font    小字体
             case 1:
               drawDigitString(g, digitImage, text, x, y, 10, 0);
                break;

           case 2://counterFont 数字 图
           drawDigitString(g, counterFont, text, x, y, 25, 0);
           break;

           case 3:
           drawDigitString(g, digitImage3, text, x, y, 5, 0);
          break;
       }
}


private static void drawDigitString(Graphics g, Image digits, String text, int startX, int spacing, int drawSpacing, int charCount)
{
    if(digits == null)
        return;

    int offset = 0;
    // A positive charCount shifts the whole string left by 5 px per character.
    if(charCount > 0)
        offset = text.length() * 5;
    int i1 = offset;
    int j1 = 0;

        for(int j2 = 0; j2 < text.length(); j2++)
        {
            char  digitChar = text.charAt(j2);
            i1 = j2 * drawSpacing + startX;
            j1 = spacing;
            // Cells 0 to 9 hold the digits, then '+', '-', '*', '/' and '.' in cells 10 to 14. Any
            // other character keeps its code minus 48 as a cell index.
            int digit = digitChar - 48;
            switch(digitChar)
            {
            default:
                break;

            case 45: // '-'
                digit = 11;
                break;

            case 42: // '*'
                digit = 12;
                break;

            case 43: // '+'
                digit = 10;
                break;

            case 47: // '/'
                digit = 13;
                break;

            case 46: // '.'
                digit = 14;
                break;
            }
            g.setClip(i1 - offset, j1, drawSpacing, digits.getHeight());
            // The sheet is drawn left by digit cells so only that glyph shows through the one-cell
            // clip: '2' at x 60 with 10-px cells draws the sheet at x 40.
            drawImageAt(g, digits, i1 - digit * drawSpacing - offset, j1);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
}
// Draw a framed rectangle (9-slice border sprite) 绘制边框
public static void drawPanelFrame(Graphics g,  int x, int y, int w, int h)
{
    // The frame sprite is loaded on first use and kept for later calls.
    if(gameMenuSprite == null)
        gameMenuSprite = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
    if(gameMenuSprite == null)
        return;
    // Frame 88 is the fill tile, 89 the top corner, 90 the top edge tile, 91 the side edge tile
    // and 92 the bottom corner. Transform 2 mirrors a piece for the right side.
    final Hitbox topLeft = gameMenuSprite.getFrameBounds(89);
    final  Hitbox topRight = gameMenuSprite.getFrameBounds(92);
    final Hitbox topEdge = gameMenuSprite.getFrameBounds(90);
   final Hitbox bottomFrameBorder = gameMenuSprite.getFrameBounds(91);
    final Hitbox centerTileBounds = gameMenuSprite.getFrameBounds(88);
    Hitbox clipBounds = null;
    // Top-left corner
    g.setClip(x, y, w, h < topLeft.height ? h - bottomFrameBorder.width : h);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    gameMenuSprite.drawFrame(g, x, y, 89, 0, clipBounds);
    // Top-right corner
    gameMenuSprite.drawFrame(g, (x + w) - topLeft.width, y, 89, 2, clipBounds);
    // Reset clip
    g.setClip(0, 0, screenWidth, screenHeight);
    // Bottom-left corner
    gameMenuSprite.drawFrame(g, x, (y + h) - topRight.height, 92, 0, clipBounds);
    // Bottom-right corner
    gameMenuSprite.drawFrame(g, (x + w) - topRight.width, (y + h) - topRight.height, 92, 2, clipBounds);
    // Inner fill region
    g.setClip(x + topLeft.width, y + topEdge.height, w - topLeft.width * 2, (h - topEdge.height) - bottomFrameBorder.width);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Fill with the center tile
    for(int j1 = 0; j1 < h / centerTileBounds.height + 1; j1++)
    {
        // Each tiling loop runs one extra step so a partial tile covers the remainder, and the
        // clip trims the overhang.
        for(int k1 = 0; k1 < w / centerTileBounds.width + 1; k1++)
            gameMenuSprite.drawFrame(g, x + k1 * centerTileBounds.width, y + j1 * centerTileBounds.height, 88, 0, clipBounds);

    }
    // Top edge
    g.setClip(x + topLeft.width, y, w - topLeft.width * 2, h < topEdge.height ? h - bottomFrameBorder.width : h);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Top edge tiles (9-slice border)
    for(int l1 = 0; l1 < w / topEdge.width + 1; l1++)
        gameMenuSprite.drawFrame(g, x + l1 * topEdge.width + topLeft.width, y, 90, 0, clipBounds);

    // Left edge
    g.setClip(x, y + topLeft.height, bottomFrameBorder.width, h - topLeft.height - topRight.height);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Left edge tiles (9-slice border)
    for(int i2 = 0; i2 < h / bottomFrameBorder.height + 1; i2++)
        gameMenuSprite.drawFrame(g, x, y + i2 * bottomFrameBorder.height + topLeft.height, 91, 0, clipBounds);

    // Right edge
    g.setClip((x + w) - bottomFrameBorder.width, y + topLeft.height, bottomFrameBorder.width, h - topLeft.height - topRight.height);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Right edge tiles (9-slice border)
    for(int j2 = 0; j2 < h / bottomFrameBorder.height + 1; j2++)
        gameMenuSprite.drawFrame(g, (x + w) - bottomFrameBorder.width, y + j2 * bottomFrameBorder.height + topLeft.height, 91, 2, clipBounds);

    // Bottom edge
    g.setClip(x + topRight.width, (y + h) - bottomFrameBorder.width, w - topRight.width * 2, bottomFrameBorder.width);
    // The bottom edge reuses frame 91 with transform 6, so its height steps the tiles along x and
    // its width is the strip's thickness.
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Bottom edge tiles (9-slice border)
    for(int k2 = 0; k2 < w / bottomFrameBorder.height + 1; k2++)
        gameMenuSprite.drawFrame(g, x + topRight.width + k2 * bottomFrameBorder.height, (y + h) - bottomFrameBorder.width, 91, 6, clipBounds);

    // Corners are drawn again last so they sit on top of the fill and edges painted after the
    // first pass.
    g.setClip(x, y, w, h - topRight.height);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Top-left corner
   gameMenuSprite.drawFrame(g, x, y, 89, 0, clipBounds);
    // Top-right corner
    gameMenuSprite.drawFrame(g, (x + w) - topLeft.width, y, 89, 2, clipBounds);
    g.setClip(x, y, w, h);
    clipBounds = new Hitbox(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // Bottom-left corner
    gameMenuSprite.drawFrame(g, x, (y + h) - topRight.height, 92, 0, clipBounds);
    // Bottom-right corner
    gameMenuSprite.drawFrame(g, (x + w) - topRight.width, (y + h) - topRight.height, 92, 2, clipBounds);
    g.setClip(0, 0, screenWidth, screenHeight);
}


public static  void drawPanel(Graphics g, int x, int y, int w, int h){
       drawPanelFrame(g, x, y, w, h);
}



// ====================================================================
// Event handling 事件
// --------------------------------------------------------------------

// Stop type-10 fighters for the current map's unfinished events
private void disableActorsOnEvent(String condition){
 // This runs only for the exact string "true". choiceTexts is indexed in step with cache, and each
 // matching entry whose choice text is not "1" disables every type-10 fighter.
 if(condition.equals("true")){
              
         for(int i = 0; i < cache.size(); i++){
                String aS[] = (String[])cache.elementAt(i);
                 if(aS != null){
                    int event = parseIntOrDefault(aS[1]);
                 if(currentEventId == event && !choiceTexts[i].equals("1")){
                     for(int j = 0; j < sprites.size(); j++){
                         Sprite ex;
                         // Only spriteType 0 entries are cast to Fighter; other sprites are
                         // skipped.
                         if((ex=(Sprite)sprites.elementAt(j)).spriteType != 0)
                         continue;
                          Fighter h;
                       if((h=(Fighter)ex).typeId ==10)
                            h. canAct = false;
                       }
           }
       }
     }
   }
}


// Initialize a new game
private void resetSession(int saveSlot){
 gold = 0;
 currentLevel = 0;
 enemyCount = 0;
 selectedSlot = -1;
 paused = false;
 gameOver = false;
 gameTimer = 0;
 versionMinor = 0;
 versionMajor = 0;
 pendingList.removeAllElements();
 for(int i = 0; i < equipSlots.length; i++)
  equipSlots[i] = null;
 DataUtil.entries.removeAllElements();
 // mpValues must already exist and atkValues must be at least as long. Each MP value comes from
 // column 3 of Rng.dataTable row j + 1.
 for(int j = 0; j < mpValues.length; j++){
  mpValues[j] = Rng.dataTable.getValue(j + 1, 3);
  atkValues[j] = 1;
 }
 hasSavedPos = false;
 actors[0] = new Fighter(0);
 actors[0].canAct = true;
 addToScene((Object)actors[0]);
 cursorActor = new Fighter(heroCount);
 if(paused)
  addToScene((Object)cursorActor);
 flagBits = new int[5];
 // Every flag word starts at Integer.MAX_VALUE, all 31 low bits set.
 for(int k = 0; k < flagBits.length; k++)
  flagBits[k] = 2147483647;
 for(int j1 = 0; j1 < effectSprites.size(); j1++){
  Point point;
  (point =(Point)effectSprites.elementAt(j1)).progress = 0;
  point.stage = 0;
 }
 // Any non-negative slot tries loadGame. A failed load falls back to the new-game script "/b.ms",
 // the same as a negative slot.
 if(saveSlot >= 0){
   hasSavedPos = loadGame();
   if(hasSavedPos){
    if(mainMenuSprite != null)
      mainMenuSprite = null;
    mainMenu = null;
    backgroundImage = null;
    loadScript(defaultMusicPath);
 }
   else{
     loadScript("/b.ms");
     }
 } 
else{
   if(mainMenuSprite != null)
   mainMenuSprite = null;
   mainMenu = null;
     loadScript("/b.ms");
     }
      // The item panel defaults to open only on screens at least 240 px wide.
      if(screenWidth < 240)
         itemOpen = false;
     else
    itemOpen = true;
   // The first map is loaded on every path after the script, including after a successful load.
   loadMap("/word1.map","/lit.png");
    }
}
