/*
 * Validates and normalises barcode text for the symbology codes 20 to 28, using ZXing only to
 * expand UPC-E to UPC-A. barcodeFormatCheck and barcodeContentFormat each pick a private
 * per-symbology method by the same code. The UPC and EAN methods call getCheckNumber, which in
 * turn calls getStandardUPCEANChecksum, to test or drop a trailing check digit. Checks return 0
 * when content and length are valid, 1 when the characters are valid but the length, check digit
 * or UPC-E first digit is not, 2 when only the length is valid, and 3 when neither is. No state is
 * kept, so calls can come in any order.
 */
package com.melbebex.www.jcapi.util;

import com.google.zxing.FormatException;
import com.google.zxing.oned.UPCEReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description: 条形码格式校验
 */

public class BarCodeUtils {
    /**
     * 获取校验数字
     *
     * @param barcodeType     条形码type
     * @param barcodeContents 条形码内容
     * @return
     */
    public static int getCheckNumber(int barcodeType, String barcodeContents) {
        // Starts at -1, which is returned for any length other than 7, 11 or 12 and when a
        // non-digit makes the checksum throw. Since -1 never equals a single digit character,
        // callers comparing it with a check digit treat such input as a mismatch.
        int checkNumber = -1;
        int barcodeContentsLength = barcodeContents.length();
        try {
            // These are the body lengths without a check digit: 7 for EAN-8 and UPC-E, 11 for
            // UPC-A and 12 for EAN-13.
            if (barcodeContentsLength == 7 || barcodeContentsLength == 11 || barcodeContentsLength == 12) {
                // Only type 22 is expanded to UPC-A first. Every other type is checksummed as
                // given, so EAN-8 and UPC-E share length 7 but get different check digits here.
                if (barcodeType == 22) {
                    checkNumber = getStandardUPCEANChecksum(UPCEReader.convertUPCEtoUPCA(barcodeContents));
                } else {
                    checkNumber = getStandardUPCEANChecksum(barcodeContents);
                }
            }
        } catch (FormatException e) {
            // The checksum throws FormatException on a non-digit; it is printed here and -1 is
            // returned instead of propagating.
            e.printStackTrace();
        }
        return checkNumber;
    }

    /**
     * 条码格式校验方法
     *
     * @param barcodeType     条码类型
     * @param barcodeContents 条形码内容
     * @return 1：内容格式正确，0:success
     * 2:内容格式错误，长度正确
     * 3:长度与内容格式均错误
     */
    public static int barcodeFormatCheck(int barcodeType, String barcodeContents) {
        // Type codes: 20 code128, 21 UPC-A, 22 UPC-E, 23 EAN-13, 24 EAN-8, 25 code39, 26 code93,
        // 27 codeBar, 28 itf25. Any other code falls back to the code128 rule of 1 to 80 ASCII
        // characters.
        if (barcodeType == 20) {
            return BarCodeUtils.code128FormatCheck(barcodeContents);
        } else if (barcodeType == 21) {
            return BarCodeUtils.upcAFormatCheck(barcodeContents);
        } else if (barcodeType == 22) {
            return BarCodeUtils.upcEFormatCheck(barcodeContents);
        } else if (barcodeType == 23) {
            return BarCodeUtils.ean13FormatCheck(barcodeContents);
        } else if (barcodeType == 24) {
            return BarCodeUtils.ean8FormatCheck(barcodeContents);
        } else if (barcodeType == 25) {
            return BarCodeUtils.code39FormatCheck(barcodeContents);
        } else if (barcodeType == 26) {
            return BarCodeUtils.code93FormatCheck(barcodeContents);
        } else if (barcodeType == 27) {
            return BarCodeUtils.codeBarFormatCheck(barcodeContents);
        } else if (barcodeType == 28) {
            return BarCodeUtils.itf25FormatCheck(barcodeContents);
        } else {
            return BarCodeUtils.code128FormatCheck(barcodeContents);
        }

    }

    /**
     * 条形码内容格式化
     *
     * @param barcodeType     条码格式类型
     * @param barcodeContents 条形码内容
     * @return
     */
    public static String barcodeContentFormat(int barcodeType, String barcodeContents) {
        // Uses the same type codes as barcodeFormatCheck. Types 25, 26 and 20 and unknown codes
        // all share codeContentFormat. Results are padded or cut to a length the matching check
        // accepts, but no character is replaced, so a letter in EAN content still fails its check.
        if (barcodeType == 21) {
            return BarCodeUtils.upcAContentFormat(barcodeContents);
        } else if (barcodeType == 22) {
            return BarCodeUtils.upcEContentFormat(barcodeContents);
        } else if (barcodeType == 23) {
            return BarCodeUtils.ean13ContentFormat(barcodeContents);
        } else if (barcodeType == 24) {
            return BarCodeUtils.ean8ContentFormat(barcodeContents);
        } else if (barcodeType == 27) {
            return BarCodeUtils.codeBarContentFormat(barcodeContents);
        } else if (barcodeType == 28) {
            return BarCodeUtils.itf25ContentFormat(barcodeContents);
        } else if (barcodeType == 25 ||
                barcodeType == 26 ||
                barcodeType == 20) {
            return BarCodeUtils.codeContentFormat(barcodeContents);
        } else {
            return BarCodeUtils.codeContentFormat(barcodeContents);
        }
    }

    /**
     * ean13
     * 编码格式：longs+0-9
     * 长度：12+1 （最后一位为校验位）
     *
     * @return
     */
    private static int ean13FormatCheck(String barcodeContents) {
        int barcodeContentsLength = barcodeContents.length();
        String ean13Rex = "[0-9]+";
        int type = 0;
        // Length 12 is the body and only needs digits. Length 13 must also end in the digit
        // computed from the first 12. For example, 4006381333931 passes because 400638133393 gives
        // 1.
        if (barcodeContentsLength == 12) {
            Pattern pattern = Pattern.compile(ean13Rex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 2;
            }
        } else if (barcodeContentsLength == 13) {
            Pattern pattern = Pattern.compile(ean13Rex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);

            if (matcher.matches()) {
                String checkNumber = barcodeContents.substring(12, 13);

                if (!checkNumber.equals(String.valueOf(getCheckNumber(23, barcodeContents.substring(0, 12))))) {
                    type = 1;
                }
            } else {
                type = 2;
            }
        } else {
            // Any other length, including empty: empty fails the [0-9]+ pattern and gives 3, while
            // ten digits give 1.
            Pattern pattern = Pattern.compile(ean13Rex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);

            if (!matcher.matches()) {
                type = 3;
            } else {
                type = 1;
            }
        }
        return type;
    }

    /**
     * ean13
     * 格式化条形码内容
     *
     * @return
     */
    private static String ean13ContentFormat(String barcodeContents) {
        int barcodeContentsLength = barcodeContents.length();
        // Returns a 12-character body, or 13 characters when the last one is already the right
        // check digit; a wrong 13th digit is dropped so only the body remains.
        if (barcodeContentsLength == 12) {
        } else if (barcodeContentsLength == 13) {
            String checkNumber = barcodeContents.substring(12, 13);

            if (!checkNumber.equals(String.valueOf(getCheckNumber(23, barcodeContents.substring(0, 12))))) {
                barcodeContents = barcodeContents.substring(0, 12);
            }
        } else if (barcodeContentsLength > 13) {
            // Longer input keeps only its first 12 characters, so any check digit is discarded as
            // well.
            barcodeContents = barcodeContents.substring(0, 12);
        } else {
            // Shorter input is padded with zeros on the right, for example "123" becomes
            // "123000000000". Characters are not checked here, so non-digits pass through.
            int needFillerNum = 12 - barcodeContentsLength;
            StringBuilder extraContent = new StringBuilder();
            for (int i = 0; i < needFillerNum; i++) {
                extraContent.append("0");
            }
            barcodeContents += extraContent.toString();
        }
        return barcodeContents;
    }

    /**
     * ean8
     * 编码格式：longs+0-9
     * 长度：7+1 （最后一位为校验位）
     *
     * @return
     */
    private static int ean8FormatCheck(String barcodeContents) {
        int barcodeContentsLength = barcodeContents.length();
        String ean8Rex = "[0-9]+";
        int type = 0;
        // Same scheme as EAN-13 with a 7-digit body. 12345670 passes: for 1234567 the digits in
        // odd places from the right sum to 16, times 3 is 48, the others add 12 to make 60, and
        // (1000 - 60) % 10 is 0.
        if (barcodeContentsLength == 7) {
            Pattern pattern = Pattern.compile(ean8Rex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 2;
            }
        } else if (barcodeContentsLength == 8) {
            Pattern pattern = Pattern.compile(ean8Rex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);

            if (matcher.matches()) {
                String checkNumber = barcodeContents.substring(7, 8);
                if (!checkNumber.equals(String.valueOf(getCheckNumber(24, barcodeContents.substring(0, 7))))) {
                    type = 1;
                }
            } else {
                type = 2;
            }
        } else {
            Pattern pattern = Pattern.compile(ean8Rex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);

            if (!matcher.matches()) {
                type = 3;
            } else {
                type = 1;
            }
        }
        return type;
    }

    /**
     * ean8
     * 格式化条形码内容
     *
     * @return
     */
    private static String ean8ContentFormat(String barcodeContents) {
        int barcodeContentsLength = barcodeContents.length();
        if (barcodeContentsLength == 7) {
        } else if (barcodeContentsLength == 8) {
            String checkNumber = barcodeContents.substring(7, 8);
            if (!checkNumber.equals(String.valueOf(getCheckNumber(24, barcodeContents.substring(0, 7))))) {
                barcodeContents = barcodeContents.substring(0, 7);
            }
        } else if (barcodeContentsLength > 8) {
            barcodeContents = barcodeContents.substring(0, 7);
        } else {
            // Padding goes on the right as for EAN-13, for example "12" becomes "1200000".
            int needFillerNum = 7 - barcodeContentsLength;
            StringBuilder extraContent = new StringBuilder();
            for (int i = 0; i < needFillerNum; i++) {
                extraContent.append("0");
            }
            barcodeContents += extraContent.toString();
        }
        return barcodeContents;
    }

    /**
     * upca
     * 编码格式：longs+0-9
     * 长度：11+1 （最后一位为校验位）
     *
     * @return
     */
    private static int upcAFormatCheck(String barcodeContents) {
        int barcodeContentsLength = barcodeContents.length();
        String upcARex = "[0-9]+";
        int type = 0;
        // Length 11 is the body. At length 12 the last digit must match the check digit of the
        // first 11. Other lengths give 1 or 3 depending on whether every character is a digit.
        if (barcodeContentsLength == 11) {
            Pattern pattern = Pattern.compile(upcARex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 2;
            }
        } else if (barcodeContentsLength == 12) {
            Pattern pattern = Pattern.compile(upcARex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);

            if (matcher.matches()) {
                String checkNumber = barcodeContents.substring(11, 12);

                if (!checkNumber.equals(String.valueOf(getCheckNumber(21, barcodeContents.substring(0, 11))))) {
                    type = 1;
                }
            } else {
                type = 2;
            }
        } else {
            Pattern pattern = Pattern.compile(upcARex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);

            if (!matcher.matches()) {
                type = 3;
            } else {
                type = 1;
            }
        }
        return type;
    }

    /**
     * upca
     * 格式化条形码内容
     *
     * @return
     */
    private static String upcAContentFormat(String barcodeContents) {
        int barcodeContentsLength = barcodeContents.length();
        if (barcodeContentsLength == 11) {
        } else if (barcodeContentsLength == 12) {
            String checkNumber = barcodeContents.substring(11, 12);
            // Type 24 takes the plain checksum path in getCheckNumber, and for 11 characters that
            // yields the UPC-A check digit, since only type 22 is handled differently.
            if (!checkNumber.equals(String.valueOf(getCheckNumber(24, barcodeContents.substring(0, 11))))) {
                barcodeContents = barcodeContents.substring(0, 11);
            }
        } else if (barcodeContentsLength > 12) {
            barcodeContents = barcodeContents.substring(0, 11);
        } else {
            // Unlike the EAN formats, padding goes on the left, for example "123" becomes
            // "00000000123", which keeps the given digits at the end.
            int needFillerNum = 11 - barcodeContentsLength;
            StringBuilder extraContent = new StringBuilder();
            for (int i = 0; i < needFillerNum; i++) {
                extraContent.append("0");
            }
            barcodeContents = extraContent.toString() + barcodeContents;
        }
        return barcodeContents;
    }

    /**
     * upce
     * 编码格式：longs+0-9
     * 长度：7+1 （最后一位为校验位）
     * 首位为1或者0
     *
     * @return
     */
    private static int upcEFormatCheck(String barcodeContents) {
        int type = 0;
        int barcodeContentsLength = barcodeContents.length();
        String upcERex = "[0-9]+";
        // Length 7 is the body. It must be all digits and start with '1' or '0' (chars 49 and 48),
        // otherwise the result is 1.
        if (barcodeContentsLength == 7) {
            Pattern pattern = Pattern.compile(upcERex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (matcher.matches()) {
                int firstChar = barcodeContents.charAt(0);
                if (!(firstChar == 49 || firstChar == 48)) {
                    type = 1;
                } else {
                    type = 0;
                }
            } else {
                type = 2;
            }
        } else if (barcodeContentsLength == 8) {
            Pattern pattern = Pattern.compile(upcERex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (matcher.matches()) {
                String checkNumber = barcodeContents.substring(7, 8);
                // Passing 22 checksums the UPC-A expansion of the seven digits, as UPC-E asks.
                if (!checkNumber.equals(String.valueOf(getCheckNumber(22, barcodeContents.substring(0, 7))))) {
                    type = 1;
                } else {
                    int firstChar = barcodeContents.charAt(0);
                    if (!(firstChar == 49 || firstChar == 48)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                }
            } else {
                type = 2;
            }
        } else {
            // Any other length gives 1 for all digits and 3 otherwise, with no first-digit test;
            // empty input gives 3.
            Pattern pattern = Pattern.compile(upcERex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 3;
            } else {
                type = 1;
            }
        }
        return type;
    }

    /**
     * upce
     * 格式化条形码内容
     *
     * @return
     */
    private static String upcEContentFormat(String barcodeContents) {
        // Empty input counts as not starting with '0' or '1', so it is padded like the others:
        // "" becomes "0000000".
        int firstChar = barcodeContents.isEmpty() ? 0 : barcodeContents.charAt(0);
        if (!(firstChar == 49 || firstChar == 48)) {
            barcodeContents = "0" + barcodeContents;
        }

        // Length is measured after the prefix, so "234567" becomes "0234567" and is kept as seven
        // digits.
        int barcodeContentsLength = barcodeContents.length();
        if (barcodeContentsLength == 7) {
        } else if (barcodeContentsLength == 8) {
            String checkNumber = barcodeContents.substring(7, 8);
            // A wrong eighth digit is dropped. A right one, computed from the UPC-A expansion, is
            // kept.
            if (!checkNumber.equals(String.valueOf(getCheckNumber(22, barcodeContents.substring(0, 7))))) {
                barcodeContents = barcodeContents.substring(0, 7);
            }
        } else if (barcodeContentsLength > 8) {
            barcodeContents = barcodeContents.substring(0, 7);
        } else {
            // Padding goes on the left after the '0' prefix, for example "5" becomes "05" and then
            // "0000005".
            int needFillerNum = 7 - barcodeContentsLength;
            StringBuilder extraContent = new StringBuilder();
            for (int i = 0; i < needFillerNum; i++) {
                extraContent.append("0");
            }
            barcodeContents = extraContent.toString() + barcodeContents;
        }
        return barcodeContents;
    }

    /**
     * itf25
     * 编码格式：longs+0-9
     * 长度：最长80，偶数位
     *
     * @return
     */
    private static int itf25FormatCheck(String barcodeContents) {
        int type = 0;
        int barcodeContentsLength = barcodeContents.length();
        String itf25Rex = "[0-9]+";
        // A valid length is even and from 2 to 80, so five digits give 1 and six digits give 0.
        // Empty input fails [0-9]+ and gives 3.
        if (barcodeContentsLength == 0 || barcodeContentsLength % 2 != 0 || barcodeContentsLength > 80) {
            Pattern pattern = Pattern.compile(itf25Rex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 3;
            } else {
                type = 1;
            }
        } else {
            Pattern pattern = Pattern.compile(itf25Rex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 2;
            } else {
                type = 0;
            }
        }
        return type;
    }

    /**
     * itf25
     * 格式化条形码内容
     *
     * @return
     */
    private static String itf25ContentFormat(String barcodeContents) {
        int barcodeContentsLength = barcodeContents.length();
        if (barcodeContentsLength == 0) {
            barcodeContents = "00";
        } else if (barcodeContentsLength % 2 != 0 && barcodeContentsLength < 80) {
            barcodeContents = "0" + barcodeContents;
        } else if (barcodeContentsLength > 80) {
            barcodeContents = barcodeContents.substring(0, 80);
        }
        return barcodeContents;
    }

    /**
     * code39
     * 编码格式：大写字母、数字、%、.、+、-、$、/、空格
     * 长度：最长80
     *
     * @return
     */
    private static int code39FormatCheck(String barcodeContents) {
        int type = 0;
        int barcodeContentsLength = barcodeContents.length();
        // Allows uppercase A to Z, digits, $ % + - / . and any whitespace matched by \s. Without
        // CASE_INSENSITIVE, lowercase fails, so "abc" gives 2. The * also matches empty input, so
        // empty gives 1 rather than 3.
        String code39Rex = "[A-Z0-9$%+\\-/.\\s]*";
        if (barcodeContentsLength == 0 || barcodeContentsLength > 80) {
            Pattern pattern = Pattern.compile(code39Rex);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 3;
            } else {
                type = 1;
            }
        } else {

            Pattern pattern = Pattern.compile(code39Rex);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 2;
            } else {
                type = 0;
            }
        }
        return type;
    }

    /**
     * code39、code93、code128 及其他类型
     * 格式化条形码内容
     *
     * @return
     */
    private static String codeContentFormat(String barcodeContents) {
        int barcodeContentsLength = barcodeContents.length();
        // Empty content becomes "0" so the length is at least 1, and content over 80 is cut to 80.
        // Characters are left as they are and may still fail the type's check.
        if (barcodeContentsLength == 0) {
            barcodeContents = "0";
        } else if (barcodeContentsLength > 80) {
            barcodeContents = barcodeContents.substring(0, 80);
        }
        return barcodeContents;
    }

    /**
     * code93
     * 编码格式：大写字母、数字、%、./-+$空格
     * 长度：最长80个
     *
     * @return
     */
    private static int code93FormatCheck(String barcodeContents) {
        int type = 0;
        int barcodeContentsLength = barcodeContents.length();
        // Same character set and 1 to 80 length rule as code39FormatCheck, with the same results
        // for empty and lowercase input.
        String code93Rex = "[A-Z0-9$%+\\-/.\\s]*";
        if (barcodeContentsLength == 0 || barcodeContentsLength > 80) {
            Pattern pattern = Pattern.compile(code93Rex);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 3;
            } else {
                type = 1;
            }
        } else {
            Pattern pattern = Pattern.compile(code93Rex);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 2;
            } else {
                type = 0;
            }
        }
        return type;
    }

    /**
     * codebar
     * 编码格式：数字、+ - / .: $
     * 长度：2-80个
     *
     * @return
     */
    private static int codeBarFormatCheck(String barcodeContents) {
        int type = 0;
        int barcodeContentsLength = barcodeContents.length();
        // Allows digits and $ + - / . : only, with length 2 to 80. A single digit gives 1, and an
        // empty string matches * and also gives 1.
        String codeBarRex = "[0-9$+\\-/.:]*";
        if (barcodeContentsLength < 2 || barcodeContentsLength > 80) {
            Pattern pattern = Pattern.compile(codeBarRex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 3;
            } else {
                type = 1;
            }
        } else {
            Pattern pattern = Pattern.compile(codeBarRex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(barcodeContents);
            if (!matcher.matches()) {
                type = 2;
            } else {
                type = 0;
            }
        }
        return type;
    }

    /**
     * codebar
     * 格式化条形码内容
     *
     * @return
     */
    private static String codeBarContentFormat(String barcodeContents) {
        int barcodeContentsLength = barcodeContents.length();
        // Empty becomes "00" and a single character gets a trailing "0", for example "7" becomes
        // "70", which meets the 2-character minimum. Content over 80 is cut to 80.
        if (barcodeContentsLength == 0) {
            barcodeContents = "00";
        } else if (barcodeContentsLength == 1) {
            barcodeContents += "0";
        } else if (barcodeContentsLength > 80) {
            barcodeContents = barcodeContents.substring(0, 80);
        }
        return barcodeContents;
    }

    /**
     * code128
     * 编码格式：ASCII字符 0-127
     * 长度：1-80
     *
     * @return
     */
    private static int code128FormatCheck(String barcodeContents) {
        int type = 0;
        int barcodeContentsLength = barcodeContents.length();
        // Valid content is any char up to 127, with length 1 to 80. hasNonAscii is set as soon as a
        // char above 127 is found. Empty input has no chars to fail, so it gives 1.
        if (barcodeContentsLength < 1 || barcodeContentsLength > 80) {
            boolean hasNonAscii = false;
            for (int i = 0; i < barcodeContentsLength; i++) {
                char c = barcodeContents.charAt(i);
                if (c > 127) {
                    hasNonAscii = true;
                    break;
                }
            }
            if (hasNonAscii) {
                type = 3;
            } else {
                type = 1;
            }
        } else {
            // For example "AB" gives 0, while a 3-character string holding a char above 127 gives
            // 2.
            boolean hasNonAscii = false;
            for (int i = 0; i < barcodeContentsLength; i++) {
                char c = barcodeContents.charAt(i);
                if (c > 127) {
                    hasNonAscii = true;
                    break;
                }
            }
            if (hasNonAscii) {
                type = 2;
            } else {
                type = 0;
            }
        }
        return type;
    }

    /**
     * UPC/EAN check digit of the digits given (without their check digit): digits in odd places
     * from the right count three times. core's own UPCEANReader.getStandardUPCEANChecksum is not
     * public, so it is computed here; a non-digit throws FormatException as it does there.
     */
    private static int getStandardUPCEANChecksum(CharSequence s) throws FormatException {
        int length = s.length();
        int sum = 0;
        // This loop walks left from the last character in steps of two, so the rightmost digit
        // always gets weight 3 whatever the length. The second loop adds the remaining digits at
        // weight 1.
        for (int i = length - 1; i >= 0; i -= 2) {
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                throw FormatException.getFormatInstance();
            }
            sum += digit;
        }
        sum *= 3;
        for (int i = length - 2; i >= 0; i -= 2) {
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                throw FormatException.getFormatInstance();
            }
            sum += digit;
        }
        // For the lengths getCheckNumber passes (at most 12 digits) the sum is at most 216, so
        // 1000 - sum stays positive and the result is a digit from 0 to 9. A sum of 60 gives 0 and
        // a sum of 89 gives 1.
        return (1000 - sum) % 10;
    }
}
