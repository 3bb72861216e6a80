/*
 * Snappy codec in which any Throwable, including native-library errors, is logged together with
 * the input and turned into a null return, so callers must check for null.
 */
package gamebase.net.base.comp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

public class SnappyCompress implements ICompress {

    private static Logger logger = LoggerFactory.getLogger(SnappyCompress.class);

    @Override
    public byte[] compress(byte[] data) {
        try {
            return Snappy.compress(data);
        } catch (Throwable e) {
            logger.error("snappy compress error:{}", data, e);
        }
        return null;
    }

    @Override
    public byte[] uncompress(byte[] data) {
        try {
            return Snappy.uncompress(data);
        } catch (Throwable e) {
            logger.error("snappy uncompress error:{}", data, e);
        }
        return null;
    }

}
