package org.bellalia.commontools.ui.wizard.model;

import java.util.ArrayList;

/**
 * A parent of multiple pages.
 */
public interface PageTreeNode {
    /**
     * Looks up a page by its key within this node.
     */
    Page findByKey(String key);

    /**
     * Appends the pages of the current sequence to dest, in order.
     */
    void flattenCurrentPageSequence(ArrayList<Page> dest);
}
