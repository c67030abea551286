/*
 * Inspection target that lists the enabled module names for each organisation unit and writes them
 * as a JSON array to a file in the report directory. execTarget picks an SQL text from the
 * database type and product version in resultMap. It runs that text through getEnabledModules on
 * the connection from the same map, then records either the file name or the failure in the
 * result. Only Oracle and SQL Server are queried; any other type is recorded as unsupported but
 * not as an error.
 */
package nc.cloudinspect.service.impl.app.baseinfo;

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
import nc.cloudinspect.ui.vo.EnabledModulesInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 启用模块体检项实现类
 */
public class EnabledModulesTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, 
			Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String dbtype = (String)resultMap.get("dbtype");
		String ncVersion = (String)resultMap.get("productversion");
		// Only the Statement is closed in this class; the connection from the map is left open.
		Connection conn = (Connection)resultMap.get("connection");
		// An empty sql means no query runs; each error or unsupported branch below leaves it
		// empty, so the query block is skipped.
		String sql = "";
		
		if(StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(this.dbTypeErrStr);
		}else {
			if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())){
				if(StringUtils.isEmpty(ncVersion)){
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(this.ncVersionErrStr);
				}else {
					// Versions starting with "5." use bd_corp joined on funcode; any other
					// non-empty version uses org_orgs joined on moduleid. For example, "5.0" takes
					// the first query and "6.5" takes the second.
					if(StringUtils.startsWith(ncVersion, "5.")) {
						// LISTAGG folds all module names of one unit into a single string
						// separated by '、', ordered by function code.
						sql = "" + 
							  "select b.unitcode as code," + 
							  "b.unitname as name," + 
							  "listagg(c.systypename,'、') within group (order by a.funccode) as modules" + 
							  " from sm_createcorp a,bd_corp b,dap_dapsystem c" + 
							  " where a.pk_corp = b.pk_corp" + 
							  " and a.funccode=c.funcode" + 
							  " group by b.unitcode,b.unitname" + 
							  " order by b.unitcode";
					}else {
						sql =  "" + 
							  "select b.code as code," + 
							  "b.name as name," + 
							  "listagg(c.systypename,'、') within group (order by c.moduleid) as modules" + 
							  " from sm_createcorp a,org_orgs b,dap_dapsystem c" + 
							  " where a.pk_org = b.pk_org" + 
							  " and a.funccode=c.moduleid" + 
							  " group by b.code,b.name";
					}
				}
			}else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
				if(StringUtils.isEmpty(ncVersion)){
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(this.ncVersionErrStr);
				}else {
					if(StringUtils.startsWith(ncVersion, "5.")) {
						// Instead of LISTAGG, a correlated subquery concatenates ','-prefixed
						// names with FOR XML PATH(''). STUFF then removes the first character,
						// turning ",A,B" into "A,B".
						sql = "" + 
							  "select unitcode as code, unitname as name, " + 
							  "STUFF((select ','+systypename " + 
							  "FROM " + 
							  "(select b.unitcode,b.unitname,c.systypename " + 
							  "from sm_createcorp a,bd_corp b,dap_dapsystem c " + 
							  "where a.pk_corp = b.pk_corp " + 
							  "and a.funccode=c.funcode) i " + 
							  "where i.unitcode=a.unitcode " + 
							  "for xml path('')),1,1,'') as modules " + 
							  "from " + 
							  "(select b.unitcode,b.unitname,c.systypename " + 
							  "from sm_createcorp a,bd_corp b,dap_dapsystem c " + 
							  "where a.pk_corp = b.pk_corp " + 
							  "and a.funccode=c.funcode) a " + 
							  "group by unitcode,unitname " + 
							  "order by unitcode";
					}else {
						sql = "" + 
							  "select code as code, name as name, " + 
							  "STUFF((select ','+systypename " + 
							  "FROM " + 
							  "(select b.code,b.name,c.systypename " + 
							  "from sm_createcorp a,org_orgs b,dap_dapsystem c " + 
							  "where a.pk_org = b.pk_org " + 
							  "and a.funccode=c.moduleid) i " + 
							  "where i.code=a.code " + 
							  "for xml path('')),1,1,'') as modules " + 
							  "from " + 
							  "(select b.code,b.name,c.systypename " + 
							  "from sm_createcorp a,org_orgs b,dap_dapsystem c " + 
							  "where a.pk_org = b.pk_org " + 
							  "and a.funccode=c.moduleid) a " + 
							  "group by code,name " + 
							  "order by code";
					}
				}
			}else{
				// An unsupported type is not flagged as an error. The message names the type, and
				// no query runs because sql is still empty.
				result.setApptargetvalue(null);
				result.setIserror("N");
				result.setIsfailed("N");
				result.setFailmessage(this.dbTypeStr + "(" + dbtype + ")");
			}
		}
		
		if(!StringUtils.isEmpty(sql)) {
			try {
				List<EnabledModulesInfoVO> resultList = getEnabledModules(conn, sql);
				// An empty result set is replaced by one empty VO, so the written file holds a
				// one-element array instead of [].
				if(CollectionUtils.isEmpty(resultList)){
					resultList = new ArrayList<>();
					EnabledModulesInfoVO vo = new EnabledModulesInfoVO();
					resultList.add(vo);
				}
				// Serialises the list with fastjson and reparses it into the JSONArray form that
				// the file writer takes.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);	
				// The file name comes from the target code; for example, code ABC gives
				// ABC_result.txt. The result value stores this name, not the data.
				String fileName = result.getTargetcode() + "_result.txt";
				try {
					FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
					result.setApptargetvalue(fileName);
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(this.succStr);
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
		
		// Status 0 and finiStr are returned on every path; success or failure shows only in the
		// result's flags.
		rmv = new ReturnMsgVO(0, finiStr, result);		
		return rmv;
	}

	/**
	 * Reads the code, name and modules columns by label, so every SQL text above must alias its
	 * columns to exactly these names. The Statement is closed in finally, and any exception is
	 * rethrown to execTarget.
	 */
	private List<EnabledModulesInfoVO> getEnabledModules(Connection conn, String sql) throws Exception{
		List<EnabledModulesInfoVO> resultList = new ArrayList<>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while(rs.next()) {
				EnabledModulesInfoVO info = new EnabledModulesInfoVO();
				info.setCode(rs.getString("code"));
				info.setName(rs.getString("name"));
				info.setModules(rs.getString("modules"));
				resultList.add(info);
			}
			
		} catch (Exception e) {
			throw e;
		}finally {
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}
	
}
