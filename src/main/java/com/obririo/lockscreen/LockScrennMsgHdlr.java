/*
 * Routes messages posted to the main looper to any number of handlers per message code.
 * Registration and dispatch share mHandlers under this object's lock. Dispatch runs a snapshot of
 * the list, so a change made during a message takes effect from the next one.
 */
package com.obririo.lockscreen;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's one message handler, on the main thread. Each message goes to the handlers
 * registered for its what, in the order they registered, until one of them returns true.
 */
public class LockScrennMsgHdlr extends Handler {

    public interface IMessageHandler {
        boolean handleMessage(Message msg);
    }

    private final SparseArray<List<IMessageHandler>> mHandlers = new SparseArray<List<IMessageHandler>>();

    public LockScrennMsgHdlr() {
        // Bound to the main looper whatever thread builds it, so every handler runs on the main
        // thread.
        super(Looper.getMainLooper());
    }

    public synchronized void register(int what, IMessageHandler handler) {
        List<IMessageHandler> list = mHandlers.get(what);
        if (list == null) {
            list = new ArrayList<IMessageHandler>();
            mHandlers.put(what, list);
        }
        // Registering the same handler twice for one code adds it once.
        if (!list.contains(handler)) {
            list.add(handler);
        }
    }

    public synchronized void unregister(int what, IMessageHandler handler) {
        List<IMessageHandler> list = mHandlers.get(what);
        if (list != null) {
            // Removing an absent handler, or one from an unknown code, does nothing; an emptied
            // list stays in place.
            list.remove(handler);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        List<IMessageHandler> list;
        // A copy, so a handler may register or unregister while the message is handed on.
        synchronized (this) {
            List<IMessageHandler> registered = mHandlers.get(msg.what);
            if (registered == null) {
                return;
            }
            list = new ArrayList<IMessageHandler>(registered);
        }
        for (IMessageHandler handler : list) {
            if (handler.handleMessage(msg)) {
                break;
            }
        }
    }
}
