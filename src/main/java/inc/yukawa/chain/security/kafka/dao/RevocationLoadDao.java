/*
 * Serves revocation lookups from a Kafka Streams global table over the revocation topic, kept in
 * an in-memory store. buildStreams supplies the topology to the base class. load waits for the
 * store to become queryable, then reads the token's value and completes empty when the token is
 * absent. Topic and store name are injected fields and must be set before the topology is built.
 */
package inc.yukawa.chain.security.kafka.dao;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.kafka.dao.mono.KafkaStreamsDao;
import inc.yukawa.chain.kafka.util.StreamUtil;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.apache.kafka.streams.state.Stores;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

import reactor.core.publisher.Mono;

/**
 * Keeps the revocation topic in an in-memory global table, keyed by token.
 */
public class RevocationLoadDao extends KafkaStreamsDao implements MonoLoadDao<String, String> {

    private static final Logger log = LoggerFactory.getLogger(RevocationLoadDao.class);

    @Value("${chain.security.revocation.topic}")
    private String revocationTopic;

    /**
     * Defaults to "revocations". The same field names the store when it is built and when it is
     * queried, so the two always agree.
     */
    @Value("${chain.security.revocation.store:revocations}")
    private String revocationStoreName;

    public RevocationLoadDao(Properties streamProps) {
        super(streamProps);
    }

    @Override
    protected StreamsBuilder buildStreams() {
        final StreamsBuilder builder = new StreamsBuilder();
        // A global table reads every partition into each instance, so any token can be found
        // locally. A record with a null value removes its key, which is what
        // KafkaWriteDao.deleteKey sends.
        builder.globalTable(revocationTopic, Consumed.with(Serdes.String(), Serdes.String()), Materialized
                .<String, String>as(Stores.inMemoryKeyValueStore(revocationStoreName))
                .withKeySerde(Serdes.String())
                .withValueSerde(Serdes.String()));
        return builder;
    }

    @Override
    public Mono<String> load(String key) {
        log.debug("Load: {} from {} of {}", key, revocationStoreName, revocationTopic);
        // The store lookup is deferred until subscription and blocks the subscribing thread for up
        // to timeout. The key is read twice: filter turns an absent token into an empty Mono, and
        // map returns the value.
        return Mono.fromSupplier(this::waitForRevocationStore)
                .filter(s -> s.get(key) != null)
                .map(s -> s.get(key));
    }

    protected ReadOnlyKeyValueStore<String, String> waitForRevocationStore() {
        return StreamUtil.waitUntilStoreIsQueryable(
                revocationStoreName, QueryableStoreTypes.keyValueStore(), streams, timeout);
    }

}
