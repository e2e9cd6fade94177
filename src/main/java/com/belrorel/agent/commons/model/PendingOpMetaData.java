package com.belrorel.agent.commons.model;

// a set of meta-data info that we need for handling pending operation
public class PendingOpMetaData {

    /**
     * Has no fields, so instances carry no data.
     */
    public PendingOpMetaData() {
    }
}
