// Stand-in for the shared framework's MetadataService.
package inc.yukawa.chain.kafka.util;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;

import java.util.List;

import org.apache.kafka.streams.KafkaStreams;

/**
 * Tells which instances of a streams app host which stores.
 */
public class MetadataService {

    private final KafkaStreams streams;

    public MetadataService(KafkaStreams streams) {
        this.streams = streams;
    }

    public List<HostStoreInfo> streamsMetadata() {
        return streams.metadataForAllStreamsClients().stream()
                .map(m -> new HostStoreInfo(m.host(), m.port(), m.stateStoreNames()))
                .toList();
    }

}
