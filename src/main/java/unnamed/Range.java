/*
 * Holds integer bounds and a current value, which starts at min.
 */
package unnamed;

public final class Range {
	public int min;
	public int max;
	public int current;

	public Range() {
	}

	public Range(int min, int max) {
		this.min = min;
		this.max = max;
		current = min;
	}
}
