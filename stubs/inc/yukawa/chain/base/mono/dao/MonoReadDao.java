// Stand-in for the shared framework's MonoReadDao.
package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Flux;

/**
 * Lists the values that match a filter.
 */
public interface MonoReadDao<K, V, F> {

    Flux<V> find(F filter);

}
