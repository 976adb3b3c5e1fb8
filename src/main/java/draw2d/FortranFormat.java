/*
 * Turns numeric text into numbers. atof reads an optional sign, digits and a fraction, then hands
 * any exponent after e, E, d or D to parseLong. Both methods stop at the first character they
 * can't use and return the value read so far, so bad input gives a partial number or zero instead
 * of an exception.
 */
package draw2d;

public class FortranFormat {

    /*
     * Converts a numerical string to a double in the manner of C's atof; 'd' and 'D' are accepted as exponent markers
     * as in Fortran.
     */
    public static double atof(String s) {
        int i = 0;
        int sign = 1;
        double d = 0.0;
        double decimal_scale = 1.0;
        // 0 before the decimal point, 1 after it; each fraction digit shrinks decimal_scale
        // tenfold, so "2.25" builds 2, then 2.2, then 2.25.
        int past_decimal = 0;
        /*
         * Scan whitespace, sign
         */
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        if (i < s.length() && s.charAt(i) == '-') {
            sign = -1;
            i++;
        } else if (i < s.length() && s.charAt(i) == '+')
            i++;
        /*
         * Scan numerical digits, decimal, exponent
         */
        while (i < s.length()) {
            char c = s.charAt(i);
            if ('0' <= c && c <= '9') {
                if (past_decimal == 0) /* Before decimal point */
                    d = 10.0 * d + (c - '0');
                else if (past_decimal == 1) { /* Just after decimal point */
                    decimal_scale = decimal_scale / 10.0;
                    d += decimal_scale * (c - '0');
                }
            } else if (c == '.') { /* Decimal point */
                // A second point ends the number, so "1.2.3" gives 1.2.
                if (past_decimal != 0)
                    return sign * d;
                past_decimal = 1;
            } else if (c == 'e' || c == 'E' || c == 'd' || c == 'D') { /* Exponent */
                // "1.5d3" gives 1.5 × 10^3 = 1500; an empty or non-numeric exponent parses as 0,
                // which leaves the mantissa unchanged.
                int exponent = (int) parseLong(s.substring(i + 1), 10);
                return sign * d * Math.pow(10.0, exponent);
            } else
                return sign * d;
            i++;
        }
        return sign * d;
    }

    /**
     * Letters of either case count as digit values from 10 up, so with base 10 no letter is
     * accepted.
     */
    private static long parseLong(String s, int base) {
        int i = 0;
        int sign = 1;
        long d = 0L;
        /*
         * Scan whitespace, sign
         */
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        if (i < s.length() && s.charAt(i) == '-') {
            sign = -1;
            i++;
        } else if (i < s.length() && s.charAt(i) == '+')
            i++;
        while (i < s.length()) {
            char c = s.charAt(i);
            if ('0' <= c && c < '0' + base)
                d = d * base + (c - '0');
            else if ('A' <= c && c < 'A' + base - 10)
                d = d * base + (c - 'A' + 10);
            else if ('a' <= c && c < 'a' + base - 10)
                d = d * base + (c - 'a' + 10);
            else
                return d * sign;
            i++;
        }
        return d * sign;
    }
}
