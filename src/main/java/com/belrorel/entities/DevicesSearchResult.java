/*
 * Carries a list of matching devices together with a raw, untyped list of metadata returned
 * alongside them.
 */
package com.belrorel.entities;

import java.util.ArrayList;
import java.util.List;

public class DevicesSearchResult {
    List<Device> docs;
    ArrayList meta;

    public ArrayList getMeta() {
        return meta;
    }

    public void setMeta(ArrayList meta) {
        this.meta = meta;
    }

    public List<Device> getDocs() {
        return docs;
    }

    public void setDocs(List<Device> docs) {
        this.docs = docs;
    }
}
