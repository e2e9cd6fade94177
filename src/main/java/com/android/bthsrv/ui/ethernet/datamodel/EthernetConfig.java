/*
 * Holds one Ethernet interface's addressing settings: address, netmask, gateway, DNS, assignment
 * mode and prefix length. The full constructor sets all six and the getters read them back. The
 * no-arg constructor leaves every string null and the prefix length zero.
 */
package com.android.bthsrv.ui.ethernet.datamodel;

import org.apache.commons.lang3.StringUtils;

public class EthernetConfig {
    private String ipAddress;
    private String netmask;
    private String gateway;
    private String dns;
    private String ipAssignment;
    private int prefixLength;

    public EthernetConfig() {
    }

    public EthernetConfig(String ipAddress, String netmask, String gateway, String dns, String ipAssignment, int prefixLength) {
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.gateway = gateway;
        this.dns = dns;
        this.ipAssignment = ipAssignment;
        this.prefixLength = prefixLength;
    }


    public String getIpAddress() {
        return ipAddress;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public String getDns() {
        return dns;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    /**
     * Compares the assignment mode with "DHCP" ignoring case, so "dhcp" also counts. A null or
     * empty mode, as the no-arg constructor leaves it, yields false, and so does any other text.
     */
    public boolean isDhcp() {
        if (StringUtils.isEmpty(this.ipAssignment)) {
            return false;
        }
        if (StringUtils.equalsIgnoreCase(this.ipAssignment, "DHCP")) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "EthernetConfig{" +
                "ipAddress='" + ipAddress + '\'' +
                ", gateway='" + gateway + '\'' +
                ", dns='" + dns + '\'' +
                ", ipAssignment='" + ipAssignment + '\'' +
                ", prefixLength=" + prefixLength +
                '}';
    }
}
