/*
 * Holds one level of wizard pages in list order and answers each tree query by passing it to every
 * page in turn.
 */
package org.bellalia.commontools.ui.wizard.model;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The pages of one level of the wizard, in order.
 */
public class PageList extends ArrayList<Page> implements PageTreeNode {

    public PageList(Page... pages) {
        Collections.addAll(this, pages);
    }

    /**
     * Returns the first non-null match in list order, so an earlier page wins a duplicate key; an
     * empty list gives null.
     */
    @Override
    public Page findByKey(String key) {
        for (Page page : this) {
            Page found = page.findByKey(key);
            if (found != null)
                return found;
        }
        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        for (Page page : this) {
            page.flattenCurrentPageSequence(dest);
        }
    }
}
