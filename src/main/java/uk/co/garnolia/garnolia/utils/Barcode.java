package uk.co.garnolia.garnolia.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a number as an Interleaved 2 of 5 barcode (the numeric barcodes of pay-cash orders).
 */
public class Barcode {

    /** the narrow (n) and wide (w) elements of each digit */
    private static final String[] DIGITS = {"nnwwn", "wnnnw", "nwnnw", "wwnnn", "nnwnw", "wnwnn", "nwwnn", "nnnww", "wnnwn", "nwnwn"};

    public static Bitmap getBitmap(String number) {
        return getBitmap(number, 600, 200);
    }

    /**
     * @return the barcode, or null if the text is not a number
     */
    public static Bitmap getBitmap(String number, int width, int height) {
        // Empty or non-digit text has no encoding here, so null is returned.
        if (number == null || !number.matches("\\d+")) {
            return null;
        }
        // Interleaved 2 of 5 encodes digits in pairs, so an odd count gets a leading zero: "123"
        // becomes "0123".
        if (number.length() % 2 == 1) {
            number = "0" + number;
        }
        // bars and spaces in turn: the start, each pair of digits (the first in the bars, the second in the spaces), the stop
        StringBuilder elements = new StringBuilder("nnnn");
        for (int i = 0; i < number.length(); i += 2) {
            for (int j = 0; j < 5; j++) {
                elements.append(DIGITS[number.charAt(i) - '0'].charAt(j)).append(DIGITS[number.charAt(i + 1) - '0'].charAt(j));
            }
        }
        elements.append("wnn");

        // A wide element is three modules and a narrow one is one, so modules = elements + 2 ×
        // wide. For "00": 17 elements, 5 wide, 27 modules, about 22.2px each at 600px.
        float module = (float) width / (elements.length() + 2 * elements.toString().replace("n", "").length());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        float x = 0;
        for (int i = 0; i < elements.length(); i++) {
            float elementWidth = (elements.charAt(i) == 'w' ? 3 : 1) * module;
            // Even positions are bars and odd ones are spaces. Spaces stay the white background.
            if (i % 2 == 0) {
                canvas.drawRect(x, 0, x + elementWidth, height, paint);
            }
            x += elementWidth;
        }
        return bitmap;
    }
}
