// Stand-in for the shared framework's MonoRepository.
package inc.yukawa.chain.base.mono.repos;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;

import reactor.core.publisher.Mono;

/**
 * Loads, lists, edits and removes values.
 */
public interface MonoRepository<K, V, F> extends MonoLoadDao<K, V>, MonoReadDao<K, V, F> {

    Mono<EditResult> edit(V value);

    Mono<EditResult> removeKey(K key);

}
