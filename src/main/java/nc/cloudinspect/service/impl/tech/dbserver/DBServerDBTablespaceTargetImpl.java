/*
 * Checks Oracle tablespace usage by querying data-file and free-space totals over the connection
 * in resultMap. It flags HIGH when any tablespace exceeds the percentage in the target value.
 * DBUtils.getQueryData returns the rows as a JSON array string, and each object is read under the
 * keys usedpercent and tablespacename. Each row adds to a semicolon-joined display string and to
 * an array of parsed fractions, and the threshold is compared only when every row's percentage
 * parsed. The dbtype and dbversion guards come first, and query or JSON errors mark the check
 * failed with the exception message.
 */
package nc.cloudinspect.service.impl.tech.dbserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.text.NumberFormat;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DBServerDBTablespaceTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        String dbtype = (String) resultMap.get("dbtype");
        // This check queries the database directly instead of reading a value from resultMap, so
        // it depends on the connection stored there.
        Connection conn = (Connection) resultMap.get("connection");
        if (StringUtils.isEmpty(dbtype)) {
            result.setResultvalue(CompareResult.NULL.getDesc());
            result.setCompareresult(CompareResult.NULL.getDesc());
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(dbTypeErrStr);
        } else {
            if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
                String dbversion = (String) resultMap.get("dbversion");
                if (StringUtils.isEmpty(dbversion)) {
                    result.setResultvalue(CompareResult.NULL.getDesc());
                    result.setCompareresult(CompareResult.NULL.getDesc());
                    result.setIserror("Y");
                    result.setIsfailed("Y");
                    result.setFailmessage(dbVersionErrStr);
                } else {
                    String errMsg = "";
                    String[] sArray = StringUtils.split(dbversion, ".");
                    // As in the sibling checks, the number before the first dot decides whether
                    // the version is covered.
                    int subV = Integer.parseInt(sArray[0]);
                    if (!(subV == 10 || subV == 11 || subV == 12 || subV == 18 || subV == 19 || subV == 20)) {
                        result.setResultvalue(CompareResult.NULL.getDesc());
                        result.setCompareresult(CompareResult.NULL.getDesc());
                        result.setIserror("N");
                        result.setIsfailed("N");
                        result.setFailmessage(dbVersionStr + "(" + dbversion + ")");
                    } else {
                        // Sizes are in GB. Each data file counts toward alltotal with maxbytes, or
                        // with its current bytes when maxbytes is 0. usedpercent is used/alltotal
                        // rounded to four places times 100, e.g. 45 of 60 GB gives "75%". In LIKE,
                        // '_' matches any single character. The outer join keeps tablespaces that
                        // have no rows in dba_free_space, counting their free space as 0.
                        String sql = "select a.tablespace_name as tablespacename,alltotal,total,nvl(b.free, 0) as free,(total - nvl(b.free, 0)) as used,round((total - nvl(b.free, 0)) / alltotal, 4) * 100 || '%' as usedpercent from (select tablespace_name, sum(allbytes) / 1024 / 1024 / 1024 as alltotal , sum(bytes) / 1024 / 1024 / 1024 as total from (select tablespace_name,case when maxbytes=0 then bytes else maxbytes end as allbytes,bytes from dba_data_files where tablespace_name like '%NNC_%') group by tablespace_name) a left join (select tablespace_name, sum(bytes) / 1024 / 1024 / 1024 as free from dba_free_space where tablespace_name like '%NNC_%' group by tablespace_name) b on a.tablespace_name = b.tablespace_name order by a.tablespace_name";
                        try {
                            // An empty string from getQueryData means nothing came back, and it is
                            // treated as a failed check.
                            String resultStr = DBUtils.getQueryData(conn, sql);
                            if (StringUtils.isEmpty(resultStr)) {
                                result.setResultvalue(CompareResult.NULL.getDesc());
                                result.setCompareresult(CompareResult.NULL.getDesc());
                                result.setIserror("Y");
                                result.setIsfailed("Y");
                                result.setFailmessage(failStr);
                            } else {
                                // A malformed string makes parseArray throw, and the outer catch
                                // reports that as a failure.
                                JSONArray jsonArray = JSONArray.parseArray(resultStr);
                                // From here on the query counts as succeeded, even if it returned
                                // no rows.
                                result.setIsfailed("N");
                                result.setFailmessage(succStr);
                                int size = jsonArray.size();
                                // An empty array means no tablespace matched the name pattern. It
                                // is reported as NULL with iserror "Y", while isfailed stays "N".
                                if (size < 1) {
                                    result.setResultvalue(CompareResult.NULL.getDesc());
                                    result.setCompareresult(CompareResult.NULL.getDesc());
                                    result.setIserror("Y");
                                } else {
                                    String resultValue = "";
                                    // resultF holds each tablespace's usage as a fraction, in row
                                    // order. A slot stays null when its percentage does not parse,
                                    // and flagF records that this happened.
                                    Float[] resultF = new Float[size];
                                    NumberFormat nf = NumberFormat.getPercentInstance();
                                    boolean flagF = false;
                                    for (int i = 0; i < size; i++) {
                                        JSONObject json = jsonArray.getJSONObject(i);
                                        String f = json.getString("usedpercent");
                                        // Every entry gets a leading ";", and the first one is
                                        // stripped later. For example, rows 75% for A and 40% for
                                        // B build ";75%(A);40%(B)".
                                        resultValue += ";" + f + "(" + json.getString("tablespacename") + ")";
                                        try {
                                            float r = nf.parse(f).floatValue();
                                            resultF[i] = r;
                                        } catch (Exception e) {
                                            flagF = true;
                                            logger.error(e.getMessage(), e);
                                        }
                                    }
                                    if (StringUtils.isEmpty(resultValue)) {
                                        result.setResultvalue(CompareResult.NULL.getDesc());
                                        result.setCompareresult(CompareResult.NULL.getDesc());
                                        result.setIserror("Y");
                                        result.setIsfailed("Y");
                                        result.setFailmessage(failStr);
                                    } else {
                                        // Drops the ";" placed before the first entry, giving e.g.
                                        // "75%(A);40%(B)".
                                        resultValue = resultValue.substring(1);
                                        result.setResultvalue(resultValue);
                                        String sValue = result.getTargetvalue();
                                        try {
                                            // The threshold must be a percentage such as "90%",
                                            // which parses to 0.9. A value without "%" throws and
                                            // is reported against the "90%" example format.
                                            float s = nf.parse(sValue).floatValue();
                                            // If any row's percentage failed to parse, no
                                            // comparison is made; the check fails with a message
                                            // built from the collected values.
                                            if (!flagF) {
                                                boolean flagS = false;
                                                // One tablespace above the threshold is enough for
                                                // HIGH, and a value equal to the threshold stays
                                                // NORMAL. For example, a threshold of 0.9 with rows
                                                // 0.75 and 0.92 gives HIGH at the second row.
                                                for (float f : resultF) {
                                                    if (f > s) {
                                                        flagS = true;
                                                        break;
                                                    }
                                                }
                                                result.setIsfailed("N");
                                                result.setFailmessage(succStr);
                                                if (flagS) {
                                                    result.setCompareresult(CompareResult.HIGH.getDesc());
                                                    result.setIserror("Y");
                                                } else {
                                                    result.setCompareresult(CompareResult.NORMAL.getDesc());
                                                    result.setIserror("N");
                                                }
                                            } else {
                                                errMsg = getResultString(resultValue);
                                                result.setCompareresult(CompareResult.ERROR.getDesc());
                                                result.setIserror("Y");
                                                result.setIsfailed("Y");
                                                result.setFailmessage(errMsg);
                                            }
                                        } catch (Exception e) {
                                            errMsg = getStandardString("90%", sValue);
                                            logger.error(e.getMessage(), e);
                                            result.setCompareresult(CompareResult.ERROR.getDesc());
                                            result.setIserror("Y");
                                            result.setIsfailed("Y");
                                            result.setFailmessage(errMsg);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Query and JSON failures log only the message text and mark the check
                            // failed with that same text.
                            errMsg = e.getMessage();
                            logger.error(errMsg);
                            result.setResultvalue(CompareResult.NULL.getDesc());
                            result.setCompareresult(CompareResult.NULL.getDesc());
                            result.setIserror("Y");
                            result.setIsfailed("Y");
                            result.setFailmessage(errMsg);
                        }
                    }
                }
            } else {
                // Databases other than Oracle are skipped without error, and the message names the
                // type.
                result.setResultvalue(CompareResult.NULL.getDesc());
                result.setCompareresult(CompareResult.NULL.getDesc());
                result.setIserror("N");
                result.setIsfailed("N");
                result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
            }
        }
        rmv = new ReturnMsgVO(0, finiStr, result);
        return rmv;
    }
}
