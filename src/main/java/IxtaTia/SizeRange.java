package IxtaTia;

/**
 * The sizes from min to max, step apart.
 */
public class SizeRange {
	private final int min;
	private final int max;
	private final int step;

	/**
	 * Values are stored as given; min, max and step are not checked.
	 */
	public SizeRange(int min, int max, int step) {
		this.min = min;
		this.max = max;
		this.step = step;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public int getStep() {
		return step;
	}
}
