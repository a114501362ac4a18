/*
 * Turns text into a black-on-white QR code bitmap with ZXing's QRCodeWriter, encoding the text as
 * UTF-8 at exactly the requested size.
 */
package com.js.wifilight.zxing.activity;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class CodeUtils {

	/**
	 * The text as a QR code, black on white, width x height pixels; the app draws no logo (null).
	 */
	public static Bitmap createImage(String text, int width, int height, Bitmap logo) throws WriterException {
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		// The character set hint makes ZXing encode the text as UTF-8, so characters outside
		// ISO-8859-1 survive.
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are stored row by row: with width 200, module (x 3, y 2) lands at index
				// 2*200+3 = 403; set modules are opaque black, others opaque white.
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The stride equals the width because the array holds exactly one row per width pixels
		// with no padding.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
