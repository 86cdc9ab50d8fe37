package com.pos.sdk.printer;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pos.sdk.printer.param.Alignment;
import com.pos.sdk.printer.param.BarcodeParam;
import com.pos.sdk.printer.param.ImageParam;
import com.pos.sdk.printer.param.PrintLayout;
import com.pos.sdk.printer.param.TextFormat;
import com.pos.sdk.printer.param.TextParam;

import java.util.Objects;

/**
 * *PrintJobBuilder 类用于构建打印任务，支持设置灰度、添加文本、图片、条形码等内容，并执行打印操作
 */
public class PrintJobBuilder {
    /**
     * Every method forwards to this service; the constructor below rejects null, so no method
     * checks for it again.
     */
    private final PrinterService service;

    public PrintJobBuilder(PrinterService service) {
        this.service = Objects.requireNonNull(service);
    }

    /**
     * *获取打印机的当前状态
     * @return 打印机状态，如果发生异常则返回 null
     */
    public PrinterState getPrinterState() {
        // Callers must check for null: a RemoteException is printed and turned into null rather
        // than rethrown.
        try {
            return service.getPrinterState();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * `设置打印灰度
     * @param level 灰度值，范围在 0x10 到 0x40 之间
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     * @throws IllegalArgumentException 如果传入的灰度值不在 0x10 到 0x40 之间
     */
    public PrintJobBuilder setGrayLevel(@IntRange(from = 0x10, to = 0x40) int level) {
        // The check runs before any service call, so an out-of-range level (0x10 = 16 to 0x40 = 64
        // inclusive) never reaches the service and throws instead.
        if (level < 0x10 || level > 0x40) {
            throw new IllegalArgumentException("gray level range 0x10~0x40");
        }
        // This catches every Exception, not only RemoteException, so any service failure here is
        // printed and the builder is still returned.
        try {
            service.setGrayLevel(level);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加 Bundle 到打印任务
     * @param bundle 要添加的 Bundle，包含打印所需的额外信息
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addBundle(@NonNull Bundle bundle) {
        // Like every add method below, a failed call is only printed and the chain continues, so
        // the caller cannot tell that this element was dropped.
        try {
            service.addBundle(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     *`添加文本格式到打印任务
     * @param format 表示文本格式的 TextFormat 对象
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addTextFormat(@NonNull TextFormat format) {
        try {
            service.addTextFormat(format);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加文本到打印任务
     * @param text 要添加的文本内容
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addText(@NonNull String text) {
        // TextFormat.setText turns null or empty text into a single space, so this always adds an
        // element. All other fields keep their defaults: line height 24, font size 4, left
        // alignment.
        try {
            TextFormat params = new TextFormat();
            params.setText(text);
            service.addTextFormat(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加带指定字体大小的文本到打印任务
     * @param text 要添加的文本内容
     * @param lineHeight 字体大小，影响文本的显示高度
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addTextWithSize(@NonNull String text, int lineHeight) {
        // The line height is passed through unchecked.
        try {
            TextFormat params = new TextFormat();
            params.setText(text);
            params.setLineHeight(lineHeight);
            service.addTextFormat(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加带指定字体大小和水平对齐方式的文本到打印任务
     * @param text 要添加的文本内容
     * @param lineHeight 字体大小，影响文本的显示高度
     * @param alignment 水平对齐方式，控制文本在打印区域中的对齐方式
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addTextWithSizeAligned(@NonNull String text, int lineHeight, Alignment alignment) {
        try {
            TextFormat params = new TextFormat();
            params.setText(text);
            params.setLineHeight(lineHeight);
            // Alignment may be null; it is parcelled as -1 and read back as null.
            params.setAlignment(alignment);
            service.addTextFormat(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * ` 添加布局元素到打印任务
     * @param layout 要添加的 PrintLayout 对象
     * @return 返回当前的 PrintJobBuilder 实例，方便链式调用
     */
    public PrintJobBuilder addLayout(@NonNull PrintLayout layout) {
        try {
            service.addLayout(layout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加图像到打印作业
     * @param image 要添加的 ImageParam 对象，包含图像数据和其他相关参数
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addImage(@NonNull ImageParam image) {
        try {
            service.addImage(image);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 添加图像字节数据到打印任务
     * @param imageBytes 要打印的图像字节数据
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addImageBytes(@NonNull byte[] imageBytes) {
        try {
            ImageParam image = new ImageParam();
            // ImageParam keeps this same array, so changing the array before the service call
            // changes what is sent.
            image.setData(imageBytes);
            service.addImage(image);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加带有水平对齐的图像字节数据到打印任务
     * @param imageBytes 要打印的图像字节数据
     * @param alignment 水平对齐方式，控制图像在打印区域中的对齐方式
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addImageBytesAligned(@NonNull byte[] imageBytes, Alignment alignment) {
        try {
            ImageParam image = new ImageParam();
            image.setData(imageBytes);
            image.setAlignment(alignment);
            service.addImage(image);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加条形码参数到打印任务
     * @param barcode 要添加的 BarcodeParam 对象，包含条形码的内容、尺寸和对齐方式等信息
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addBarcode(@NonNull BarcodeParam barcode) {
        try {
            service.addBarcode(barcode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加条形码到打印任务
     * @param content 要打印的条形码内容
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addBarcodeString(@NonNull String content) {
        try {
            BarcodeParam barcode = new BarcodeParam();
            // Width, height and margin stay 0 because only the content is set.
            barcode.setContent(content);
            service.addBarcode(barcode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加条形码到打印任务
     * @param content 要打印的条形码内容
     * @param alignment 条形码的对齐方式，控制条形码在打印区域中的对齐方式
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addBarcodeStringAligned(@NonNull String content, Alignment alignment) {
        try {
            BarcodeParam barcode = new BarcodeParam();
            barcode.setContent(content);
            barcode.setAlignment(alignment);
            service.addBarcode(barcode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加 TextParam 对象到打印任务
     * @param text 要添加的文本参数，包含文本的内容和格式信息
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addTextParam(@NonNull TextParam text) {
        try {
            service.addTextParam(text);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加文本字符串到打印任务
     * @param text 要添加到打印任务中的文本内容
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addTextParamString(@NonNull String text) {
        try {
            TextParam params = new TextParam();
            // Unlike TextFormat, TextParam keeps null or empty text as given. Size stays 0, which
            // is none of the TextParam.SIZE_ constants.
            params.setText(text);
            service.addTextParam(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `添加文本字符串到打印任务，并设置文本的对齐方式
     * @param text 要添加到打印任务中的文本内容
     * @param alignment 文本的对齐方式，控制文本在打印区域中的对齐方式
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addTextParamAligned(@NonNull String text, Alignment alignment) {
        try {
            TextParam params = new TextParam();
            params.setText(text);
            params.setAlignment(alignment);
            service.addTextParam(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     *`添加文本字符串到打印任务，并设置文本的大小和对齐方式
     * @param text 要添加到打印任务中的文本内容
     * @param textSize 文本的大小，控制文本的字体大小
     * @param alignment 文本的对齐方式，控制文本在打印区域中的对齐方式
     * @return 返回当前的 PrintJobBuilder 实例，支持链式调用
     */
    public PrintJobBuilder addTextParamSized(@NonNull String text, int textSize, Alignment alignment) {
        try {
            TextParam params = new TextParam();
            params.setText(text);
            // The size is not checked against TextParam.SIZE_SMALL to SIZE_XLARGE.
            params.setSize(textSize);
            params.setAlignment(alignment);
            service.addTextParam(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * `检查打印机是否准备好
     * @return 如果打印机准备好，返回 true；如果发生异常，返回 false
     */
    public boolean isReady() {
        try {
            // A remote failure also returns false, so "not ready" and "service unreachable" look
            // the same to the caller.
            return service.isReady();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * `执行打印任务，并提供回调接口处理打印结果
     * @param bundle 包含打印所需的额外信息的 Bundle 对象
     * @param callback 打印结果的回调接口，用于处理打印成功或失败的情况
     */
    public void printWithCallback(Bundle bundle, PrinterCallback callback) {
        try {
            // Every Exception is caught. If this call throws, nothing here invokes the callback,
            // so the caller gets no result.
            service.printWithCallback(bundle, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打印提供的 Bundle 数据，并返回打印机返回的状态信息。
     * @param bundle 包含打印所需的数据和参数的 Bundle 对象。
     * @return 返回打印机的状态信息，如果发生异常则返回 null。
     */
    public PrinterState printBundle(Bundle bundle) {
        try {
            // Returns null on RemoteException, the same as getPrinterState.
            return service.printBundle(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
}
