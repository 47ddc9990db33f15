/*
 * Shared base for the Kafka integration tests. Spring Boot builds the context from the module's
 * four configurations under the all-aspects profile. @EmbeddedKafka starts a KRaft broker and
 * publishes its address as spring.kafka.bootstrap-servers for those configurations. Subclasses get
 * helpers to write auth-side records and to build Account values.
 */
package inc.yukawa.chain.security.kafka;

import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.kafka.config.KafkaAdminConfig;
import inc.yukawa.chain.security.kafka.config.KafkaConfig;
import inc.yukawa.chain.security.kafka.config.KafkaDaoConfig;
import inc.yukawa.chain.security.kafka.config.SecurityAspectsConfig;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.ActiveProfiles;

/**
 * One embedded broker and one context, from the project's own configurations, for all tests; the
 * auth service's topics are created here, as that service would.
 */
@SpringBootTest(classes = {KafkaAdminConfig.class, KafkaConfig.class, SecurityAspectsConfig.class, KafkaDaoConfig.class})
@EmbeddedKafka(kraft = true, topics = {"auth.credentials", "auth.roles"},
        bootstrapServersProperty = "spring.kafka.bootstrap-servers")
@ActiveProfiles("all-aspects")
abstract class KafkaTestBase {

    // Its address feeds writeAuth's own producer.
    @Autowired
    protected EmbeddedKafkaBroker broker;

    /**
     * Writes a raw JSON record as the auth service does, with its own type id, if any, in the header.
     */
    protected void writeAuth(String topic, String username, String json, String typeId) throws Exception {
        // A throwaway producer with String serialisers, so the JSON reaches the topic verbatim
        // rather than through the module's serialisers.
        final DefaultKafkaProducerFactory<String, String> factory = new DefaultKafkaProducerFactory<>(
                Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString()),
                new StringSerializer(), new StringSerializer());
        final ProducerRecord<String, String> record = new ProducerRecord<>(topic, username, json);
        if (typeId != null) {
            // Spring Kafka's JSON deserialiser reads __TypeId__ to choose the target type.
            // getBytes uses the platform charset.
            record.headers().add(new RecordHeader("__TypeId__", typeId.getBytes()));
        }
        // get() blocks until acknowledged, so the record is on the topic when this returns.
        // Destroying the factory afterwards closes its producer.
        new KafkaTemplate<>(factory).send(record).get();
        factory.destroy();
    }

    // Null arguments stay null, which the tests use to leave a field out of an update. The roles
    // set is stored as given.
    protected static Account account(String username, String password, String status, Set<String> roles) {
        final Credentials credentials = new Credentials();
        credentials.setUsername(username);
        credentials.setPassword(password);
        final Account account = new Account();
        account.setCredentials(credentials);
        account.setStatus(status);
        account.setRoles(roles);
        return account;
    }

}
