package org.bellalia.commontools.ui.wizard.model;

/**
 * Callbacks notified when the data of a page or the page tree changes.
 */
public interface ModelCallbacks {
    /**
     * Called when the stored data of one page changes.
     */
    void onPageDataChanged(Page page);

    /**
     * Carries no page, because the change concerns the tree as a whole.
     */
    void onPageTreeChanged();
}
