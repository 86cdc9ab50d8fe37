/*
 * Wraps one card-kernel handle in an eagerly created singleton and turns its byte results into
 * strings. Every failure gives the text "-1". setEmvL2 must run before either call; until then, or
 * after it is given null, both calls return "-1" without reaching the kernel.
 */
package app.pboc;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dorvovan.libpboc.EmvL2;

public class PbocManager {

    private static PbocManager instance = new PbocManager();
    private PbocManager() {}

    private EmvL2.a_2 emvL2;

    public static PbocManager getInstance() {
        return instance;
    }

    public void setEmvL2(EmvL2.a_2 emvL2) {
        this.emvL2 = emvL2;
    }

    /**
     * APDU Transceive
     * @param command 命令
     * @return 结果
     */
    @SuppressWarnings("ConstantConditions")
    public String transceive(String command) {
        if (TextUtils.isEmpty(command) || emvL2 == null) {
            return "-1";
        }

        try {
            // Each command waits 50 ms before it reaches the kernel, so n commands in a row cost
            // at least n × 50 ms.
            SystemClock.sleep(50);
            byte[] resultTemp = emvL2.d(com.dorvovan.libpboc.a_2.e(command));
            if (resultTemp == null) {
                return "-1";
            }

            return com.dorvovan.libpboc.a_2.j(resultTemp);
        } catch (Exception | Error e) {
            e.printStackTrace();
            return "-1";
        }
    }

    public String readCardData() {
        if (emvL2 == null) {
            return "-1";
        }

        byte[] resultKernel = null;
        try {
            SystemClock.sleep(50);
            resultKernel = emvL2.a();

            if (resultKernel == null) {
                return "-1";
            }

            if (resultKernel.length <= 0) {
                return "-1";
            }

            try {
                // The value built from the first two bytes is the first length. A second length
                // comes from the bytes at tlvLen + 2 and tlvLen + 3, and both must be positive. An
                // index past the end of the array lands in the outer catch and gives "-1".
                int tlvLen = com.dorvovan.libpboc.a_2.a(resultKernel[0], resultKernel[1]);
                int cardIndexLen = 0;
                if (resultKernel.length > tlvLen) {
                    cardIndexLen = com.dorvovan.libpboc.a_2.a(resultKernel[tlvLen + 2], resultKernel[tlvLen + 3]);
                }

                if (tlvLen <= 0 || cardIndexLen <= 0) {
                    return "-1";
                }

                return com.dorvovan.libpboc.a_2.j(resultKernel) + "";
            } catch (NullPointerException e) {
                return "-1";
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            return "-1";
        }
    }
}
