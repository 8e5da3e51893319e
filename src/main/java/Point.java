/**
 * A script variable: its name, its value and its tag.
 */
public final class Point {

	/**
	 * Plain package-visible fields with no accessors; callers read and write them directly.
	 */
	String name;
	int value;
	int tag;
}
