/*
 * Checks MaskPenalty's four penalty scores and its mask test against matrices small enough to
 * count by hand, each written as one digit string per row.
 */
package com.google.b.i.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The penalty rules and mask conditions of {@link MaskPenalty} on small matrices.
 */
public class MaskPenaltyTest {

	/**
	 * Width is the first row's length and height is the row count. Each digit becomes the value at
	 * column x, row y, so every row must be as long as the first.
	 */
	private static ByteMatrix matrix(String... rows) {
		ByteMatrix m = new ByteMatrix(rows[0].length(), rows.length);
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length(); x++) {
				m.set(x, y, rows[y].charAt(x) - '0');
			}
		}
		return m;
	}

	@Test
	public void penaltyRules() {
		// Rule 1: a run of 5 costs 3, each further cell one more; rows and columns both count.
		assertEquals(5, MaskPenalty.runPenalty(matrix("1111111", "0101010")));
		// Each column is a run of 5, one dark and one light, so the cost is 3 + 3.
		assertEquals(6, MaskPenalty.runPenalty(matrix("10", "10", "10", "10", "10")));
		assertEquals(0, MaskPenalty.runPenalty(matrix("1010", "0101")));
		// Rule 2: overlapping 2x2 blocks each count, 3 points each.
		assertEquals(12, MaskPenalty.blockPenalty(matrix("111", "111", "111")));
		assertEquals(0, MaskPenalty.blockPenalty(matrix("10", "01")));
		// Rule 3: 1011101 with four light cells on one side, clamped at the edge.
		assertEquals(40, MaskPenalty.patternPenalty(matrix("00001011101")));
		assertEquals(40, MaskPenalty.patternPenalty(matrix("1011101")));
		// The pattern sits at columns 4 to 10, with only three light cells before it and two
		// after, so neither side qualifies.
		assertEquals(0, MaskPenalty.patternPenalty(matrix("10001011101001")));
		// Rule 4: distance from half dark in whole tenths, times 10.
		assertEquals(0, MaskPenalty.balancePenalty(matrix("10", "01")));
		// An even split costs nothing, and an all-dark matrix costs 100.
		assertEquals(100, MaskPenalty.balancePenalty(matrix("11", "11")));
	}

	@Test
	public void maskConditions() {
		// The arguments are the mask number, then two coordinates; each of masks 0 to 7 is checked
		// on one or both outcomes.
		assertTrue(MaskPenalty.isMasked(0, 1, 1));
		assertFalse(MaskPenalty.isMasked(0, 1, 0));
		assertTrue(MaskPenalty.isMasked(1, 5, 2));
		assertTrue(MaskPenalty.isMasked(2, 3, 7));
		assertFalse(MaskPenalty.isMasked(3, 1, 1));
		assertTrue(MaskPenalty.isMasked(4, 3, 2));
		assertTrue(MaskPenalty.isMasked(5, 0, 9));
		assertFalse(MaskPenalty.isMasked(5, 1, 1));
		assertTrue(MaskPenalty.isMasked(6, 2, 3));
		assertFalse(MaskPenalty.isMasked(7, 1, 0));
		// 8 is past the last mask and must throw IllegalArgumentException.
		try {
			MaskPenalty.isMasked(8, 0, 0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
