package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * KaleidoManager.init with a configuration file that does not exist; in its own class because the
 * first init loads the configuration once per process.
 */
public class LocalClientMissingConfigTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void initFailsOnAMissingConfigurationFile() {
        String conf = new File(tmp.getRoot(), "missing.json").toURI().toString();
        System.setProperty("kaleido_conf", conf);
        try {
            KaleidoManager.init(new KaleidoContextJava(LocalClientMissingConfigTest.class, tmp.getRoot()));
            fail("init accepted a missing configuration file");
        } catch (IllegalArgumentException e) {
            assertEquals("Could not loaded a resource: " + conf, e.getMessage());
        }
    }
}
