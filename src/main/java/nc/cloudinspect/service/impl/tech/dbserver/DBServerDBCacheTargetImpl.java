/*
 * Reports how much of the server's configured database memory an Oracle value from resultMap
 * occupies, as a percentage, and grades it against a "low-high" percentage range from the target.
 * It applies the same dbtype and dbversion guards as the sibling checks. The collected value is
 * then parsed as a byte count: zero passes at once as "0%"; any other value is converted to MB and
 * divided by dbmemory times 1024, so dbmemory is read as GB. The displayed target becomes "0%或"
 * plus the configured range, because zero is accepted alongside the range. A malformed range or a
 * non-numeric collected value ends the check as ERROR and failed.
 */
package nc.cloudinspect.service.impl.tech.dbserver;

import java.text.NumberFormat;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DBServerDBCacheTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        String dbtype = (String)resultMap.get("dbtype");
        // The raw range is kept in sValue before the displayed target value is rewritten, because
        // the parsing below needs it without the prefix.
        String sValue = result.getTargetvalue();
        result.setTargetvalue("0%或" + sValue);
        if (StringUtils.isEmpty(dbtype)) {
            result.setResultvalue(CompareResult.NULL.getDesc());
            result.setCompareresult(CompareResult.NULL.getDesc());
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(dbTypeErrStr);
        } else {
            if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
                /*查询db server 版本*/
                String dbversion = (String)resultMap.get("dbversion");
                if (StringUtils.isEmpty(dbversion)) {
                    result.setResultvalue(CompareResult.NULL.getDesc());
                    result.setCompareresult(CompareResult.NULL.getDesc());
                    result.setIserror("Y");
                    result.setIsfailed("Y");
                    result.setFailmessage(dbVersionErrStr);
                } else {
                    String errMsg = "";
                    String[] sArray = StringUtils.split(dbversion, ".");
                    // As in the other checks, the number before the first dot decides whether the
                    // version is covered.
                    int subV = Integer.parseInt(sArray[0]);
                    if (!(subV == 10 || subV == 11 || subV == 12 || subV == 18 || subV == 19 || subV == 20)) {
                        result.setResultvalue(CompareResult.NULL.getDesc());
                        result.setCompareresult(CompareResult.NULL.getDesc());
                        result.setIserror("N");
                        result.setIsfailed("N");
                        result.setFailmessage(dbVersionStr + "(" + dbversion + ")");
                    } else {
                        String resultValue = (String)resultMap.get(result.getTargetnode());
                        if (StringUtils.isEmpty(resultValue)) {
                            result.setResultvalue(CompareResult.NULL.getDesc());
                            result.setCompareresult(CompareResult.NULL.getDesc());
                            result.setIserror("Y");
                            result.setIsfailed("Y");
                            result.setFailmessage(failStr);
                        } else {
                            try {
                                // A value that is not a whole number throws NumberFormatException,
                                // which the catch at the end turns into an ERROR that shows the
                                // raw value.
                                long rLong = Long.parseLong(resultValue);
                                if (rLong == 0) {
                                    result.setResultvalue("0%");
                                    result.setCompareresult(CompareResult.NORMAL.getDesc());
                                    result.setIserror("N");
                                    result.setIsfailed("N");
                                    result.setFailmessage(succStr);
                                } else {
                                    // Integer division truncates, e.g. 1610612736 bytes gives 1536
                                    // MB, and anything under 1 MB becomes 0.
                                    long rMem = rLong / 1024 / 1024; //已使用内存(单位M)
                                    int dbmem = server.getDbmemory();
                                    // With no positive dbmemory there is nothing to divide by, so
                                    // the check fails with dbMemStr and shows no value.
                                    if (dbmem <= 0) {
                                        result.setResultvalue(CompareResult.NULL.getDesc());
                                        result.setCompareresult(CompareResult.ERROR.getDesc());
                                        result.setIserror("Y");
                                        result.setIsfailed("Y");
                                        result.setFailmessage(dbMemStr);
                                    } else {
                                        long dMem = dbmem * 1024;
                                        // The percentage is rounded to two decimals. For example,
                                        // 1536 MB of 4 GB (4096 MB) gives round(15360000/4096) =
                                        // 3750, divided by 100 is 37.5, displayed as "37.5%".
                                        float f = Math.round(rMem * 10000.0f / dMem) / 100.0f;
                                        result.setResultvalue(f + "%");

                                        // The range must split into exactly two parts on "-", as
                                        // in "40%-50%"; any other shape clears flag.
                                        String[] sArr = StringUtils.split(sValue, "-");
                                        boolean flag = true;
                                        float l = 0f;
                                        float h = 0f;
                                        float p = 0f;
                                        if (sArr.length != 2) {
                                            flag = false;
                                        } else {
                                            String lValue = sArr[0];
                                            String hValue = sArr[1];
                                            // Percent parsing turns "40%" into 0.4, so the bounds
                                            // and the measured p share one scale. A bound without
                                            // its "%" sign fails to parse and also clears flag.
                                            // For example, 37.5% gives p 0.375, which is below
                                            // 0.4, so the result is LOW.
                                            NumberFormat nf = NumberFormat.getPercentInstance();
                                            try {
                                                l = nf.parse(lValue).floatValue();
                                                h = nf.parse(hValue).floatValue();
                                                p = nf.parse(f + "%").floatValue();
                                            } catch (Exception e) {
                                                flag = false;
                                                logger.error(e.getMessage(), e);
                                            }
                                        }
                                        if (flag) {
                                            result.setIsfailed("N");
                                            result.setFailmessage(succStr);
                                            if (rLong == 0) {
                                                result.setCompareresult(CompareResult.NORMAL.getDesc());
                                                result.setIserror("N");
                                            } else {
                                                // The bounds are inclusive: a p equal to l or to h
                                                // counts as NORMAL.
                                                if (p < l) {
                                                    result.setCompareresult(CompareResult.LOW.getDesc());
                                                    result.setIserror("Y");
                                                } else if (p > h) {
                                                    result.setCompareresult(CompareResult.HIGH.getDesc());
                                                    result.setIserror("Y");
                                                } else {
                                                    result.setCompareresult(CompareResult.NORMAL.getDesc());
                                                    result.setIserror("N");
                                                }
                                            }
                                        } else {
                                            // An unusable range is reported with the expected
                                            // format and the configured value, while resultvalue
                                            // keeps the computed percentage.
                                            errMsg = getStandardString("40%-50%", sValue);
                                            result.setCompareresult(CompareResult.ERROR.getDesc());
                                            result.setIserror("Y");
                                            result.setIsfailed("Y");
                                            result.setFailmessage(errMsg);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // This is reached when the collected value does not parse as a
                                // long, so the raw value is shown as resultvalue.
                                errMsg = getResultString(resultValue);
                                logger.error(e.getMessage(), e);
                                result.setResultvalue(resultValue);
                                result.setCompareresult(CompareResult.ERROR.getDesc());
                                result.setIserror("Y");
                                result.setIsfailed("Y");
                                result.setFailmessage(errMsg);
                            }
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
