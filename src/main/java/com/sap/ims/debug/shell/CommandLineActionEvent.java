/*
 * An ActionEvent that also carries named parameters in a Hashtable, set with setParam and read
 * back with getParam.
 */
package com.sap.ims.debug.shell;

import java.awt.event.ActionEvent;
import java.util.Hashtable;

public class CommandLineActionEvent extends ActionEvent {
    public Hashtable objects = new Hashtable();

    public CommandLineActionEvent(Object source, int id, String command) {
        super(source, id, command);
    }

    public CommandLineActionEvent(Object source, int id, String command, int modifiers) {
        super(source, id, command, modifiers);
    }

    public CommandLineActionEvent(Object source, int id, String command, long when, int modifiers) {
        super(source, id, command, when, modifiers);
    }

    /**
     * Hashtable rejects null keys and values, and getParam returns null for a key that was never
     * set.
     */
    public void setParam(Object key, Object value) {
        objects.put(key, value);
    }

    public Object getParam(Object key) {
        return objects.get(key);
    }
}
