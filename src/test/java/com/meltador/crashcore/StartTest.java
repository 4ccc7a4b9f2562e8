package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    @Test
    void firstStartCreatesItsFilesAndWelcomes() throws Exception {
        Harness.waitLog("CrashCore has started");
        Harness.waitLog("Welcome to CrashPanel!");
        assertTrue(Main.getDebug());
        for (String name : new String[] {"playerdatas", "userdatas", "playerlist", "config.yml", "ServerProperties.dat"}) {
            assertTrue(new java.io.File(Main.INSTANCE.getDataFolder(), name).exists(), name);
        }
    }
}
