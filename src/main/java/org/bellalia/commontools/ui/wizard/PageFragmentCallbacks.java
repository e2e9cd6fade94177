package org.bellalia.commontools.ui.wizard;

import org.bellalia.commontools.ui.wizard.model.Page;

/**
 * A call-back interface that fragments can use to obtain an instance of a
 * {@link Page} object.
 */
public interface PageFragmentCallbacks {
    /**
     * Returns the page registered under the given key.
     */
    Page onGetPage(String key);
}
