package nc.cloudinspect.update;

import static nc.cloudinspect.update.UpdateSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.InspectService;
import nc.cloudinspect.service.baseinfo.PatchMD5InfoService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.task.SPUpdateTask;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.CloudInspectController;
import stubs.agent.AgentStub;
import stubs.cloud.CloudStub;

/**
 * 设置-检查更新 with no newer client but a newer security-patch library on the cloud stand-in: a failed download is
 * reported; then the user takes it, the library lands in download/safePatch, the MD5 list reloads table
 * patch_md5_info, and the library goes to an agent whose library is older.
 */
class SafePatchLibraryUpdateTest {

	@Test
	@SuppressWarnings("unchecked")
	void libraryDownloadedLoadedAndPushed() throws Exception {
		CloudInspectController app = AppTestSupport.startApp();
		closeDialogs(app);
		File cloudData = copy("stubs/cloud-data");
		write(new File(cloudData, "tools/5/tool.json"), "{\"version\":\"2026-12-20\"}");
		File library = new File(cloudData, "tools/5/package/safepatch.json");
		write(library, new String(Files.readAllBytes(library.toPath()), "UTF-8").replace("2026-12-01\"", "2026-12-20\""));
		File home = copy("stubs/agent-home");
		int port = freePort();
		AgentStub agent = AgentStub.start(port, home);
		CloudStub cloud = startCloud(cloudData);
		ServerVO server = addServer(app, home, port, "UPD-SP");
		File zip = new File("download/safePatch/2026-12-20.zip");
		zip.delete();
		DBUtils.execSqls(List.of("delete from patch_md5_info"));
		try {
			// a library the cloud cannot hand out: the user is told, and may try again
			File pack = new File(cloudData, "tools/5/package");
			File away = new File(cloudData, "package-away");
			assertTrue(pack.renameTo(away));
			Platform.runLater(app.updatemenu::fire);
			answerAlert(30, "当前客户端已是最新版本");
			answerAlert(30, "云端安全补丁库版本已更新至【2026-12-20】");
			answerAlert(30, "下载安全补丁库文件更新包时异常");
			assertTrue(away.renameTo(pack));

			Platform.runLater(app.updatemenu::fire);
			answerAlert(30, "当前客户端已是最新版本");
			answerAlert(30, "云端安全补丁库版本已更新至【2026-12-20】");
			answerAlert(30, "安全补丁库文件已升级至【2026-12-20】");
			assertTrue(zip.isFile());
			assertEquals("2026-12-20", new InspectService().getLocalSPUpdateInfo(false));
			Map<String, List<String>> md5 = waitFor(30, () -> {
				Map<String, List<String>> map = (Map<String, List<String>>) new PatchMD5InfoService().getPatchMD5Infos("NC65_GL_20261101_01").getObject();
				return map.isEmpty() ? null : map;
			});
			assertEquals(List.of("99B9FB6E94429B23CEEBD761E25D0318"), md5.get("modules/gl/classes/nc/bs/gl/voucher/VoucherBalanceCheck.class"));

			// the push a scan's pre-check makes to each agent with an older library
			assertEquals(0, new SPUpdateTask("2026-12-20", List.of(server)).excuteTask().getStatus());
			AgentService agentService = new AgentService("127.0.0.1", String.valueOf(port));
			String key = (String) agentService.isConnected(home.getPath()).getObject();
			assertEquals("2026-12-20", agentService.getSPVersion(key).getObject());
		} finally {
			closeDialogs(app);
			zip.delete();
			new ServerService().dropServerInfo(server);
			agent.stop();
			cloud.stop();
		}
	}
}
