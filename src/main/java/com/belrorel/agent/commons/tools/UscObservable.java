package com.belrorel.agent.commons.tools;

import java.util.Observable;

/**
 * An Observable whose notifyObservers always reaches the observers: setChanged() is called before
 * each notification, so callers never call it themselves.
 */
public class UscObservable extends Observable {

    public UscObservable() {
    }

    @Override
    public void notifyObservers() {
        notifyObservers(null);
    }

    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
