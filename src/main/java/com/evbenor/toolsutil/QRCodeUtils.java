/*
 * Renders text as a QR code into a black-and-white bitmap, optionally shrinks a second image into
 * its centre, and writes a JPEG to a fixed storage path. getQRCodeBitmap drives the flow and calls
 * overlayCenterLogo only when an image is given. A null from that helper skips the save, and the
 * only result is a boolean.
 */
package com.evbenor.toolsutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QRCodeUtils {


    /**
     * 使用zxing 生成二维码并保存到 /mnt/sdcard/mksqr.jpg
     *
     * @param contents 文本
     * @param width    位图宽度
     * @param height   位图高度
     * @param portrait 中间图片
     * @return 是否保存成功
     */
    public static boolean getQRCodeBitmap(String contents, int width, int height, Bitmap portrait) {
        boolean saved = false;
        try {

            // Null or empty text returns false before any encoding or file work.
            if (contents == null || "".equals(contents)) {
                return saved;
            }
            // 加载二维码的配置信息
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Highest error correction lets the code survive the centre overlay; margin 1 keeps a
            // thin quiet zone.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);

            QRCodeWriter writer = new QRCodeWriter();
            // 开始编码：
            BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, width, height, hints);

            // 开始绘制
            int[] pixels = new int[width * height];

            for (int row = 0; row < height; row++) {

                for (int column = 0; column < width; column++) {

                    // The matrix is read column first, and pixels are stored row-major at row *
                    // width + column; for width 200, row 3 and column 5 give index 605.
                    if (matrix.get(column, row)) {
                        pixels[row * width + column] = Color.BLACK;
                    } else {
                        pixels[row * width + column] = Color.WHITE;
                    }
                }
            }

            // 生成位图
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            if (portrait != null) {
                bitmap = overlayCenterLogo(bitmap, portrait);
            }

            // Null here means the overlay failed, so nothing is written and false is returned.
            if (bitmap != null) {
                try (FileOutputStream out = new FileOutputStream("/mnt/sdcard/mksqr.jpg")) {
                    saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
        } catch (WriterException | IOException e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * 在二维码中间添加缩放后的图片
     *
     * @param source   二维码位图
     * @param portrait 中间图片
     * @return 合成后的位图，失败时为 null
     */
    private static Bitmap overlayCenterLogo(Bitmap source, Bitmap portrait) {
        if (source == null) {
            return null;
        }
        if (portrait == null) {
            return source;
        }
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        int portraitWidth = portrait.getWidth();
        int portraitHeight = portrait.getHeight();
        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }
        if (portraitWidth == 0 || portraitHeight == 0) {
            return source;
        }
        // Scale makes the portrait one fifth of the code's width while keeping its aspect ratio: a
        // 500-pixel code and a 200-pixel portrait give (500 / 5) / 200 = 0.5.
        float scale = 1.0f * ((float) srcWidth / 5.0f) / portraitWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(source, 0, 0, null);
            // Scaling about the centre (250, 250) maps the portrait drawn at (150, 150) to span
            // 200 to 300, a centred image 100 pixels wide for the sizes above.
            canvas.scale(scale, scale, srcWidth / 2, srcHeight / 2);
            canvas.drawBitmap(portrait, (srcWidth - portraitWidth) / 2, (srcHeight - portraitHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }


}
