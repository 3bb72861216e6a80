/*
 * Holds shared random integers and an adjustable clock: setFakeTime stores an offset from the
 * system time, and getCurrentMills adds it to every later reading.
 */
package gamebase.net.base.util;

import java.util.Random;

public class NetUtil {

    private static Random random = new Random();
    public static long diffRealTime = 0;

    public static int randomInt(int max) {
        return random.nextInt(max);
    }

    public static void setFakeTime(long fTime) {
        // Passing now plus 60000 makes every later reading run one minute ahead.
        diffRealTime = fTime - System.currentTimeMillis();
    }

    public static long getCurrentMills() {
        return System.currentTimeMillis() + diffRealTime;
    }

}
