/*
 * Turns an Ethernet link's LinkProperties into an EthernetConfig for the settings screen. It takes
 * the link's IPv4 address, prefix and dotted netmask, the gateway of its default route, and its
 * first DNS server, and asks NetworkTools for the IP assignment type. Any value it cannot find is
 * left as an empty string, or 0 for the prefix.
 */
package com.android.bthsrv.ui.ethernet;

import android.content.Context;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;

import com.android.bthsrv.ui.ethernet.datamodel.EthernetConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.NetworkTools;

public class EthUtils {
    static Logger log =  LoggerFactory.getLogger(EthUtils.class);


    /**
     * Returns null only when linkProperties is null. A link without an IPv4 address still gives a
     * config, with an empty address and a prefix of 0.
     */
    public static EthernetConfig getEthernetConfig(Context context, LinkProperties linkProperties) {
        if (linkProperties != null) {
            String ipAddress = "";
            int prefixLength = 0;
            String netmask = "";
            if (!linkProperties.getLinkAddresses().isEmpty()) {
                try {
                    // the last IPv4 address of the link wins
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        InetAddress address = linkAddress.getAddress();
                        if (address instanceof Inet4Address) {
                            ipAddress = address.getHostAddress();
                            prefixLength = linkAddress.getPrefixLength();
                            netmask = prefixLengthToNetmask(linkAddress.getPrefixLength());
                        }
                    }
                } catch (Exception e) {
                    log.error("Error retrieving link addresses: ", e);
                }
            }

            String gateway = "";
            // Unlike the address loop, the first default route found sets the gateway.
            for (RouteInfo route : linkProperties.getRoutes()) {
                if (route.isDefaultRoute()) {
                    gateway = route.getGateway().getHostAddress();
                    break;
                }
            }

            String dns = "";
            List<InetAddress> dnsServers = linkProperties.getDnsServers();
            if (!dnsServers.isEmpty()) {
                dns = dnsServers.get(0).getHostAddress();
            }

            // The assignment type does not come from LinkProperties; it is read separately through
            // the context.
            String ipAssignmentType = NetworkTools.getEthernetIpAssignmentType(context);

            return new EthernetConfig(ipAddress, netmask, gateway, dns, ipAssignmentType, prefixLength);
        }

        return null;
    }

    private static String prefixLengthToNetmask(int prefixLength) {
        int mask = 0xffffffff << (32 - prefixLength);
        int[] octets = new int[4];
        octets[0] = (mask >>> 24) & 0xff;
        octets[1] = (mask >>> 16) & 0xff;
        octets[2] = (mask >>> 8) & 0xff;
        octets[3] = mask & 0xff;
        return octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3];
    }

}
