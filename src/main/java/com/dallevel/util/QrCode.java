package com.dallevel.util;

import com.dallevel.CBD;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * Turns a URL into a QR code module matrix, for the settings screen to draw.
 */
public final class QrCode {

    private QrCode() {
    }

    /**
     * @return the modules as {@code [row][col]}, true where dark, without a quiet zone; null when
     *         the text cannot be encoded
     */
    public static boolean[][] encode(String text) {
        try {
            ByteMatrix matrix = Encoder.encode(text, ErrorCorrectionLevel.M).getMatrix();
            boolean[][] modules = new boolean[matrix.getHeight()][matrix.getWidth()];
            for (int row = 0; row < modules.length; row++) {
                for (int col = 0; col < modules[row].length; col++) {
                    modules[row][col] = matrix.get(col, row) == 1;
                }
            }
            return modules;
        } catch (WriterException | RuntimeException e) {
            CBD.LOG.error("Could not encode a QR code for {}", text, e);
            return null;
        }
    }
}
