package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for proxies that send requests to a remote binder.
 * <p>
 * Each request parcel starts with the interface descriptor given to the
 * constructor and is sent through the binder's {@link IBinder#transact}
 * method.
 * </p>
 */
public abstract class RemoteProxyBase implements IInterface {
    /**
     * Must match the descriptor the remote stub was built with, or its interface check rejects
     * every request.
     */
    private final String DESCRIPTOR;
    private final IBinder binder;

    protected RemoteProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.DESCRIPTOR = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }


    /**
     * Creates a request parcel for dispatching a command to the remote service.
     * After populating the request parcel with arguments, the request may
     * be sent as a transaction via {@link #transactForResult} or {@link #transactOneway}.
     * <p>
     * The request parcel is recycled by those methods.
     * </p>
     *
     */
    protected final Parcel newRequestParcel() {
        Parcel source = Parcel.obtain();
        // The token has to be written before any argument, because the stub's interface check
        // reads it first.
        source.writeInterfaceToken(DESCRIPTOR);
        return source;
    }

    /**
     * Sends a request to the remote service, rethrows any exception written
     * to the reply and discards the reply parcel.
     * Always recycles the request parcel upon return.
     *
     * @see #newRequestParcel
     */
    protected final void transactForResult(int command, Parcel request) throws RemoteException {

        // Both parcels are recycled in the finally block even when transact or readException
        // throws, so callers must not touch the request after this call.
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(command, request, reply, 0);
            reply.readException();
        } finally {
            request.recycle();
            reply.recycle();

        }
    }

    // Sends the command as a oneway call.
    protected final void transactOneway(int command, Parcel request) {
        try {
            // A null reply with FLAG_ONEWAY returns without waiting for the remote side to run the
            // call.
            binder.transact(command, request, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw rethrowUnchecked(e);
        } finally {
            request.recycle();
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The RuntimeException return type is never produced; it lets callers write "throw
        // rethrowUnchecked(e)" so the compiler sees that path end.
        throw (T) thrown;
    }

}
