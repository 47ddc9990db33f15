package inc.yukawa.chain.security.service;

import reactor.core.publisher.Mono;

/**
 * Revokes tokens and tells whether a token was revoked.
 */
public interface RevocationAspect {

    Mono<Integer> revoke(String token);

    /**
     * As RevocationService does it, this can read false just after revoke until the table has
     * caught up.
     */
    Mono<Boolean> isRevoked(String token);

}
