/*
 * Runnable demo that starts an embedded KRaft broker with the auth topics and boots the tests'
 * four configurations under the all-aspects profile. It then drives each operation and prints the
 * result as JSON. Auth records are sent through the context's producer factory first. Edits,
 * loads, listing, merged loads, removal and revocation follow, with a wait wherever a result
 * depends on the streams catching up.
 */
package inc.yukawa.chain.security.kafka;

import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.filter.AccountFilter;
import inc.yukawa.chain.security.kafka.config.KafkaAdminConfig;
import inc.yukawa.chain.security.kafka.config.KafkaConfig;
import inc.yukawa.chain.security.kafka.config.KafkaDaoConfig;
import inc.yukawa.chain.security.kafka.config.SecurityAspectsConfig;
import inc.yukawa.chain.security.kafka.dao.AccountLoadDao2;
import inc.yukawa.chain.security.kafka.dao.AccountRepository;
import inc.yukawa.chain.security.service.RevocationAspect;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * Starts the module on an embedded broker, as a host service would, and prints each of its jobs.
 */
public final class Example {

    /**
     * Set at the start of run, so print must not be called before that.
     */
    private static ObjectMapper mapper;

    public static void main(String[] args) throws Exception {
        // The host's part: a broker that holds the auth service's topics.
        final EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 2, "auth.credentials", "auth.roles");
        // Outside a Spring context this call is what actually starts the broker.
        broker.afterPropertiesSet();
        // Try-with-resources closes the context before finally destroys the broker, so the streams
        // DAOs shut down while the broker is still reachable.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(KafkaAdminConfig.class,
                KafkaConfig.class, SecurityAspectsConfig.class, KafkaDaoConfig.class)
                .profiles("all-aspects")
                .run("--spring.kafka.bootstrap-servers=" + broker.getBrokersAsString())) {
            run(context);
        } finally {
            broker.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static void run(ConfigurableApplicationContext context) throws Exception {
        mapper = context.getBean(ObjectMapper.class);
        final AccountRepository repository = context.getBean(AccountRepository.class);
        final AccountLoadDao2 mergedDao = context.getBean(AccountLoadDao2.class);
        final RevocationAspect revocation = context.getBean(RevocationAspect.class);

        // Written as the auth service writes them.
        final KafkaTemplate<String, Object> auth = new KafkaTemplate<>(
                context.getBean("producerFactory", ProducerFactory.class));
        final Credentials credentials = new Credentials();
        credentials.setUsername("alice");
        credentials.setPassword("secret");
        // get() waits for the broker's acknowledgement, so the auth records exist before the edits
        // below.
        auth.send("auth.credentials", "alice", credentials).get();
        // A TreeSet keeps the roles in sorted order in the record.
        auth.send("auth.roles", "alice", new TreeSet<>(Set.of("admin", "user"))).get();

        // Alice is edited with null roles, so her roles can only come from the auth record.
        print("edit alice", repository.edit(KafkaTestBase.account("alice", "secret", "active", null)).block());
        print("edit bob", repository.edit(KafkaTestBase.account("bob", "pw", "active", Set.of("user"))).block());
        // Waits for non-empty roles, that is for the auth data to be joined, not merely for the
        // account to appear.
        print("load alice", waitFor(() -> repository.load("alice").block(),
                a -> a != null && !a.getRoles().isEmpty()));
        print("load bob", waitFor(() -> repository.load("bob").block(), a -> a != null));
        // No wait: an unknown name loads as null at once.
        print("load nobody", repository.load("nobody").block());
        print("find", repository.find(new AccountFilter()).collectList().block());

        // Null password and status locked. The merged load below waits for "locked" and should
        // still carry the earlier password.
        print("edit alice without password", repository.edit(KafkaTestBase.account("alice", null, "locked", null)).block());
        print("merged alice", waitFor(() -> mergedDao.load("alice").block(),
                a -> a != null && "locked".equals(a.getStatus())));
        print("merged meta", waitFor(() -> mergedDao.meta().collectList().block(), m -> !m.isEmpty()));

        print("remove bob", repository.removeKey("bob").block());
        // Waits until hasElement turns false, so the load printed next shows null.
        waitFor(() -> repository.load("bob").hasElement().block(), found -> !found);
        print("load bob", repository.load("bob").block());

        // Prints 1 once the broker has acknowledged the write.
        print("revoke token-1", revocation.revoke("token-1").block());
        // isRevoked becomes true only after the global table has read the record, hence the wait.
        // token-2 was never revoked and prints false.
        print("isRevoked token-1", waitFor(() -> revocation.isRevoked("token-1").block(), r -> r));
        print("isRevoked token-2", revocation.isRevoked("token-2").block());
    }

    private static <T> T waitFor(Callable<T> read, Predicate<T> done) {
        // Re-runs read until done holds and returns that value, failing after 30 seconds.
        return await().atMost(Duration.ofSeconds(30)).until(read, done);
    }

    private static void print(String label, Object value) throws Exception {
        System.out.println(label + ": " + mapper.writeValueAsString(value));
    }

}
