/*
 * Inspection target that reports the segment size in MB and the row count of the sm_pub_filesystem
 * table, written as a JSON array to a file in the report directory. execTarget builds SQL only for
 * Oracle and runs it through getAppFilesystemInfoVOs. It then stores either the file name or the
 * error message in the result.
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
import nc.cloudinspect.ui.vo.AppFilesystemInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 附件原始信息体检项实现类
 */
public class FileTableTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, 
			Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String dbtype = (String)resultMap.get("dbtype");
		String ncVersion = (String)resultMap.get("productversion");
		Connection conn = (Connection)resultMap.get("connection");
		// Stays empty on every branch that does not build a query, which skips the query block
		// below.
		String sql = "";
		
		if(StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(this.dbTypeErrStr);
		}else {
			if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())){
				// The version is checked here, but it does not select the query; an empty version
				// is still reported as an error.
				if(StringUtils.isEmpty(ncVersion)){
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(this.ncVersionErrStr);
				}else {
					// One CTE reads the size from user_segments, so the table is found only in the
					// connected user's schema. That size is divided by 1024 twice and suffixed
					// with 'M'; for example, 104857600 bytes gives 100M. The other CTE counts
					// rows, and the cross join yields one row, or none if no segment matches.
					sql = "" +
						  "with tempName1 as" +
						  " (select segment_name as tablename," +
						  " BYTES / 1024 / 1024 tablesize" +
						  " FROM user_segments" +
						  " where segment_name = upper('sm_pub_filesystem'))," +
						  " tempName2 as" +
						  " (select count(*) as filenum from sm_pub_filesystem)" +
						  " select tempName1.tablename,tempName1.tablesize||'M' as tablesize,tempName2.*" +
						  " from tempName1,tempName2";
				}
			}else{
				// Any non-Oracle type, SQL Server included, is recorded as unsupported without an
				// error flag.
				result.setApptargetvalue(null);
				result.setIserror("N");
				result.setIsfailed("N");
				result.setFailmessage(this.dbTypeStr + "(" + dbtype + ")");
			}
		}
		
		if(!StringUtils.isEmpty(sql)) {
			try {
				List<AppFilesystemInfoVO> resultList = getAppFilesystemInfoVOs(conn, sql);
				// No row, for example when the segment is missing, becomes one empty VO, so the
				// file holds a one-element array.
				if(CollectionUtils.isEmpty(resultList)){
					resultList = new ArrayList<>();
					AppFilesystemInfoVO vo = new AppFilesystemInfoVO();
					resultList.add(vo);
				}
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);	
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
		
		// Status 0 and finiStr are returned either way; only the result flags show the outcome.
		rmv = new ReturnMsgVO(0, finiStr, result);		
		return rmv;
	}

	/**
	 * Columns are read by the labels tablename, tablesize and filenum. The count(*) value is
	 * fetched with getString and stored as text.
	 */
	private List<AppFilesystemInfoVO> getAppFilesystemInfoVOs(Connection conn, String sql) throws Exception{
		List<AppFilesystemInfoVO> resultList = new ArrayList<>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while(rs.next()) {
				AppFilesystemInfoVO info = new AppFilesystemInfoVO();
				info.setTablename(rs.getString("tablename"));
				info.setTablesize(rs.getString("tablesize"));
				info.setFilenum(rs.getString("filenum"));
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
