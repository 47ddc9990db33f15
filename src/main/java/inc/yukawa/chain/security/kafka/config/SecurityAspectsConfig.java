package inc.yukawa.chain.security.kafka.config;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.security.service.RevocationAspect;
import inc.yukawa.chain.security.service.RevocationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class SecurityAspectsConfig {

    /**
     * The aspect is created unless the no-revocation-aspect profile is active without all-aspects;
     * then nothing with this bean name is defined.
     */
    @Bean("security.RevocationAspect")
    @Profile({"all-aspects", "!no-revocation-aspect"})
    public RevocationAspect revocationAspect(
            MonoLoadDao<String, String> loadDao, MonoWriteDao<String, String> writeDao) {
        // The argument order differs from the factory parameters: the write DAO goes first.
        return new RevocationService(writeDao, loadDao);
    }

}
