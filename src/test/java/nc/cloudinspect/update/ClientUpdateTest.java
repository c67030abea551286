/*
 * Runs a full client update in a fresh copy of the client folder whose database is rebuilt from
 * its script and then stripped of two columns and one target row. A copied cloud data folder,
 * served by CloudStub, offers a V3.7 client with an update script covering V3.5 to V3.7. The
 * program is started as a child process with this JVM's class path; it must download the package,
 * hand over to update.sh and exit with code 0. A second start then has to apply the script, after
 * which the removed columns and row are back. await polls the file system and start builds the
 * java command line.
 */
package nc.cloudinspect.update;

import static nc.cloudinspect.update.UpdateSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;
import stubs.cloud.CloudStub;

/**
 * A client update as the program runs it, in a copy of the client folder whose database predates V3.5: the cloud
 * stand-in offers a client the program must take, so the check at start-up downloads it, starts update.sh and
 * exits; update.sh copies the new files in; at the next start the package's script.json runs ClientDataUpdate for
 * V3.5 to V3.7. The program ends itself, so it runs as child processes.
 */
class ClientUpdateTest {

	@Test
	void updateDownloadedAndScriptAppliedAtNextStart() throws Exception {
		// Created under the working folder and made canonical, because the JDBC URL and the
		// properties path are built from it.
		File client = Files.createTempDirectory(new File(".").toPath(), "client-").toFile().getCanonicalFile();
		FileUtils.copyFolder("config", new File(client, "config").getPath());
		FileUtils.copyFolder("resources", new File(client, "resources").getPath());
		// The existing database file is deleted so that RunScript builds a new one from cidb.sql.
		new File(client, "resources/db/cidb.mv.db").delete();
		// The key file holds the password encoded; H2 with cipher=aes takes "filePassword
		// userPassword" separated by a space, and here both are the same value.
		String pwd = EncodeUtils.decode(new String(Files.readAllBytes(new File(client, "resources/db/cidb.key").toPath())));
		String url = "jdbc:h2:" + client.getAbsolutePath() + "/resources/db/cidb;cipher=aes";
		RunScript.execute(url, "root", pwd + " " + pwd, client + "/resources/db/cidb.sql", StandardCharsets.UTF_8, false);
		try (Connection c = DriverManager.getConnection(url, "root", pwd + " " + pwd); Statement s = c.createStatement()) {
			// Removing these columns and target 126 gives the state the update script must repair;
			// the final counts check that it did.
			s.execute("alter table inspect_result_patch drop column diskinfo");
			s.execute("alter table envconfig_server_info drop column jreversion");
			s.execute("delete from inspect_target where targetid=126");
		}
		File cloudData = new File(client, "cloud-data");
		FileUtils.copyFolder("stubs/cloud-data", cloudData.getPath());
		File tool = new File(cloudData, "tools/10");
		// needUpdateVersion equals the offered version, which is what makes the program take this
		// client at start-up.
		write(new File(tool, "tool.json"), "{\"version\":\"V3.7 2026-12-15\",\"needUpdateVersion\":\"V3.7 2026-12-15\"}");
		File versionXml = new File(tool, "package/files/config/version.xml");
		// The package's version.xml is rewritten to V3.7 so that the copied-in file shows the new
		// version after update.sh runs.
		write(versionXml, new String(Files.readAllBytes(versionXml.toPath()), StandardCharsets.UTF_8)
				.replace("<version>V3.0.0", "<version>V3.7").replace("<versionDate>2026-12-01", "<versionDate>2026-12-15"));
		write(new File(tool, "package/script.json"), "{\"updateInfos\":[{\"version\":\"V3.5\"},{\"version\":\"V3.6\"},{\"version\":\"V3.7\"}]}");
		int port = freePort();
		CloudStub cloud = CloudStub.start(port, cloudData);
		// Points the copied client at the CloudStub port and turns cloud access on before the
		// first start.
		PropertiesOptUtils.writeProperties(client + "/config/config.properties", "cloudurl", "http://127.0.0.1:" + port + "/");
		PropertiesOptUtils.writeProperties(client + "/config/config.properties", "connectcloud", "true");
		try {
			Process first = start(client);
			// A program that does not exit within 180 seconds is destroyed and the test fails.
			if (!first.waitFor(180, TimeUnit.SECONDS)) {
				first.destroy();
				fail("the program did not exit for its update");
			}
			assertEquals(0, first.exitValue());
			assertTrue(new File(client, "download/client/CloudInspect_V3.7_2026-12-15.zip").isFile());
			File updateLog = new File(client, "logs/update.log");
			// update.sh runs after the program exits, so the test polls its log for "client
			// updated" instead of checking right away.
			await(90, () -> updateLog.isFile() && new String(Files.readAllBytes(updateLog.toPath())).contains("client updated"));
			assertTrue(new String(Files.readAllBytes(new File(client, "config/version.xml").toPath())).contains("<version>V3.7</version>"));

			Process next = start(client);
			try {
				// The download/client/tmp folder disappearing is taken as the sign that the second
				// start has applied script.json.
				await(120, () -> !new File(client, "download/client/tmp").exists());
			} finally {
				next.destroy();
				// This start does not exit by itself, so it is destroyed and given up to 60
				// seconds to end before the database is opened.
				next.waitFor(60, TimeUnit.SECONDS);
			}
			try (Connection c = DriverManager.getConnection(url, "root", pwd + " " + pwd); Statement s = c.createStatement()) {
				// Column names are compared in upper case, as H2 stores them, and a count of 2
				// means both columns are back.
				assertEquals(2, count(s, "select count(*) from information_schema.columns where column_name in ('DISKINFO','JREVERSION')"));
				assertEquals(1, count(s, "select count(*) from inspect_target where targetid=126"));
			}
		} finally {
			cloud.stop();
		}
	}

	private static int count(Statement s, String sql) throws Exception {
		try (ResultSet rs = s.executeQuery(sql)) {
			// Reads only the first row's first column, which suits the single count(*) queries
			// above.
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void await(long seconds, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		// Polls every 500 ms; fail throws, which ends the loop once the deadline has passed.
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting on the program");
			}
			Thread.sleep(500);
		}
	}

	/** The program (CloudInspect.main) in the folder, with this JVM's class path and module options. */
	private static Process start(File dir) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// Only the --add-opens options are passed on to the child, so the module access this JVM
		// runs with carries over.
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("--add-opens")) {
				cmd.add(arg);
			}
		}
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		// Under Java 8 the application class loader is a URLClassLoader and its URLs are appended;
		// on later JVMs it is not, and java.class.path alone is used.
		if (ClientUpdateTest.class.getClassLoader() instanceof URLClassLoader) {
			for (URL u : ((URLClassLoader) ClientUpdateTest.class.getClassLoader()).getURLs()) {
				cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
			}
		}
		cmd.add("-cp");
		cmd.add(cp.toString());
		cmd.add("nc.cloudinspect.ui.CloudInspect");
		// The working folder is the client copy, so relative paths such as config, resources and
		// download resolve there; stdout and stderr both go to client.log.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "client.log")).start();
	}
}
