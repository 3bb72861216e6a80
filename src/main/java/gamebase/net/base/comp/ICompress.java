/*
 * Two-way byte-array codec; NotCompress hands back the very same array in both directions, adding
 * no copy.
 */
package gamebase.net.base.comp;

public interface ICompress {

    ICompress NotCompress = new ICompress() {
        @Override
        public byte[] compress(byte[] srcData) {
            return srcData;
        }

        @Override
        public byte[] uncompress(byte[] srcData) {
            return srcData;
        }
    };

    byte[] compress(byte[] srcData);

    byte[] uncompress(byte[] srcData);
}
