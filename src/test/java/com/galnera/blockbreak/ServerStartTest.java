package com.galnera.blockbreak;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The stand-in server boots with the mod and answers its console command. */
class ServerStartTest {

    @Test
    void consoleRulesAnswersOnAFreshWorld() {
        try (TestServer server = TestServer.start()) {
            assertEquals("No blocks are banned.", server.run("blockbreak rules"));
        }
    }
}
