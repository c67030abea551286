/*
 * Checks the application server's JDK version against the version the installed product requires.
 * The product version is read from the "app_version" entry of the same result map. A chain of
 * prefix tests on that version picks the expected JDK prefix, and the reading must start with it
 * to be NORMAL, otherwise ERROR. Branch order matters: the specific NC Cloud releases are tested
 * before the general NC Cloud prefix. A missing or unrecognized product version gives a NULL
 * comparison with no error.
 */
package nc.cloudinspect.service.impl.tech.appserver;

import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class AppServerJDKVersionTargetImpl extends BaseInspectTargetImpl {

  @Override
  public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
      InspectTargetVO target, Map<String, Object> resultMap) {
    ReturnMsgVO rmv = null;
    InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
    String resultValue = (String) resultMap.get(result.getTargetnode());
    if (StringUtils.isEmpty(resultValue)) {
      result.setResultvalue(CompareResult.NULL.getDesc());
      result.setCompareresult(CompareResult.NULL.getDesc());
      result.setIserror("Y");
      result.setIsfailed("Y");
      result.setFailmessage(failStr);
    } else {
      // Once a reading exists, collection counts as successful on every branch below; only
      // compareresult and iserror vary.
      result.setResultvalue(resultValue);
      result.setIsfailed("N");
      result.setFailmessage(succStr);
      // 对比
      String ncVersion = (String) resultMap.get("app_version");
      // 判断 NC 版本是否为空
      if (StringUtils.isEmpty(ncVersion)) {
        result.setCompareresult(CompareResult.NULL.getDesc());
        result.setIserror("N");
      } else if (StringUtils.startsWith(ncVersion, "5.")) {
        // NC 5.x : JDK版本为 1.5
        if (StringUtils.startsWith(resultValue, "1.5")) {
          result.setCompareresult(CompareResult.NORMAL.getDesc());
          result.setIserror("N");
        } else {
          result.setCompareresult(CompareResult.ERROR.getDesc());
          result.setIserror("Y");
        }
      } else if (StringUtils.startsWith(ncVersion, "6.1") || StringUtils.startsWith(ncVersion, "6.3")) {
        // NC 6.1-x ～ NC 6.30-x : JDK版本为 1.6
        if (StringUtils.startsWith(resultValue, "1.6")) {
          result.setCompareresult(CompareResult.NORMAL.getDesc());
          result.setIserror("N");
        } else {
          result.setCompareresult(CompareResult.ERROR.getDesc());
          result.setIserror("Y");
        }
      } else if (StringUtils.startsWith(ncVersion, "6.5")) {
        // NC 6.50-x ～ NC 6.59-x : JDK版本为 1.7
        if (StringUtils.startsWith(resultValue, "1.7")) {
          result.setCompareresult(CompareResult.NORMAL.getDesc());
          result.setIserror("N");
        } else {
          result.setCompareresult(CompareResult.ERROR.getDesc());
          result.setIserror("Y");
        }
      } else if (StringUtils.startsWith(ncVersion, "NC Cloud 1811") || StringUtils.startsWith(ncVersion, "NC Cloud 1903")) {
        // NC Cloud 1811-x ～ NC Cloud 1903-x : JDK版本为 1.7
        if (StringUtils.startsWith(resultValue, "1.7")) {
          result.setCompareresult(CompareResult.NORMAL.getDesc());
          result.setIserror("N");
        } else {
          result.setCompareresult(CompareResult.ERROR.getDesc());
          result.setIserror("Y");
        }
      } else if (StringUtils.startsWith(ncVersion, "NC Cloud") || StringUtils.startsWith(ncVersion, "YonBIP V3 (R1_2207_1")) {
        // NC Cloud : JDK版本为 1.8
        // YonBIP V3 (R1_2207_1 : JDK版本为 1.8
        if (StringUtils.startsWith(resultValue, "1.8")) {
          result.setCompareresult(CompareResult.NORMAL.getDesc());
          result.setIserror("N");
        } else {
          result.setCompareresult(CompareResult.ERROR.getDesc());
          result.setIserror("Y");
        }
      } else if (StringUtils.startsWith(ncVersion, "YonBIP V3 (R5_2312_1")) {
        // YonBIP R5 2312 JDK版本为 17
        if (StringUtils.startsWith(resultValue, "17")) {
          result.setCompareresult(CompareResult.NORMAL.getDesc());
          result.setIserror("N");
        } else {
          result.setCompareresult(CompareResult.ERROR.getDesc());
          result.setIserror("Y");
        }
      } else {
        result.setCompareresult(CompareResult.NULL.getDesc());
        result.setIserror("N");
      }
    }

    rmv = new ReturnMsgVO(0, this.finiStr, result);
    return rmv;
  }
}
