package org.bellalia.common.tools.android;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Utility class for sending wake-on-lan magic packets.
 * </p>
 * 
 * <p>
 * Usage: MagicPacket.send("00:00:00:00:00:00", MagicPacket.BROADCAST);
 * 
 */
public class MagicPacket {

	private static final String TAG = "MagicPacket";

	/**
	 * Fixed directed-broadcast address; on other subnets, pass an address to send().
	 */
	public static final String BROADCAST = "192.168.1.255";
	/**
	 * Port 9, the discard port, is the usual Wake-on-LAN target.
	 */
	public static final int PORT = 9;
	public static final char SEPARATOR =':';
	/**
	 * Send a magic packet.
	 * 
	 * @param mac
	 *            MAC address to send the magic packet to.
	 * @param broadcast
	 *            Address the packet is sent to.
	 * @return MAC address that the magic packet was sent to.
	 * @throws UnknownHostException
	 * @throws SocketException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 *             invalid MAC address
	 */
	public static String send(String mac,String broadcast) throws UnknownHostException, SocketException, IOException, IllegalArgumentException {
		return send(mac,broadcast, PORT);
	}

	/**
	 * Send a magic packet.
	 * 
	 * @param mac
	 *            MAC address to send the packet to.
	 * @param broadcast
	 *            Address the packet is sent to.
	 * @param port
	 *            Port to send the packet to.
	 * @return MAC address that the magic packet was sent to.
	 * @throws UnknownHostException
	 * @throws SocketException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 *             invalid MAC address
	 */
	public static String send(String mac, String broadcast, int port) throws UnknownHostException, SocketException, IOException, IllegalArgumentException {		
		/* Check MAC address validity */
		String[] macBytes = MagicPacket.validateMac(mac);

		/* Convert MAC address to bytes */
		byte[] macData = new byte[6];
		// validateMac() guarantees six two-digit hex groups, so parseInt cannot fail here.
		for (int i = 0; i < 6; i++)
			macData[i] = (byte) Integer.parseInt(macBytes[i], 16);

		/* Construct magic packet */
		byte[] bytes = new byte[6 + 16 * 6];
		// The packet is six 0xFF bytes followed by the MAC repeated 16 times: 6 + 16 * 6 = 102
		// bytes.
		for (int i = 0; i < 6; i++)
			bytes[i] = (byte) 0xff;
		// Writes at offsets 6, 12, ..., 96, which gives 16 copies.
		for (int i = 6; i < bytes.length; i += 6)
			System.arraycopy(macData, 0, bytes, i, 6);

		/* Send magic packet to network */
		InetAddress address = InetAddress.getByName(broadcast);
		DatagramPacket magic = new DatagramPacket(bytes, bytes.length, address, port);
		DatagramSocket datagramSocket = new DatagramSocket();
		try {
			datagramSocket.send(magic);
		} finally {
			datagramSocket.close();
		}

		// Always uses ':' and keeps the case of the input.
		String cleanMac = macBytes[0] + SEPARATOR + macBytes[1] + SEPARATOR + macBytes[2] + SEPARATOR + macBytes[3] + SEPARATOR + macBytes[4] + SEPARATOR + macBytes[5];
		return cleanMac;
	}
	
	/**
	 * Validates MAC address and returns it in AA:BB:CC:DD:EE:FF format
	 * 
	 * @return MAC address in format AA:BB:CC:DD:EE:FF
	 * @throws IllegalArgumentException
	 *             invalid MAC address
	 */
	
	public static String cleanMac(String mac) throws IllegalArgumentException {
		StringBuffer cleanMac = new StringBuffer();

		String[] bytes = MagicPacket.validateMac(mac);

		/* Check if MAC address is in mixed format */
		StringBuffer fMac = new StringBuffer();
		for (int i=0; i < 6; i++)
			fMac.append(bytes[i]);
		boolean mixed = !((fMac.toString().toLowerCase().equals(fMac.toString())) || (fMac.toString().toUpperCase().equals(fMac.toString())));
		
		for (int i=0; i < 6; i++) {
			if (mixed)
				cleanMac.append(bytes[i].toLowerCase());
			else
				cleanMac.append(bytes[i]);
			if (i < 5)
				cleanMac.append(SEPARATOR);
		}
		return cleanMac.toString();
	}
	
	/**
	 * Validate MAC address format.
	 * 
	 * @param mac
	 *            MAC address to validate.
	 * @throws IllegalArgumentException
	 *             invalid MAC address
	 */
	private static String[] validateMac(String mac) throws IllegalArgumentException {
		// A null mac throws NullPointerException here.
		mac = mac.replace(";", ":");
		// Inserts ':' after every two characters, so "001122AABBCC" becomes "00:11:22:AA:BB:CC".
		// Non-hex letters pass this check but fail the pattern below.
		if (mac.matches("([a-zA-Z0-9]){12}")) {
			String updated = "";
			for(int i = 0; i < mac.length(); i++) {
				if ((i!=0) && ((i % 2) == 0)) {
					updated = updated + ":";
				}
				updated = updated + mac.charAt(i);
			}
			mac = updated;
		}
		// find() takes the first valid MAC anywhere in the string and ignores surrounding text.
		// '-' and ':' may be mixed.
		Matcher matcher = Pattern.compile("((([0-9a-fA-F]){2}[-:]){5}([0-9a-fA-F]){2})").matcher(mac);
		if (!matcher.find())
			throw new IllegalArgumentException("Invalid MAC address");
		return matcher.group().split("(\\:|\\-)");
	}
}
