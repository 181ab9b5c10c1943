/*
 * Fixed numeric and string tables shared as static fields; nothing here computes. The four range
 * tables each hold six two-value rows, the same count as stepLevels. The remaining tables are
 * lists of three- or four-value entries, codes and model strings.
 */
package com.yy.bluetooth.le.wakeuplight.common;

public class LightConstants {

	/**
	 * Six entries, one per row of each range table below.
	 */
	public static final int[] stepLevels = new int[] { 25, 25, 25, 25, 25, 25 };

	/**
	 * In each range table, every row's second value equals the next row's first, so the rows join
	 * end to end without jumps. For example, red goes 0→100, holds at 100, then goes 100→123.
	 */
	public static final int[][] redRanges = new int[][] { new int[] { 0, 100 },
			new int[] { 100, 100 }, new int[] { 100, 123 },
			new int[] { 123, 123 }, new int[] { 123, 153 },
			new int[] { 153, 153 } };
	public static final int[][] greenRanges = new int[][] { new int[] { 0, 100 },
			new int[] { 100, 100 }, new int[] { 100, 50 },
			new int[] { 50, 50 }, new int[] { 50, 140 }, new int[] { 140, 140 } };
	public static final int[][] blueRanges = new int[][] { new int[] { 100, 100 },
			new int[] { 100, 100 }, new int[] { 100, 0 }, new int[] { 0, 0 },
			new int[] { 0, 0 }, new int[] { 0, 0 } };

	/**
	 * Unlike the colour tables, brightness starts with a hold row (5→5) and then alternates change
	 * and hold, ending 50→100.
	 */
	public static final int[][] brightRanges = new int[][] { new int[] { 5, 5 },
			new int[] { 5, 10 }, new int[] { 10, 10 }, new int[] { 10, 50 },
			new int[] { 50, 50 }, new int[] { 50, 100 } };

	/**
	 * Twenty-seven three-value entries. final fixes only the array reference, so any write into an
	 * element is seen by every reader.
	 */
	public static final int[][] colorTable = new int[][] { new int[] { 200, 0, 210 },
			new int[] { 200, 0, 163 }, new int[] { 200, 0, 133 },
			new int[] { 200, 0, 79 }, new int[] { 210, 25, 0 },
			new int[] { 210, 59, 0 }, new int[] { 210, 104, 0 },
			new int[] { 210, 133, 0 }, new int[] { 210, 153, 0 },
			new int[] { 210, 173, 0 }, new int[] { 210, 198, 0 },
			new int[] { 198, 210, 0 }, new int[] { 158, 210, 0 },
			new int[] { 114, 210, 0 }, new int[] { 49, 210, 0 },
			new int[] { 0, 210, 49 }, new int[] { 0, 210, 104 },
			new int[] { 0, 210, 143 }, new int[] { 0, 210, 168 },
			new int[] { 0, 208, 210 }, new int[] { 0, 183, 210 },
			new int[] { 0, 140, 210 }, new int[] { 0, 110, 210 },
			new int[] { 70, 0, 210 }, new int[] { 110, 0, 210 },
			new int[] { 140, 0, 210 }, new int[] { 170, 0, 210 } };

	/**
	 * Ten four-character strings, kept as strings so leading zeros such as in "0011" are
	 * preserved.
	 */
	public static final String[] musicCodes = new String[] { "0011", "9501", "9527", "1024", "0214", "0601",
			"1001", "0520", "1711", "1314" };

	public static final int[] defaultColor = new int[] { 238, 45, 0 };

	public static final int[][] presetColors = new int[][] { { 0, 0, 255 }, { 255, 255, 0 },
			{ 255, 0, 0 } };

	public static final int[] defaultBright = new int[] { 200, 190, 0 };

	public static final int[][] colorPresets = new int[][] { { 238, 45, 150 }, { 238, 45, 0 },
			{ 250, 0, 250 }, { 0, 250, 0 }, { 0, 250, 250 }, { 40, 200, 0 },
			{ 200, 190, 0 }, { 0, 0, 250 } };

	/**
	 * Four values, unlike the three-value colour entries above.
	 */
	public static final int[] defaultLight = new int[] { 255, 60, 0, 80 };

	public static final String[] deviceModels = new String[] { "EndeavorU", "HM 1SC" };
}
