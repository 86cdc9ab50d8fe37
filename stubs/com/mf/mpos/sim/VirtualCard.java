package com.mf.mpos.sim;

import codec.HexConverter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A card for the simulated MF reader: magstripe tracks (ASCII) and the replies of its chip, by
 * command APDU (header and data, hex) to response data plus status word (hex), or a chip that
 * answers them itself (the Ddi stand-in's EmvTestCard). A command it does not know gets 6A82.
 */
public class VirtualCard implements com.xinguodu.ddiinterface.VirtualCard {
    private String track2 = "";
    private String track3 = "";
    private com.xinguodu.ddiinterface.VirtualCard chip;
    private final Map<String, String> replies = new LinkedHashMap<>();

    public VirtualCard track2(String track2) {
        this.track2 = track2;
        return this;
    }

    public VirtualCard track3(String track3) {
        this.track3 = track3;
        return this;
    }

    /**
     * commandHex: CLA INS P1 P2 and the command data, without Lc and Le.
     */
    public VirtualCard reply(String commandHex, String responseHex) {
        replies.put(commandHex.toUpperCase(), responseHex.toUpperCase());
        return this;
    }

    public VirtualCard chip(com.xinguodu.ddiinterface.VirtualCard chip) {
        this.chip = chip;
        return this;
    }

    @Override
    public byte[] getAtr() {
        return chip != null ? chip.getAtr() : new byte[0];
    }

    /**
     * command: CLA INS P1 P2 [Lc data]; the chip's answer, else the reply by header and data.
     */
    @Override
    public byte[] transmit(byte[] command) {
        if (chip != null) {
            return chip.transmit(command);
        }
        int lc = command.length > 5 ? command[4] & 0xFF : 0;
        return HexConverter.hexToBytes(respond(HexConverter.toHex(Arrays.copyOf(command, 4))
                + HexConverter.toHex(Arrays.copyOfRange(command, 5, 5 + lc))));
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    String respond(String commandHex) {
        String r = replies.get(commandHex);
        return r != null ? r : "6A82";
    }
}
