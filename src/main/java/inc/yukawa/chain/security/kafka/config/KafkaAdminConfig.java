/*
 * Declares the two Kafka topics this service relies on, one for account records and one for token
 * revocations, as NewTopic beans built through the inherited initCompactTopic helper. Both read
 * the same partition and replication properties, so changing those settings affects both topics.
 */
package inc.yukawa.chain.security.kafka.config;

import inc.yukawa.chain.kafka.config.KafkaAdminConfigBase;

import org.apache.kafka.clients.admin.NewTopic;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KafkaAdminConfig extends KafkaAdminConfigBase {

    @Bean("security.AccountTopic")
    public NewTopic accountTopic(
            @Value("${chain.security.account.topic}") String topicName,
            @Value("${chain.security.topic.partitions:2}") int partitions,
            @Value("${chain.security.topic.replication:1}") short replication) {
        // Defaults apply only when the shared property is absent: two partitions and a replication
        // factor of one.
        return initCompactTopic(new NewTopic(topicName, partitions, replication));
    }

    @Bean("auth.RevocationTopic")
    public NewTopic revocationTopic(
            @Value("${chain.security.revocation.topic}") String topicName,
            @Value("${chain.security.topic.partitions:2}") int partitions,
            @Value("${chain.security.topic.replication:1}") short replication) {
        return initCompactTopic(new NewTopic(topicName, partitions, replication));
    }

}
