/**
 * A rectangle: a box of a sprite frame, a layout rect or a clip.
 */
public final class Hitbox {

	int x;
	int y;
	short width;
	short height;

	public Hitbox(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		// Width and height are narrowed to short, so only values up to 32767 keep their size.
		this.width = (short) width;
		this.height = (short) height;
	}
}
