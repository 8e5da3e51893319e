/**
 * A point: the centre of an overlap.
 */
public final class HitResult {

	int x;
	int y;

	public HitResult(int x, int y) {
		// Stored exactly as given, in whatever coordinates the caller used.
		this.x = x;
		this.y = y;
	}
}
