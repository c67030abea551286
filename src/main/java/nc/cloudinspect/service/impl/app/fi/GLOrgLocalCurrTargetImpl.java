/*
 * Lists organizations with their local currency and writes the rows as a JSON array file in the
 * report directory. Oracle and SQL Server share the same queries, chosen only by product version.
 * execTarget selects the query and records the outcome on the result.
 * getAppLocalCurrencyCheckInfoVOs executes it and copies orgcode, orgname and localcurrency from
 * each row.
 */
package nc.cloudinspect.service.impl.app.fi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.vo.AppLocalCurrencyCheckInfoVO;

import org.apache.commons.collections4.CollectionUtils;

public class GLOrgLocalCurrTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {

		ReturnMsgVO rmv = null;

		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection)resultMap.get("connection");

		String sql = "";
		// An empty database type fails the target and leaves sql empty, so nothing runs.
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc()) || 
				StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {	
			// An empty version is an error; sql stays empty and no file is produced.
			if (StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else if (StringUtils.startsWith(ncVersion, "5.")) {
				// For "5." versions the currency text is each company's pub_sysinit value for
				// initcode BD301. The inner join drops companies lacking that setting.
				sql = "select b.unitcode as orgcode,b.unitname as orgname,f.value as localcurrency from pub_sysinit f,bd_corp b "
						+ "where b.pk_corp=f.pk_org and f.initcode='BD301' order by b.unitcode";
			} else {
				// Other versions take the currency name from bd_currtype through
				// org_orgs.pk_currtype. Orgs whose key has no match are left out.
				sql = "select b.code as orgcode,b.name as orgname,c.name as localcurrency from org_orgs b, bd_currtype c "
						+ "where b.pk_currtype=c.pk_currtype order by b.code";
			}
			
		}else {
			// Unsupported database types end with both flags N and a message naming the type;
			// nothing is queried or written.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		if (!StringUtils.isEmpty(sql)) {
			try {
				List<AppLocalCurrencyCheckInfoVO> resultList = this.getAppLocalCurrencyCheckInfoVOs(conn, sql);
				// An empty result becomes a single blank row, so the file is never an empty array.
				if(CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<AppLocalCurrencyCheckInfoVO>();
					AppLocalCurrencyCheckInfoVO vo = new AppLocalCurrencyCheckInfoVO();
					resultList.add(vo);
				}
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
				// For target code T the stored target value is just the file name T_result.txt.
				String fileName = result.getTargetcode() + "_result.txt";
				try {
					FileUtils.writeJSONArrayToFile(reportdir,fileName, jsonArray);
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

		// Always code 0; the outcome is carried in the result flags.
		rmv = new ReturnMsgVO(0, this.finiStr, result);

		return rmv;
	}

	/**
	 * Maps each row by alias and closes only the statement in finally; query errors propagate to
	 * execTarget.
	 */
	private List<AppLocalCurrencyCheckInfoVO> getAppLocalCurrencyCheckInfoVOs(Connection conn, String sql) throws Exception {
		
		List<AppLocalCurrencyCheckInfoVO> resultList = new ArrayList<AppLocalCurrencyCheckInfoVO>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppLocalCurrencyCheckInfoVO info = new AppLocalCurrencyCheckInfoVO();
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				info.setLocalcurrency(rs.getString("localcurrency"));
				resultList.add(info);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}

		return resultList;
	}
}
