/*
 * Sorts rows by their second cell with RowComparator. The "Volume Serial" header comes first, then
 * every "Unknown", then the volsers in ascending order. Two "Unknown" rows compare as 0.
 */
package com.ibm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class RowComparatorTest {
	/**
	 * The first cell is always empty, so only the second cell can decide the order.
	 */
	private static Vector<String> row(String volser) {
		return new Vector<>(List.of("", volser));
	}

	@Test
	void headerThenUnknownThenVolsers() {
		List<Vector<String>> rows = new ArrayList<>(List.of(row("A00002L5"), row("Unknown"), row("Volume Serial"),
				row("Unknown"), row("A00001L5")));
		rows.sort(new RowComparator());
		assertEquals(List.of("Volume Serial", "Unknown", "Unknown", "A00001L5", "A00002L5"), rows.stream().map(r -> r.get(1)).toList());
		assertEquals(0, new RowComparator().compare(row("Unknown"), row("Unknown")));
	}
}
