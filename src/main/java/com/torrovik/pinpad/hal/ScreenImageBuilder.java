/*
 * Renders pinpad screens off screen. A vertical LinearLayout is filled with 80-pixel text rows and
 * with image rows that hold a QR code and drawable logos, then measured, laid out and drawn into
 * the view's drawing cache. Each render writes that bitmap as a BMP to one fixed external-storage
 * path and returns its pixels as RGB565 bytes. The row helpers add to the static layout field,
 * which each build method replaces first, so they must run after a build has created it, and
 * renders must not overlap across threads.
 */
package com.torrovik.pinpad.hal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.resources.ResourceLoader;

import java.io.File;
import java.io.FileOutputStream;

import imaging.BmpEncoder;

public class ScreenImageBuilder {
    /**
     * Side of the QR view in pixels; the QR bitmap is 300 pixels, and the ImageView scales it into
     * this square.
     */
    private static final int QR_SIZE = 200;
    private static final int LOGO_SIZE = 90;
    private static final int SCREEN_HEIGHT = 240;
    private static final int SCREEN_WIDTH = 320;
    private static final String TAG = "ScreenImageBuilder";
    private static final String LOGO_NAME = "sbp_logo";
    private static final String CONTACTLESS_NAME = "contactless";
    /**
     * Every render writes to this same file, so only the latest screen is kept on disk.
     */
    private static String IMAGE_PATH =
            Environment.getExternalStorageDirectory().getPath() +
                    File.separator + "dorvafen" + File.separator + "1.bmp";

    /**
     * Packs each pixel into two bytes, row by row from the top left with the high byte first, so
     * the array holds width times height times two bytes; alpha is dropped.
     */
    public static byte[] toRgb565Bytes(Bitmap bitmap) {
        byte[] byteArray = new byte[bitmap.getWidth() * bitmap.getHeight() * 2];
        int height = bitmap.getHeight();  // 获得图片的高、宽
        int width = bitmap.getWidth();
        int color = 0;
        int r, g, b;
        int rgb3 = 0;
        int start = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                color = bitmap.getPixel(j, i);
                r = Color.red(color);
                g = Color.green(color);
                b = Color.blue(color);
                // Keeps the top 5 bits of red, 6 of green and 5 of blue: red 255, green 0, blue 0
                // gives 0xF800, stored as F8 then 00, and white gives 0xFFFF.
                rgb3 = ((r & 0xf8) << 8) | ((g & 0xfc) << 3) | ((b & 0xff) >> 3);
                start = (width * i + j) * 2;

                byteArray[start] = (byte) (rgb3 >> 8);
                start++;
                byteArray[start] = (byte) (rgb3 & 255);
            }
        }
        return byteArray;
    }

    /**
     * Measuring with UNSPECIFIED lets the view take its children's natural size instead of the
     * layout parameters it holds, so three 80-pixel text rows measure 320 by 240. The returned
     * bitmap belongs to the view's drawing cache.
     */
    public static Bitmap saveViewAsImage(View v, String filePath) {

        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(w, h);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.buildDrawingCache();
        Bitmap bmp = v.getDrawingCache();

        saveBitmap(bmp, filePath);

        return bmp;
    }

    /**
     * Creates missing parent directories, encodes the bitmap with BmpEncoder and writes it. Every
     * exception is printed and swallowed, and the result is always null, so a failed save does not
     * stop rendering.
     */
    private static String saveBitmap(Bitmap bitmap, String filePath) {

        try {
            File file = new File(filePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();

            // 保存图片
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                //write bitmap to file
                fileOutputStream.write(BmpEncoder.encode(bitmap));
            } finally {
                fileOutputStream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static LinearLayout layout;

    /**
     * Builds a blank row, a text row and another blank row of 80 pixels each; together they fill
     * the 240-pixel height and center the text vertically.
     */
    public static byte[] buildTextScreen(Context context, String text) {
        layout = new LinearLayout(context);
        layout.setBackgroundColor(Color.WHITE);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(
                new LinearLayout.LayoutParams(SCREEN_WIDTH, SCREEN_HEIGHT));
        layout.removeAllViews();
        addTextLine("", context);
        addTextLine(text, context);
        addTextLine("", context);
        return toRgb565Bytes(saveViewAsImage(layout, IMAGE_PATH));
    }

    /**
     * Stacks the amount line, an image row and a blank line. emvContactless is unboxed at the
     * branch, so it must not be null.
     */
    public static byte[] buildPaymentScreen(Context context, String amount, String emvSbpQrUrl, Boolean emvContactless) {
        layout = new LinearLayout(context);
        layout.setBackgroundColor(Color.WHITE);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(
                new LinearLayout.LayoutParams(SCREEN_WIDTH, SCREEN_HEIGHT));
        layout.removeAllViews();
        addTextLine(amount, context);
        if (emvContactless) {
            addContactlessRow(emvSbpQrUrl, context);
        } else {
            addQrRow(emvSbpQrUrl, context);
        }
        addTextLine("", context);

        return toRgb565Bytes(saveViewAsImage(layout, IMAGE_PATH));
    }


    /**
     * Appends one 320 by 80 centered line of black 20-pixel text to the current layout; an empty
     * string makes a blank spacer row. A build method must have created the layout first.
     */
    public static void addTextLine(String stringText, Context context) {
        TextView textview = new TextView(context);
        LinearLayout.LayoutParams lParam = new
                LinearLayout.LayoutParams(SCREEN_WIDTH, 80);

        lParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        textview.setLayoutParams(lParam);
        SpannableString span = new SpannableString(stringText);
        span.setSpan(new AbsoluteSizeSpan(20), 0, span.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textview.setPadding(0, -1, 0, -1);
        textview.setBackgroundColor(Color.WHITE);
        textview.setTextColor(Color.BLACK);
        textview.setGravity(Gravity.CENTER);
        Paint paint = textview.getPaint();
        paint.setFakeBoldText(false);
        textview.setText(span);
        layout.addView(textview);
    }


    /**
     * Places the QR code at 200 pixels to the left of the LOGO_NAME drawable at 90 pixels, in one
     * horizontal row.
     */
    private static void addQrRow(String url, Context context) {
        layout.addView(
                createRow(
                        context,
                        createLogoView(context, QR_SIZE, encodeQrCode(url)),
                        createLogoView(context, LOGO_SIZE, loadSvgDrawable(context, LOGO_NAME)),
                        LinearLayout.HORIZONTAL
                )
        );
    }

    /**
     * The right side is a vertical column with the contactless drawable above the LOGO_NAME
     * drawable, and the QR code sits to its left.
     */
    private static void addContactlessRow(String url, Context context) {
        ImageView logoSBP = createLogoView(context, LOGO_SIZE, loadSvgDrawable(context, LOGO_NAME));
        ImageView logoContactless = createLogoView(context, LOGO_SIZE, loadSvgDrawable(context, CONTACTLESS_NAME));
        LinearLayout container = createRow(context, logoContactless, logoSBP, LinearLayout.VERTICAL);
        layout.addView(createRow(context, createLogoView(context, QR_SIZE, encodeQrCode(url)), container, LinearLayout.HORIZONTAL));
    }


    private static LinearLayout createRow(Context context, View v1, View v2, int orient) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(orient);
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(containerParams);
        row.addView(v1);
        row.addView(v2);
        return row;
    }

    /**
     * Shows a Drawable or a Bitmap. Any other value, including null such as from a failed QR
     * encode, leaves a blank white square of the given size.
     */
    private static ImageView createLogoView(Context context, int size, Object image) {
        ImageView logo = new ImageView(context);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(size, size);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        logo.setLayoutParams(logoParams);
        logo.setPadding(0, -10, 0, 20);
        logo.setBackgroundColor(Color.WHITE);

        if (image instanceof Drawable) {
            logo.setImageDrawable((Drawable) image);
        }

        if (image instanceof Bitmap) {
            logo.setImageBitmap((Bitmap) image);
        }

        return logo;
    }

    private static Drawable loadSvgDrawable(Context context, String name) {
        return Utils.getCurrentDrawable(
                ResourceLoader.getInstance(context)
                        .getResources(ResourceLoader.ResourceType.DRAWABLE),
                name, "com.torrovik.svg_res");
    }

    /**
     * Encodes the text as a 300 by 300 QR matrix and copies it pixel by pixel into an RGB565
     * bitmap, with set modules black and the rest white. On WriterException it prints the error
     * and returns null.
     */
    private static Bitmap encodeQrCode(String url) {
        Bitmap bitmap = null;
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, 300, 300);
            int w = 300;
            int h = 300;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
