/*
 * Serves account lookups from three Kafka topics (accounts, credentials and roles) by
 * materializing each one as a global table in an in-memory store and then combining the three
 * stores per key. The inherited streams runtime builds its topology from buildStreams. Each load
 * method waits for its store to become queryable before reading it. load joins the three reads, so
 * callers get one Account with its credentials and roles attached. Topic and store names come from
 * properties, and the stores default to accounts, credentials and roles.
 */
package inc.yukawa.chain.security.kafka.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.kafka.dao.mono.KafkaStreamsDao;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.kafka.util.StreamUtil;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;

import java.io.IOException;
import java.util.Collections;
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

import reactor.core.publisher.Mono;

public class AccountLoadDao extends KafkaStreamsDao implements MonoLoadDao<String, Account> {

    private static final Logger log = LoggerFactory.getLogger(AccountLoadDao.class);

    private final ObjectMapper mapper;

    @Value("${chain.security.account.topic}")
    private String accountTopic;
    @Value("${chain.security.credentials.topic}")
    private String credentialsTopic;
    @Value("${chain.security.roles.topic}")
    private String rolesTopic;

    /**
     * These store names must match between buildStreams and the waitFor methods, which query each
     * store by the same name.
     */
    @Value("${chain.security.account.store:accounts}")
    private String accountsStoreName;
    @Value("${chain.security.credentials.store:credentials}")
    private String credentialsStoreName;
    @Value("${chain.security.roles.store:roles}")
    private String rolesStoreName;

    public AccountLoadDao(Properties streamProps, ObjectMapper mapper) {
        super(streamProps);
        this.mapper = mapper;
    }

    /**
     * Lists only the topic names, not the store names.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AccountLoadDao{");
        sb.append("accountTopic='").append(accountTopic).append('\'');
        sb.append(", credentialsTopic='").append(credentialsTopic).append('\'');
        sb.append(", rolesTopic='").append(rolesTopic).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    protected StreamsBuilder buildStreams() {
        final StreamsBuilder builder = new StreamsBuilder();

        final Serde<String> keySerDes = Serdes.String();
        final Serde<Account> accountSer = KafkaUtil.getSerDes(Account.class, false, mapper);
        final Map<String, Object> cfg = new HashMap<>();
        // The Account and Credentials serdes share one config. Its type mappings translate type
        // names from the listed foreign package to the local classes, so records written under
        // those names still deserialize here.
        cfg.put(JsonDeserializer.TYPE_MAPPINGS,
                "inc.accentro.integration.auth.core.domain.Credentials:" + Credentials.class.getName() + "," +
                        "inc.accentro.integration.auth.core.domain.Account:" + Account.class.getName()
        );
        // configure is called with isKey false, so the mappings apply to value deserialization.
        accountSer.configure(cfg, false);
        final Serde<Credentials> passSer = KafkaUtil.getSerDes(Credentials.class, false, mapper);
        passSer.configure(cfg, false);
        // Roles are read as a JSON array into a Set of strings through an unchecked raw cast.
        final Serde<Set<String>> rolesSer = (Serde) new JsonSerde<>(Set.class);

        Materialized<String, Account, KeyValueStore<Bytes, byte[]>> accountStore = Materialized
                .<String, Account>as(Stores.inMemoryKeyValueStore(accountsStoreName))
                .withKeySerde(keySerDes)
                .withValueSerde(accountSer);

        Materialized<String, Credentials, KeyValueStore<Bytes, byte[]>> credentialsStore = Materialized
                .<String, Credentials>as(Stores.inMemoryKeyValueStore(credentialsStoreName))
                .withKeySerde(keySerDes)
                .withValueSerde(passSer);

        Materialized<String, Set<String>, KeyValueStore<Bytes, byte[]>> rolesStore = Materialized
                .<String, Set<String>>as(Stores.inMemoryKeyValueStore(rolesStoreName))
                .withKeySerde(keySerDes)
                .withValueSerde(rolesSer);

        // Global tables give each instance a full copy of every partition, so any key can be
        // looked up locally without routing to another host.
        builder.globalTable(accountTopic, Consumed.with(keySerDes, accountSer), accountStore);

        builder.globalTable(credentialsTopic, Consumed.with(keySerDes, passSer), credentialsStore);

        builder.globalTable(rolesTopic, Consumed.with(keySerDes, rolesSer), rolesStore);

        return builder;
    }

    private Credentials readValue(String value) {
        try {
            return mapper.readValue(value, Credentials.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Mono<Account> load(String key) {
        // The account lookup drives the result: if no account exists, the Mono completes empty and
        // the other lookups contribute nothing. Missing credentials become a new empty Credentials
        // and missing roles become an empty set. For example, an account with roles but no
        // credentials yields that account with empty credentials and its roles. The account object
        // is mutated in place.
        return loadAccount(key).zipWith(
                loadCredentials(key).defaultIfEmpty(new Credentials()), (acc, cre) -> {
                    acc.setCredentials(cre);
                    return acc;
                }).zipWith(loadRoles(key).defaultIfEmpty(Collections.emptySet()), (acc, roles) -> {
                    acc.setRoles(roles);
                    return acc;
                });
    }

    public Mono<Account> loadAccount(String key) {
        log.debug("Load: {} from {} of {}", key, accountsStoreName, accountTopic);
        // fromSupplier defers the wait until subscription. The filter drops absent keys, so the
        // Mono is empty rather than emitting null, and the store is read twice per call.
        return Mono.fromSupplier(this::waitForAccountsStore)
                .filter(s -> s.get(key) != null)
                .map(s -> s.get(key));
    }

    public Mono<Credentials> loadCredentials(String key) {
        log.debug("Load: {} from {} of {}", key, credentialsStoreName, credentialsTopic);
        return Mono.fromSupplier(this::waitForCredentialsStore)
                .filter(s -> s.get(key) != null)
                .map(s -> s.get(key));
    }

    public Mono<Set<String>> loadRoles(String key) {
        log.debug("Load: {} from {} of {}", key, rolesStoreName, rolesTopic);
        return Mono.fromSupplier(this::waitForRolesStore)
                .filter(s -> s.get(key) != null)
                .map(s -> s.get(key));
    }

    protected ReadOnlyKeyValueStore<String, Account> waitForAccountsStore() {
        QueryableStoreType<ReadOnlyKeyValueStore<String, Account>> st = QueryableStoreTypes.keyValueStore();
        // streams and timeout are inherited from KafkaStreamsDao; this wait runs on every load
        // call.
        return StreamUtil.waitUntilStoreIsQueryable(accountsStoreName, st, streams, timeout);
    }

    protected ReadOnlyKeyValueStore<String, Credentials> waitForCredentialsStore() {
        QueryableStoreType<ReadOnlyKeyValueStore<String, Credentials>> st = QueryableStoreTypes.keyValueStore();
        return StreamUtil.waitUntilStoreIsQueryable(credentialsStoreName, st, streams, timeout);
    }

    protected ReadOnlyKeyValueStore<String, Set<String>> waitForRolesStore() {
        QueryableStoreType<ReadOnlyKeyValueStore<String, Set<String>>> st = QueryableStoreTypes.keyValueStore();
        return StreamUtil.waitUntilStoreIsQueryable(rolesStoreName, st, streams, timeout);
    }

}
