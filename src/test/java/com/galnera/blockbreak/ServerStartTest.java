package com.galnera.blockbreak;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ServerStartTest {

    @Test
    void consoleRulesAnswersOnAFreshWorld() {
        try (TestServer server = TestServer.start()) {
            assertEquals("No blocks are banned.", server.run("blockbreak rules"));
        }
    }
}
