/*
 * Checks an Oracle audit-trail setting, read from resultMap under the target's node name, against
 * the expected value held in the target. execTarget passes through a chain of guards. A missing
 * dbtype or dbversion marks the result as errored and failed, while a non-Oracle type or an
 * unlisted version is recorded as not applicable without error. Only after those guards are the
 * upper-cased collected and expected values compared, and the expected value must itself be one of
 * the AuditTrail descriptions. Every path returns a ReturnMsgVO with code 0 and the inherited
 * finiStr, so the outcome is carried only by the result's flags and messages.
 */
package nc.cloudinspect.service.impl.tech.dbserver;

import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.AuditTrail;
import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DBServerAuditTrailTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        // getInitInspectResult, inherited from the base class, builds the record that every branch
        // below fills in. resultMap supplies collected values keyed by "dbtype", "dbversion" and
        // per-target node names.
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        String dbtype = (String) resultMap.get("dbtype");
        // An empty or null dbtype means the database kind is unknown, so the check cannot run at
        // all.
        if (StringUtils.isEmpty(dbtype)) {
            result.setResultvalue(CompareResult.NULL.getDesc());
            result.setCompareresult(CompareResult.NULL.getDesc());
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(dbTypeErrStr);
        } else {
            if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
                /*查询db server 版本*/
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
                    int subV = Integer.parseInt(sArray[0]);
                    // A version outside this list is reported as not covered by the check rather
                    // than as an error, so iserror and isfailed both stay "N".
                    if (!(subV == 10 || subV == 11 || subV == 12 || subV == 18 || subV == 19 || subV == 20)) {
                        result.setResultvalue(CompareResult.NULL.getDesc());
                        result.setCompareresult(CompareResult.NULL.getDesc());
                        result.setIserror("N");
                        result.setIsfailed("N");
                        result.setFailmessage(dbVersionStr + "(" + dbversion + ")");
                    } else {
                        // The value is looked up by the target's node name, so each target
                        // configured with this class reads its own key.
                        String resultValue = (String) resultMap.get(result.getTargetnode());
                        if (StringUtils.isEmpty(resultValue)) {
                            result.setResultvalue(CompareResult.NULL.getDesc());
                            result.setCompareresult(CompareResult.NULL.getDesc());
                            result.setIserror("Y");
                            result.setIsfailed("Y");
                            result.setFailmessage(failStr);
                        } else {
                            // Both sides are upper-cased so that "db" and "DB" match; plain string
                            // equality then decides NORMAL versus ERROR.
                            resultValue = resultValue.toUpperCase();
                            result.setResultvalue(resultValue);
                            String sValue = result.getTargetvalue().toUpperCase();
                            List<String> sValueList = AuditTrail.getAllAuditTrailDesc();
                            // A recognized expected value makes the check itself succeed (isfailed
                            // "N") even when the database disagrees; a mismatch shows only as
                            // ERROR with iserror "Y".
                            if (sValueList.contains(sValue)) {
                                result.setIsfailed("N");
                                result.setFailmessage(succStr);
                                if (StringUtils.equals(resultValue, sValue)) {
                                    result.setCompareresult(CompareResult.NORMAL.getDesc());
                                    result.setIserror("N");
                                } else {
                                    result.setCompareresult(CompareResult.ERROR.getDesc());
                                    result.setIserror("Y");
                                }
                            } else {
                                // An expected value outside the AuditTrail list is a configuration
                                // problem. The message pairs the allowed syntax with the given
                                // value, and the check counts as failed.
                                errMsg = getStandardString("{ none | os | db [, extended] | xml [, extended] }", sValue);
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
