/*
 * Checks revocation through the context's RevocationAspect bean. A separate bare context checks
 * that the no-revocation-aspect profile leaves that bean out.
 */
package inc.yukawa.chain.security.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import inc.yukawa.chain.security.kafka.config.SecurityAspectsConfig;
import inc.yukawa.chain.security.service.RevocationAspect;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Token revocation through the aspect bean, and the profiles that decide whether it exists.
 */
class RevocationTest extends KafkaTestBase {

    @Autowired
    private RevocationAspect revocation;

    @Test
    void revokedTokenReadsAsRevokedAndOtherTokensDoNot() {
        // 1 is the write count once the broker has acknowledged the write.
        assertThat(revocation.revoke("token-1").block()).isEqualTo(1);

        // isRevoked turns true only after the global table has read the record.
        await().atMost(Duration.ofSeconds(30)).until(() -> revocation.isRevoked("token-1").block());
        // token-2 was never written, so it answers false at once.
        assertThat(revocation.isRevoked("token-2").block()).isFalse();
    }

    @Test
    void noRevocationAspectProfileLeavesTheAspectOut() {
        // Built by hand so that a different profile can be set before refresh; the shared test
        // context keeps all-aspects.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().setActiveProfiles("no-revocation-aspect");
            context.register(SecurityAspectsConfig.class);
            context.refresh();
            assertThat(context.containsBean("security.RevocationAspect")).isFalse();
        }
    }

}
