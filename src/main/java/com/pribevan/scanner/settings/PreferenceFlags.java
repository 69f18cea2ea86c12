/*
 * These flags are static and writable, so any code can change them for the whole process.
 */
package com.pribevan.scanner.settings;

/**
 * The barcode families the scanner decodes when it is given no formats; DecodeThread reads them.
 */
public final class PreferenceFlags {

	public static boolean decodeOneD = true;
	public static boolean decodeQr = true;
	public static boolean decodeDataMatrix = true;
}
