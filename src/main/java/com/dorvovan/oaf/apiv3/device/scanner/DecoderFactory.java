package com.dorvovan.oaf.apiv3.device.scanner;

/** Makes the decoder of a frame size. */
final class DecoderFactory {

    private DecoderFactory() {
    }

    static Decoder create(int width, int height) {
        return new ZbarDecoder();
    }
}
