package com.ellenia.syncnowafp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AfpSyncIdentifierTest {

    @Test
    public void nullContextOrListenerIsRefused() {
        AfpSyncIdentifierListener listener = (AfpSyncIdentifierListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AfpSyncIdentifierListener.class}, (proxy, method, args) -> null);
        Object[][] refused = {{null, listener, "context is null"}, {RuntimeEnvironment.getApplication(), null, "listener == null"}};
        for (Object[] arguments : refused) {
            try {
                new AfpSyncIdentifier(arguments[0], "code", IdentificationLatency.SHORT, (AfpSyncIdentifierListener) arguments[1]);
                fail("accepted " + arguments[2]);
            } catch (NullPointerException expected) {
                assertEquals(arguments[2], expected.getMessage());
            }
        }
    }
}
