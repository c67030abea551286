/*
 * Counts finished-product inbound bills per organization, at header and detail level, for a check
 * period and a compare period, and writes the per-organization comparison as a JSON array to a
 * report file. execTarget reads the database type, product version, connection and parameter
 * object from resultMap, then builds four SQL strings into instance fields. Which SQL it builds
 * depends on Oracle versus SQL Server and on a version starting with "5." versus later versions.
 * getSAppMonthCheckInfoVOs then runs those queries and pairs the counts per organization from
 * orgInfoList. Because the queries and the organization list live in fields,
 * getSAppMonthCheckInfoVOs only sees valid input after execTarget has set them in the same call.
 */
package nc.cloudinspect.service.impl.sapp.scm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.impl.sapp.fi.SAppParamImpl;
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

/**
 * 产成品入库单检查
 */
public class ICFinprodInTargetImpl extends BaseInspectTargetImpl {

	/**
	 * The four SQL strings are set in execTarget and only read by getSAppMonthCheckInfoVOs. Each
	 * returns columns pk_org and num grouped by organization; check and compare differ only in
	 * date range, and the D variants count detail rows instead of headers.
	 */
	private String checkSql = "";
	private String compareSql = "";
	private String checkDSql = "";
	private String compareDSql = "";
	/**
	 * Replaced with the parameter's list on every execTarget call, so results never mix
	 * organizations from an earlier run.
	 */
	private List<OrgInfoVO> orgInfoList = new ArrayList<>();
	
	/**
	 * Always returns a ReturnMsgVO with code 0 and finiStr; success or failure is carried only in
	 * the flags and message of the inspect result.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		// 创建检查结果
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		// paramvo must be present in resultMap: a missing entry casts to null and the next line
		// throws NullPointerException.
		SAppParamVO paramvo = (SAppParamVO) resultMap.get("paramvo");
		// pkOrgs is spliced verbatim inside IN (...), so it must already be a valid SQL value
		// list.
		String pkOrgs = paramvo.getPkOrgs();
		// Dates are compared as text against the first 10 characters of dbilldate, so they must
		// use that same 10-character layout for the range to work.
		String checkBeginDate = paramvo.getCheckBeginDate();
		String checkEndDate = paramvo.getCheckEndDate();
		String compareBeginDate = paramvo.getCompareBeginDate();
		String compareEndDate = paramvo.getCompareEndDate();
		orgInfoList = paramvo.getOrgInfoList();
		// Becomes true only for a supported database with a non-empty version, and gates the whole
		// query and file phase below.
		boolean flag = false;
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
			if (StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else {
				// ncVersion有值
				flag = true;
				// Version "5." data lives in the generic ic_general tables filtered by bill type
				// and pk_corp. pk_corp is aliased to pk_org so that the result maps are keyed the
				// same way as for later versions.
				if (StringUtils.startsWith(ncVersion, "5.")) {
					checkSql = "select pk_corp as pk_org,count(0) as num from ic_general_h where dr=0 and cbilltypecode='46' and pk_corp in (" + pkOrgs + ") and substr(dbilldate,1,10)>='" + checkBeginDate + "' and substr(dbilldate,1,10)<='" + checkEndDate + "' group by pk_corp";
					compareSql = "select pk_corp as pk_org,count(0) as num from ic_general_h where dr=0 and cbilltypecode='46' and pk_corp in (" + pkOrgs + ") and substr(dbilldate,1,10)>='" + compareBeginDate + "' and substr(dbilldate,1,10)<='" + compareEndDate + "' group by pk_corp";
					// Detail rows with dr=0 are counted only when their header passes the same
					// filters, checked through the correlated exists on cgeneralhid.
					checkDSql = "select pk_corp as pk_org,count(0) as num from ic_general_b b where dr=0 and exists (select 0 from ic_general_h where cgeneralhid=b.cgeneralhid and dr=0 and cbilltypecode='46' and pk_corp in (" + pkOrgs + ") and substr(dbilldate,1,10)>='" + checkBeginDate + "' and substr(dbilldate,1,10)<='" + checkEndDate + "' ) group by pk_corp";
					compareDSql = "select pk_corp as pk_org,count(0) as num from ic_general_b b where dr=0 and exists (select 0 from ic_general_h where cgeneralhid=b.cgeneralhid and dr=0 and cbilltypecode='46' and pk_corp in (" + pkOrgs + ") and substr(dbilldate,1,10)>='" + compareBeginDate + "' and substr(dbilldate,1,10)<='" + compareEndDate + "' ) group by pk_corp";
				} else {
					// 非5.x版本
					checkSql = "select pk_org,count(0) as num from ic_finprodin_h where dr=0 and pk_org in (" + pkOrgs + ") and substr(dbilldate,1,10)>='" + checkBeginDate + "' and substr(dbilldate,1,10)<='" + checkEndDate + "' group by pk_org";
					compareSql = "select pk_org,count(0) as num from ic_finprodin_h where dr=0 and pk_org in (" + pkOrgs + ") and substr(dbilldate,1,10)>='" + compareBeginDate + "' and substr(dbilldate,1,10)<='" + compareEndDate + "' group by pk_org";
					checkDSql = "select pk_org,count(0) as num from ic_finprodin_b b where dr=0 and exists (select 0 from ic_finprodin_h where cgeneralhid=b.cgeneralhid and dr=0 and pk_org in (" + pkOrgs + ") and substr(dbilldate,1,10)>='" + checkBeginDate + "' and substr(dbilldate,1,10)<='" + checkEndDate + "' ) group by pk_org";
					compareDSql = "select pk_org,count(0) as num from ic_finprodin_b b where dr=0 and exists (select 0 from ic_finprodin_h where cgeneralhid=b.cgeneralhid and dr=0 and pk_org in (" + pkOrgs + ") and substr(dbilldate,1,10)>='" + compareBeginDate + "' and substr(dbilldate,1,10)<='" + compareEndDate + "' ) group by pk_org";
				}
			}
		} else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			if (StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else {
				// ncVersion有值
				flag = true;
				// Same four queries as the Oracle branch, except that substring replaces substr
				// for the date prefix.
				if (StringUtils.startsWith(ncVersion, "5.")) {
					checkSql = "select pk_corp as pk_org,count(0) as num from ic_general_h where dr=0 and cbilltypecode='46' and pk_corp in (" + pkOrgs + ") and substring(dbilldate,1,10)>='" + checkBeginDate + "' and substring(dbilldate,1,10)<='" + checkEndDate + "' group by pk_corp";
					compareSql = "select pk_corp as pk_org,count(0) as num from ic_general_h where dr=0 and cbilltypecode='46' and pk_corp in (" + pkOrgs + ") and substring(dbilldate,1,10)>='" + compareBeginDate + "' and substring(dbilldate,1,10)<='" + compareEndDate + "' group by pk_corp";
					checkDSql = "select pk_corp as pk_org,count(0) as num from ic_general_b b where dr=0 and exists (select 0 from ic_general_h where cgeneralhid=b.cgeneralhid and dr=0 and cbilltypecode='46' and pk_corp in (" + pkOrgs + ") and substring(dbilldate,1,10)>='" + checkBeginDate + "' and substring(dbilldate,1,10)<='" + checkEndDate + "' ) group by pk_corp";
					compareDSql = "select pk_corp as pk_org,count(0) as num from ic_general_b b where dr=0 and exists (select 0 from ic_general_h where cgeneralhid=b.cgeneralhid and dr=0 and cbilltypecode='46' and pk_corp in (" + pkOrgs + ") and substring(dbilldate,1,10)>='" + compareBeginDate + "' and substring(dbilldate,1,10)<='" + compareEndDate + "' ) group by pk_corp";
				} else {
					// 非5.x版本
					checkSql = "select pk_org,count(0) as num from ic_finprodin_h where dr=0 and pk_org in (" + pkOrgs + ") and substring(dbilldate,1,10)>='" + checkBeginDate + "' and substring(dbilldate,1,10)<='" + checkEndDate + "' group by pk_org";
					compareSql = "select pk_org,count(0) as num from ic_finprodin_h where dr=0 and pk_org in (" + pkOrgs + ") and substring(dbilldate,1,10)>='" + compareBeginDate + "' and substring(dbilldate,1,10)<='" + compareEndDate + "' group by pk_org";
					checkDSql = "select pk_org,count(0) as num from ic_finprodin_b b where dr=0 and exists (select 0 from ic_finprodin_h where cgeneralhid=b.cgeneralhid and dr=0 and pk_org in (" + pkOrgs + ") and substring(dbilldate,1,10)>='" + checkBeginDate + "' and substring(dbilldate,1,10)<='" + checkEndDate + "' ) group by pk_org";
					compareDSql = "select pk_org,count(0) as num from ic_finprodin_b b where dr=0 and exists (select 0 from ic_finprodin_h where cgeneralhid=b.cgeneralhid and dr=0 and pk_org in (" + pkOrgs + ") and substring(dbilldate,1,10)>='" + compareBeginDate + "' and substring(dbilldate,1,10)<='" + compareEndDate + "' ) group by pk_org";
				}

			}
		} else {
			// 非Oracle和SqlServer数据库，不支持，提示下
			result.setApptargetvalue(null);
			// An unsupported database is reported as neither error nor failure, only with a
			// message naming the type.
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		if (flag) {
			try {
				// 按组织汇总检查结果
				List<SAppMonthCheckInfoVO> resultList = this.getSAppMonthCheckInfoVOs(conn);
				// An empty result is replaced by one empty record so the written file still holds
				// a one-element array.
				if (CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<>();
					SAppMonthCheckInfoVO vo = new SAppMonthCheckInfoVO();
					resultList.add(vo);
				}
				
				// fastjson serializes the bean list to text and parses it back, giving the
				// JSONArray that FileUtils expects.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
				// 文件名
				String fileName = result.getTargetcode() + "_result.txt";
				// The inner catch covers only the file write, and the outer one covers query or
				// serialization failures. Both mark the result as error and failed and keep the
				// exception message.
				try {
					FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
					result.setApptargetvalue(fileName);
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(succStr);
				} catch (Exception e) {
					this.logger.error(e.getMessage(), e);
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(e.getMessage());
				}
			} catch (Exception e) {
				this.logger.error(e.getMessage(), e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		}

		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}	   
	
	/**
	 * Runs the four queries in a fixed order on the same connection, then builds two records per
	 * organization. Any query exception propagates to execTarget's outer catch.
	 */
	private List<SAppMonthCheckInfoVO> getSAppMonthCheckInfoVOs(Connection conn) throws Exception{
		List<SAppMonthCheckInfoVO> resultList = new ArrayList<>();
		
		Map<String, String> checkMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, checkSql);
		Map<String, String> compareMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, compareSql);
		Map<String, String> checkDMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, checkDSql);
		Map<String, String> compareDMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, compareDSql);
		
		
		// A null or empty organization list yields an empty result, which execTarget turns into a
		// single empty record.
		if (orgInfoList != null && orgInfoList.size() > 0) {
			for (OrgInfoVO orgInfoVO : orgInfoList) {
				String pkorg = orgInfoVO.getPkorg();
				String orgcode = orgInfoVO.getOrgcode();
				String orgname = orgInfoVO.getOrgname();
				
				// An organization missing from a query result gets a null count, which is passed
				// on unchanged to getSAppMonthCheckInfoVO.
				String checkvalue = checkMap.get(pkorg);
				String comparevalue = compareMap.get(pkorg);
				
				String checkdvalue = checkDMap.get(pkorg);
				String comparedvalue = compareDMap.get(pkorg);
				
				// Header and detail records alternate per organization; for example, three
				// organizations produce six records in order header, detail, header, detail,
				// header, detail.
				resultList.add(SAppParamImpl.getSAppMonthCheckInfoVO("产成品入库单", orgcode, orgname, checkvalue, comparevalue));
				resultList.add(SAppParamImpl.getSAppMonthCheckInfoVO("产成品入库单明细", orgcode, orgname, checkdvalue, comparedvalue));
			}
		}

		return resultList;
	}
	
}
