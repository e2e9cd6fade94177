/*
 * Serializable command payload for starting a session, holding a session string, a data server
 * host, a port and a janusHost, each with a getter and setter. toString prints all four fields,
 * quoting the strings.
 */
package com.belrorel.entities.usctv;

import java.io.Serializable;

public class UsctvCommandStartSession  implements Serializable {
	
    private static final long serialVersionUID = 1L;
	String session;
    String dataServerHost;
    public String getDataServerHost() {
        return dataServerHost;
    }
    public void setDataServerHost(String dataServerHost) {
        this.dataServerHost = dataServerHost;
    }
    public String getJanusHost() {
        return janusHost;
    }
    public void setJanusHost(String janusHost) {
        this.janusHost = janusHost;
    }

    /**
     * Public, unlike the package-private fields, so outside code can read or write it directly as
     * well as through its accessors.
     */
    public String janusHost;
    public String getSession() {
        return session;
    }
    public void setSession(String session) {
        this.session = session;
    }
    /**
     * Boxed Integer, so it stays null when unset, and toString then prints "port=null".
     */
    Integer port;
    public Integer getPort() {
        return port;
    }
    public void setPort(Integer port) {
        this.port = port;
    }
    
    @Override
	public String toString() {
		return "UsctvCommandStartSession{session='" + session + "', dataServerHost='" + dataServerHost + "', port="
				+ port + ", janusHost='" + janusHost + "'}";
	}
	
}
