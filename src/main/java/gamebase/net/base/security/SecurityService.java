/*
 * Picks the config class for an encryption type: AES gets AesConfig, any other value, null
 * included, gets the plain SecurityConfig.
 */
package gamebase.net.base.security;

import gamebase.net.base.enums.SecurityEnum;

public class SecurityService {

    /**
     * 按加密类型创建配置,需要再调用init
     */
    public static SecurityConfig createSecurityConfig(SecurityEnum securityType) {
        if (securityType == SecurityEnum.AES) {
            return new AesConfig();
        }
        return new SecurityConfig();
    }
}
