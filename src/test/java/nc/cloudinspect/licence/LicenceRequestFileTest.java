/*
 * Writes a request file from the map AuthorizeInfoController.onGenerate builds, then decodes each
 * line. The first line must be a timestamp, the second the product, the third the chosen card's
 * MAC, and the rest the ten form values in order.
 */
package nc.cloudinspect.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nc.cloudinspect.ui.utils.MacUtils;
import nc.cloudinspect.va.bs.pl.pub.Base64;
import nc.cloudinspect.va.vo.licence.LicenseFileHandler;

/**
 * The licence request file (valicence.req) as AuthorizeInfoController.onGenerate writes it: 13 Base64 lines, the
 * third one the MAC address of the chosen network card.
 */
public class LicenceRequestFileTest {

	@TempDir
	Path dir;

	@Test
	public void requestFileHoldsTheFormAndTheCardMac() throws Exception {
		// The display name of the first card MacUtils lists; the test needs at least one.
		String card = MacUtils.getNetworks()[0];
		// the map onGenerate builds for a test request of one server
		Map<String, String> plcMap = new HashMap<String, String>();
		plcMap.put("cp", "无");
		plcMap.put("cc", "无");
		plcMap.put("cn", "无");
		plcMap.put("offlineNum", "2");
		plcMap.put("usePlace", "0");
		plcMap.put("endtime", "2099-01-10");
		plcMap.put("userName", "张三");
		plcMap.put("phoneNum", "13800000000");
		plcMap.put("umail", "zs@example.com");
		plcMap.put("remark", "未填写");
		plcMap.put("net", card);
		plcMap.put("p", "cloudInspect");
		File req = dir.resolve("valicence.req").toFile();

		assertTrue(LicenseFileHandler.writeRequestFile(req.getAbsolutePath(), plcMap));

		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(req.toPath())) {
			// Each line is Base64 of one value, turned back into text with the platform's default
			// charset.
			lines.add(new String(Base64.decode(line.getBytes("ASCII"))));
		}
		assertEquals(13, lines.size());
		assertTrue(lines.get(0).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"), lines.get(0));
		assertEquals("cloudInspect", lines.get(1));
		assertEquals(macOf(card), lines.get(2));
		assertEquals(List.of("无", "无", "无", "2", "0", "2099-01-10", "张三", "13800000000", "zs@example.com", "未填写"),
				lines.subList(3, 13));
	}

	/**
	 * Finds the interface by display name and writes its hardware address as upper-case hex pairs
	 * joined by "-"; for example, bytes 0x00 and 0x1A give "00-1A".
	 */
	private static String macOf(String displayName) throws Exception {
		for (NetworkInterface ni : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (displayName.equals(ni.getDisplayName())) {
				StringBuilder sb = new StringBuilder();
				for (byte b : ni.getHardwareAddress()) {
					sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
				}
				return sb.toString();
			}
		}
		throw new AssertionError("no card " + displayName);
	}
}
