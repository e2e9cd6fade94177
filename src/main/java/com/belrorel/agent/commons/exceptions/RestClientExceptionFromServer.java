/*
 * Checked exception holding error text from a server; the one-argument constructor stores that
 * text both as the message and in a separate field.
 */
package com.belrorel.agent.commons.exceptions;

public class RestClientExceptionFromServer extends Exception {

    private String _exceptionFromServer;

    /**
     * Leaves the message null but sets the field to an empty string, so the getter returns empty
     * text until the setter is called.
     */
    public RestClientExceptionFromServer(){
        _exceptionFromServer = "";
    }

    public RestClientExceptionFromServer(String ex){
        super(ex);
        _exceptionFromServer = ex;
    }

    public String get_exceptionFromServer() {
        return _exceptionFromServer;
    }

    public void set_exceptionFromServer(String _exceptionFromServer) {
        this._exceptionFromServer = _exceptionFromServer;
    }
}
