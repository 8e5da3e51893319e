/*
 * Paints the visible part of a tile map. setMap supplies the tileset and layers, and shift and
 * reset move the offset. draw uses that offset to work out which tiles cover the screen. cameraX
 * and cameraY start from GameScreen's scroll, so both agree from the first frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the scene's tile layers and keeps their scroll offset. Layer 0 holds tile numbers (|n|-1 is
 * the tile in the tileset, row by row; 0 is empty), layer 1 the transform each tile is drawn with.
 * Both are [row][column]. shift() takes the negated scroll step, so cameraX/cameraY follow
 * GameScreen.mapScrollX/mapScrollY.
 */
public final class Camera {

	int screenWidth;
	int screenHeight;
	int tileWidth;
	Image tiles;
	byte[][] layer0;
	byte[][] layer1;
	int viewX;
	int viewY;
	int cameraX;
	int cameraY;

	public Camera(int screenWidth, int screenHeight, int tileWidth) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.tileWidth = tileWidth;
		cameraX = GameScreen.mapScrollX;
		cameraY = GameScreen.mapScrollY;
	}

	public void setMap(Image tiles, byte[][] layer0, byte[][] layer1) {
		this.tiles = tiles;
		this.layer0 = layer0;
		this.layer1 = layer1;
	}

	public void shift(int dx, int dy) {
		cameraX -= dx;
		cameraY -= dy;
	}

	public void reset() {
		cameraX = 0;
		cameraY = 0;
	}

	public void draw(Graphics g, int x, int y) {
		if (tiles == null || layer0 == null || tileWidth <= 0) {
			return;
		}
		// cameraX is the negated world offset. With tileWidth 16 and cameraX -40, drawing starts
		// at column 2.
		viewX = -cameraX / tileWidth;
		viewY = -cameraY / tileWidth;
		// Two extra tiles cover the partly shown tiles at both edges when the offset is not a
		// whole number of tiles.
		int cols = screenWidth / tileWidth + 2;
		int rows = screenHeight / tileWidth + 2;
		int perRow = tiles.getWidth() / tileWidth;
		for (int row = viewY; row < viewY + rows; row++) {
			if (row < 0 || row >= layer0.length) {
				continue;
			}
			for (int col = viewX; col < viewX + cols; col++) {
				if (col < 0 || col >= layer0[row].length) {
					continue;
				}
				// The sign of the stored byte is ignored here; only its magnitude picks the tile.
				int tile = Math.abs(layer0[row][col]) - 1;
				if (tile < 0 || perRow <= 0) {
					continue;
				}
				// With 8 tiles per tileset row, tile 10 is read from column 2, row 1 of the
				// tileset.
				int srcX = tile % perRow * tileWidth;
				int srcY = tile / perRow * tileWidth;
				if (srcY + tileWidth > tiles.getHeight()) {
					continue;
				}
				int trans = layer1 == null ? 0 : layer1[row][col];
				// Transform values outside 0 to 7 fall back to no transform.
				if (trans < 0 || trans > 7) {
					trans = 0;
				}
				g.drawRegion(tiles, srcX, srcY, tileWidth, tileWidth, trans, col * tileWidth + cameraX + x,
						row * tileWidth + cameraY + y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
