package inc.yukawa.chain.security.service;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import java.time.Instant;

import reactor.core.publisher.Mono;

/**
 * Stores each revoked token with its time of revocation; a token is revoked once the revocation
 * table holds it.
 */
public class RevocationService implements RevocationAspect {

    private final MonoWriteDao<String, String> writeDao;
    private final MonoLoadDao<String, String> loadDao;

    public RevocationService(MonoWriteDao<String, String> writeDao, MonoLoadDao<String, String> loadDao) {
        this.writeDao = writeDao;
        this.loadDao = loadDao;
    }

    @Override
    public Mono<Integer> revoke(String token) {
        // Only the key decides isRevoked. The value is the revocation time as ISO-8601 text, and
        // revoking again overwrites it.
        return writeDao.put(token, Instant.now().toString());
    }

    @Override
    public Mono<Boolean> isRevoked(String token) {
        // hasElement turns an unknown token into false rather than empty. A failed store wait
        // still comes through as an error.
        return loadDao.load(token).hasElement();
    }

}
