package hu.welvirel.onlineradioapplication;

import org.junit.After;

/** A test of the app: its process ends with the test. */
public abstract class AppTest {
    @After
    public void endProcess() {
        Host.endProcess();
    }
}
