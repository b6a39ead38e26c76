package de.ixravan.mobile;

import java.util.Observable;

/**
 * Observable behind SpringMobile's debugger observers: each triggernotify hands the given info
 * (request URL and status code) to every registered observer.
 */
public class KMAObservable extends Observable {

    public void triggernotify(Object info) {
        setChanged();
        notifyObservers(info);
    }
}
