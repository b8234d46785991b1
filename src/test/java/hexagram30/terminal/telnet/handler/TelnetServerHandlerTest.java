/*
 * Drives the real telnet pipeline through an in-memory channel. Each test drains the greeting,
 * writes raw text inbound and compares everything written outbound, checking the reply wording,
 * how lines are split and when the connection closes.
 */
package hexagram30.terminal.telnet.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hexagram30.terminal.telnet.initializer.TelnetServerInitializer;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.CharsetUtil;

import org.junit.Before;
import org.junit.Test;

/** Runs the handler in the pipeline that the program's own initializer builds. */
public class TelnetServerHandlerTest {
    private EmbeddedChannel channel;

    @Before
    public void connect() {
        // Built fresh before every test, so each test sees its own greeting and an open
        // connection.
        channel = new EmbeddedChannel(new TelnetServerInitializer(null));
    }

    private void send(String text) {
        channel.writeInbound(Unpooled.copiedBuffer(text, CharsetUtil.UTF_8));
    }

    private String received() {
        StringBuilder text = new StringBuilder();
        // Drains every pending outbound buffer and releases each one after its text is copied.
        // Returns an empty string when nothing was written.
        for (ByteBuf buf; (buf = channel.readOutbound()) != null; buf.release())
            text.append(buf.toString(CharsetUtil.UTF_8));
        return text.toString();
    }

    @Test
    public void greetsThenAnswersEachLine() {
        String greeting = received();
        assertTrue(greeting, greeting.matches("Welcome to .+!\r\nIt is .+ now\\.\r\n"));
        // An empty line comes first, then a line ending in a bare newline. Both line endings must
        // be split, and the empty line gets the prompt.
        send("\r\nhello there\n");
        assertEquals("Please type something.\r\nDid you say 'hello there'?\r\n", received());
        assertTrue(channel.isOpen());
    }

    @Test
    public void byeInAnyCaseAnswersAndCloses() {
        received();
        send("ByE\r\n");
        assertEquals("Have a good day!\r\n", received());
        assertFalse(channel.isOpen());
    }

    @Test
    public void overlongLineClosesTheConnection() {
        received();
        // There is no line terminator at all, so these 8193 characters stay one unfinished line,
        // and that alone must close the channel.
        send("a".repeat(8193));
        assertFalse(channel.isOpen());
    }
}
