/*
 * Sends calls from a proxy to a local stub to check command codes, payloads, oneway calls and the
 * interface check, then runs three tasks on the factory's executor. Stub writes what it receives
 * into the test's fields.
 */
package app.remote;

import static org.junit.Assert.*;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    static final String ECHO = "app.remote.IEcho";
    int code;
    String text;

    /**
     * Stub is an inner class, so it can write to the running test's code and text fields.
     */
    class Stub extends BinderStubBase {
        Stub() {
            super(ECHO);
        }

        @Override
        protected boolean onTransactCommand(int command, Parcel request, Parcel reply, int flags) {
            code = command;
            text = request.readString();
            // reply is null for a oneway call; a two-way call writes the no-exception header
            // first.
            if (reply != null) reply.writeNoException();
            return true;
        }
    }

    static class Proxy extends RemoteProxyBase {
        Proxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        void call(int command, String s, boolean oneway) throws RemoteException {
            Parcel p = newRequestParcel();
            p.writeString(s);
            if (oneway) transactOneway(command, p);
            else transactForResult(command, p);
        }
    }

    @Test
    public void callsCrossTheBinderWithTheInterfaceCheck() throws Exception {
        Stub stub = new Stub();
        // The proxy wraps the stub directly, so each transaction runs on this thread and the
        // fields are set by the time call returns, oneway calls included.
        Proxy proxy = new Proxy(stub, ECHO);
        proxy.call(IBinder.FIRST_CALL_TRANSACTION + 2, "hello", false);
        assertEquals(IBinder.FIRST_CALL_TRANSACTION + 2, code);
        assertEquals("hello", text);
        proxy.call(IBinder.FIRST_CALL_TRANSACTION + 5, "later", true);
        assertEquals(IBinder.FIRST_CALL_TRANSACTION + 5, code);
        assertEquals("later", text);
        text = null;
        try {
            new Proxy(stub, "other.IFace").call(IBinder.FIRST_CALL_TRANSACTION, "x", false);
            fail();
        } catch (SecurityException expected) {
            // text stays null, so a mismatched descriptor is refused before onTransactCommand
            // runs.
            assertNull(text);
        }
    }

    @Test
    public void executorRunsEveryTask() throws Exception {
        ExecutorService ex = ExecutorFactoryHolder.getFactory().newExecutor(2, Thread::new, 0);
        Future<Integer> a = ex.submit(() -> 6 * 7), b = ex.submit(() -> 6 + 7), c = ex.submit(() -> 6 - 7);
        // The sum 42 + 13 - 1 = 54 needs every task's result, and each get waits at most five
        // seconds.
        assertEquals(42 + 13 - 1, a.get(5, TimeUnit.SECONDS) + b.get(5, TimeUnit.SECONDS) + c.get(5, TimeUnit.SECONDS));
        ex.shutdown();
    }
}
