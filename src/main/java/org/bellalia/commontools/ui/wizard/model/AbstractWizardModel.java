/*
 * Subclasses build the page tree in onNewRootPageList. The constructor calls it, so it runs before
 * any subclass field initializers. The model is the ModelCallbacks of its pages and forwards each
 * event to every registered listener. Sequence, lookup, save and load all go through the root
 * list.
 */
package org.bellalia.commontools.ui.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the wizard's pages and passes page changes on to its listeners.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
    protected Context mContext;
    private final List<ModelCallbacks> mListeners = new ArrayList<>();
    private final PageList mRootPageList;

    public AbstractWizardModel(Context context) {
        mContext = context;
        mRootPageList = onNewRootPageList();
    }

    protected abstract PageList onNewRootPageList();

    @Override
    public void onPageDataChanged(Page page) {
        // Iterates over a copy so that a listener can register or unregister during the callback
        // without breaking the loop.
        for (ModelCallbacks listener : new ArrayList<>(mListeners)) {
            listener.onPageDataChanged(page);
        }
    }

    @Override
    public void onPageTreeChanged() {
        for (ModelCallbacks listener : new ArrayList<>(mListeners)) {
            listener.onPageTreeChanged();
        }
    }

    public Page findByKey(String key) {
        return mRootPageList.findByKey(key);
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }

    public List<Page> getCurrentPageSequence() {
        // A new list is built on every call from the root list's current state, so callers may
        // keep or change it.
        ArrayList<Page> sequence = new ArrayList<>();
        mRootPageList.flattenCurrentPageSequence(sequence);
        return sequence;
    }

    /** The data of every page, keyed by page key (for the activity's saved state). */
    public Bundle save() {
        Bundle bundle = new Bundle();
        // Only pages in the current sequence are saved, each under its key.
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    public void load(Bundle savedValues) {
        for (String key : savedValues.keySet()) {
            Page page = findByKey(key);
            // Keys with no matching page are skipped. putAll merges saved values into the page's
            // existing data instead of replacing it.
            if (page != null)
                page.getData().putAll(savedValues.getBundle(key));
        }
    }
}
