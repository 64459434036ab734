/*
 * Holds app-wide printer state. setObject must run before getObject returns a regoPrinter, and
 * that printer uses the application as its context. state starts at 0, the same value regoPrinter
 * returns for no connection.
 */
package utils;

import android.app.Application;

import rego.printlib.export.regoPrinter;

/**
 * The application: holds the printer object, the open printer's handle and its model name.
 */
public class ApplicationContext extends Application {
    private regoPrinter printer;
    private int state;
    private String name;

    public void setObject() {
        printer = new regoPrinter(this);
    }

    public regoPrinter getObject() {
        return printer;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setName(String name) {
        this.name = name;
    }
}
