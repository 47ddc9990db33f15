package inc.yukawa.chain.security.kafka.dao;

import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import org.springframework.kafka.core.KafkaTemplate;

import reactor.core.publisher.Mono;

/**
 * Sends writes to the template's default topic; each answers 1 once the broker acknowledged it.
 */
public class KafkaWriteDao<K, V> implements MonoWriteDao<K, V> {

    private final KafkaTemplate<K, V> template;

    public KafkaWriteDao(KafkaTemplate<K, V> template) {
        this.template = template;
    }

    @Override
    public Mono<Integer> put(K key, V value) {
        // The supplier delays the send until subscription, so a put nobody subscribes to writes
        // nothing. A failed send makes the Mono fail instead of answering 1.
        return Mono.fromFuture(() -> template.sendDefault(key, value)).thenReturn(1);
    }

    /**
     * Sends a tombstone, which deletes the key from compacted topics and the tables reading them.
     */
    @Override
    public Mono<Integer> deleteKey(K key) {
        return put(key, null);
    }

}
