/*
 * Inspection target that copies the product version already collected in resultMap into the
 * result. It marks the result failed with failStr when the version is missing or empty. No
 * database or file work happens here.
 */
package nc.cloudinspect.service.impl.app.baseinfo;

import java.util.Map;

import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

/**
 * @Description: 体检指标执行
 */
public class NCVersionTargetImpl extends BaseInspectTargetImpl {
	
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir,
			ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String resultValue = (String)resultMap.get("productversion");
		
		// A null or empty version takes this branch.
		if(StringUtils.isEmpty(resultValue)){
			result.setApptargetvalue(null);
			result.setIserror("Y");     		//系统错误
			result.setIsfailed("Y");	        //体检指标失败
			result.setFailmessage(this.failStr);
		}else{
			result.setApptargetvalue(resultValue);
			result.setIserror("N");     		//系统正常
			result.setIsfailed("N");	        //体检指标正常
			result.setFailmessage(this.succStr);
		}
		
		// Status 0 and finiStr are returned on both branches; only the result flags tell success
		// from failure.
		rmv = new ReturnMsgVO(0, finiStr, result);		
		return rmv;
	}
}
