/*
 * Turns bytes into lowercase hex with two digits per byte, adding a leading zero below 16, so
 * {0x0A, 0xFF} gives "0aff".
 */
package gamebase.net.base.util;

public class StringUtil {
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            String code = Integer.toHexString(aByte & 0xFF);
            if ((aByte & 0xFF) < 16) {
                sb.append('0');
            }
            sb.append(code);
        }
        return sb.toString();
    }
}
