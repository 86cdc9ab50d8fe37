package com.mf.mpos.util;

public class ChecksumUtil {

    /**
     * Luhn check digit of a digit string: "7992739871" gives 3.
     */
    public static int calculate(String digits) {
        int sum = 0;
        boolean dbl = true;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        return (10 - sum % 10) % 10;
    }
}
