/*
 * Lists this machine's network cards and formats their hardware addresses. getCards is the shared
 * filter: it keeps interfaces that are not loopback, not virtual and have a six-byte address. The
 * public methods read names or addresses from that list. getLocalMAC first tries the interface
 * that holds the local host address and then falls back to the first filtered address.
 */
package nc.cloudinspect.ui.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 本机网卡及MAC地址，MAC地址格式为大写十六进制并以"-"分隔，如 00-1A-2B-3C-4D-5E
 */
public class MacUtils {

	private static Logger logger = LogManager.getLogger(MacUtils.class);

	/**
	 * 本机所有物理网卡（有6字节MAC地址、非回环）的名称
	 */
	public static String[] getNetworks() throws Exception {
		List<String> names = new ArrayList<String>();
		for (NetworkInterface ni : getCards()) {
			names.add(ni.getDisplayName());
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * 本机所有物理网卡的MAC地址
	 */
	public static List<String> getMacList() throws Exception {
		List<String> macList = new ArrayList<String>();
		for (NetworkInterface ni : getCards()) {
			// Two interfaces can report the same address, so duplicates are skipped while the
			// order of first occurrence is kept.
			String mac = format(ni.getHardwareAddress());
			if (!macList.contains(mac)) {
				macList.add(mac);
			}
		}
		return macList;
	}

	/**
	 * 按网卡名称（getNetworks返回的名称）取其MAC地址
	 */
	public static String getMacByNetName(String netName) throws Exception {
		for (NetworkInterface ni : getCards()) {
			// Accepts either the display name that getNetworks returns or the system interface
			// name.
			if (ni.getDisplayName().equals(netName) || ni.getName().equals(netName)) {
				return format(ni.getHardwareAddress());
			}
		}
		// An unknown name throws instead of returning an empty string, unlike getLocalMAC.
		throw new Exception("未找到网卡【" + netName + "】");
	}

	/**
	 * 本机地址所在网卡的MAC地址，取不到时为第一块物理网卡的MAC，仍取不到时返回空串
	 */
	public static String getLocalMAC() {
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			// getByInetAddress returns null when no interface holds the address; the length check
			// applies the same six-byte rule as getCards.
			if (ni != null && ni.getHardwareAddress() != null && ni.getHardwareAddress().length == 6) {
				return format(ni.getHardwareAddress());
			}
			List<String> macList = getMacList();
			if (!macList.isEmpty()) {
				return macList.get(0);
			}
		} catch (Exception e) {
			// Any failure is logged and leads to the empty-string result below.
			logger.error("获取本机MAC地址失败：" + e.getMessage(), e);
		}
		return "";
	}

	private static List<NetworkInterface> getCards() throws Exception {
		List<NetworkInterface> cards = new ArrayList<NetworkInterface>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			// Six bytes keeps Ethernet-style MAC-48 addresses and drops interfaces with no address
			// or a longer one.
			if (!ni.isLoopback() && !ni.isVirtual() && mac != null && mac.length == 6) {
				cards.add(ni);
			}
		}
		return cards;
	}

	private static String format(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			if (i > 0) {
				sb.append("-");
			}
			// Formatter treats a negative Byte as unsigned for %X, so byte -86 prints as AA, not
			// as a sign-extended value.
			sb.append(String.format("%02X", mac[i]));
		}
		return sb.toString();
	}
}
