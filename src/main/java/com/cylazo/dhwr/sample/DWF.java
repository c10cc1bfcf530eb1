/*
 * Stores handwriting samples in a little-endian file. open loads every record into mDWFBlock and
 * mDWFSize, which getInkNum and getDWFBlock then read. write turns a flat coordinate list plus a
 * label into a DWFBLOCK through makeDWF, reads the whole existing file into memory, and rewrites
 * it with the count raised by one, the old records copied unchanged and the new record at the end.
 * The LE helpers do all byte-order conversion and share one record layout, so open and write must
 * change together.
 */
package com.cylazo.dhwr.sample;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and appends handwriting samples in a file made of a 4-byte block count followed by that
 * many blocks. Every number is little-endian.
 */
public class DWF {
	/**
	 * Filled only by open; it stays null until open succeeds, and write does not update it.
	 */
	private DWFBLOCK[] mDWFBlock; // DWFBLOCK
	private String mFilePath;
	/**
	 * Record count taken from the file header; 0 until open reads it.
	 */
	private int mDWFSize;

	/* constructor */
	public DWF(String strPath) {
		/* Set Member variable */
		mDWFBlock = null;
		mDWFSize = 0;
		mFilePath = strPath;
	}

	int getInkNum() {
		return mDWFSize;
	}

	/* get index DWFSAMPLE */
	DWFBLOCK getDWFBlock(int index) {
		// Returns null for any index outside 0 to mDWFSize - 1, including before open.
		if (index < 0 || index >= mDWFSize)
			return null;
		return mDWFBlock[index];
	}

	private DWFBLOCK makeDWF(final ArrayList<Short> InkList,
			final char[] CharBuffer) {
		DWFBLOCK dwfBlock = new DWFBLOCK();
		// Care String
		short nLetter;
		// Letters are counted up to the first NUL char or the end of the buffer, so
		// {'a','b',0,'x'} gives 2.
		for (nLetter = 0; nLetter < CharBuffer.length
				&& CharBuffer[nLetter] != 0; nLetter++)
			;

		// Care nLetter
		if (nLetter == 1) {
			dwfBlock.unCode = (short) CharBuffer[0];
		} else {
			dwfBlock.unCode = 32;
			dwfBlock.nLetters = nLetter;
			for (int j = 0; j < nLetter; j++) {
				dwfBlock.strResult[j] = (short) CharBuffer[j];
			}
		}
		dwfBlock.nIndex[0] = 0;
		short nStroke = 0;
		short nPoint = 0;
		// A (-1, 0) pair marks the end of a stroke
		for (int i = 0; i < InkList.size(); i += 2) {
			if (InkList.get(i) == -1 && InkList.get(i + 1) == 0) {
				nStroke++;
				dwfBlock.nIndex[nStroke] = nPoint;
			} else {
				dwfBlock.udCoord[nPoint][0] = InkList.get(i);
				dwfBlock.udCoord[nPoint][1] = InkList.get(i + 1);
				nPoint++;
			}
		}
		dwfBlock.nPoints = nPoint;
		dwfBlock.nStrokes = nStroke;
		dwfBlock.udSegment = 0;
		return dwfBlock;
	}

	void delete() {
		new File(mFilePath).delete();
	}

	boolean open() throws Exception {

		if (mFilePath == null) {
			return false;
		}

		/* checking file */
		File f_file;
		f_file = new File(mFilePath);
		// Returns false when the path is missing or is not a regular file.
		if (!f_file.isFile())
			return false;
		FileInputStream openFile = null;
		/* file open */
		try {
			openFile = new FileInputStream(f_file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		DataInputStream dis = new DataInputStream(openFile);

		mDWFSize = LEReadInt(dis);

		// A header of zero or less deletes the file and makes open return false.
		if (mDWFSize <= 0) {
			dis.close();
			f_file.delete();
			return false;
		}

		mDWFBlock = new DWFBLOCK[mDWFSize];
		for (int nInkBlock = 0; nInkBlock < mDWFSize; nInkBlock++) {
			mDWFBlock[nInkBlock] = new DWFBLOCK();
			mDWFBlock[nInkBlock].unCode = LEReadShort(dis);
			// Each record holds, as 2-byte values: unCode; then nLetters and that many letters,
			// only when unCode is 32; then nStrokes, nPoints, udSegment, nStrokes + 1 stroke
			// starts, and nPoints x/y pairs.
			if (mDWFBlock[nInkBlock].unCode == 32) { // Letter 코드 일때...
				mDWFBlock[nInkBlock].nLetters = LEReadShort(dis);
				mDWFBlock[nInkBlock].strResult = LEReadShortArray(dis,
						mDWFBlock[nInkBlock].nLetters);
			}
			mDWFBlock[nInkBlock].nStrokes = LEReadShort(dis);
			mDWFBlock[nInkBlock].nPoints = LEReadShort(dis);
			mDWFBlock[nInkBlock].udSegment = LEReadShort(dis);
			mDWFBlock[nInkBlock].nIndex = LEReadShortArray(dis,
					mDWFBlock[nInkBlock].nStrokes + 1);
			mDWFBlock[nInkBlock].udCoord = LEReadShortDoubleArray(dis,
					mDWFBlock[nInkBlock].nPoints);
		}
		dis.close();
		openFile.close();
		return true;
	}

	/**
	 * Returns the whole file as bytes, or null when the path is not a regular file.
	 */
	private byte[] Read(String strPath) throws Exception {
		File f_file = new File(strPath);
		FileInputStream openFile = null;
		try {
			openFile = new FileInputStream(f_file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (f_file.isFile()) {
			DataInputStream dis = new DataInputStream(openFile);
			int DWFSize = (int) f_file.length();
			byte[] returnbuffer = new byte[DWFSize];
			dis.read(returnbuffer, 0, DWFSize);
			dis.close();
			return returnbuffer;
		}
		return null;
	}

	public boolean write(final ArrayList<Short> iInkData,
			final char[] CharBuffer) throws Exception {

		// Returns false before touching the file when there is no ink or no path.
		if (iInkData.isEmpty())
			return false;

		if (mFilePath == null)
			return false;

		DWFBLOCK dwfBlock = makeDWF(iInkData, CharBuffer);

		/* checking file */
		byte[] inkBuffer = Read(mFilePath);
		int nDWFSize = 0;

		File f_file = new File(mFilePath);
		FileOutputStream openFile = null;
		/* file open */
		try {
			// Opening this stream truncates the file, so the old content must already be held in
			// inkBuffer.
			openFile = new FileOutputStream(f_file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		DataOutputStream dos = new DataOutputStream(openFile);

		if (inkBuffer == null) {
			nDWFSize = 1;
			LEWriteInt(nDWFSize, dos);
		} else {
			// The old count is taken from the buffer's first 4 bytes, and only the bytes after
			// them are copied back.
			nDWFSize = LEReadInt(inkBuffer);
			LEWriteInt(nDWFSize + 1, dos);
			dos.write(inkBuffer, 4, inkBuffer.length - 4);
		}

		LEWriteShort(dwfBlock.unCode, dos);

		if (dwfBlock.unCode == 32) { // Letter 코드 일때...
			LEWriteShort(dwfBlock.nLetters, dos);
			LEWriteShortArray(dwfBlock.strResult, dos, dwfBlock.nLetters);
		}
		LEWriteShort(dwfBlock.nStrokes, dos);
		LEWriteShort(dwfBlock.nPoints, dos);
		LEWriteShort(dwfBlock.udSegment, dos);
		LEWriteShortArray(dwfBlock.nIndex, dos, dwfBlock.nStrokes + 1);
		LEWriteShortDoubleArray(dwfBlock.udCoord, dos, dwfBlock.nPoints);

		dos.close();
		openFile.close();
		return true;
	}

	/**
	 * Writes nLength x/y pairs, x first, each as low byte then high byte. An IOException is
	 * printed and the loop goes on.
	 */
	private static void LEWriteShortDoubleArray(final short[][] iShort,
			DataOutputStream dataOutputStream, int nLength) {
		byte[] writeBytes = new byte[4];
		for (int i = 0; i < nLength; i++)
			for (int j = 0; j < 2; j++) {
				short siWriteByte = iShort[i][j];
				// The shift acts on the sign-extended int before the cast back to short, so
				// writeBytes[1] still gets the high byte: 0x1234 is written as 34 12, and -1 as FF
				// FF.
				writeBytes[0] = (byte) siWriteByte;
				siWriteByte >>>= 8;
				writeBytes[1] = (byte) siWriteByte;
				try {
					dataOutputStream.write(writeBytes, 0, 2);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}

	private static void LEWriteShortArray(final short[] iShortArray,
			DataOutputStream dataOutputStream, int nLength) {
		byte[] writeBytes = new byte[4];
		for (int i = 0; i < nLength; i++) {
			short siWriteByte = iShortArray[i];
			writeBytes[0] = (byte) siWriteByte;
			siWriteByte >>>= 8;
			writeBytes[1] = (byte) siWriteByte;
			try {
				dataOutputStream.write(writeBytes, 0, 2);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void LEWriteShort(short siShort,
			DataOutputStream dataOutputStream) {
		byte[] writeBytes = new byte[4];
		writeBytes[0] = (byte) siShort;
		siShort >>>= 8;
		writeBytes[1] = (byte) siShort;
		try {
			dataOutputStream.write(writeBytes, 0, 2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Byte 0 takes the lowest 8 bits, so 1 is written as 01 00 00 00.
	 */
	private static void LEWriteInt(final int iInt,
			DataOutputStream dataOutputStream) {
		byte[] writeBytes = new byte[4];
		int siWriteStr = iInt >>> 24;
		writeBytes[3] = (byte) siWriteStr;

		siWriteStr = iInt >>> 16;
		writeBytes[2] = (byte) siWriteStr;

		siWriteStr = iInt >>> 8;
		writeBytes[1] = (byte) siWriteStr;

		siWriteStr = iInt >>> 0;
		writeBytes[0] = (byte) siWriteStr;

		try {
			dataOutputStream.write(writeBytes, 0, 4);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int LEReadInt(DataInputStream dataInputStream)
			throws Exception {
		byte[] readByte = new byte[4];
		dataInputStream.read(readByte, 0, 4);
		return LEReadInt(readByte);
	}

	/**
	 * Byte 0 is least significant, so bytes 01 00 00 00 give 1. This mirrors LEWriteInt.
	 */
	private static int LEReadInt(final byte[] iByte) throws Exception {
		// int
		int[] ReadTemp = new int[4]; // Integer는 4byte
		for (int i = 0; i < 4; i++) {
			ReadTemp[i] = (iByte[3 - i] & 0xff);
		}
		return ((ReadTemp[0] << 24) + (ReadTemp[1] << 16) + (ReadTemp[2] << 8) + (ReadTemp[3] << 0));
	}

	/**
	 * Bytes 34 12 give 0x1234. The sum is cast to short, so FF FF gives -1.
	 */
	private static short LEReadShort(DataInputStream dataInputStream)
			throws Exception {
		byte[] readByte = new byte[4];
		dataInputStream.read(readByte, 0, 2);
		// short
		short[] ReadTemp = new short[2];
		for (int i = 0; i < 2; i++) {
			ReadTemp[i] = (short) (readByte[1 - i] & 0xff);
		}
		return ((short) ((ReadTemp[0] << 8) + (ReadTemp[1] << 0)));
	}

	/**
	 * Decodes nIndex little-endian shorts in file order, the same way as LEReadShort.
	 */
	private static short[] LEReadShortArray(DataInputStream dataInputStream,
			int nIndex) throws Exception {
		byte[] readByte = new byte[4];
		short[] readtoReturn = new short[nIndex];
		for (int j = 0; j < nIndex; j++) {
			dataInputStream.read(readByte, 0, 2);
			// short
			short[] ReadTemp = new short[2];
			for (int i = 0; i < 2; i++) {
				ReadTemp[i] = (short) (readByte[1 - i] & 0xff);
			}
			readtoReturn[j] = ((short) ((ReadTemp[0] << 8) + (ReadTemp[1] << 0)));
		}
		return readtoReturn;
	}

	/**
	 * Fills nIndex rows, with the x value in [j][0] and the y value in [j][1], matching
	 * LEWriteShortDoubleArray.
	 */
	private static short[][] LEReadShortDoubleArray(
			DataInputStream dataInputStream, int nIndex) throws Exception {
		byte[] readByte = new byte[4];

		short[][] readtoReturn = new short[nIndex][2];

		for (int j = 0; j < nIndex; j++) {
			for (int k = 0; k < 2; k++) {
				dataInputStream.read(readByte, 0, 2);
				// short
				short[] ReadTemp = new short[2];
				for (int i = 0; i < 2; i++) {
					ReadTemp[i] = (short) (readByte[1 - i] & 0xff);
				}
				readtoReturn[j][k] = ((short) ((ReadTemp[0] << 8) + (ReadTemp[1] << 0)));
			}
		}
		return readtoReturn;
	}
};
