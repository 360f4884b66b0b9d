package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Helper class for building binder stubs.
 * <p>
 * This class implements the boilerplate code required for a binder stub
 * to handle transactions.  It takes care of checking the interface descriptor
 * on incoming communications and initiating the call to the subclass
 * which will perform the actual work. </p>
 *
 */
public abstract class BinderStubBase extends Binder implements IInterface {
    protected BinderStubBase(String descriptor) {
        // Registers this object under the descriptor, which getInterfaceDescriptor then returns
        // for the interface check in onTransact.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int command, Parcel request, Parcel reply,
                                    int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are handed to Binder first;
        // all others must carry this stub's interface descriptor.
        final boolean isBinderCommand = command <= IBinder.LAST_CALL_TRANSACTION;
        if (isBinderCommand) {
            // Throws SecurityException when the request's leading token is not this stub's
            // descriptor, before the subclass reads anything.
            request.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(command, request, reply, flags)) {
            return true;
        }
        // Codes that Binder itself did not handle also reach the subclass.
        return onTransactCommand(command, request, reply, flags);
    }

    /**
     * Subclasses must provide the necessary implementation to
     * parse the contents of the request parcel and write the response to
     * the reply parcel.
     */
    protected abstract boolean onTransactCommand(int command, Parcel request, Parcel reply,
                                                 int flags);

}
