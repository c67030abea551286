/*
 * Counts fixed-asset cards per organization and writes the counts to a JSON report file.
 * execTarget reads the database type, product version and JDBC connection from resultMap, picks
 * one of two queries by version, runs it through getAppCardInfoVOs and records the outcome on an
 * InspectResultVO. It returns a ReturnMsgVO with code 0 on every path, so success or failure shows
 * only in the result's iserror, isfailed and failmessage fields.
 */
package nc.cloudinspect.service.impl.app.fi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import nc.cloudinspect.ui.vo.AppCardInfoVO;

import org.apache.commons.collections4.CollectionUtils;

public class FACardNumTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir,
			ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		
		String sql = "";
		
		if(StringUtils.isEmpty(dbtype)){
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		}else if(!StringUtils.equals(dbtype, DBServerType.Oracle.getDesc()) &&
				!StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}else if(StringUtils.isEmpty(ncVersion)){
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(ncVersionErrStr);
		}else if(StringUtils.startsWith(ncVersion, "5.")){
			sql = "select a.unitcode as orgcode,a.unitname as orgname,count(card_code) as num from fa_card b,bd_corp a where b.pk_corp=a.pk_corp and b.dr=0 group by a.unitcode,a.unitname order by unitcode";
		}else{
			sql = "select a.code as orgcode,a.name as orgname,count(card_code) as num from fa_card b,org_orgs a where b.pk_org=a.pk_org and b.dr=0 group by a.code,a.name order by a.code";
		}
		
		if(!StringUtils.isEmpty(sql)){
			try {
				List<AppCardInfoVO> resultList = getAppCardInfoVOs(conn, sql);
				// An empty result is replaced by a list with one blank VO, so the report file
				// still holds one element.
				if(CollectionUtils.isEmpty(resultList)){
					resultList = new ArrayList<AppCardInfoVO>();
					AppCardInfoVO vo = new AppCardInfoVO();
					resultList.add(vo);
				}
				// Round-tripping through a JSON string turns the VO list into the fastjson
				// JSONArray that FileUtils writes.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
				String fileName = result.getTargetcode() + "_result.txt";
				// The inner catch handles write failures and the outer catch handles query
				// failures. Both leave the value null and mark the result failed with the
				// exception message.
				try {
					FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
					result.setApptargetvalue(fileName);
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(succStr);
				} catch (Exception e) {
					logger.error(e.getMessage(),e);
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(e.getMessage());
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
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
	 * Runs sql on the caller's connection and maps each row by column alias, reading num as text.
	 * Only the statement is closed, which under JDBC also closes its ResultSet. The connection is
	 * left open because it comes from resultMap.
	 */
	private List<AppCardInfoVO> getAppCardInfoVOs(Connection conn, String sql)throws Exception{
		List<AppCardInfoVO> resultList = new ArrayList<AppCardInfoVO>();
		Statement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
			while(rs.next()){
				AppCardInfoVO info = new AppCardInfoVO();
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				info.setNum(rs.getString("num"));
				resultList.add(info);
			}
		} catch (Exception e) {
			throw e;
		}finally{
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}

}
