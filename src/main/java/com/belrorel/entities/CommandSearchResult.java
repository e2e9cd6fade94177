/*
 * Holds a list of Command documents together with an untyped meta list, both set through plain
 * accessors.
 */
package com.belrorel.entities;

import com.belrorel.entities.commands.Command;

import java.util.ArrayList;
import java.util.List;

public class CommandSearchResult {
    ArrayList meta;

    public ArrayList getMeta() {
        return meta;
    }

    public void setMeta(ArrayList meta) {
        this.meta = meta;
    }

    public List<Command> getDocs() {
        return docs;
    }

    public void setDocs(List<Command> docs) {
        this.docs = docs;
    }

    List<Command> docs;

}
