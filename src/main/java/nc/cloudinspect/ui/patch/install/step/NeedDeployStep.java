/*
 * Detects whether a patch requires redeployment, stores the answer on patchInstallVO and warns the
 * user which modules to deploy incrementally. One CheckPatchIsNeedRedeploy instance is used
 * throughout: checkNeedRedeploy runs first, and checkPatchNeedRedeploy then reads that instance's
 * upm, interface and jar file lists. Each file path is reduced to a module name by
 * getReployModule. The step always passes; only an exception from the check stops it.
 */
package nc.cloudinspect.ui.patch.install.step;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.ui.patch.utils.CheckPatchIsNeedRedeploy;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NeedDeployStep extends DefaultStep {

	private Logger logger = LogManager.getLogger(this.getClass());
	public NeedDeployStep(boolean isBatchInstall) {
		super(isBatchInstall);
		this.setStepName("补丁是否需要部署检测");
		this.setIndex(7);
	}
	
	@Override
	public void processStep(PatchInstallVO patchInstallVO) throws Exception {
		CheckPatchIsNeedRedeploy redeploy = new CheckPatchIsNeedRedeploy();
		File file = new File(this.getZipFilesDir() + patchInstallVO.getPatchName());
		boolean flag = false;
		try {
			flag = redeploy.checkNeedRedeploy(file);
		}catch(Exception e) {
			logger.error("检测是否需要部署异常："+e.getMessage(),e);
			// The original exception is kept only in the log; the rethrown one carries its message
			// plus advice to request a standard-format patch.
			throw new Exception("检测是否需要部署异常："+e.getMessage()+"\n请联系提供补丁的开发人员，重新提供标准格式的补丁！");
		}
		// Stored before the message is built, so later steps see needDeploy whether or not a
		// warning follows.
		patchInstallVO.setNeedDeploy(flag);
		if(flag) {
			this.setStatus(InstallStepStatus.WARN.ordinal());
			this.setMessage("补丁是否需要部署检测：是。");
			this.setShowDetail(true);
			this.setDetail(this.checkPatchNeedRedeploy(file,redeploy,patchInstallVO));
			this.setBatchMessage(this.getDetail());
			patchInstallVO.setPass(true);
		}else {
			this.setStatus(InstallStepStatus.PASS.ordinal());
			this.setMessage("补丁是否需要部署检测：否。");
			patchInstallVO.setPass(true);
		}
		
	}
	
	
	private String checkPatchNeedRedeploy(File file,CheckPatchIsNeedRedeploy redeploy,PatchInstallVO pi) throws Exception{
		// Keying by module name removes duplicates when several files belong to one module;
		// HashMap iteration order is unspecified, so the module order in the message can vary.
		Map<String,String> redeployMap = new HashMap<String,String>();
		StringBuffer reason = new StringBuffer();
		reason.append("补丁需要重新部署，具体信息如下：\n");
		
		List<File> upmmaps = redeploy.getUpmlist();
		if(upmmaps != null && upmmaps.size() > 0) {
			reason.append("需要部署的upm文件： \n");
			for(File path :upmmaps) {
				String reployModuleName = this.getReployModule(path.getPath());
				redeployMap.put(reployModuleName, reployModuleName);
				reason.append(path.getName()+"\n");
			}
		}
		List<File> maps = redeploy.getInterfaceFileList();
		if(maps != null && maps.size() > 0) {
			reason.append("需要部署的接口文件： \n");
			for(File path :maps) {
				String reployModuleName = this.getReployModule(path.getPath());
				redeployMap.put(reployModuleName, reployModuleName);
				reason.append(path.getName()+"\n");
			}
		}
		List<File> jars = redeploy.getJarlist();
		if(jars != null && jars.size() > 0) {
			reason.append("需要部署的Jar文件： \n");
			for(File path :jars) {
				String reployModuleName = this.getReployModule(path.getPath());
				redeployMap.put(reployModuleName, reployModuleName);
				reason.append(path.getName()+"\n");
			}
		}
		
		StringBuffer reployDetailMessage = new StringBuffer();
		reployDetailMessage.append("补丁安装成功后，请到产品配置工具（sysConfig）-部署下增量部署模块：  ");
		Iterator<String> iterator = redeployMap.keySet().iterator();
		while (iterator.hasNext()) {
			Object key = iterator.next();  
            String name = redeployMap.get(key);
            reployDetailMessage.append(name +"  ");
		}
		// The per-file listing goes only to the debug log; the user sees just the module names.
		this.logger.debug(reason.toString());
		return reployDetailMessage.toString();
	}
	
	private String getReployModule(String moduleName) {
		// Trace with "/" as separator: ".../ZIPFILES/P1/modules/uap/lib/x.jar" loses "ZIPFILES/"
		// (8 chars plus separator) to give "P1/modules/uap/lib/x.jar", then loses the patch
		// directory to give "modules/uap/lib/x.jar".
		moduleName = moduleName.substring(moduleName.indexOf("ZIPFILES")+9 ,moduleName.length());
		moduleName = moduleName.substring(moduleName.indexOf(File.separator)+1,moduleName.length());
		// Continuing the trace, skipping "modules/" leaves "uap/lib/x.jar" and the cut at the next
		// separator yields "uap". Paths outside modules keep their whole path relative to the
		// patch directory.
		if(moduleName != null && (moduleName.startsWith("replacement"+File.separator+"modules") || moduleName.startsWith("modules"))) {
			moduleName = moduleName.substring(moduleName.indexOf("modules"+File.separator)+8);
			if(moduleName.contains(File.separator)) {
				moduleName = moduleName.substring(0,moduleName.indexOf(File.separator));
			}
		}
		return moduleName;
	}

}
