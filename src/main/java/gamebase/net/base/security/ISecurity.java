package gamebase.net.base.security;

/**
 * Symmetric transform applied to message bytes. Both methods take the same config that was used on
 * the other side.
 */
public interface ISecurity {

    /**
     * 不加密: returns the same array instance in both directions, never a copy.
     */
    ISecurity CLEAR = new ISecurity() {
        @Override
        public byte[] encrypt(byte[] data, SecurityConfig config) {
            return data;
        }

        @Override
        public byte[] decrypt(byte[] data, SecurityConfig config) {
            return data;
        }
    };

    /**
     * Implementations may return null on failure, as AesSecurity does.
     */
    byte[] encrypt(byte[] data, SecurityConfig config);

    /**
     * null means failure; callers must check for it.
     */
    byte[] decrypt(byte[] data, SecurityConfig config);
}
