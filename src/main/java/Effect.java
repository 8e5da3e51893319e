/**
 * A resource the effect cache keeps (GameScreen.loadEffect): the bytes as they were read.
 */
public final class Effect {

	byte[] data;

	public Effect(byte[] data) {
		// The array is kept as passed, without a copy.
		this.data = data;
	}
}
