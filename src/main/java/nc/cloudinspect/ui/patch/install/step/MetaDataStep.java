/*
 * Flags patches that carry metadata files so the user is warned that they need upgrading; the step
 * never blocks installation. metaData lists the files under the extracted patch directory that
 * MetaDataFilter accepts and packs the result into a Msg. processStep turns Msg into a WARN status
 * with detail, or into PASS when no file matched.
 */
package nc.cloudinspect.ui.patch.install.step;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import lombok.Data;

import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.ui.patch.utils.PatchFileSearch;
import nc.cloudinspect.ui.vo.PatchInstallVO;

public class MetaDataStep extends DefaultStep {
	
	private final String bmfStr = ".bmf";
	
	private final String bpfStr = ".bpf";
	
	public MetaDataStep(boolean isBatchInstall) {
		super(isBatchInstall);
		this.setStepName("补丁是否升级元数据检测");
		this.setIndex(8);
	}
	
	@Override
	public void processStep(PatchInstallVO patchInstallVO) throws Exception {
		Msg msg = this.metaData(patchInstallVO);
		String mg = "";
		if(msg.isContains()) {
			this.setStatus(InstallStepStatus.WARN.ordinal());
			this.setMessage("补丁是否升级元数据检测：是。");
			this.setShowDetail(true);
			// mg starts empty, so the detail is the listing plus a suffix; for patch P1 holding
			// a.bmf it becomes "P1有元数据： a.bmf 需升级".
			this.setDetail(mg+=msg.getMsg()+"需升级");
			this.setBatchMessage(this.getDetail());
			patchInstallVO.setPass(true);
		}else {
			this.setStatus(InstallStepStatus.PASS.ordinal());
			this.setMessage("补丁是否升级元数据检测：否。");
			patchInstallVO.setPass(true);
		}
	}
	/**
	 * 去验证升级元数据
	 */
	private Msg metaData(PatchInstallVO pi) {
		boolean is = false;
		StringBuffer message = new StringBuffer();
		File file = new File(this.getZipFilesDir() + pi.getPatchName());
		List<File> list = PatchFileSearch.listFiles(file, new MetaDataFilter());
		// A null result is treated like an empty list, meaning no metadata.
		if (list != null && list.size() > 0) {
			message.append(pi.getPatchName()+"有元数据：");
			for(File f :list) {
				message.append(" ");
				message.append(f.getName());
				message.append(" ");
			}
			is = true;
		}else {
			is = false;
		}
		Msg msg = new Msg();
		msg.setContains(is);
		msg.setMsg(message.toString());
		return msg;
	}
	
	/**
	 * 以.bmf .bpf结尾的为元数据
	 *
	 */
	private class MetaDataFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			boolean ismatch = false;
			// Only plain files whose names end in the exact lowercase suffixes match; a name
			// ending in ".BMF" does not.
			if (!pathname.isDirectory() && pathname.getName() != null
					&& (pathname.getName().endsWith(bmfStr)
							|| pathname.getName().endsWith(bpfStr))) {
				ismatch = true;
			}
			return ismatch;
		}
	}
	
	/**
	 * Lombok generates the accessors; for the boolean isContains they are isContains() and
	 * setContains().
	 */
	@Data
	private class Msg {
		private boolean isContains;
		private String msg;
	}
}
