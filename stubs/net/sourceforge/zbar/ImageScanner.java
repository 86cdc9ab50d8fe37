/*
 * Decodes each frame with ZXing, limited to the formats whose ZBar codes are enabled, rather than
 * with ZBar's own decoder, so at most one symbol is found per frame, where ZBar reports every
 * symbol it finds.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ZBar library's scanner (its native code is not available here). It decodes the
 * grey frame with ZXing. As in ZBar, every symbology is enabled until setConfig(symbology, 0, 0)
 * disables it (symbology 0 stands for all); the density settings (256, 257) are kept and unused.
 */
public class ImageScanner {

    private static final int ENABLE = 0;
    private static final Map<BarcodeFormat, Integer> CODES = new EnumMap<>(BarcodeFormat.class);

    static {
        CODES.put(BarcodeFormat.EAN_8, 8);
        CODES.put(BarcodeFormat.UPC_E, 9);
        CODES.put(BarcodeFormat.EAN_13, 13);
        CODES.put(BarcodeFormat.UPC_A, 12);
        CODES.put(BarcodeFormat.ITF, 25);
        CODES.put(BarcodeFormat.RSS_14, 34);
        CODES.put(BarcodeFormat.RSS_EXPANDED, 35);
        CODES.put(BarcodeFormat.CODABAR, 38);
        CODES.put(BarcodeFormat.CODE_39, 39);
        CODES.put(BarcodeFormat.PDF_417, 57);
        CODES.put(BarcodeFormat.QR_CODE, 64);
        CODES.put(BarcodeFormat.CODE_93, 93);
        CODES.put(BarcodeFormat.CODE_128, 128);
    }

    private final Map<Integer, Integer> enabled = new HashMap<>();
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbology, int config, int value) {
        // Other configs, such as ZBar's density settings, are dropped here; ZBar applies them.
        if (config == ENABLE) {
            enabled.put(symbology, value);
        }
    }

    private boolean isEnabled(int code) {
        Integer value = enabled.containsKey(code) ? enabled.get(code) : enabled.get(0);
        return value == null || value != 0;
    }

    /** The number of symbols found in the frame (0 or 1). */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (image.data == null || image.data.length < image.width * image.height) {
            return 0;
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Map.Entry<BarcodeFormat, Integer> entry : CODES.entrySet()) {
            if (isEnabled(entry.getValue())) {
                formats.add(entry.getKey());
            }
        }
        if (formats.isEmpty()) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height,
                            false))), hints);
            results.symbols.add(new Symbol(CODES.get(result.getBarcodeFormat()),
                    result.getText().getBytes(StandardCharsets.UTF_8)));
        } catch (ReaderException e) {
            return 0;
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    public void destroy() {
        results = new SymbolSet();
    }
}
