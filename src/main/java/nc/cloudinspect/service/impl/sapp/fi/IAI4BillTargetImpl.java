/*
 * Produces per-organisation counts of I4 inventory bills, headers and detail lines, for a check
 * period and a compare period, and writes them to a JSON report file. execTarget picks one of four
 * SQL variants from the database type (Oracle or SQL Server) and the product version (starting
 * with "5." or not), and stores four query strings in instance fields. getSAppMonthCheckInfoVOs
 * then runs those queries and pairs the counts for each organisation in orgInfoList. These fields
 * are filled in execTarget before the helper reads them, so the helper depends on execTarget
 * having run first. The outcome is recorded in the InspectResultVO flags and message, and the file
 * name is stored as the target value.
 */
package nc.cloudinspect.service.impl.sapp.fi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.sql.Connection;
import java.util.ArrayList;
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

public class IAI4BillTargetImpl extends BaseInspectTargetImpl{

	/**
	 * The four SQL fields stay empty until execTarget fills them, and they are only run when
	 * execTarget sets flag to true.
	 */
	private String checkSql = "";//检查区间sql
	private String compareSql = "";//对比区间sql
	private String checkDSql = "";//检查区间明细sql
	private String compareDSql = "";//对比区间明细sql
	/**
	 * Replaced from the parameter object on each execTarget call; it decides which rows are
	 * output, independent of what the queries return.
	 */
	private List<OrgInfoVO> orgInfoList = new ArrayList<>();//企业组织集合
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		
		// Every branch below sets the iserror, isfailed and failmessage fields on this result.
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		// The parameter object must be present; a missing one throws a NullPointerException at the
		// next line, outside any try block.
		SAppParamVO paramvo = (SAppParamVO)resultMap.get("paramvo");
		// Pasted verbatim inside "in (...)", so it must already be a ready SQL list body.
		String pkOrgs = paramvo.getPkOrgs();
		// The dates are compared as strings, inclusively, against the first ten characters of
		// dbilldate, so they must use that same fixed-width text format.
		String checkBeginDate = paramvo.getCheckBeginDate();
		String checkEndDate = paramvo.getCheckEndDate();
		String compareBeginDate = paramvo.getCompareBeginDate();
		String compareEndDate = paramvo.getCompareEndDate();
		orgInfoList = paramvo.getOrgInfoList();
		
		// Stays false for an empty dbtype, an empty version or an unsupported database, so no
		// query runs in those cases.
		boolean flag = false;
		
		// An empty database type is reported as both an error and a failure.
		if(StringUtils.isEmpty(dbtype)){
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		}else if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())){
			// Without a version the SQL variant cannot be chosen, so this is treated as a failure.
			if(StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else {
				
				flag = true;
				
				// A version such as "5.7" counts ia_bill rows with cbilltypecode 'I4' grouped by
				// pk_corp, aliased to pk_org. The detail query counts ia_bill_b lines whose header
				// passes the same filters, matched through exists on cbillid. Any other version,
				// such as "6.5", reads ia_i4bill and ia_i4bill_b and joins org_costregion to map
				// the cost region to c.pk_org.
				if(StringUtils.startsWith(ncVersion, "5.")) {
					
					//检查区间数据
					checkSql = "select pk_corp as pk_org,count(0) as num from ia_bill where dr=" + 0 
									+ " and cbilltypecode='I4' and pk_corp in ("+ pkOrgs +")"
									+ " and substr(dbilldate,1,10)>='"+checkBeginDate+"' and substr(dbilldate,1,10)<='"+checkEndDate+"'"
									+ " group by pk_corp";
					//对比区间数据
					compareSql = "select pk_corp as pk_org,count(0) as num from ia_bill where dr=" + 0 
							+ " and cbilltypecode='I4' and pk_corp in ("+ pkOrgs +")"
							+ " and substr(dbilldate,1,10)>='"+compareBeginDate+"' and substr(dbilldate,1,10)<='"+compareEndDate+"'"
							+ " group by pk_corp";
					//检查区间明细数据
					checkDSql = "select pk_corp as pk_org,count(0) as num from ia_bill_b b where dr=" + 0 
							+ " and exists(select 0 from ia_bill where cbillid=b.cbillid and dr=0 and cbilltypecode='I4' and pk_corp in ("+ pkOrgs +")"
							+ " and substr(dbilldate,1,10)>='"+checkBeginDate+"' and substr(dbilldate,1,10)<='"+checkEndDate+"')"
							+ " group by pk_corp";
					//对比区间明细数据
					compareDSql = "select pk_corp as pk_org,count(0) as num from ia_bill_b b where dr=" + 0 
							+ " and exists(select 0 from ia_bill where cbillid=b.cbillid and dr=0 and cbilltypecode='I4' and pk_corp in ("+ pkOrgs +")"
							+ " and substr(dbilldate,1,10)>='"+compareBeginDate+"' and substr(dbilldate,1,10)<='"+compareEndDate+"')"
							+ " group by pk_corp";
					
				}else {
					//检查区间数据
					checkSql = "select c.pk_org,count(0) as num from ia_i4bill b"
									+ " inner join org_costregion c on b.pk_org=c.pk_costregion "
									+ " where b.dr=" + 0 
									+ " and c.pk_org in ("+ pkOrgs +")"
									+ " and substr(dbilldate,1,10)>='"+checkBeginDate+"' and substr(dbilldate,1,10)<='"+checkEndDate+"'"
									+ " group by c.pk_org";
					//对比区间数据
					compareSql = "select c.pk_org,count(0) as num from ia_i4bill b"
									+ " inner join org_costregion c on b.pk_org=c.pk_costregion "
									+ " where b.dr=" + 0 
									+ " and c.pk_org in ("+ pkOrgs +")"
									+ " and substr(dbilldate,1,10)>='"+compareBeginDate+"' and substr(dbilldate,1,10)<='"+compareEndDate+"'"
									+ " group by c.pk_org";
					//检查区间明细数据
					checkDSql = "select c.pk_org,count(0) as num from ia_i4bill_b b"
									+ " inner join org_costregion c on b.pk_org=c.pk_costregion "
									+ " where b.dr=" + 0
									+ " and c.pk_org in ("+ pkOrgs +")"
									+ " and substr(dbilldate,1,10)>='"+checkBeginDate+"' and substr(dbilldate,1,10)<='"+checkEndDate+"'"
									+ " group by c.pk_org";
					//对比区间明细数据
					compareDSql = "select c.pk_org,count(0) as num from ia_i4bill_b b"
									+ " inner join org_costregion c on b.pk_org=c.pk_costregion "
									+ " where b.dr=" + 0 
									+ " and c.pk_org in ("+ pkOrgs +")"
									+ " and substr(dbilldate,1,10)>='"+compareBeginDate+"' and substr(dbilldate,1,10)<='"+compareEndDate+"'"
									+ " group by c.pk_org";
				}
			}
		}else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
			// Mirrors the Oracle branch; the only difference in the SQL is substring in place of
			// substr.
			if(StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else {
				
				flag = true;
				
				// Same version split as the Oracle branch: "5." prefixes use ia_bill, and
				// everything else uses the ia_i4bill tables joined to org_costregion.
				if(StringUtils.startsWith(ncVersion, "5.")) {
					
					//检查区间数据
					checkSql = "select pk_corp as pk_org,count(0) as num from ia_bill where dr=" + 0 
									+ " and cbilltypecode='I4' and pk_corp in ("+ pkOrgs +")"
									+ " and substring(dbilldate,1,10)>='"+checkBeginDate+"' and substring(dbilldate,1,10)<='"+checkEndDate+"'"
									+ " group by pk_corp";
					//对比区间数据
					compareSql = "select pk_corp as pk_org,count(0) as num from ia_bill where dr=" + 0 
							+ " and cbilltypecode='I4' and pk_corp in ("+ pkOrgs +")"
							+ " and substring(dbilldate,1,10)>='"+compareBeginDate+"' and substring(dbilldate,1,10)<='"+compareEndDate+"'"
							+ " group by pk_corp";
					//检查区间明细数据
					checkDSql = "select pk_corp as pk_org,count(0) as num from ia_bill_b b where dr=" + 0 
							+ " and exists(select 0 from ia_bill where cbillid=b.cbillid and dr=0 and cbilltypecode='I4' and pk_corp in ("+ pkOrgs +")"
							+ " and substring(dbilldate,1,10)>='"+checkBeginDate+"' and substring(dbilldate,1,10)<='"+checkEndDate+"')"
							+ " group by pk_corp";
					//对比区间明细数据
					compareDSql = "select pk_corp as pk_org,count(0) as num from ia_bill_b b where dr=" + 0 
							+ " and exists(select 0 from ia_bill where cbillid=b.cbillid and dr=0 and cbilltypecode='I4' and pk_corp in ("+ pkOrgs +")"
							+ " and substring(dbilldate,1,10)>='"+compareBeginDate+"' and substring(dbilldate,1,10)<='"+compareEndDate+"')"
							+ " group by pk_corp";
					
				}else {
					//检查区间数据
					checkSql = "select c.pk_org,count(0) as num from ia_i4bill b"
									+ " inner join org_costregion c on b.pk_org=c.pk_costregion "
									+ " where b.dr=" + 0 
									+ " and c.pk_org in ("+ pkOrgs +")"
									+ " and substring(dbilldate,1,10)>='"+checkBeginDate+"' and substring(dbilldate,1,10)<='"+checkEndDate+"'"
									+ " group by c.pk_org";
					//对比区间数据
					compareSql = "select c.pk_org,count(0) as num from ia_i4bill b"
									+ " inner join org_costregion c on b.pk_org=c.pk_costregion "
									+ " where b.dr=" + 0 
									+ " and c.pk_org in ("+ pkOrgs +")"
									+ " and substring(dbilldate,1,10)>='"+compareBeginDate+"' and substring(dbilldate,1,10)<='"+compareEndDate+"'"
									+ " group by c.pk_org";
					//检查区间明细数据
					checkDSql = "select c.pk_org,count(0) as num from ia_i4bill_b b"
									+ " inner join org_costregion c on b.pk_org=c.pk_costregion "
									+ " where b.dr=" + 0
									+ " and c.pk_org in ("+ pkOrgs +")"
									+ " and substring(dbilldate,1,10)>='"+checkBeginDate+"' and substring(dbilldate,1,10)<='"+checkEndDate+"'"
									+ " group by c.pk_org";
					//对比区间明细数据
					compareDSql = "select c.pk_org,count(0) as num from ia_i4bill_b b"
									+ " inner join org_costregion c on b.pk_org=c.pk_costregion "
									+ " where b.dr=" + 0 
									+ " and c.pk_org in ("+ pkOrgs +")"
									+ " and substring(dbilldate,1,10)>='"+compareBeginDate+"' and substring(dbilldate,1,10)<='"+compareEndDate+"'"
									+ " group by c.pk_org";
				}
			}
		}else {
			// An unsupported type is not flagged as an error or a failure; it only gets a message
			// such as dbTypeStr + "(X)" for dbtype "X".
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		
		if(flag) {
			// The outer catch records query failures, and the inner catch records file-write
			// failures; both set the same error fields from the exception message.
			try {
				//计算结果集
				List<SAppMonthCheckInfoVO> resultList = getSAppMonthCheckInfoVOs(conn);
				// With no organisations the list is empty, so one blank object is added to keep
				// the report file from being an empty array.
				if(CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<>();
    				SAppMonthCheckInfoVO vo = new SAppMonthCheckInfoVO();
    				resultList.add(vo);
    			}
				
				// The list is serialised to JSON text and parsed back into a JSONArray; the empty
				// Feature array adds no extra parser options.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList),new Feature[0]);
                // A target code "T01" gives "T01_result.txt"; apptargetvalue holds this file name
                // rather than a number.
                String fileName = result.getTargetcode()+"_result.txt";
                try {
                	FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
                	result.setApptargetvalue(fileName);
                	result.setIserror("N");
        			result.setIsfailed("N");
        			result.setFailmessage(succStr);
				} catch (Exception e) {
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
		
		// The return code is always 0 with finiStr; the real outcome is carried only in the
		// result's flags and message.
		rmv = new ReturnMsgVO(0, finiStr, result);

		return rmv;
	}

	/**获取存货其他入库单月检参数对象
	 * @param conn 数据库连接
	 * @return 各组织的月检数据对象集合
	 * @throws Exception 查询失败时抛出
	 */
	private List<SAppMonthCheckInfoVO> getSAppMonthCheckInfoVOs(Connection conn) throws Exception {
		// Holds two objects per organisation: a header-count row and then a detail-count row.
		List<SAppMonthCheckInfoVO> resultList = new ArrayList<>();
		//公共参数
		String apptype = "存货其他入库单";
		
		//业务参数
		Map<String, String> checkMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, checkSql);//检查期间数据
		// The four queries run one after another on the same connection; if any of them throws,
		// the exception goes to the outer catch in execTarget.
		Map<String, String> compareMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, compareSql);//对比期间数据
		Map<String, String> checkDMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, checkDSql);//检查期间明细数据
		Map<String, String> compareDMap = SAppParamImpl.getSAppMonthCheckInfoMaps(conn, compareDSql);//对比期间明细数据
		//循环生成数据对象
		if(orgInfoList != null && orgInfoList.size()>0) {
			// Rows follow orgInfoList order. Organisations come from the parameter object, not
			// from the query results, so three organisations always give six objects, even when
			// none of them has any bills.
			for (OrgInfoVO orgInfoVO : orgInfoList) {
				String pkorg = orgInfoVO.getPkorg();
				String orgcode = orgInfoVO.getOrgcode();
				String orgname = orgInfoVO.getOrgname();

				// Map.get returns null for an organisation with no rows in a period, and that null
				// is passed on unchanged.
				String checkvalue = checkMap.get(pkorg);
				String comparevalue = compareMap.get(pkorg);
				
				String checkdvalue = checkDMap.get(pkorg);
				String comparedvalue = compareDMap.get(pkorg);
				
				// The header row is labelled with apptype, and the detail row uses the same label
				// with 明细 appended.
				resultList.add(SAppParamImpl.getSAppMonthCheckInfoVO(apptype, orgcode, orgname, checkvalue, comparevalue));
				resultList.add(SAppParamImpl.getSAppMonthCheckInfoVO(apptype+"明细", orgcode, orgname, checkdvalue, comparedvalue));
			}
		}

		// Empty when orgInfoList is null or empty, even if the queries returned rows.
		return resultList;
	}
	
}
