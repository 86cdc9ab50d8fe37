/*
 * Translates between raw codes and PosConstants enums. Two methods map a signed byte to an outcome
 * or a key-load type, and a third maps a function type to a one-byte code. Unknown bytes fall back
 * to REJECT or DEFAULT instead of failing.
 */
package com.mf.mpos.pub;

public class StatusMapper {

    public static PosConstants.EmvOutcome toResultStatus(byte value) {
        switch (value) {
            case -2:
                return PosConstants.EmvOutcome.FALLBACK;
            case -1:
                return PosConstants.EmvOutcome.FAIL;
            case 0:
                return PosConstants.EmvOutcome.SUCC;
            case 1:
                return PosConstants.EmvOutcome.ACCEPT;
            case 2:
                return PosConstants.EmvOutcome.REJECT;
            case 3:
                return PosConstants.EmvOutcome.ONLINE;
            // Any byte outside -2..3 gives REJECT, the same result as 2, so an unknown code cannot
            // be told apart from a real rejection.
            default:
                return PosConstants.EmvOutcome.REJECT;
        }
    }

    public static PosConstants.KeyLoadType toKeyLoadType(byte value) {
        switch (value) {
            // -1 and every unlisted byte both give DEFAULT.
            case -1:
                return PosConstants.KeyLoadType.DEFAULT;
            case 0:
                return PosConstants.KeyLoadType.WORKKEYLOAD;
            case 1:
                return PosConstants.KeyLoadType.MAINKEYLOAD;
            case 2:
                return PosConstants.KeyLoadType.KEKLOAD;
            default:
                return PosConstants.KeyLoadType.DEFAULT;
        }
    }

    public static byte toFunctionCode(PosConstants.FunctionType functionType) {
        // A null functionType throws NullPointerException at the enum switch before any case is
        // checked.
        switch (functionType) {
            case FUNC_SALE:
            case FUNC_QPBOC:
            case FUNC_EC_PURCHASE:
                return 0x00;
            case FUNC_INSTALMENT:
            case FUNC_BONUS_ALLIANCE:
            case FUNC_BONUS_IIS_SALE:
                    return 0x00;
            case FUNC_PREAUTH:
                    return 0x03;
            case FUNC_BALANCE:
            case FUNC_ALLIANCE_BALANCE:
                    return 0x31;
            case FUNC_EC_LOAD:
                    return 0x60;
            case FUNC_EC_LOAD_CASH:
                    return 0x63;
            // Both EC_NOT_BIND cases return 0x62, so the byte alone does not tell them apart.
            case FUNC_EC_NOT_BIND_OUT:
                    return 0x62;
            case FUNC_EC_NOT_BIND_IN:
                    return 0x62;
            case FUNC_EC_VOID_LOAD_CASH:
                    return 0x17;
            case FUNC_PBOC_LOG:
                    return 0xa;
            case FUNC_LOAD_LOG:
                    return 0xb;
            case FUNC_EC_BALANCE:
                    return 0x67;
            default:
                    // 0xffffff99 & 0xff is 0x99 = 153, and the cast stores it as -103.
                    return (byte)(0xffffff99 & 0xff);
        }
    }
}
