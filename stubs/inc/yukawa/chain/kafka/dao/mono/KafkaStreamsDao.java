// Stand-in for the shared framework's KafkaStreamsDao.
package inc.yukawa.chain.kafka.dao.mono;

import java.time.Duration;
import java.util.Properties;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.springframework.context.SmartLifecycle;

/**
 * Runs the topology that a subclass builds, from the start of the Spring context to its close.
 */
public abstract class KafkaStreamsDao implements SmartLifecycle {

    private final Properties streamProps;

    protected KafkaStreams streams;

    protected Duration timeout = Duration.ofSeconds(30);

    protected KafkaStreamsDao(Properties streamProps) {
        this.streamProps = streamProps;
    }

    protected abstract StreamsBuilder buildStreams();

    @Override
    public void start() {
        streams = new KafkaStreams(buildStreams().build(), streamProps);
        streams.start();
    }

    @Override
    public void stop() {
        streams.close(timeout);
        streams = null;
    }

    @Override
    public boolean isRunning() {
        return streams != null;
    }

}
