// Stand-in for the shared framework's KafkaUtil.
package inc.yukawa.chain.kafka.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.kafka.common.serialization.Serde;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.kafka.support.serializer.JsonSerializer;

/**
 * Builds the JSON serdes of the streams DAOs.
 */
public final class KafkaUtil {

    private KafkaUtil() {
    }

    /**
     * Trusts the type's own package, so the type headers of this module's records resolve; the
     * fluent trustedPackages leaves the serde open to a later configure with type mappings.
     */
    public static <T> Serde<T> getSerDes(Class<T> type, boolean isKey, ObjectMapper mapper) {
        final JsonSerde<T> serde = new JsonSerde<>(new JsonSerializer<>(mapper),
                new JsonDeserializer<>(type, mapper).trustedPackages(type.getPackageName()));
        return isKey ? serde.forKeys() : serde;
    }

}
