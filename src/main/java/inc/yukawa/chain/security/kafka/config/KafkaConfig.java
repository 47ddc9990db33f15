/*
 * Wires the Kafka clients and Streams settings for the security service: a JSON object mapper,
 * producers for accounts and revoked tokens, and two sets of Streams properties. The generic
 * producer factory and the account template use String keys and JSON values, while the revocation
 * producer sends plain String values. The revocation properties are derived from the main ones, so
 * both share brokers and the advertised application server address but run under different
 * application ids.
 */
package inc.yukawa.chain.security.kafka.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import inc.yukawa.chain.kafka.config.KafkaStreamsConfigBase;
import inc.yukawa.chain.kafka.util.StreamUtil;
import inc.yukawa.chain.security.domain.Account;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.serializer.JsonSerializer;

@Configuration
public class KafkaConfig extends KafkaStreamsConfigBase {

    /**
     * Injection overwrites the field initializer, and the placeholder has no default, so
     * server.port must be set.
     */
    @Value("${server.port}")
    private int port = 3080;

    @Value("${server.host:auto}")
    private String host = "auto";

    @Override
    public ObjectMapper objectMapper() {
        ObjectMapper mapper = super.objectMapper();
        // Null fields are left out of serialized JSON, and JavaTimeModule lets java.time values be
        // written and read.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.registerModule(new JavaTimeModule());
        return mapper;
    }

    @Bean
    public ProducerFactory<String, Object> producerFactory() {
        return new DefaultKafkaProducerFactory<>(
                producerConfig(), Serdes.String().serializer(), new JsonSerializer<>(objectMapper()));
    }

    @Bean("security.AccountTemplate")
    public KafkaTemplate<String, Account> accountTemplate(
            @Value("${chain.security.account.topic}") String topicName, ObjectMapper mapper) {
        return kafkaTemplate(
                Serdes.String().serializer(), new JsonSerializer<>(mapper), topicName);
    }

    @Bean("security.RevokedTokensProducer")
    public KafkaTemplate<String, String> revokedTokensProducer(
            @Value("${chain.security.revocation.topic}") String topicName) {

        DefaultKafkaProducerFactory<String, String> factory = new DefaultKafkaProducerFactory<>(
                producerConfig(), Serdes.String().serializer(), Serdes.String().serializer());
        // The true flag turns on auto-flush, so each send is flushed instead of waiting in a
        // batch; the default topic lets callers use sendDefault.
        KafkaTemplate<String, String> template = new KafkaTemplate<>(factory, true);
        template.setDefaultTopic(topicName);
        return template;
    }

    @Bean("security.StreamsProps")
    public Properties streamsProps() {
        Properties props = baseStreamsProps();
        // Advertises host:port for interactive queries; for example, host auto is resolved by
        // StreamUtil and joined with port 3080 as an address ending in :3080.
        props.put(StreamsConfig.APPLICATION_SERVER_CONFIG, StreamUtil.initHostAddress(host) + ":" + port);
        return props;
    }

    @Bean("security.RevocationStreamsProps")
    public Properties revocationStreamsProps() {
        Properties props = new Properties();
        // The values are copied into a fresh Properties so the shared streamsProps bean is not
        // altered. A suffixed id such as security-Revocation gives the second Streams application
        // its own consumer group and state.
        props.putAll(streamsProps());
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, appId + "-Revocation");
        return props;
    }

}
