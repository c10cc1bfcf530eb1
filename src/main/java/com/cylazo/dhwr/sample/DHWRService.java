/*
 * Wraps the native DHWR handwriting recognizer. create sets a parameter, loads the engine with a
 * key file, sets the library and resource paths, and then builds one Ink and one Setting that
 * every later call reuses. Callers feed points with addPoint, close each stroke with endStroke,
 * pick languages with setMode, apply the mode and candidate limit with setAttribute, and then call
 * recognize, which flattens the result into one string. clearInk empties the ink between inputs.
 */
package com.cylazo.dhwr.sample;

import android.util.Log;

import com.cylazo.dhwr.DHWR;

import java.util.ArrayList;

public class DHWRService {
	private DHWR.Ink mInk;
	private DHWR.Setting mSetting;

	private static final int MAX_CANDIDATE = 10;
	private static final boolean DEBUG = true;
	private static final String TAG = "DhwrService";

	/**
	 * create runs here only while DEBUG is true; otherwise it must be called before any other
	 * method, because mInk and mSetting stay null until then.
	 */
	public DHWRService() {
		if (DEBUG) {
			create();
		}
	}

	public void create() {
		// DHWR Create
		byte[] settingValue = new byte[8];
		// Only the first byte of the 8-byte parameter buffer is set, and SetParam is called before
		// Create.
		settingValue[0] = 4;
		DHWR.SetParam(0, settingValue);
		int retval = DHWR.Create("/data/data/com.mivinix.uniplayer/files/dhwr.key");
		// A non-zero code from Create is only logged; the paths and objects below are still set
		// up.
		if (retval != 0)
			Log.e(TAG, "DHWR Create: " + retval);
		DHWR.SetExternalLibraryPath("/data/data/com.mivinix.uniplayer/lib/".toCharArray());
		DHWR.SetExternalResourcePath("/data/data/com.mivinix.uniplayer/files/".toCharArray());

		mInk = new DHWR.Ink();
		mSetting = new DHWR.Setting();
	}

	public void close() {
		// DHWR Close
		int retval = DHWR.Close();
		if (retval != 0)
			Log.e(TAG, "DHWR Close: " + retval);
	}

	// Initialize InkObject
	public void clearInk() {
		mInk.Clear();
	}

	public void addPoint(short x, short y) {
		if (!mInk.AddPoint(x, y)) {
			Log.e(TAG, "DHWR addPoint failed");
		}
	}

	public void addPoint(int x, int y) {
		if (!mInk.AddPoint(x, y)) {
			Log.e(TAG, "DHWR addPoint failed");
		}
	}

	public void endStroke() {
		if (!mInk.EndStroke()) {
			Log.e(TAG, "DHWR endStroke failed");
		}
	}

	// Set Setting
	public void setMode(ArrayList<Language> lang) {
		// Replaces rather than appends, so an empty list leaves no languages and setAttribute then
		// returns false.
		mSetting.ClearLanguage();

		for (int i = 0; i < lang.size(); i++) {
			mSetting.AddLanguage(lang.get(i).lang, lang.get(i).type);
		}
	}

	/**
	 * Returns false without calling the engine when no language is set; otherwise it applies the
	 * mode and a limit of MAX_CANDIDATE (10) and returns true, only logging the native code.
	 */
	public Boolean setAttribute(int mode) {
		if (mSetting.GetLanguageSize() == 0)
			return false;

		mSetting.SetMode(mode);
		mSetting.SetCandidateSize(MAX_CANDIDATE);

		int retval = DHWR.SetAttribute(mSetting.GetHandle());
		if (retval != 0)
			Log.e(TAG, "DHWR setAttribute: " + retval);

		return true;
	}

	// Recognition
	public String recognize() {
		DHWR.Result result = new DHWR.Result();
		short status = (short) DHWR.Recognize(mInk, result);

		String recogResult = "";

		// Output is ordered by rank, and each rank ends with ", ". For example, one line with
		// block A (a1, a2) and block B (b1) gives "a1 b1 , a2 ": at rank 1, B has no second
		// candidate, so a2 is kept and all loops stop.
		if (status == 0) {
			// Candidates are collected rank by rank until a block runs out of them
			boolean exitBool = false;
			for (int i = 0; i < MAX_CANDIDATE; ++i) {
				for (int line_i = 0; line_i < result.size(); line_i++) {
					DHWR.Line line = result.get(line_i);
					for (int block_i = 0; block_i < line.size(); block_i++) {
						DHWR.Block block = line.get(block_i);
						if (block.candidates.size() <= i) {
							exitBool = true;
							break;
						}
						recogResult += block.candidates.get(i) + " ";
					}
					// The separator is added before the exit check, so a line that stops early is
					// still followed by it.
					if (line_i + 1 < result.size()) {
						recogResult += "\\n";
					}

					if (exitBool == true) {
						break;
					}
				}
				if (exitBool == true) {
					break;
				}
				recogResult += ", ";
			}
		} else if (status == 1) {
			Log.w(TAG, "DHWR recognize no result");
		} else if (status == 7) {
			Log.e(TAG, "DHWR invalid model");
		} else {
			Log.w(TAG, "DHWR recognize not Success");
		}

		return recogResult;
	}

	public int getInkCounter() {
		return mInk.GetSize();
	}

	public String convertGesture(byte gesture) {

		String gestureResult = "";

		// Any code other than 1, 2, 3, 5, 6 or 7 returns "".
		if (gesture == 1) {
			gestureResult = "Gesture Space";
		} else if (gesture == 2) {
			gestureResult = "Gesture BackSpace";
		} else if (gesture == 3) {
			gestureResult = "Gesture Delete";
		} else if (gesture == 5) {
			gestureResult = "Gesture Return";
		} else if (gesture == 6) {
			gestureResult = "Gesture Merge";
		} else if (gesture == 7) {
			gestureResult = "Gesture Away";
		}

		return gestureResult;

	}
}
