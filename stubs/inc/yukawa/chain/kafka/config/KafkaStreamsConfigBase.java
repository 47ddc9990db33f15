// Stand-in for the shared framework's KafkaStreamsConfigBase.
package inc.yukawa.chain.kafka.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.streams.StreamsConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * Producer and streams settings shared by the Kafka configurations, read from Spring's own
 * spring.kafka properties.
 */
public abstract class KafkaStreamsConfigBase {

    @Value("${spring.kafka.bootstrap-servers}")
    protected String bootstrapServers;

    @Value("${spring.kafka.streams.application-id}")
    protected String appId;

    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    protected Map<String, Object> producerConfig() {
        return Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    }

    protected <K, V> KafkaTemplate<K, V> kafkaTemplate(
            Serializer<K> keySerializer, Serializer<V> valueSerializer, String topic) {
        final KafkaTemplate<K, V> template = new KafkaTemplate<>(
                new DefaultKafkaProducerFactory<>(producerConfig(), keySerializer, valueSerializer));
        template.setDefaultTopic(topic);
        return template;
    }

    protected Properties baseStreamsProps() {
        final Properties props = new Properties();
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, appId);
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        return props;
    }

}
