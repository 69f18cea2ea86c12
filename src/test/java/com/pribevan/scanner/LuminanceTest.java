/*
 * Checks CroppedLuminanceSource against a 4 x 3 frame of known bytes. The tests cover four things:
 * rows and the whole matrix come only from the crop, mirroring reverses each crop row in the
 * caller's own array, crops or rows outside range throw IllegalArgumentException, and the crop
 * renders as an opaque grey Bitmap. Each test builds a fresh frame because mirroring rewrites the
 * array it is given.
 */
package com.pribevan.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The viewfinder's part of a preview frame, as the decoder reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class LuminanceTest {

	/** A 4 x 3 frame whose pixels count 0 to 11, row by row. */
	static byte[] frame() {
		byte[] pixels = new byte[12];
		for (int i = 0; i < pixels.length; i++) {
			// Byte i holds i, so each expected value below is also its frame index: row y, column
			// x is y * 4 + x.
			pixels[i] = (byte) i;
		}
		return pixels;
	}

	@Test
	public void rowsAndMatrixComeFromTheCropOnly() {
		// Frame, width 4, height 3, then crop left 1, top 1, width 2, height 2, no mirroring: the
		// crop covers indices 5, 6, 9 and 10.
		CroppedLuminanceSource source = new CroppedLuminanceSource(frame(), 4, 3, 1, 1, 2, 2, false);
		assertArrayEquals(new byte[] {5, 6}, source.getRow(0, null));
		// A buffer longer than the crop width is reused and returned; only its first two entries
		// are written, and the rest keep their zeros.
		byte[] reused = new byte[4];
		assertSame(reused, source.getRow(1, reused));
		assertArrayEquals(new byte[] {9, 10, 0, 0}, reused);
		assertArrayEquals(new byte[] {5, 6, 9, 10}, source.getMatrix());

		byte[] pixels = frame();
		CroppedLuminanceSource fullWidth = new CroppedLuminanceSource(pixels, 4, 3, 0, 1, 4, 2, false);
		assertArrayEquals(new byte[] {4, 5, 6, 7, 8, 9, 10, 11}, fullWidth.getMatrix());
		// A full-width crop still yields a new array of indices 4 to 11; only a crop of the whole
		// frame hands back the caller's array itself.
		assertNotSame(pixels, fullWidth.getMatrix());
		assertSame(pixels, new CroppedLuminanceSource(pixels, 4, 3, 0, 0, 4, 3, false).getMatrix());
	}

	@Test
	public void mirroringReversesEachRowInsideTheCrop() {
		byte[] pixels = frame();
		CroppedLuminanceSource source = new CroppedLuminanceSource(pixels, 4, 3, 1, 0, 3, 2, true);
		assertArrayEquals(new byte[] {3, 2, 1}, source.getRow(0, null));
		// Mirroring rewrites the caller's array inside the crop only: 1,2,3 becomes 3,2,1 and
		// 5,6,7 becomes 7,6,5, while column 0 and row 2 stay.
		assertArrayEquals(new byte[] {0, 3, 2, 1, 4, 7, 6, 5, 8, 9, 10, 11}, pixels);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aCropBeyondTheFrameIsRefused() {
		// Left 2 plus width 3 reaches column 5 of a frame that is 4 wide.
		new CroppedLuminanceSource(frame(), 4, 3, 2, 0, 3, 2, false);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aRowBelowTheCropIsRefused() {
		new CroppedLuminanceSource(frame(), 4, 3, 0, 0, 2, 2, false).getRow(2, null);
	}

	@Test
	public void theCropRendersAsGrey() {
		byte[] pixels = frame();
		// The byte 0x80 is -128; the expected pixel shows it read as unsigned 128, giving grey
		// 0x808080 with full alpha.
		pixels[5] = (byte) 0x80;
		Bitmap bitmap = new CroppedLuminanceSource(pixels, 4, 3, 1, 1, 2, 2, false).renderCroppedBitmap();
		assertEquals(2, bitmap.getWidth());
		assertEquals(0xFF808080, bitmap.getPixel(0, 0));
		assertEquals(0xFF0A0A0A, bitmap.getPixel(1, 1));
	}
}
