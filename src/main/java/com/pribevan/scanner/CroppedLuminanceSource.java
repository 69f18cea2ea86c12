/*
 * Presents one rectangle of a one-byte-per-pixel luminance buffer as a ZXing LuminanceSource
 * without copying it up front. When reverseHorizontal is set, the constructor mirrors the cropped
 * rows in place, so the caller's array changes too. getMatrix and getRow copy bytes out of the
 * crop, and renderCroppedBitmap turns the crop into a greyscale ARGB bitmap.
 */
package com.pribevan.scanner;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public final class CroppedLuminanceSource extends LuminanceSource {

	private final byte[] pixels;
	private final int sourceWidth;
	private final int sourceHeight;
	private final int cropLeft;
	private final int cropTop;

	public CroppedLuminanceSource(byte[] pixels, int sourceWidth, int sourceHeight, int left,
								  int top, int width, int height, boolean reverseHorizontal) {
		super(width, height);
		// Only the right and bottom edges are checked here. For example, left 100 plus width 600
		// against sourceWidth 640 throws.
		if (left + width > sourceWidth || top + height > sourceHeight) {
			throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
		}

		this.pixels = pixels;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		this.cropLeft = left;
		this.cropTop = top;
		if (reverseHorizontal) {
			reverseHorizontal(width, height);
		}
	}

	/**
	 * Swaps bytes from both ends of each cropped row toward its middle. For width 5 it swaps
	 * offsets 0↔4 and 1↔3, and the centre byte stays put.
	 */
	private void reverseHorizontal(int width, int height) {
		byte[] pixels = this.pixels;
		for (int y = 0, rowStart = cropTop * sourceWidth + cropLeft; y < height; y++, rowStart += sourceWidth) {
			int middle = rowStart + width / 2;
			for (int x1 = rowStart, x2 = rowStart + width - 1; x1 < middle; x1++, x2--) {
				byte temp = pixels[x1];
				pixels[x1] = pixels[x2];
				pixels[x2] = temp;
			}
		}
	}

	@Override
	public byte[] getMatrix() {
		// If the caller asks for the entire underlying image, save the copy and give them the
		// original data.
		int width = getWidth();
		int height = getHeight();
		if (width == sourceWidth && height == sourceHeight) {
			// The backing array itself is returned, not a copy, so writes to it change this
			// source.
			return pixels;
		}

		int area = width * height;
		byte[] matrix = new byte[area];
		int inputOffset = cropTop * sourceWidth + cropLeft;

		// If the width matches the full width of the underlying data, perform a single copy.
		if (width == sourceWidth) {
			// The crop rows are contiguous here: with width equal to sourceWidth, the fit check
			// forces cropLeft to 0.
			System.arraycopy(pixels, inputOffset, matrix, 0, area);
			return matrix;
		}

		// Otherwise copy one cropped row at a time.
		byte[] yuv = pixels;
		for (int y = 0; y < height; y++) {
			int outputOffset = y * width;
			System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);
			inputOffset += sourceWidth;
		}
		return matrix;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		if (y < 0 || y >= getHeight()) {
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		int width = getWidth();
		// The caller's buffer is reused when it is large enough; otherwise a new one is allocated
		// and returned.
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		// For example, y 2, cropTop 10, sourceWidth 640 and cropLeft 5 start the copy at 12*640+5
		// = 7685.
		int offset = (y + cropTop) * sourceWidth + cropLeft;
		System.arraycopy(pixels, offset, row, 0, width);
		return row;
	}

	public Bitmap renderCroppedBitmap() {
		int width = getWidth();
		int height = getHeight();

		int[] pixels = new int[width * height];
		byte[] yuv = this.pixels;
		int inputOffset = cropTop * sourceWidth + cropLeft;

		for (int y = 0; y < height; y++) {
			int outputOffset = y * width;
			for (int x = 0; x < width; x++) {
				int grey = yuv[inputOffset + x] & 0xff;
				// Multiplying by 0x010101 copies the grey byte into R, G and B, so grey 0x80
				// becomes opaque 0xFF808080.
				pixels[outputOffset + x] = 0xFF000000 | (grey * 0x00010101);
			}
			inputOffset += sourceWidth;
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

}
