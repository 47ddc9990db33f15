/*
 * Wires the account and revocation DAOs as named beans. Writes go through KafkaWriteDao on a
 * template. Accounts use an Account-typed template and revocations a String one. The account
 * repository gets the account write DAO together with streams properties and the mapper. The
 * merged account load DAO and the revocation load DAO each read through their own Kafka Streams
 * properties.
 */
package inc.yukawa.chain.security.kafka.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.kafka.dao.AccountLoadDao2;
import inc.yukawa.chain.security.kafka.dao.AccountRepository;
import inc.yukawa.chain.security.kafka.dao.KafkaWriteDao;
import inc.yukawa.chain.security.kafka.dao.RevocationLoadDao;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * Creates the account and revocation DAOs on the templates and streams properties of KafkaConfig;
 * the streams DAOs start with the context.
 */
@Configuration
public class KafkaDaoConfig {

    @Bean("security.AccountWriteDao")
    public KafkaWriteDao<String, Account> accountWriteDao(
            @Qualifier("security.AccountTemplate") KafkaTemplate<String, Account> template) {
        return new KafkaWriteDao<>(template);
    }

    /**
     * The repository is handed the account write DAO by bean name, so its writes go to that
     * template's default topic.
     */
    @Bean("security.AccountRepository")
    public AccountRepository accountRepository(
            @Qualifier("security.StreamsProps") Properties streamProps, ObjectMapper mapper,
            @Qualifier("security.AccountWriteDao") MonoWriteDao<String, Account> writeDao) {
        return new AccountRepository(streamProps, mapper, writeDao);
    }

    /**
     * Takes the same streams properties bean as the repository but no write DAO, so it only reads.
     */
    @Bean("security.AccountLoadDao2")
    public AccountLoadDao2 accountLoadDao2(
            @Qualifier("security.StreamsProps") Properties streamProps, ObjectMapper mapper) {
        return new AccountLoadDao2(streamProps, mapper);
    }

    /**
     * Values are plain strings: RevocationService stores the text of the revocation instant under
     * the token key.
     */
    @Bean("security.RevocationWriteDao")
    public KafkaWriteDao<String, String> revocationWriteDao(
            @Qualifier("security.RevokedTokensProducer") KafkaTemplate<String, String> template) {
        return new KafkaWriteDao<>(template);
    }

    @Bean("security.RevocationLoadDao")
    public RevocationLoadDao revocationLoadDao(
            @Qualifier("security.RevocationStreamsProps") Properties streamProps) {
        return new RevocationLoadDao(streamProps);
    }

}
