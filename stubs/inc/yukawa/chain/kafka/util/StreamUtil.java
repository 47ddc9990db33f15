// Stand-in for the shared framework's StreamUtil.
package inc.yukawa.chain.kafka.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StoreQueryParameters;
import org.apache.kafka.streams.errors.InvalidStateStoreException;
import org.apache.kafka.streams.state.QueryableStoreType;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;

/**
 * Resolves the advertised host and waits for state stores.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Gives host as it is, or this machine's address for "auto".
     */
    public static String initHostAddress(String host) {
        if (!"auto".equals(host)) {
            return host;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Retries until the store answers; past the timeout the last failure is thrown. A store of
     * stream tasks is handed out before its thread runs, so it is asked once before it is returned.
     */
    public static <T> T waitUntilStoreIsQueryable(
            String storeName, QueryableStoreType<T> type, KafkaStreams streams, Duration timeout) {
        final long deadline = System.currentTimeMillis() + timeout.toMillis();
        while (true) {
            try {
                final T store = streams.store(StoreQueryParameters.fromNameAndType(storeName, type));
                if (store instanceof ReadOnlyKeyValueStore<?, ?> keyValueStore) {
                    keyValueStore.approximateNumEntries();
                }
                return store;
            } catch (InvalidStateStoreException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

}
