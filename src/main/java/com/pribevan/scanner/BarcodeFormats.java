/*
 * Defines fixed ZXing barcode format groups: QR, Data Matrix, retail product codes, and
 * one-dimensional codes.
 */
package com.pribevan.scanner;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Set of {@link BarcodeFormat}s this app supports.
 */
final class BarcodeFormats {

	static final Collection<BarcodeFormat> qrFormats = EnumSet
			.of(BarcodeFormat.QR_CODE);
	static final Collection<BarcodeFormat> dataMatrixFormats = EnumSet
			.of(BarcodeFormat.DATA_MATRIX);
	static final Collection<BarcodeFormat> productFormats = EnumSet.of(
			BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
			BarcodeFormat.EAN_8, BarcodeFormat.RSS_14);
	static final Collection<BarcodeFormat> oneDFormats = EnumSet.of(
			BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
			BarcodeFormat.CODE_128, BarcodeFormat.ITF);
	static {
		// Runs after every field initializer above, so the one-dimensional set ends with its four
		// formats plus all five product formats.
		oneDFormats.addAll(productFormats);
	}

}
