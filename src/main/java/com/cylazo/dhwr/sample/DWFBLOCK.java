package com.cylazo.dhwr.sample;

/**
 * Arrays start at full capacity. nIndex needs nStrokes+1 slots, so a block built by makeDWF holds
 * at most 98 strokes and 2500 points. open replaces them with exactly sized arrays.
 */
public class DWFBLOCK {
	static final int DWF_MAXSTROKE		     = 99;
	static final int DWF_MAXPOINT             = 2500;

	short 	unCode;		/* 7-bit code for the letter */
	short[]	strResult;	/* OCR Class for string. null terminate */
	short	nStrokes;	/* # of strokes data */
	short	nLetters;	/* # of letters data */
	short	nPoints;	/* # of points data */
	short	udSegment;	/* each syllable data */
	short[] 	nIndex;		/* Array of stroke index data */
	short[][] udCoord;		/* Array of coordinates data */

	public DWFBLOCK()
	{
		strResult = new short[DWF_MAXSTROKE];
		nIndex = new short[DWF_MAXSTROKE];
		udCoord = new short[DWF_MAXPOINT][2];
	}
}
