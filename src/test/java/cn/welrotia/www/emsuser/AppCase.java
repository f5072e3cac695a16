package cn.welrotia.www.emsuser;

import org.junit.After;
import org.junit.Before;

/** A test through the app: each test starts on a fresh stand-in server with MainActivity logged in. */
public abstract class AppCase {
    protected AppDriver app;

    @Before
    public void startApp() throws Exception {
        app = AppDriver.start();
    }

    @After
    public void stopApp() {
        app.stop();
    }
}
