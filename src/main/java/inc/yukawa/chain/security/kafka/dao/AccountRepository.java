/*
 * Adds writes and listing to the account lookups of AccountLoadDao. Reads still come from the
 * global-table stores, while edits and deletions go to the injected write DAO. start extends the
 * inherited start by building a MetadataService for meta.
 */
package inc.yukawa.chain.security.kafka.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.MonoRepository;
import inc.yukawa.chain.kafka.util.MetadataService;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.filter.AccountFilter;

import java.util.Properties;

import org.apache.kafka.streams.state.KeyValueIterator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;

public class AccountRepository extends AccountLoadDao implements MonoRepository<String, Account, AccountFilter> {

    private final MonoWriteDao<String, Account> writeDao;

    /**
     * Stays null until start runs, so meta must be called only afterwards.
     */
    private MetadataService metadataService;

    public AccountRepository(Properties streamProps, ObjectMapper mapper, MonoWriteDao<String, Account> writeDao) {
        super(streamProps, mapper);

        this.writeDao = writeDao;
    }

    @Override
    public void start() {
        super.start();
        metadataService = new MetadataService(streams);
    }

    @Override
    public Flux<Account> find(AccountFilter filter) {
        return Flux.create((FluxSink<Account> fluxSink) -> {
            // Emits every account from the account store only, without credentials or roles from
            // the other stores.
            try (KeyValueIterator<String, Account> all = waitForAccountsStore().all()) {
                all.forEachRemaining(kv -> {
                    fluxSink.next(kv.value);
                });
            }
            fluxSink.complete();
        });
    }

    @Override
    public Mono<EditResult> edit(Account value) {
        // The record is keyed by the credentials username, so credentials with a username are
        // required; a null credentials object throws NullPointerException.
        String username = value.getCredentials().getUsername();
        return writeDao.put(username, value)
                .map(integer -> new EditResult("editAccount", Account.class, username));
    }

    @Override
    public Mono<EditResult> removeKey(String key) {
        return writeDao.deleteKey(key)
                .map(integer -> new EditResult("deleteAccount", Account.class, key));
    }

    public Flux<HostStoreInfo> meta() {
        return Flux.fromStream(metadataService.streamsMetadata().stream());
    }

}
