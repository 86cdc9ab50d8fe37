/*
 * Wraps a ZBar ImageScanner as a Decoder. configure builds a new scanner and enables symbologies,
 * decode scans one grayscale frame and returns the first non-empty symbol payload as HexConverter
 * text, and close destroys the scanner. configure must run before decode or close, because both
 * use the scanner that configure creates. ScannerImpl calls configure once for each decoder it
 * builds, and it calls close before replacing or dropping one.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import codec.HexConverter;
import com.dorvovan.common.Logger2;
import com.dorvovan.oaf.apiv3.SystemPropertyReader;

import java.util.Iterator;
import java.util.Set;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

class ZbarDecoder implements Decoder {
    private ImageScanner scanner;

    @Override
    public void configure(Set<BarcodeType> allowedTypes) {
        scanner = new ImageScanner();
        // A density of 0 leaves ZBar's own values. Any other value is written to both the X and Y
        // entries.
        int mScannerDensity = SystemPropertyReader.getIntProp("debug.Zbar_SannerDensity");
        if(mScannerDensity != 0)
        {
            // X/Y扫描密度
            scanner.setConfig(0,256,mScannerDensity);
            scanner.setConfig(0,257,mScannerDensity);
        }

        // setConfig(码制, 配置项, 值)，配置项0表示启用
        if(allowedTypes != null){
            // Each allowed type enables one or more symbol codes, and order does not matter. UPCE0
            // and UPCE1 enable the same code, and a type with no case enables nothing.
            Iterator<BarcodeType> it = allowedTypes.iterator();
            while(it.hasNext()){
                BarcodeType type = it.next();
                switch (type){
                    case UPCA:
                        scanner.setConfig(12, 0, 1);
                        break;

                    case UPCE0:
                    case UPCE1:
                        scanner.setConfig(9, 0, 1);
                        break;

                    case EAN13:
                        scanner.setConfig(10, 0, 1);
                        scanner.setConfig(14, 0, 1);
                        scanner.setConfig(13, 0, 1);
                        break;

                    case EAN8:
                        scanner.setConfig(8, 0, 1);
                        break;

                    case QR:
                        scanner.setConfig(64, 0, 1);
                        break;

                    case PDF417:
                        scanner.setConfig(57, 0, 1);
                        break;

                    case CODABAR:
                        scanner.setConfig(38, 0, 1);
                        break;

                    case CODE128:
                        scanner.setConfig(128, 0, 1);
                        break;

                    case CODE39:
                        scanner.setConfig(39, 0, 1);
                        break;

                    case CODE93:
                        scanner.setConfig(93, 0, 1);
                        break;

                    case INT25:
                        scanner.setConfig(25, 0, 1);
                        break;

                    case RSS:
                        scanner.setConfig(34, 0, 1);
                        scanner.setConfig(35, 0, 1);
                        break;
                }
            }
        }
        else
        {
            // With no type set, debug.SupportAllTypes chooses between a single call with symbol 0
            // and enabling only the two codes the QR and CODE128 cases use.
            boolean mSupportAllTypes = SystemPropertyReader.getBoolProp("debug.SupportAllTypes");
            Logger2.warn("{}支持全部码制", mSupportAllTypes?"":"不");
            if(mSupportAllTypes)
            {
                scanner.setConfig(0, 0, 1);
            }
            else {
                scanner.setConfig(64, 0, 1);
                scanner.setConfig(128, 0, 1);
            }
        }
    }

    @Override
    public String decode(byte[] data, int width, int height) {
        // Y800 is 8-bit grayscale, so data is read as width*height luminance bytes; for example,
        // 640x480 needs 307200 bytes.
        Image barcodeImage = new net.sourceforge.zbar.Image(width, height, "Y800");
        barcodeImage.setData(data);
        // scanImage returns the number of symbols found. The image is freed right away, because
        // results are read from the scanner and not from the image.
        boolean decoded = scanner.scanImage(barcodeImage) != 0;
        barcodeImage.destroy();
        byte[] results = null;
        if(decoded)
        {
            // The first symbol with non-empty data wins and the rest are ignored. If every symbol
            // is empty, decode returns null.
            for (Symbol sym : scanner.getResults())
            {
                results = sym.getDataBytes();
                if (results != null && results.length > 0)
                    break;
            }
        }
        return results != null && results.length > 0 ? HexConverter.toHexString(results) : null;
    }

    @Override
    public void close() {
        // Once destroyed, the scanner is unusable until configure makes a new one.
        scanner.destroy();
    }
}
