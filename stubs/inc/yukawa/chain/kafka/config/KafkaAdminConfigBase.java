// Stand-in for the shared framework's KafkaAdminConfigBase.
package inc.yukawa.chain.kafka.config;

import java.util.Map;

import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.config.TopicConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.KafkaAdmin;

/**
 * Defines the KafkaAdmin that creates every NewTopic bean when the context starts.
 */
public abstract class KafkaAdminConfigBase {

    @Value("${spring.kafka.bootstrap-servers}")
    protected String bootstrapServers;

    @Bean
    public KafkaAdmin kafkaAdmin() {
        return new KafkaAdmin(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers));
    }

    protected NewTopic initCompactTopic(NewTopic topic) {
        return topic.configs(Map.of(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT));
    }

}
