package com.mf.mpos.sim;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A card for the simulated MF reader: magstripe tracks (ASCII) and the replies of its chip, by
 * command APDU (header and data, hex) to response data plus status word (hex). A command it does
 * not know gets 6A82.
 */
public class VirtualCard {
    private String track2 = "";
    private String track3 = "";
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
