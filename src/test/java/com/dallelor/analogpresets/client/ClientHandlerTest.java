/*
 * Checks that ClientHandler splits a byte stream into messages at a configured terminator whatever
 * the read boundaries, drops an oversized message and returns an empty message at the end of the
 * stream.
 */
package com.dallelor.analogpresets.client;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientHandlerTest
{
    /**
     * A SequenceInputStream read returns bytes from only one underlying stream, so each string
     * arrives in reads of its own and terminators can fall across read boundaries.
     */
    private static InputStream reads(String... reads)
    {
        return new SequenceInputStream(Collections.enumeration(
                List.of(reads).stream().map(read -> (InputStream)new ByteArrayInputStream(read.getBytes())).toList()));
    }

    @Test
    void messagesAreSplitByTheTerminatorAcrossReads() throws Exception
    {
        // 2100 bytes, which the test expects to exceed two of the handler's buffers.
        String oversize = "x".repeat(2100);
        ClientHandler handler = new ClientHandler(reads("ab\r", "\ncd\r\nef", "\r\n" + oversize + "\r", "\nok\r\n"), true);
        handler.setTerminationBytes("\r\n".getBytes());

        assertEquals("ab", handler.getMessage(), "a terminator split across reads");
        assertEquals("cd", handler.getMessage());
        assertEquals("ef", handler.getMessage());
        assertEquals("ok", handler.getMessage(), "a message over two buffers is discarded");
        assertEquals("", handler.getMessage(), "the end of the stream");
    }
}
