/*
 * Integration tests on the shared broker and context of KafkaTestBase. They cover the account
 * repository, whose loads take credentials and roles from the auth service's topics, and the
 * merged load DAO, which keeps fields that a later edit leaves null. Streams fill their stores
 * asynchronously after a write, so reads are polled with Awaitility. Topic settings, listing,
 * removal, unclosed store iterators and streams metadata are checked as well.
 */
package inc.yukawa.chain.security.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.kafka.util.StreamUtil;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.filter.AccountFilter;
import inc.yukawa.chain.security.kafka.dao.AccountLoadDao2;
import inc.yukawa.chain.security.kafka.dao.AccountRepository;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.TopicConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaAdmin;

/**
 * Account topics, edits, joined and merged loads, listing, removal and metadata.
 */
class AccountStorageTest extends KafkaTestBase {

    /**
     * Upper bound for every await, since a read right after a write may not see it yet.
     */
    private static final Duration WAIT = Duration.ofSeconds(30);

    @Autowired
    private KafkaAdmin admin;
    @Autowired
    private AccountRepository repository;
    @Autowired
    private AccountLoadDao2 mergedDao;

    @Test
    void topicsAreCreatedCompacted() throws Exception {
        // Both topics must have two partitions and cleanup.policy=compact, so the latest record
        // per key survives compaction.
        final List<String> topics = List.of("security.accounts", "security.revocations");
        assertThat(admin.describeTopics(topics.toArray(String[]::new)).values())
                .allSatisfy(t -> assertThat(t.partitions()).hasSize(2));
        // A short-lived AdminClient built from KafkaAdmin's properties reads the per-topic
        // configs. Try-with-resources closes it.
        try (AdminClient client = AdminClient.create(admin.getConfigurationProperties())) {
            for (String topic : topics) {
                final ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
                assertThat(client.describeConfigs(List.of(resource)).all().get().get(resource)
                        .get(TopicConfig.CLEANUP_POLICY_CONFIG).value()).isEqualTo(TopicConfig.CLEANUP_POLICY_COMPACT);
            }
        }
    }

    @Test
    void editThenLoadJoinsCredentialsAndRolesOfTheAuthService() throws Exception {
        // The auth service writes its own type id, which TYPE_MAPPINGS maps onto the local Credentials.
        writeAuth("auth.credentials", "alice", "{\"username\":\"alice\",\"password\":\"secret\"}",
                "inc.accentro.integration.auth.core.domain.Credentials");
        // No type header here: the roles record is plain JSON and must be read without one.
        writeAuth("auth.roles", "alice", "[\"admin\",\"user\"]", null);

        // The edit carries no password and no roles. The load must still show "secret" and both
        // roles, so they can only come from the auth records written above.
        assertThat(repository.edit(account("alice", null, "active", null)).block())
                .isEqualTo(new EditResult("editAccount", Account.class, "alice"));

        // Polls until the auth data have been joined. The status comes from the edit itself and is
        // checked once this has caught up.
        await().atMost(WAIT).until(() -> {
            final Account loaded = repository.load("alice").block();
            return loaded != null && "secret".equals(loaded.getCredentials().getPassword())
                    && Set.of("admin", "user").equals(loaded.getRoles());
        });
        assertThat(repository.load("alice").block().getStatus()).isEqualTo("active");
    }

    @Test
    void loadFallsBackToEmptyCredentialsAndRolesAndIsEmptyForUnknownNames() {
        // Bob has no auth records. Although the edit sends "pw" and role "user", the load shows
        // null username and password and an empty role set, because those fields come only from
        // the auth topics.
        repository.edit(account("bob", "pw", "active", Set.of("user"))).block();

        final Account bob = await().atMost(WAIT).until(() -> repository.load("bob").block(), a -> a != null);
        assertThat(bob.getCredentials().getUsername()).isNull();
        assertThat(bob.getCredentials().getPassword()).isNull();
        assertThat(bob.getRoles()).isEmpty();
        // An unknown name completes empty, which block turns into null. No wait is needed.
        assertThat(repository.load("nobody").block()).isNull();
    }

    @Test
    void findListsAccountsAndRemoveKeyDeletesOne() throws Exception {
        repository.edit(account("dave", "pw", "active", null)).block();
        repository.edit(account("erin", "pw", "active", null)).block();
        // The context is shared by all tests, so other accounts may be listed too; hence
        // containsAll rather than an exact match.
        await().atMost(WAIT).until(() -> repository.find(new AccountFilter())
                .map(a -> a.getCredentials().getUsername()).collectList().block()
                .containsAll(List.of("dave", "erin")));
        // Every iterator that find opened must have been closed again, or the JMX count stays
        // above zero.
        assertThat(openStoreIterators()).isZero();

        assertThat(repository.removeKey("dave").block())
                .isEqualTo(new EditResult("deleteAccount", Account.class, "dave"));
        // The store drops the key asynchronously, so its absence is awaited. Erin's load then
        // shows that only one key went.
        await().atMost(WAIT).until(() -> repository.load("dave").block() == null);
        assertThat(repository.load("erin").block()).isNotNull();
    }

    @Test
    void mergedLoadKeepsWhatAnUpdateLeavesOut() throws Exception {
        // Trace: edit 1 sets pw, active and {user}, and edit 2 sends only status locked. The
        // merged load then shows locked and still has pw and {user}.
        repository.edit(account("carol", "pw", "active", Set.of("user"))).block();
        repository.edit(account("carol", null, "locked", null)).block();
        Account carol = await().atMost(WAIT).until(() -> mergedDao.load("carol").block(),
                a -> a != null && "locked".equals(a.getStatus()));
        assertThat(carol.getCredentials().getPassword()).isEqualTo("pw");
        assertThat(carol.getRoles()).containsExactly("user");

        // Sends only roles {admin}, so the status must stay locked from the previous edit.
        repository.edit(account("carol", null, null, Set.of("admin"))).block();
        carol = await().atMost(WAIT).until(() -> mergedDao.load("carol").block(),
                a -> Set.of("admin").equals(a.getRoles()));
        assertThat(carol.getStatus()).isEqualTo("locked");
        assertThat(mergedDao.find(new AccountFilter()).map(a -> a.getCredentials().getUsername())
                .collectList().block()).contains("carol");
        assertThat(openStoreIterators()).isZero();
    }

    @Test
    void metaListsTheMergingInstanceAndNoneForGlobalTablesOnly() {
        // Expected entry: this machine's address, port 3080 and a single store named accounts.
        final HostStoreInfo self = new HostStoreInfo(StreamUtil.initHostAddress("auto"), 3080, Set.of("accounts"));
        await().atMost(WAIT).until(() -> mergedDao.meta().collectList().block(), List.of(self)::equals);
        // The repository must report no instance at all.
        assertThat(repository.meta().collectList().block()).isEmpty();
    }

    /**
     * Iterators opened on the state stores and not yet closed, summed over the stores that Kafka
     * Streams reports over JMX.
     */
    private static long openStoreIterators() throws Exception {
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Covers every stream-state-metrics MBean in this JVM. The isNotEmpty check keeps a zero
        // result from passing when no store metrics are registered.
        final Set<ObjectName> stores = server.queryNames(new ObjectName("kafka.streams:type=stream-state-metrics,*"), null);
        assertThat(stores).isNotEmpty();
        long open = 0;
        for (ObjectName store : stores) {
            // JMX returns the attribute as Object, hence the cast through Number.
            open += ((Number) server.getAttribute(store, "num-open-iterators")).longValue();
        }
        return open;
    }

}
