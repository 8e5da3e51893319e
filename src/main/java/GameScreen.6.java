import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One section of the GameScreen class. It covers fighter AI and movement,
// input handling, scroll and region checks, and rich-text, colour-run and
// progress-bar drawing.
public final class GameScreen extends BaseCanvas implements Runnable {
	static int initialOffset = -10;
	static int bossState;
	static int bossLevel;
	static int tileWidth;
	static int tileHeight;
	static int scrollX;
	static int scrollY;
	static int columnX;
	static final String[] tabNames = { "\u72B6\u6001", "\u7269\u54C1", "\u6280\u80FD",
			"\u4EFB\u52A1", "\u7CFB\u7EDF" };
	static final String[] menuLabels = { "\u8FD4\u56DE\u6E38\u620F", "\u8FD4\u56DE\u57CE\u9547",
			"\u4FDD\u5B58\u6E38\u620F", "\u6E38\u620F\u8BBE\u7F6E", "\u6E38\u620F\u5E2E\u52A9",
			"\u56DE\u4E3B\u83DC\u5355" };
	static Menu statusMenu;
	static Menu itemMenu2;
	static Menu listMenu;
	static Image[] cachedImages = new Image[imageCacheSize];
	static Fighter[] actors = new Fighter[3];
	static String cachedText = "";
	static char[] cachedChars = "\u0030".toCharArray();
	static int[] charCodes;
	static char[] braceChars = { 123, 125, 35 };
	static int[] colorPalette = { 16739328, 851712, 16773120, 16773120,
			16711680, 15395559, 9551817, 9469116, 16646383, 16691200, 7863838,
			11693054, 6804973, 11439787, 13875617, 6672368, 16247808, 9803157 };
	String[] loadingLines;
	boolean running = true;
	Scroller scroller;
	Vector dialogLines2 = new Vector();

	private void chaseTarget(Fighter f) {
		f.state = 1;
		if (f.posX > this.actors[0].posX) {
			// Inside the attack band of 10 + halfWidth, control passes to updateAiState.
			if (f.posX <= this.actors[0].posX + (10 + f.halfWidth)) {
				updateAiState(f);
				return;
			}
			// While wanderFlag is set, the side direction chosen here is kept for 15 to 30 ticks.
			if (f.wanderFlag == 0) {
				f.faceTurn(3);
				f.sideDir = randomRange(0, 4);
				f.wanderFlag = 1;
				f.wanderTimer = randomRange(15, 30);
			}
		} else if (f.posX < this.actors[0].posX) {
			if (f.posX >= this.actors[0].posX - (10 + f.halfWidth)) {
				updateAiState(f);
				return;
			}
			if (f.wanderFlag == 0) {
				f.faceTurn(2);
				f.sideDir = randomRange(0, 4);
				f.wanderFlag = 1;
				f.wanderTimer = randomRange(15, 30);
			}

		}
		if (f.wanderFlag == 1) {
			f.wanderTimer--;
			if (f.wanderTimer <= 0)
				f.wanderFlag = 0;
		}
		f.moveDir = Fighter.opposite(f.facing);
		if (isSlideBlocked(f, f.moveDir))
			f.dodgeTo(f.moveDir);
		byte dir = Fighter.opposite(f.sideDir);
		if (isSlideBlocked(f, dir) && f.canMoveTo(dir, f.speed))
			f.shiftPosition(f.sideDir, f.speed);
		// If nothing moved since prevX/prevY, the fighter drops back to state 0.
		if (f.prevX == f.posX && f.prevY == f.posY)
			f.state = 0;
	}

	private void updateAiState(Fighter f) {
		faceDirection(f, this.actors[0].posX);
		switch (f.aiPhase) {
		case 0:
			// Picks a slot 10 + halfWidth to one side of actors[0]. When actors[0].state >= 7,
			// faceSide 0 forces the left slot; otherwise it is a coin flip.
			f.targetX = this.actors[0].posX + (10 + f.halfWidth);
			if (this.actors[0].state >= 7) {
				if (this.actors[0].faceSide == 0)
					f.targetX = this.actors[0].posX - (10 + f.halfWidth);
			} else if (randomRange(0, 100) > 50) {
				f.targetX = this.actors[0].posX - (10 + f.halfWidth);
			}
			if (f.posX > f.targetX)
				f.moveDir = 2;
			else
				f.moveDir = 3;
			f.distX = Math.abs(f.posX - f.targetX);
			if (Math.abs(f.posY - this.actors[0].posY) > 2) {
				f.targetY = this.actors[0].posY;
				if (f.posY > f.targetY)
					f.sideDir = 0;
				else
					f.sideDir = 1;
				f.distY = Math.abs(f.posY - f.targetY);
			} else {
				// -1 marks the fighter as already within 2 of actors[0]'s row.
				f.sideDir = -1;
			}
			f.aiPhase = 1;
			f.phaseTimer = randomRange(30, 38);
			f.idleLimit = randomRange(5, 25);
			break;
		case 1:
			f.phaseTimer--;
			// Being too close horizontally or off-row by more than 5 burns the timer 7 per tick.
			// Re-planning happens only once the timer runs out while that is still true.
			if (Math.abs(f.posX - this.actors[0].posX) < 8
					|| Math.abs(f.posY - this.actors[0].posY) > 5) {
				f.phaseTimer -= 6;
				f.idleTicks = 0;
			}
			if (f.phaseTimer <= 0
					&& (Math.abs(f.posX - this.actors[0].posX) < 8 || Math
							.abs(f.posY - this.actors[0].posY) > 5)) {
				f.aiPhase = 0;
			}
			if (Math.abs(f.posX - f.targetX) > 5) {
				// Speed is cut to the remaining distance so the step does not overshoot, then
				// restored from baseSpeed.
				if (f.distX < f.speed)
					f.speed = (byte) f.distX;
				f.dodgeTo(f.moveDir);
				f.speed = f.baseSpeed;
			}
			if (Math.abs(f.posY - f.targetY) > 5) {
				int step = f.speed;
				if (f.distY < f.speed)
					step = f.distY;
				if (isSlideBlocked(f, Fighter.opposite(f.sideDir)))
					f.shiftPosition(f.sideDir, step);
			}
			break;
		case 2:
			f.phaseTimer--;
			// While sidestepping, the fighter reverses when the way is not clear.
			if (isSlideBlocked(f, Fighter.opposite(f.sideDir)))
				f.shiftPosition(f.sideDir, f.speed);
			else
				f.sideDir = Fighter.opposite(f.sideDir);
			if (f.phaseTimer <= 0)
				f.aiPhase = 0;
			break;
		default:

		}
		if (f.prevX == f.posX && f.prevY == f.posY) {
			f.state = 0;
			if (this.actors[0].state >= 7)
				return;
			// A fighter stuck for idleLimit ticks (5 to 25) while approaching switches to a
			// sidestep lasting 10 to 25 ticks. No idle count is kept while actors[0].state >= 7.
			if (f.aiPhase == 1) {
				f.idleTicks++;
				if (f.idleTicks >= f.idleLimit) {
					f.idleTicks = 0;
					f.aiPhase = 2;
					f.phaseTimer = randomRange(10, 25);
					f.sideDir = randomRange(0, 4);
				}
			}
		}
	}

	private static void faceDirection(Fighter f, int targetX) {
		// Kind 0 fighters never turn. Equal x leaves facing unchanged.
		if (f.kind == 0)
			return;
		int px = f.posX;
		int x = targetX;
		if (px > x)
			f.faceTurn(3);
		if (px < x)
			f.faceTurn(2);
	}

	private void panMap(int dx, int dy) {
		this.scrollX += dx;
		this.scrollY += dy;
		// Keeps the actor's screen position in step with the map scroll.
		this.actors[0].screenX += dx;
		((Player) this.actors[0]).screenOffsetY += dy;
	}

	private static void clearInputFlags() {
		// keyFire is cleared here but is not checked by hasInput.
		BaseCanvas.keyFire = false;
		BaseCanvas.keyLeft = false;
		BaseCanvas.keyRight = false;
		BaseCanvas.keyDown = false;
		BaseCanvas.keyUp = false;
	}

	static boolean hasInput() {
		if ((BaseCanvas.keyUp) || (BaseCanvas.keyDown) || (BaseCanvas.keyLeft)
				|| (BaseCanvas.keyRight))
			return true;
		return false;
	}

	private void handleInput(Fighter f) {
		if (f.state == 0 || f.state == 1 || f.state == 7 || f.state == 8 || f.state == 16) {
			if (BaseCanvas.keyLeft)
				f.faceTurn(3);
			if (BaseCanvas.keyRight)
				f.faceTurn(2);
		}
		// Movement is only allowed in states 0, 1, 9, 10 and 11. In states 9 and 10, holding left
		// or right suppresses all movement.
		if (f.state >= 2 && f.state != 11 && f.state != 9 && f.state != 10)
			return;
		if (f.state != 9 && f.state != 10 || !BaseCanvas.keyLeft && !BaseCanvas.keyRight) {
			if (BaseCanvas.keyUp) {
				f.faceTurn(1);
				moveActor(f, f.facing, true);
			}
			if (BaseCanvas.keyDown) {
				f.faceTurn(0);
				moveActor(f, f.facing, true);
			}
			if (BaseCanvas.keyLeft) {
				f.faceTurn(3);
				moveActor(f, f.facing, true);
			}
			if (BaseCanvas.keyRight) {
				f.faceTurn(2);
				moveActor(f, f.facing, true);
			}
			// Keys are applied in the order up, down, left, right, so facing ends on the last one
			// held. The sideways probe then uses that final facing.
			if (BaseCanvas.keyUp || BaseCanvas.keyDown || BaseCanvas.keyLeft || BaseCanvas.keyRight) {
				int dir = findPathDirection(f);
				if (dir != -1)
					moveActor(f, dir, true);
			}
		}
	}

	// When blocked, picks a sideways direction that slides the fighter around the obstacle.
	private static int findPathDirection(Fighter f) {
		int result = -1;
		// When the facing direction passes isSlideBlocked, moveActor has already taken the direct
		// step, so no sideways step is offered.
		if (isSlideBlocked(f, f.facing))
			return -1;
		int tx = f.posX / tileWidth;
		int ty = f.posY / tileHeight;
		// Tile coordinates are clamped to bossLevel columns and bossState rows so lookups at the
		// far edge stay on the map.
		if (tx >= bossLevel)
			tx = bossLevel - 1;
		if (ty >= bossState)
			ty = bossState - 1;
		boolean a = false;
		boolean b = false;
		switch (f.turnDir()) {
		case 0:
			if (getSceneTile(tx + 1, ty - 1, 0) > 0
					&& getSceneTile(tx + 1, ty, 0) > 0) {
				a = true;
				result = 2;
			}
			if (getSceneTile(tx - 1, ty - 1, 0) > 0
					&& getSceneTile(tx - 1, ty, 0) > 0) {
				b = true;
				result = 3;
			}
			// If both sides are open, the fighter's position inside its tile picks a side. With
			// tileWidth 16 and posX % 16 = 7, result is 2.
			if (a && b) {
				int xOffset;
				if ((xOffset = f.posX % tileWidth) < tileWidth / 2)
					result = 2;
				else
					result = 3;
			}
			break;
		case 1:
			if (getSceneTile(tx + 1, ty + 1, 0) > 0
					&& getSceneTile(tx + 1, ty, 0) > 0) {
				a = true;
				result = 2;
			}
			if (getSceneTile(tx - 1, ty + 1, 0) > 0
					&& getSceneTile(tx - 1, ty, 0) > 0) {
				b = true;
				result = 3;
			}
			if (a && b) {
				int xOffset;
				if ((xOffset = f.posX % tileWidth) < tileWidth / 2)
					result = 2;
				else
					result = 3;
			}
			break;
		case 2:
			if (getSceneTile(tx - 1, ty + 1, 0) > 0
					&& getSceneTile(tx, ty + 1, 0) > 0) {
				a = true;
				result = 0;
			}
			if (getSceneTile(tx - 1, ty - 1, 0) > 0
					&& getSceneTile(tx, ty - 1, 0) > 0) {
				b = true;
				result = 1;
			}
			if (a && b) {
				int yOffset;
				if ((yOffset = f.posY % tileHeight) <= tileHeight / 2)
					result = 1;
				else
					result = 0;
			}
			break;
		case 3:
			if (getSceneTile(tx + 1, ty + 1, 0) > 0
					&& getSceneTile(tx, ty + 1, 0) > 0) {
				a = true;
				result = 0;
			}
			if (getSceneTile(tx + 1, ty - 1, 0) > 0
					&& getSceneTile(tx, ty - 1, 0) > 0) {
				b = true;
				result = 1;
			}
			if (a && b) {
				int yOffset;
				if ((yOffset = f.posY % tileHeight) <= tileHeight / 2)
					result = 1;
				else
					result = 0;
			}
			break;
		}
		return result;
	}

	private boolean isInRegion(Fighter f, int region) {
		int a = 3;
		if (this.running)
			a = 2;
		// With screenWidth 176, running gives b = 88 and the right zone starts past x = 88.
		// Otherwise b = 58 and it starts past x = 118.
		int b = BaseCanvas.screenWidth / a;
		switch (region) {
		case 0:
			if (f.screenY > (BaseCanvas.screenHeight / 3) * 2)
				return true;
			return false;
		case 1:
			if (f.screenY < BaseCanvas.screenHeight / 2)
				return true;
			return false;
		case 2:
			if (f.screenX > BaseCanvas.screenWidth - b)
				return true;
			return false;
		case 3:
			if (f.screenX < b)
				return true;
			return false;
		default:
			break;
		}
		return false;
	}

	public final void moveActor(Fighter actor, int dir,
			boolean checkTerrain) {
		if (!actor.canStrike())
			return;
		if (checkTerrain && !isSlideBlocked(actor, dir))
			return;
		// The map scrolls only while it still has room in that direction and the actor is inside
		// that direction's edge zone. Otherwise the actor moves on screen.
		if (isBeyondEdge(dir, actor.getDamage()))
			if (isInRegion(actor, dir))
				stepActor(actor, dir);
			else
				actor.clampMove(dir);
		else
			actor.clampMove(dir);
	}

	// Moves the actor and scrolls the map the opposite way so the view follows it.
	private void stepActor(Fighter actor, int dir) {
		int d = dir;
		int step = actor.getDamage();
		switch (d) {
		case 0:
			this.scrollY -= step;
			actor.posY += step;
			if (this.scroller != null) {
				this.scroller.panTo(0, step);
				return;
			}
			break;
		case 1:
			this.scrollY += step;
			actor.posY -= step;
			if (this.scroller != null)
				this.scroller.panTo(0, -step);
			break;
		case 2:
			this.scrollX -= step;
			actor.posX += step;
			if (this.scroller != null) {
				this.scroller.panTo(step, 0);
				return;
			}
			break;
		case 3:
			this.scrollX += step;
			actor.posX -= step;
			if (this.scroller != null) {
				this.scroller.panTo(-step, 0);
				return;
			}
			break;
		default:
			break;
		}
	}

	private static boolean isBeyondEdge(int dir, int margin) {
		switch (dir) {
		case 0:
			if (scrollY > BaseCanvas.screenHeight - bossState * tileHeight + margin)
				return true;
			return false;
		case 1:
			if (scrollY + margin <= 0)
				return true;
			return false;
		case 2:
			if (scrollX > BaseCanvas.screenWidth - bossLevel * tileWidth + margin)
				return true;
			return false;
		case 3:
			if (scrollX + margin <= 0)
				return true;
			return false;
		}
		// Unknown directions count as scrollable.
		return true;
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int outlineColor, int fillColor) {
		if (text == null)
			return;
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.setColor(fillColor);
		// The outline copies use anchor 0 and the fill uses 20 (TOP|LEFT). MIDP treats 0 as
		// TOP|LEFT, so all five copies line up.
		g.drawString(text, x, y, 20);
	}

	private void updateEvents(int frame) {
		DialogLine line;
		// dialogLines2 must not be empty. The removed line still gets its tick this frame.
		// Emptying the queue resets columnX and runs pending scripts.
		if ((line = (DialogLine) this.dialogLines2.elementAt(0)).isFinished()) {
			this.dialogLines2.removeElementAt(0);
			if (this.dialogLines2.size() <= 0) {
				columnX = 0;
				runPendingScripts();
			}
		}
		line.tick();
	}

	public static String replaceCharWith(String src, char target,
			String replacement) {
		// Example: replacing '{' with "" in "a{b}" gives "ab}". An empty source gives "".
		Vector parts = new Vector();
		int start = 0;
		int last = 0;
		for (int i = 0; i < src.length(); i++)
			if (src.charAt(i) == target) {
				String seg = src.substring(start, i);
				parts.addElement(seg + replacement);
				last = start = i + 1;
			}
		parts.addElement(src.substring(last, src.length()));
		String out = new String();
		for (int i = 0; i < parts.size(); i++)
			out = out + (String) parts.elementAt(i);
		parts.removeAllElements();
		return out;
	}

	// Draws text with {n...} colour markup, wrapping at maxW; returns the last line index.
	private static int drawRichText(Graphics g, String text, int ox, int oy,
			int maxW) {
		if (maxW <= 0)
			maxW = 176 - BaseCanvas.margin * 2;
		Vector v = new Vector();
		if (text == null)
			return 0;
		// The parsed characters and colours are cached until a different string arrives. charCodes
		// stays sized to the marked-up text, which is never shorter than the stripped text.
		if (!cachedText.equals(text)) {
			cachedText = text;
			cachedChars = text.toCharArray();
			charCodes = new int[cachedChars.length];
			for (int i = 0; i < charCodes.length; i++)
				charCodes[i] = -1;
			for (int i = 0; i < cachedChars.length; i++) {
				if ((cachedChars[i] == braceChars[0])
						|| (cachedChars[i] == braceChars[1])) {
					int color = -1;
					if (cachedChars[i] == braceChars[0]) {
						int index;
						if (((index = cachedChars[i + 1] - '0') >= 0)
								&& (index <= 9)) {
							color = index;
							// The digit is overwritten with '#' so the brace-removal pass deletes
							// it too. Any literal '#' in the text is also removed.
							cachedChars[i + 1] = braceChars[2];
						}
					}
					v.addElement(new int[] { i, color });
				}
			}
			int hashCount = 0;
			// Markers are read as open/close pairs, so every '{' needs a matching '}', and a '{'
			// is never the last character.
			for (int i = 0; i < v.size(); i += 2) {
				int[] first = (int[]) (int[]) v.elementAt(i);
				int[] second = (int[]) (int[]) v.elementAt(i + 1);
				int off = 0;
				if ((first[1] >= 0) && (first[1] <= 9)) {
					off = 1;
					hashCount++;
				}
				// Worked example: in "a{1bc}d" the '{' is at 1, its digit at 2 and '}' at 5, so
				// start = 1 - 0 - 1 + 1 = 1 and end = 1 + 5 - 1 - 1 - 1 = 3. That colours 'b' and
				// 'c' at indexes 1 and 2 of the stripped text "abcd". Subtracting i drops the
				// braces of earlier pairs, and hashCount drops their digits.
				int startIndex = first[0] - i - hashCount + off;
				int endIndex = startIndex + second[0] - first[0] - 1 - off;
				for (int k = startIndex; k < endIndex; k++) {
					if (first[1] >= 0)
						charCodes[k] = colorPalette[first[1]];
					else {
						charCodes[k] = colorPalette[0];
					}
				}
			}
			String dup = new String(cachedChars);
			for (int i = 0; i < braceChars.length; i++)
				dup = replaceCharWith(dup, braceChars[i], "");
			cachedChars = dup.toCharArray();
		}
		int x = 0;
		int y = 0;
		for (int i = 0; i < cachedChars.length; i++) {
			// Wrapping is checked before drawing, so a character can start just past maxW. '\n',
			// '\t' and '\\' each start a new line.
			if ((x > maxW) || (cachedChars[i] == '\n')
					|| (cachedChars[i] == '\t') || (cachedChars[i] == '\\')) {
				x = 0;
				y++;
			}
			// -1 means no markup covered this character, so the default colour is used.
			if (charCodes[i] != -1) {
				g.setColor(charCodes[i]);
				g.drawChar(cachedChars[i], ox + x, oy + y * BaseCanvas.lineHeight, 0);
			} else {
				g.setColor(4388624);
				g.drawChar(cachedChars[i], ox + x, oy + y * BaseCanvas.lineHeight, 0);
			}
			x += BaseCanvas.font.charWidth(cachedChars[i]);
		}
		return y;
	}

	private static String stripColorCodes(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == braceChars[0] || chars[i] == braceChars[1]) {
				if (chars[i] == braceChars[0]) {
					int index;
					if (((index = chars[i + 1] - '0') >= 0)
							&& (index < colorPalette.length)) {
						chars[i + 1] = braceChars[2];
					}
				}
			}
		}
		String result;
		return result = new String(chars);
	}

	public static String[] splitRichLines(String text, int maxWidth) {
		// Markup is stripped first so line widths are measured without braces.
		return splitLines(stripMarkup(text), maxWidth);
	}

	/**
	 * Example: "a{1bc}d" becomes "abcd".
	 */
	public static String stripMarkup(String text) {
		String result = stripColorCodes(text);
		for (int i = 0; i < braceChars.length; i++)
			result = replaceCharWith(result, braceChars[i], "");
		return result;
	}

	public static int[] parseColorRuns(String text) {
		Vector v = new Vector();
		char[] chars;
		int[] colors = new int[(chars = text.toCharArray()).length];
		for (int i = 0; i < colors.length; i++)
			colors[i] = -1;
		int hashCount = 0;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '|')
				hashCount++;
			if (chars[i] == braceChars[0] || chars[i] == braceChars[1]) {
				int color = -1;
				if (chars[i] == braceChars[0]) {
					int index;
					if (((index = chars[i + 1] - '0') >= 0)
							&& (index < colorPalette.length)) {
						color = index;
						chars[i + 1] = braceChars[2];
					}
				}
				v.addElement(new int[] { i - hashCount, color });
			}
		}
		// An odd marker count applies no runs, and every entry stays -1.
		if (v.size() % 2 == 0) {
			int hashCountOne = 0;
			for (int i = 0; i < v.size(); i += 2) {
				int[] first = (int[]) (int[]) v.elementAt(i);
				int[] second = (int[]) (int[]) v.elementAt(i + 1);
				int off = 0;
				if ((first[1] >= 0) && (first[1] < colorPalette.length)) {
					off = 1;
					hashCountOne++;
				}
				// Same index mapping as drawRichText. The indexes here have already had each '|'
				// subtracted, so colours line up with the text after '|' is removed.
				int startIndex = first[0] - i - hashCountOne + off;
				int endIndex = startIndex + second[0] - first[0] - 1 - off;
				for (int k = startIndex; k < endIndex; k++) {
					if (first[1] >= 0) {
						if (first[1] >= colorPalette.length)
							first[1] = 0;
						colors[k] = colorPalette[first[1]];
					} else {
						colors[k] = colorPalette[0];
					}
				}
			}
		}
		return colors;
	}

	private void drawProgressBar(Graphics g, int current, int total,
			String label) {
		// Guards the division below. The clamp keeps the percentage at most 100.
		if (total <= 0)
			return;
		int L = BaseCanvas.screenWidth - 20;
		int L2;
		if ((L2 = current * L / total) > L)
			L2 = L;
		if (this.loadingLines != null) {
			g.setColor(16777215);
			for (int i = 0; i < this.loadingLines.length; i++)
				g.drawString(this.loadingLines[i],
						(BaseCanvas.screenWidth - measureText(this.loadingLines[i])) / 2,
						BaseCanvas.screenHeight / 2 + BaseCanvas.rowHeight * i, 0);
		}
		if (label != null) {
			// With screenWidth 176, L = 156. current 30 of total 60 gives L2 = 78 and pc = 50. No
			// digit follows '{', so the text uses colorPalette[0].
			int pc = L2 * 100 / L;
			String s = label + "{ " + pc + "%}";
			drawRichText(g, s, BaseCanvas.screenWidth - measureText(s),
					BaseCanvas.screenHeight - BaseCanvas.lineHeight, BaseCanvas.screenWidth);
		}
	}
}
