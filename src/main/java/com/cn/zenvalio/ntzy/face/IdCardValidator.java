package com.cn.zenvalio.ntzy.face;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 18位居民身份证号校验：17位数字加一位校验码（数字或X），出生日期和校验码都要正确.
 */
public class IdCardValidator {

    /**
     * One weight for each of the first 17 digits.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * Returns false for a wrong length, format, future birth date or check digit. A birth date
     * that is not a real day (e.g. 19900230) throws ParseException.
     */
    public static boolean isValid(String idNumber) throws ParseException {
        // A lower-case x passes here and is upper-cased in the check-digit comparison.
        if (idNumber == null || !idNumber.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        format.setLenient(false);
        // Characters 7 to 14 are the birth date as yyyyMMdd.
        Date birthday = format.parse(idNumber.substring(6, 14));
        // Today still passes; only later dates fail.
        if (birthday.after(new Date())) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNumber.charAt(i) - '0') * WEIGHTS[i];
        }
        // The weighted sum mod 11 picks the check character. For example, a sum of 200 gives 200 %
        // 11 = 2, which is 'X'.
        return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(idNumber.charAt(17));
    }
}
