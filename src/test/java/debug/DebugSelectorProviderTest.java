/*
 * Checks that the debug selector provider prints a numbered stack trace each time a selector is
 * opened, and that datagram, pipe and socket channels still carry data and report readiness to a
 * selector.
 */
package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.regex.Pattern;

import org.junit.Test;

public class DebugSelectorProviderTest {

    @Test
    public void tracesSelectors() throws Exception {
        var stdout = System.out;
        var printed = new ByteArrayOutputStream();
        // Output is captured because the trace goes to standard output; it is restored before any
        // assertion runs.
        System.setOut(new PrintStream(printed));
        Selector.open();
        new DebugSelectorProvider().openSelector();
        System.setOut(stdout);
        // Each match takes the number after "openSelector #" and lazily skips frames up to the
        // first one in this test class.
        var trace = Pattern.compile("openSelector #(\\d+)(\\s+at .*)*?\\s+at debug.DebugSelectorProviderTest")
                .matcher(printed.toString());
        assertTrue(trace.find());
        int number = Integer.parseInt(trace.group(1));
        // A second trace is required, so Selector.open() must also go through the debug provider.
        assertTrue(trace.find());
        // The counter is shared, so the second opening gets the next number, for example 7 then 8.
        assertEquals(number + 1, Integer.parseInt(trace.group(1)));
    }

    @Test
    public void passesChannelsThrough() throws Exception {
        var loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        var server = ServerSocketChannel.open().bind(loopback);
        var client = SocketChannel.open(server.getLocalAddress());
        var receiver = DatagramChannel.open(StandardProtocolFamily.INET).bind(loopback);
        var pipe = Pipe.open();
        var message = ByteBuffer.allocate(4);
        // "ping" goes from the datagram channel through the pipe into the socket. The buffer holds
        // exactly 4 bytes, so array() compares the whole message.
        DatagramChannel.open().send(ByteBuffer.wrap("ping".getBytes()), receiver.getLocalAddress());
        receiver.receive(message);
        pipe.sink().write(message.flip());
        pipe.source().read(message.clear());
        client.write(message.flip());
        var accepted = server.accept();
        var selector = Selector.open();
        accepted.configureBlocking(false).register(selector, SelectionKey.OP_READ);
        // Returns the count of ready keys, waiting up to 5000 ms. The data was written before
        // accept, so the one key should already be readable.
        assertEquals(1, selector.select(5000));
        accepted.read(message.clear());
        assertEquals("ping", new String(message.array()));
    }
}
