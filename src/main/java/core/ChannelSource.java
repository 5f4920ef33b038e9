/*
 * Contract for a source that reports how many bytes remain and writes some of them to a channel,
 * returning the count written.
 */
package core;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface ChannelSource {
    int getBytesLeft();

    int writeTo(WritableByteChannel dest) throws IOException;
}
