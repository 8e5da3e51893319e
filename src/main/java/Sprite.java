/*
 * Loads an image and a line-based text animation description, then parses it into frame and action
 * arrays. F lines define frames: an image region, a draw offset, a body box and an optional attack
 * box. A lines list the frame ids an action plays, and D sets the ticks per frame. After
 * loadSprite, setFrame picks an action and animate, called once per tick, steps through it,
 * jumping back to loopFrame at its end. Drawing and box queries map the action and frame index to
 * a frame id and then to a Frame, and draw nothing or return null when either lookup is out of
 * range.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image and its animation data (.act, text: see api/Sprite.txt). Frames are regions of the image with a
 * draw offset and boxes; actions are lists of frame ids.
 */
public class Sprite {

	static final class Action {
		/**
		 * Frame ids into hitParts, in play order.
		 */
		int[] parts;
	}

	static final class Frame {
		/**
		 * rect is the body box, all zero when the F line gave fewer than 10 numbers; attack is
		 * null when it gave fewer than 14.
		 */
		Hitbox rect;
		Hitbox attack;
		int srcX;
		int srcY;
		int width;
		int height;
		int dx;
		int dy;
	}

	Image image;
	/**
	 * Holds the actions, indexed by action number; hitParts holds the frames, indexed by frame id
	 * in F-line order from 0.
	 */
	Action[] hitboxes;
	Frame[] hitParts;
	/**
	 * -1 after loading, so the first setFrame(0) always counts as a change and resets the frame
	 * state.
	 */
	int actionIndex;
	int frame;
	int frameTotal;
	/**
	 * Frame index the action returns to after its last frame: 0 loops it all, the last index holds
	 * the final frame.
	 */
	int loopFrame;
	/**
	 * Ticks per frame, never below 1 because D lines with values of 0 or less are ignored;
	 * frameOffset divides by it.
	 */
	int frameDelay = 1;
	int frameTimer;
	/**
	 * When set to 1, animate doubles the ticks per frame.
	 */
	int slowedFlag;
	int transform;
	int spriteType;
	int posX;
	int posY;
	int screenX;
	int screenY;
	int fixedFlag;
	int lastWalkX;
	int lastWalkY;

	public Sprite() {
	}

	public Sprite(String png, String act, int mode) {
		loadSprite(png, act, mode);
	}

	/**
	 * Mode 0 goes through GameScreen's image and resource caches; any other mode loads directly.
	 */
	public void loadSprite(String png, String act, int mode) {
		byte[] data;
		// Mode 0 shares cached images and data; with no data there are no frames, so frameTotal is
		// 0 and nothing is drawn.
		if (mode == 0) {
			image = GameScreen.getCachedImage(png);
			Effect effect = GameScreen.loadEffect(act);
			data = effect == null ? null : effect.data;
		} else {
			image = GameScreen.loadImageFile(png);
			data = GameScreen.readResource(act);
		}
		if (data != null) {
			readAct(data);
		}
		actionIndex = -1;
		setFrame(0);
	}

	private void readAct(byte[] data) {
		Vector frames = new Vector();
		Vector actions = new Vector();
		int pos = 0;
		while (pos < data.length) {
			int end = pos;
			// Each line runs up to '\n' or the end of the data.
			while (end < data.length && data[end] != '\n') {
				end++;
			}
			int start = pos;
			// Skips leading spaces, tabs and '\r', so indented lines and CRLF files parse too;
			// lines left empty are ignored.
			while (start < end && (data[start] == ' ' || data[start] == '\t' || data[start] == '\r')) {
				start++;
			}
			if (start < end) {
				// All numbers after the command letter, whatever separates them.
				int[] v = readInts(data, start + 1, end);
				// Only D, F and A lines are used; lines starting with any other character are
				// skipped.
				switch (data[start]) {
				case 'D':
					if (v.length > 0 && v[0] > 0) {
						frameDelay = v[0];
					}
					break;
				// An F line needs at least six numbers. "F 0,0,16,16,-8,-16" is a 16×16 region at
				// the image origin, drawn 8 left of and 16 above the given point.
				case 'F':
					Frame f = new Frame();
					f.srcX = v[0];
					f.srcY = v[1];
					f.width = v[2];
					f.height = v[3];
					f.dx = v[4];
					f.dy = v[5];
					if (v.length >= 10) {
						f.rect = new Hitbox(v[6], v[7], v[8], v[9]);
					} else {
						f.rect = new Hitbox(0, 0, 0, 0);
					}
					if (v.length >= 14) {
						f.attack = new Hitbox(v[10], v[11], v[12], v[13]);
					}
					frames.addElement(f);
					break;
				case 'A':
					Action a = new Action();
					// Every number on an A line is a frame id, in play order.
					a.parts = v;
					actions.addElement(a);
					break;
				}
			}
			// Skips the '\n'; a final line without one ends the loop.
			pos = end + 1;
		}
		hitParts = new Frame[frames.size()];
		frames.copyInto(hitParts);
		hitboxes = new Action[actions.size()];
		actions.copyInto(hitboxes);
	}

	private static int[] readInts(byte[] data, int from, int to) {
		int count = 0;
		// The first pass only counts the numbers, and the second fills an array of exactly that
		// size.
		for (int pass = 0; pass < 2; pass++) {
			int[] values = pass == 0 ? null : new int[count];
			int n = 0;
			int i = from;
			while (i < to) {
				// Any byte other than a digit or '-' separates numbers: "12,-3 x" gives [12, -3].
				// A '-' with no digits after it gives 0.
				while (i < to && (data[i] < '0' || data[i] > '9') && data[i] != '-') {
					i++;
				}
				if (i >= to) {
					break;
				}
				boolean negative = data[i] == '-';
				if (negative) {
					i++;
				}
				int value = 0;
				while (i < to && data[i] >= '0' && data[i] <= '9') {
					value = value * 10 + (data[i] - '0');
					i++;
				}
				if (values != null) {
					values[n] = negative ? -value : value;
				}
				n++;
			}
			if (values != null) {
				return values;
			}
			count = n;
		}
		return null;
	}

	/**
	 * Selects an action. The frame restarts only when the action changes.
	 */
	public void setFrame(int action) {
		// Re-selecting the running action keeps its frame and timer, so calling this every tick
		// does not restart the animation.
		if (action != actionIndex) {
			actionIndex = action;
			frame = 0;
			frameTimer = 0;
			loopFrame = 0;
		}
		// frameTotal is recomputed on every call; an unknown action gives 0 frames.
		if (hitboxes == null || action < 0 || action >= hitboxes.length) {
			frameTotal = 0;
		} else {
			frameTotal = hitboxes[action].parts.length;
		}
	}

	public void setFrame(int action, int loop) {
		setFrame(action);
		// Set after setFrame(action), since a change of action resets loopFrame to 0.
		loopFrame = loop;
	}

	public void reset() {
		frame = 0;
		frameTimer = 0;
	}

	public void animate() {
		frameTimer++;
		// frameDelay 3 advances one frame every 3 ticks, or every 6 when slowedFlag is 1.
		if (frameTimer >= (slowedFlag == 1 ? frameDelay * 2 : frameDelay)) {
			frameTimer = 0;
			frame++;
		}
		if (frame >= frameTotal) {
			finishAction();
		}
	}

	public void finishAction() {
		// Clamps loopFrame into 0..frameTotal-1; with no frames it becomes -1 and then 0. The
		// frame timer is left as it is.
		if (loopFrame >= frameTotal) {
			loopFrame = frameTotal - 1;
		}
		if (loopFrame < 0) {
			loopFrame = 0;
		}
		frame = loopFrame;
	}

	private int frameIdOf(int action, int index) {
		if (hitboxes == null || action < 0 || action >= hitboxes.length || hitboxes[action].parts.length == 0) {
			return -1;
		}
		int[] parts = hitboxes[action].parts;
		// An index past the action's end gives its last frame id, so a held final frame keeps
		// drawing. An empty or unknown action gives -1, which frameAt turns into null.
		if (index >= parts.length) {
			index = parts.length - 1;
		}
		if (index < 0) {
			index = 0;
		}
		return parts[index];
	}

	private Frame frameAt(int id) {
		if (hitParts == null || id < 0 || id >= hitParts.length) {
			return null;
		}
		return hitParts[id];
	}

	private static void drawPart(Graphics g, Image img, Frame f, int x, int y, int trans) {
		// Frames whose region falls outside the image, or that are empty, are not drawn.
		if (img == null || f == null || f.width <= 0 || f.height <= 0 || f.srcX < 0 || f.srcY < 0
				|| f.srcX + f.width > img.getWidth() || f.srcY + f.height > img.getHeight()) {
			return;
		}
		// The region's top-left goes to the point plus the frame's offset; trans is a Sprite
		// transform constant.
		g.drawRegion(img, f.srcX, f.srcY, f.width, f.height, trans, x + f.dx, y + f.dy, Graphics.TOP | Graphics.LEFT);
	}

	public void drawAt(Graphics g, int x, int y) {
		// Current action and frame index, untransformed.
		drawPart(g, image, frameAt(frameIdOf(actionIndex, frame)), x, y, 0);
	}

	public void drawFrame(Graphics g, int x, int y, int frameId, int trans) {
		drawPart(g, image, frameAt(frameId), x, y, trans);
	}

	public void drawFrame(Graphics g, int x, int y, int frameId, int trans, Hitbox clip) {
		// Replaces the clip and does not restore the previous one.
		g.setClip(clip.x, clip.y, clip.width, clip.height);
		drawPart(g, image, frameAt(frameId), x, y, trans);
	}

	public void drawTrailSprite(Graphics g, int x, int y, int action, Image img) {
		// Draws this sprite's frame layout from another image, at the current frame index of the
		// given action.
		drawPart(g, img, frameAt(frameIdOf(action, frame)), x, y, 0);
	}

	public int frameLength(int action) {
		if (hitboxes == null || action < 0 || action >= hitboxes.length) {
			return 0;
		}
		// Length in ticks, ignoring slowedFlag: 4 frame ids at frameDelay 3 give 12.
		return hitboxes[action].parts.length * frameDelay;
	}

	public int frameOffset(int action, int tick) {
		// Tick 7 at frameDelay 3 is index 2; ticks past the end give the last frame id.
		return frameIdOf(action, tick / frameDelay);
	}

	public Hitbox getRect(int id) {
		Frame f = frameAt(id);
		return f == null ? null : f.rect;
	}

	public Hitbox getFrameBounds(int id) {
		Frame f = frameAt(id);
		// A new box of the frame's draw offset and size, in the same coordinates as the draw
		// point.
		return f == null ? null : new Hitbox(f.dx, f.dy, f.width, f.height);
	}

	public Hitbox getHitbox() {
		return getFrameHitbox(frameIdOf(actionIndex, frame));
	}

	public Hitbox getAttackHitbox() {
		Frame f = frameAt(frameIdOf(actionIndex, frame));
		return f == null ? null : f.attack;
	}

	public Hitbox getFrameHitbox(int id) {
		Hitbox r = getRect(id);
		// A box with zero width or height counts as none, so frames whose F line had no box have
		// no hitbox.
		return r == null || r.width == 0 || r.height == 0 ? null : r;
	}
}
