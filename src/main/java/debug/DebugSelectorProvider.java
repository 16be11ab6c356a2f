/*
 * Wraps the platform's default selector provider, passing every channel, pipe and selector request
 * straight through, and prints a numbered stack trace to standard output each time a selector is
 * opened.
 */
package debug;

import java.io.IOException;
import java.net.ProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.concurrent.atomic.AtomicInteger;

import sun.nio.ch.DefaultSelectorProvider;

public class DebugSelectorProvider extends SelectorProvider {

    /**
     * Static, so numbering runs across every instance in the class loader; incrementAndGet keeps
     * numbers unique when threads open selectors concurrently.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Taken from the platform default directly rather than SelectorProvider.provider(), so
     * delegation cannot loop back here if this class is installed as the system provider.
     */
    private final SelectorProvider realProvider = DefaultSelectorProvider.get();

    /**
     * Channel and pipe factories delegate unchanged, without logging.
     */
    @Override
    public DatagramChannel openDatagramChannel() throws IOException {
        return this.realProvider.openDatagramChannel();
    }

    @Override
    public DatagramChannel openDatagramChannel(ProtocolFamily family) throws IOException {
        return this.realProvider.openDatagramChannel(family);
    }

    @Override
    public Pipe openPipe() throws IOException {
        return this.realProvider.openPipe();
    }

    @Override
    public AbstractSelector openSelector() throws IOException {
        // The exception is only printed, never thrown, so the caller still gets a selector; the
        // third call prints "openSelector #3" with its call site.
        new Exception("openSelector #" + COUNTER.incrementAndGet()).printStackTrace(System.out);
        return this.realProvider.openSelector();
    }

    @Override
    public ServerSocketChannel openServerSocketChannel() throws IOException {
        return this.realProvider.openServerSocketChannel();
    }

    @Override
    public SocketChannel openSocketChannel() throws IOException {
        return this.realProvider.openSocketChannel();
    }
}
