/*
 * Serves accounts from a single Kafka topic by folding its updates into one in-memory store per
 * key, and also lists all stored accounts and the Streams host metadata. buildStreams defines the
 * topology used by the inherited streams runtime, and start then builds a MetadataService on that
 * running instance. Unlike a plain table, updates are merged field by field, so a partial record
 * changes only the fields it sets. Reads wait for the store to become queryable before each
 * lookup.
 */
package inc.yukawa.chain.security.kafka.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.kafka.dao.mono.KafkaStreamsDao;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.kafka.util.MetadataService;
import inc.yukawa.chain.kafka.util.StreamUtil;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.filter.AccountFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.streams.state.QueryableStoreType;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.apache.kafka.streams.state.Stores;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerde;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;

public class AccountLoadDao2 extends KafkaStreamsDao implements MonoLoadDao<String, Account>, MonoReadDao<String, Account, AccountFilter> {

    private static final Logger log = LoggerFactory.getLogger(AccountLoadDao2.class);

    private final ObjectMapper mapper;

    @Value("${chain.security.account.topic}")
    private String accountTopic;

    /**
     * Must match the name used in buildStreams, since reads query the store by it.
     */
    @Value("${chain.security.account.store:accounts}")
    private String accountsStoreName;

    /**
     * Stays null until start runs, so meta must be called only after start.
     */
    private MetadataService metadataService;

    public AccountLoadDao2(Properties streamProps, ObjectMapper mapper) {
        super(streamProps);
        this.mapper = mapper;
    }

    @Override
    public void start() {
        super.start();
        // Created after super.start so that it wraps the streams instance as start leaves it.
        metadataService = new MetadataService(streams);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AccountLoadDao{");
        sb.append("accountTopic='").append(accountTopic).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    protected StreamsBuilder buildStreams() {
        final StreamsBuilder builder = new StreamsBuilder();

        final Serde<String> keySerDes = Serdes.String();
        final Serde<Account> accountSer = KafkaUtil.getSerDes(Account.class, false, mapper);
        final Map<String, Object> cfg = new HashMap<>();
        // The type mappings translate type names from the listed foreign package to the local
        // Account and Credentials classes during value deserialization.
        cfg.put(JsonDeserializer.TYPE_MAPPINGS,
                "inc.accentro.integration.auth.core.domain.Credentials:" + Credentials.class.getName() + "," +
                        "inc.accentro.integration.auth.core.domain.Account:" + Account.class.getName()
        );
        accountSer.configure(cfg, false);
        final Serde<Credentials> passSer = KafkaUtil.getSerDes(Credentials.class, false, mapper);
        passSer.configure(cfg, false);
        final Serde<Set<String>> rolesSer = (Serde) new JsonSerde<>(Set.class);

        Materialized<String, Account, KeyValueStore<Bytes, byte[]>> accountStore = Materialized
                .<String, Account>as(Stores.inMemoryKeyValueStore(accountsStoreName))
                .withKeySerde(keySerDes)
                .withValueSerde(accountSer);

        // Merge updates into the stored account, keeping fields the update leaves unset
        builder.stream(accountTopic, Consumed.with(Serdes.String(), accountSer))
                .groupByKey()
                .reduce((ov, nv) -> {
                    if (ov == null) return nv;
                    // Credentials are replaced only when the update carries a password, so an
                    // update that holds just a username keeps the stored credentials.
                    if (nv.getCredentials() != null && nv.getCredentials().getPassword() != null) {
                        ov.setCredentials(nv.getCredentials());
                    }
                    // Roles and status are replaced whenever they are present. For example, a
                    // stored account with status active and roles user, followed by an update with
                    // roles admin and no status, keeps status active and gets roles admin.
                    if (nv.getRoles() != null) {
                        ov.setRoles(nv.getRoles());
                    }
                    if (nv.getStatus() != null) {
                        ov.setStatus(nv.getStatus());
                    }
                    // The stored object is modified and returned as the new aggregate for the key.
                    return ov;
                }, accountStore);

        return builder;
    }


    @Override
    public Mono<Account> load(String key) {
        log.debug("Load: {} from {} of {}", key, accountsStoreName, accountTopic);
        // The Mono is empty when the key is absent, and the store is read twice when the key is
        // present.
        return Mono.fromSupplier(this::waitForAccountsStore)
                .filter(s -> s.get(key) != null)
                .map(s -> s.get(key));
    }

    @Override
    public Flux<Account> find(AccountFilter filter) {
        // Emits every account in the store and then completes. try-with-resources closes the
        // iterator before completion, and the wait for the store happens on subscription.
        return Flux.create((FluxSink<Account> fluxSink) -> {
            try (KeyValueIterator<String, Account> all = waitForAccountsStore().all()) {
                all.forEachRemaining(kv -> {
                    fluxSink.next(kv.value);
                });
            }
            fluxSink.complete();
        });
    }

    protected ReadOnlyKeyValueStore<String, Account> waitForAccountsStore() {
        QueryableStoreType<ReadOnlyKeyValueStore<String, Account>> st = QueryableStoreTypes.keyValueStore();
        return StreamUtil.waitUntilStoreIsQueryable(accountsStoreName, st, streams, timeout);
    }

    public Flux<HostStoreInfo> meta() {
        // Exposes the metadata collected by MetadataService as a Flux.
        return Flux.fromStream(metadataService.streamsMetadata().stream());
    }
}
