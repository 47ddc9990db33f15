// Stand-in for the shared framework's MonoWriteDao.
package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Mono;

/**
 * Writes and deletes values by key, answering the number of records written.
 */
public interface MonoWriteDao<K, V> {

    Mono<Integer> put(K key, V value);

    Mono<Integer> deleteKey(K key);

}
