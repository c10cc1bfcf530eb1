/*
 * Writes samples to a DWF file and reads them back as DWFBLOCKs, and checks that open and write
 * refuse an input that holds no sample.
 */
package com.cylazo.dhwr.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DWFTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ArrayList<Short> ink(int... values) {
		ArrayList<Short> list = new ArrayList<Short>();
		for (int value : values)
			list.add((short) value);
		return list;
	}

	@Test
	public void writtenBlocksAreReadBack() throws Exception {
		String path = new File(folder.getRoot(), "sample.dwf").getPath();
		// The ink is x,y pairs, with -1,0 ending a stroke: (1,2),(3,4) then (5,6), so 2 strokes, 3
		// points, stroke starts {0,2} closed by the point count 3.
		assertTrue(new DWF(path).write(ink(1, 2, 3, 4, -1, 0, 5, 6, -1, 0), new char[] { 'A', 0 }));
		// A second write to the same path adds a second block, so the count becomes 2.
		assertTrue(new DWF(path).write(ink(7, 8, -1, 0), "ab".toCharArray()));

		DWF dwf = new DWF(path);
		assertTrue(dwf.open());
		assertEquals(2, dwf.getInkNum());
		DWFBLOCK first = dwf.getDWFBlock(0);
		assertEquals('A', first.unCode);
		assertEquals(2, first.nStrokes);
		assertEquals(3, first.nPoints);
		assertArrayEquals(new short[] { 0, 2, 3 }, first.nIndex);
		assertArrayEquals(new short[] { 5, 6 }, first.udCoord[2]);
		DWFBLOCK second = dwf.getDWFBlock(1);
		// A two-character result gives unCode 32, with the characters kept in strResult.
		assertEquals(32, second.unCode);
		assertArrayEquals(new short[] { 'a', 'b' }, second.strResult);
		assertArrayEquals(new short[] { 7, 8 }, second.udCoord[0]);

		dwf.delete();
		assertFalse(new File(path).exists());
	}

	@Test
	public void openAndWriteRefuseWhatHoldsNoSample() throws Exception {
		File file = new File(folder.getRoot(), "sample.dwf");
		assertFalse(new DWF(file.getPath()).open());
		assertFalse(new DWF(file.getPath()).write(ink(), new char[] { 'A' }));

		// Four bytes that hold no sample: opening them fails and removes the file.
		Files.write(file.toPath(), new byte[4]);
		assertFalse(new DWF(file.getPath()).open());
		assertFalse(file.exists());
	}
}
