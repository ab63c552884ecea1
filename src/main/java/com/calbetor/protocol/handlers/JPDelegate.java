/*
 * Keeps a list of event handlers and, when Handle is called, calls each one in turn with the same
 * sender and argument. Every operation locks the handler list, so threads may add, remove and fire
 * handlers at the same time.
 */
package com.calbetor.protocol.handlers;

import java.util.ArrayList;

/**
 * Delegate handler in Java.
 */
public class JPDelegate<T> {
    public interface EventHandler<T> {
        void OnEvent(Object sender, T args);
    }

    protected ArrayList<EventHandler<T>> _handlers = new ArrayList<EventHandler<T>>();

    public void Add(EventHandler<T> handler) {
        synchronized (_handlers) {
            _handlers.add(handler);
        }
    }

    public void Remove(EventHandler<T> handler) {
        synchronized (_handlers) {
            _handlers.remove(handler);
        }
    }

    public void Clear() {
        synchronized (_handlers) {
            _handlers.clear();
        }
    }

    public void Handle(Object sender, T args) {
        synchronized (_handlers) {
            // Iterates over a copy, so a handler that adds or removes handlers during the call
            // does not disturb this loop.
            for (EventHandler<T> handler : new ArrayList<EventHandler<T>>(_handlers)) {
                handler.OnEvent(sender, args);
            }
        }
    }

    public int Count() {
        synchronized (_handlers) {
            return _handlers.size();
        }
    }
}
