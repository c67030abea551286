/*
 * Counts payable documents and their detail lines per organization for a check period and a
 * compare period, then writes the per-org comparison to the report directory as a JSON array.
 * execTarget reads the database type, product version, connection and period parameters from
 * resultMap and builds four grouped count queries into instance fields. It then calls
 * getSAppMonthCheckInfoVOs, which runs those queries and pairs the counts for each org in
 * orgInfoList. The queries and org list live in fields, so execTarget must set them before the
 * helper runs, and each call overwrites them.
 */
package nc.cloudinspect.service.impl.sapp.fi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.OrgInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.SAppParamVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.vo.SAppMonthCheckInfoVO;

import org.apache.commons.collections4.CollectionUtils;

public class APPayableBillTargetImpl extends BaseInspectTargetImpl {

	/**
	 * execTarget fills these four queries only when the database type and version checks pass;
	 * until then they stay empty strings. Each query yields one row per org with a pk_org column
	 * and a num count.
	 */
	private String checkSql="";//本期应付 单据sql
	private String compareSql="";//上期应付 单据sql
	private String checkDSql="";//本期应付 明细sql
	private String compareDSql="";//上期应付 明细sql
	/**
	 * Replaced on each execTarget call by the list from the parameter VO; its order fixes the
	 * order of rows in the output.
	 */
	private List<OrgInfoVO> orgInfoList = new ArrayList<OrgInfoVO>();
	
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv=null;
		InspectResultVO result=this.getInitInspectResult(recordid, server, stepid, target); //获取初始化result VO
		String dbtype = (String)resultMap.get("dbtype");
		String ncVersion = (String)resultMap.get("productversion");
		Connection conn = (Connection)resultMap.get("connection");
		// paramvo is dereferenced at once and outside any try, so resultMap must hold a "paramvo"
		// entry.
		SAppParamVO paramvo = (SAppParamVO)resultMap.get("paramvo");
		String pkOrgs = paramvo.getPkOrgs();
		String checkBeginDate = paramvo.getCheckBeginDate();
		String checkEndDate = paramvo.getCheckEndDate();
		String compareBeginDate = paramvo.getCompareBeginDate();
		String compareEndDate = paramvo.getCompareEndDate();
		this.orgInfoList = paramvo.getOrgInfoList();
		
		boolean flag = false;
		//参数校验
		if(StringUtils.isEmpty(dbtype)){
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		}else if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())){
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else{
				flag = true;
				// A version starting with "5." selects the arap_djzb and arap_djfb tables,
				// filtered by djdl and keyed by dwbm aliased to pk_org, so both branches give the
				// helper the same column names.
				if(StringUtils.startsWith(ncVersion, "5.")){
					// pkOrgs is spliced verbatim into the in(...) list, so it must already be a
					// comma-separated list of SQL literals. The first ten characters of the stored
					// date text are compared with the bounds as strings, inclusive at both ends,
					// which orders correctly only when both sides share one fixed-width format.
					checkSql = "select dwbm as pk_org,count(0) as num from arap_djzb where dr=0 and djdl='yf' and dwbm in (" + pkOrgs + ") and substr(djrq,1,10)>='" + checkBeginDate + "' and substr(djrq,1,10)<='" + checkEndDate + "' group by dwbm";
					compareSql = "select dwbm as pk_org,count(0) as num from arap_djzb where dr=0 and djdl='yf' and dwbm in (" + pkOrgs + ") and substr(djrq,1,10)>='" + compareBeginDate + "' and substr(djrq,1,10)<='" + compareEndDate + "' group by dwbm";
					checkDSql = "select dwbm as pk_org,count(0) as num from arap_djfb where dr=0 and djdl='yf' and dwbm in (" + pkOrgs + ") and substr(billdate,1,10)>='" + checkBeginDate + "' and substr(billdate,1,10)<='" + checkEndDate + "' group by dwbm";
					compareDSql = "select dwbm as pk_org,count(0) as num from arap_djfb where dr=0 and djdl='yf' and dwbm in (" + pkOrgs + ") and substr(billdate,1,10)>='" + compareBeginDate + "' and substr(billdate,1,10)<='" + compareEndDate + "' group by dwbm";
				}else{
					checkSql = "select pk_org,count(0) as num from ap_payablebill where dr=0 and pk_org in (" + pkOrgs + ") and substr(billdate,1,10)>='" + checkBeginDate + "' and substr(billdate,1,10)<='" + checkEndDate + "' group by pk_org";
					compareSql = "select pk_org,count(0) as num from ap_payablebill where dr=0 and pk_org in (" + pkOrgs + ") and substr(billdate,1,10)>='" + compareBeginDate + "' and substr(billdate,1,10)<='" + compareEndDate + "' group by pk_org";
					checkDSql = "select pk_org,count(0) as num from ap_payableitem where dr=0 and pk_org in (" + pkOrgs + ") and substr(billdate,1,10)>='" + checkBeginDate + "' and substr(billdate,1,10)<='" + checkEndDate + "' group by pk_org";
					compareDSql = "select pk_org,count(0) as num from ap_payableitem where dr=0 and pk_org in (" + pkOrgs + ") and substr(billdate,1,10)>='" + compareBeginDate + "' and substr(billdate,1,10)<='" + compareEndDate + "' group by pk_org";
				}
			}
		}else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else{
				flag = true;
				if(StringUtils.startsWith(ncVersion, "5.")){
					checkSql = "select dwbm as pk_org,count(0) as num from arap_djzb where dr=0 and djdl='yf' and dwbm in (" + pkOrgs + ") and substring(djrq,1,10)>='" + checkBeginDate + "' and substring(djrq,1,10)<='" + checkEndDate + "' group by dwbm";
					compareSql = "select dwbm as pk_org,count(0) as num from arap_djzb where dr=0 and djdl='yf' and dwbm in (" + pkOrgs + ") and substring(djrq,1,10)>='" + compareBeginDate + "' and substring(djrq,1,10)<='" + compareEndDate + "' group by dwbm";
					checkDSql = "select dwbm as pk_org,count(0) as num from arap_djfb where dr=0 and djdl='yf' and dwbm in (" + pkOrgs + ") and substring(billdate,1,10)>='" + checkBeginDate + "' and substring(billdate,1,10)<='" + checkEndDate + "' group by dwbm";
					compareDSql = "select dwbm as pk_org,count(0) as num from arap_djfb where dr=0 and djdl='yf' and dwbm in (" + pkOrgs + ") and substring(billdate,1,10)>='" + compareBeginDate + "' and substring(billdate,1,10)<='" + compareEndDate + "' group by dwbm";
				}else{
					checkSql = "select pk_org,count(0) as num from ap_payablebill where dr=0 and pk_org in (" + pkOrgs + ") and substring(billdate,1,10)>='" + checkBeginDate + "' and substring(billdate,1,10)<='" + checkEndDate + "' group by pk_org";
					compareSql = "select pk_org,count(0) as num from ap_payablebill where dr=0 and pk_org in (" + pkOrgs + ") and substring(billdate,1,10)>='" + compareBeginDate + "' and substring(billdate,1,10)<='" + compareEndDate + "' group by pk_org";
					checkDSql = "select pk_org,count(0) as num from ap_payableitem where dr=0 and pk_org in (" + pkOrgs + ") and substring(billdate,1,10)>='" + checkBeginDate + "' and substring(billdate,1,10)<='" + checkEndDate + "' group by pk_org";
					compareDSql = "select pk_org,count(0) as num from ap_payableitem where dr=0 and pk_org in (" + pkOrgs + ") and substring(billdate,1,10)>='" + compareBeginDate + "' and substring(billdate,1,10)<='" + compareEndDate + "' group by pk_org";
				}
			}
		}else{
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "("+dbtype+")");
		}
		if (flag) {
			try {
				List<SAppMonthCheckInfoVO> resultList = getSAppMonthCheckInfoVOs(conn);
				// When no rows are produced, for example with an empty org list, one blank VO is
				// added so the written JSON array is never empty.
				if (CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<>();
					SAppMonthCheckInfoVO vo = new SAppMonthCheckInfoVO();
					resultList.add(vo);
				}
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
				
				// The file name comes from the target code, and on success that bare name, not a
				// full path, becomes the target value.
				String fileName=result.getTargetcode()+"_result.txt";
				// This inner catch covers only the file write. The outer catch covers the queries
				// and the JSON conversion. Both record the exception message as a failure.
				try{
					//文件写入到指定目录
					FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
					//将提取文件名返回到 文件路径
					result.setApptargetvalue(fileName);
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(succStr);
				}catch(Exception e){
					logger.error(e.getMessage(), e);
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(e.getMessage());
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			} 
		}
		rmv=new ReturnMsgVO(0, finiStr, result);
		
		return rmv;
	}
	
	/**
	 * Runs each of the four queries once, then looks up the four counts for every org by its pkorg
	 * and adds two rows: the document row, then the detail row. For example, three orgs give six
	 * rows in org order. An org missing from a query's result gets null for that count. Any SQL
	 * error propagates to execTarget's outer catch.
	 */
	private List<SAppMonthCheckInfoVO> getSAppMonthCheckInfoVOs(Connection conn) throws Exception{
		List<SAppMonthCheckInfoVO> resultList = new ArrayList<>();
		
		Map<String, String> checkMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, checkSql);
		Map<String, String> compareMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, compareSql);
		
		Map<String, String> checkDMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, checkDSql);
		Map<String, String> compareDMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, compareDSql);
		
		// A null or empty org list yields an empty list, which execTarget then replaces with one
		// blank entry.
		if (this.orgInfoList != null && this.orgInfoList.size()>0) {
			for (Iterator<OrgInfoVO> iterator = this.orgInfoList.iterator(); iterator.hasNext();) {
				
				OrgInfoVO orgInfoVO = iterator.next();
				
				String pkorg = orgInfoVO.getPkorg();
				String orgcode = orgInfoVO.getOrgcode();
				String orgname = orgInfoVO.getOrgname();
				
				String checkvalue = checkMap.get(pkorg);
				String comparevalue = compareMap.get(pkorg);
				
				String checkdvalue = checkDMap.get(pkorg);
				String comparedvalue = compareDMap.get(pkorg);
				
				resultList.add(SAppParamImpl.getSAppMonthCheckInfoVO("应付单", orgcode, orgname, checkvalue, comparevalue));
				resultList.add(SAppParamImpl.getSAppMonthCheckInfoVO("应付单明细", orgcode, orgname, checkdvalue, comparedvalue));
			}
			
		}
		
		return resultList;
	}

}
