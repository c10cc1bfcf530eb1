// Stand-in for the native handwriting recognition engine: it holds no licence, so Create always
// refuses, and Recognize names each stroke by its shape (a point, a loop, a flat, tall or slanted
// line) instead of reading it with the engine's dictionaries.
package com.cylazo.dhwr;

import java.util.ArrayList;

public class DHWR {
	private static final int ERR_LICENCE = 2;
	private static final int ERR_NO_LANGUAGE = 3;
	private static final int RECOG_NO_INK = 1;
	private static final int RECOG_NO_ATTRIBUTE = 7;

	private static Setting attribute;

	public static void SetParam(int index, byte[] value) {
	}

	/** The licence check: no key is held here, so it always refuses. */
	public static int Create(String keyPath) {
		return ERR_LICENCE;
	}

	public static void SetExternalLibraryPath(char[] path) {
	}

	public static void SetExternalResourcePath(char[] path) {
	}

	public static int Close() {
		attribute = null;
		return 0;
	}

	/** Makes a copy of the setting the engine's; refused when it holds no language. */
	public static int SetAttribute(Setting setting) {
		if (setting.GetLanguageSize() == 0)
			return ERR_NO_LANGUAGE;
		attribute = new Setting(setting);
		return 0;
	}

	public static int Recognize(Ink ink, Result result) {
		if (ink.GetSize() == 0)
			return RECOG_NO_INK;
		if (attribute == null)
			return RECOG_NO_ATTRIBUTE;
		result.clear();
		Line line = new Line();
		for (ArrayList<int[]> stroke : ink.strokes) {
			Block block = new Block();
			String[] shape = shapeOf(stroke);
			for (int i = 0; i < shape.length && i < attribute.candidateSize; i++)
				block.candidates.add(shape[i]);
			line.add(block);
		}
		result.add(line);
		return 0;
	}

	private static String[] shapeOf(ArrayList<int[]> stroke) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int[] p : stroke) {
			minX = Math.min(minX, p[0]);
			maxX = Math.max(maxX, p[0]);
			minY = Math.min(minY, p[1]);
			maxY = Math.max(maxY, p[1]);
		}
		int width = maxX - minX, height = maxY - minY;
		int size = Math.max(width, height);
		if (size == 0)
			return new String[] { "." };
		int[] first = stroke.get(0), last = stroke.get(stroke.size() - 1);
		int dx = last[0] - first[0], dy = last[1] - first[1];
		if (stroke.size() > 2 && Math.abs(dx) * 5 < size && Math.abs(dy) * 5 < size)
			return new String[] { "o", "0", "O" };
		if (height * 3 < width)
			return new String[] { "-", "_" };
		if (width * 3 < height)
			return new String[] { "1", "l", "|" };
		// y grows downwards, so a stroke rising to the right is "/"
		return new String[] { (dx > 0) == (dy < 0) ? "/" : "\\" };
	}

	public static class Ink {
		private final ArrayList<ArrayList<int[]>> strokes = new ArrayList<ArrayList<int[]>>();
		private ArrayList<int[]> open = new ArrayList<int[]>();

		public boolean AddPoint(short x, short y) {
			return AddPoint((int) x, (int) y);
		}

		public boolean AddPoint(int x, int y) {
			open.add(new int[] { x, y });
			return true;
		}

		/** Closes the open stroke; with no point since the last one there is nothing to close. */
		public boolean EndStroke() {
			if (!open.isEmpty()) {
				strokes.add(open);
				open = new ArrayList<int[]>();
			}
			return true;
		}

		public void Clear() {
			strokes.clear();
			open.clear();
		}

		public int GetSize() {
			return strokes.size();
		}
	}

	public static class Setting {
		private final ArrayList<int[]> languages = new ArrayList<int[]>();
		private int mode;
		private int candidateSize;

		public Setting() {
		}

		private Setting(Setting other) {
			languages.addAll(other.languages);
			mode = other.mode;
			candidateSize = other.candidateSize;
		}

		public void ClearLanguage() {
			languages.clear();
		}

		public void AddLanguage(int lang, int type) {
			languages.add(new int[] { lang, type });
		}

		public int GetLanguageSize() {
			return languages.size();
		}

		public void SetMode(int mode) {
			this.mode = mode;
		}

		public void SetCandidateSize(int size) {
			candidateSize = size;
		}

		public Setting GetHandle() {
			return this;
		}
	}

	/** Lines of blocks, as Recognize fills it. */
	public static class Result extends ArrayList<Line> {
	}

	public static class Line extends ArrayList<Block> {
	}

	public static class Block {
		public final ArrayList<String> candidates = new ArrayList<String>();
	}
}
