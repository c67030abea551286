/*
 * Runs one security-patch inspection of a server and stores the outcome as an inspection result
 * plus one patch row per patch. execTarget first saves a placeholder result. It then asks the
 * server's agent for patch data along one of two paths, chosen by the current product info, and
 * tallies the patches by install state and severity. From those tallies it sets the result's
 * importance, error flag, score and a JSON summary of the counts, then saves the result again. On
 * an agent failure it instead stores one failed patch row and a failed result with all counts
 * zero, and on the non-ultimate success path it also starts a background thread that sends stored
 * results back to the agent.
 */
package nc.cloudinspect.service.impl.patch.scan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;

/**
 * 安全补丁扫描，125
 */
public class SafePatchScanTargetImpl extends BaseInspectTargetImpl {

    /**
     * Returns the reply of a failing save, or status 0 with finiStr after a completed check or
     * failStr after an agent failure, carrying an Object[] of the saved result and an Integer[] of
     * all-high, all-medium, all-low, uninstalled-high, uninstalled-medium and uninstalled-low
     * counts, in that order.
     */
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
                                  InspectTargetVO target, Map<String, Object> resultMap) {
        // rmv holds the reply of each call in turn, and whatever it holds last is what the method
        // returns.
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        String nchome = server.getNchome();
        result.setNchome(nchome);
        // The compare result is set once here and not changed later in this method; iserror starts
        // as N and is overwritten on every path that reaches the final save.
        result.setCompareresult(CompareResult.NORMAL.getDesc());
        result.setIserror("N");
        // The real server ip is kept in serverinfo and the stored field is masked as "--" until
        // the final save puts it back; the history query in the background thread skips rows whose
        // server ip is "--", so a result left at this placeholder stage is never sent.
        String serverinfo = result.getServerip();
        result.setServerip("--");

        InspectRecordService inspectRecordService = new InspectRecordService();
        // The placeholder is saved before any agent call so patch rows have a result to refer to;
        // if this save fails, its reply is returned and nothing else runs.
        rmv = inspectRecordService.saveInspectResult(result);
        // prefix is used only in the debug log written when an install-time lookup fails.
        String prefix = "服务端【" + server.toString() + "-产品目录(" + nchome + ")】-";
        // The counters stay zero on every failure path, so failure summaries report zeros; on
        // every path each counted patch raises exactly one of insNum, doubtNum or uninsNum, so
        // allNum equals their sum, and doubtNum is only ever raised in the non-ultimate path.
        int allHnum = 0, allMnum = 0, allLnum = 0, uninsHnum = 0, uninsMnum = 0, uninsLnum = 0, insNum = 0, doubtNum = 0, uninsNum = 0, allNum = 0;
        if (rmv.getStatus() == 0) {
            // Patch rows are built with result.getResultid(), so the copy returned by the save
            // replaces the local one from here on.
            result = (InspectResultVO) rmv.getObject();
            // The agent client is built from the server's ip and agent port, not from serverinfo,
            // which came from the initial result.
            AgentService service = new AgentService(server.getServerip(), server.getAgentport());
            // The product info picks the branch: ultimate uses isConnectedUltimate and
            // getUltimatePatchInfo with a flat data list; otherwise isConnected and getPatchInfo
            // with groups and an info map, plus per-patch install-time lookups and the background
            // upload.
            ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
            if (currProductInfo.isUltimate()) {
                rmv = service.isConnectedUltimate();
                if (rmv.getStatus() == 0) {
                    // The connection check's reply object is taken as the agent public key, which
                    // the patch query then needs.
                    String agentPubKey = (String) rmv.getObject();
                    rmv = service.getUltimatePatchInfo(agentPubKey);
                    if (rmv.getStatus() == 0) {
                        String data = (String) rmv.getObject();
                        // The reply is JSON text with spVersion, a data array of patch objects,
                        // and a message that is used only when the array is empty.
                        JSONObject checkRs = JSONObject.parseObject(data);
                        String spVersion = checkRs.getString("spVersion");
                        result.setSpversion(spVersion);
                        JSONArray dataArr = checkRs.getJSONArray("data");
                        // With no patches reported, one placeholder row is stored and counted as
                        // one uninstalled high-level patch: allNum, allHnum, uninsNum and
                        // uninsHnum all become 1, so the checks after the loop set importance 10
                        // and iserror Y; the loop below then runs zero times.
                        if (dataArr.size() < 1) {
                            InspectResultPatchVO patch = new InspectResultPatchVO(recordid, result.getResultid());
                            allNum++;
                            allHnum++;
                            uninsNum++;
                            uninsHnum++;
                            patch.setPatchid("未检测到安全补丁安装记录！");
                            patch.setPatchcode("未检测到安全补丁安装记录！");
                            patch.setPatchncode("未检测到安全补丁安装记录！");
                            patch.setPatchname("未检测到安全补丁安装记录！");
                            patch.setPatchdesc("未检测到安全补丁安装记录！");
                            patch.setPatchlevel(3);
                            // Install code 5 is the same code the loop gives to not-installed
                            // patches, and level 3 is the high level, matching the counters raised
                            // above.
                            patch.setHasinstalled(5);
                            patch.setInstallmessage("未安装");
                            patch.setProvider("--");
                            patch.setDownloadlink("--");
                            patch.setIsfailed("N");
                            // The agent's message explaining the empty list becomes the fail
                            // message, while isfailed stays N because the query itself succeeded.
                            patch.setFailmessage(checkRs.getString("message"));
                            patch.setDiskinfo("--");
                            inspectRecordService.saveInspectResultPatch(patch);
                        }
                        for (Object dataObj : dataArr) {
                            // Each element is reparsed from its string form into a JSONObject
                            // before its fields are read.
                            JSONObject json = JSONObject.parseObject(dataObj.toString());
                            InspectResultPatchVO patch = new InspectResultPatchVO(recordid, result.getResultid());
                            allNum++;

                            String patchid = json.getString("patchcode");
                            // The code is cut at the first "$$" only when that appears after index
                            // 0, e.g. "P01$$abc" becomes "P01"; a code starting with "$$" is kept
                            // whole.
                            int endindex = StringUtils.indexOf(patchid, "$$");
                            if (endindex > 0) {// 字丛里面包含$$
                                logger.debug("补丁编码解析有问题，解析出的补丁编码为是【" + patchid + "】");
                                patchid = StringUtils.substring(patchid, 0, endindex);
                            }
                            // The code is then capped at 100 characters and trimmed; trimming runs
                            // after the cap, so a padded code can end up shorter than 100.
                            if (patchid != null && patchid.length() > 100) {
                                patchid = StringUtils.substring(patchid, 0, 100);
                            }
                            patchid = StringUtils.trim(patchid);
                            // In this path the same cleaned code fills patch id, code and ncode.
                            patch.setPatchid(patchid);
                            patch.setPatchcode(patchid);
                            patch.setPatchncode(patchid);
                            String patchName = json.getString("patchname");
                            patch.setPatchname(patchName);
                            patch.setPatchdesc(json.getString("patchdesc"));
                            patch.setProvider(json.getString("provider"));
                            // The agent's product field is stored as disk info.
                            patch.setDiskinfo(json.getString("product"));
                            String installtime = json.getString("installtime");
                            // Install time is set only when the agent supplied a non-blank value;
                            // otherwise the field is left as the constructor made it.
                            if (StringUtils.isNotBlank(installtime)) {
                                patch.setInstalltime(installtime);
                            }
                            patch.setDownloadlink("--");
                            // patchstatus maps to install codes: "未安装" (not installed) gives 5,
                            // "已安装" (installed) gives 1, and anything else gives 0 with message
                            // "其它" and is counted as uninstalled.
                            String tip = json.getString("patchstatus");
                            // insFlag keeps installed patches out of the uninstalled per-level
                            // counts below.
                            boolean insFlag = false;
                            if (StringUtils.equals("未安装", tip)) {
                                patch.setHasinstalled(5);
                                patch.setInstallmessage("未安装");
                                uninsNum++;
                            } else if (StringUtils.equals("已安装", tip)) {
                                insFlag = true;
                                patch.setHasinstalled(1);
                                patch.setInstallmessage("已安装");
                                insNum++;
                            } else {
                                patch.setHasinstalled(0);
                                patch.setInstallmessage("其它");
                                uninsNum++;
                            }
                            // Levels map to 4 for "高危(一级)" and 3 for "高危", both counted as high, 2
                            // for medium and 1 for low; an unknown or missing level is stored and
                            // counted as low. Example: a high patch with status "已安装" raises
                            // allHnum only, leaving uninsHnum unchanged.
                            String level = json.getString("patchlevel");
                            if (StringUtils.equals("高危(一级)", level)) {
                                patch.setPatchlevel(4);
                                allHnum++;
                                if (!insFlag)
                                    uninsHnum++;
                            } else if (StringUtils.equals("高危", level)) {
                                patch.setPatchlevel(3);
                                allHnum++;
                                if (!insFlag)
                                    uninsHnum++;
                            } else if (StringUtils.equals("中危", level)) {
                                patch.setPatchlevel(2);
                                allMnum++;
                                if (!insFlag)
                                    uninsMnum++;
                            } else if (StringUtils.equals("低危", level)) {
                                patch.setPatchlevel(1);
                                allLnum++;
                                if (!insFlag)
                                    uninsLnum++;
                            } else {
                                patch.setPatchlevel(1);
                                allLnum++;
                                if (!insFlag)
                                    uninsLnum++;
                            }
                            patch.setIsfailed("N");
                            patch.setFailmessage("--");

                            // Integration time keeps only its first 19 characters when longer, so
                            // a 23-character value loses its last 4; null or empty values pass
                            // through unchanged.
                            String integrationtime = json.getString("integrationtime");
                            if (StringUtils.isNotEmpty(integrationtime)) {
                                if (integrationtime.length() > 19) {
                                    integrationtime = StringUtils.substring(integrationtime, 0, 19);
                                }
                            }
                            patch.setIntegrationtime(integrationtime);
                            // Each row is saved as soon as it is built, before the totals for the
                            // result are final.
                            inspectRecordService.saveInspectResultPatch(patch);
                        }
                        // Importance follows the worst uninstalled level: any uninstalled high
                        // gives 10, else any uninstalled medium gives 5, else any uninstalled low
                        // gives 1, each with iserror Y; with none it is 1 and N. Example: 0 high
                        // and 2 medium uninstalled gives 5 and Y.
                        if (uninsHnum > 0) {
                            result.setTargetimportance(10);
                            result.setIserror("Y");
                        } else if (uninsMnum > 0) {
                            result.setTargetimportance(5);
                            result.setIserror("Y");
                        } else if (uninsLnum > 0) {
                            result.setTargetimportance(1);
                            result.setIserror("Y");
                        } else {
                            result.setTargetimportance(1);
                            result.setIserror("N");
                        }
                        // The real server ip is restored only now, in the same save that carries
                        // the final counts.
                        result.setServerip(serverinfo);
                        // reComputeScore receives the three totals first and then the three
                        // uninstalled counts, in that order.
                        result.setResultvalue(
                                StringUtils.reComputeScore(allHnum, allMnum, allLnum, uninsHnum, uninsMnum, uninsLnum));
                        // The summary derives installed per level as total minus uninstalled, e.g.
                        // allHnum 3 with uninsHnum 1 gives insHnum 2; in the non-ultimate path
                        // this installed figure also includes patches marked doubtful.
                        JSONObject json = new JSONObject();
                        json.put("allHnum", allHnum);
                        json.put("uninsHnum", uninsHnum);
                        json.put("insHnum", allHnum - uninsHnum);
                        json.put("allMnum", allMnum);
                        json.put("uninsMnum", uninsMnum);
                        json.put("insMnum", allMnum - uninsMnum);
                        json.put("allLnum", allLnum);
                        json.put("uninsLnum", uninsLnum);
                        json.put("insLnum", allLnum - uninsLnum);
                        json.put("insNum", insNum);// 已安装数量
                        json.put("doubtNum", doubtNum);// 已安装疑似数量
                        json.put("uninsNum", uninsNum);// 未安装数量
                        json.put("allNum", allNum);// 所有需安装数量
                        result.setApptargetvalue(json.toJSONString());
                        // The result is saved a second time with its final fields; only when that
                        // succeeds is the reply replaced by the success message with the saved
                        // result and the six counts, otherwise the failed save's reply is
                        // returned.
                        rmv = inspectRecordService.saveInspectResult(result);
                        if (rmv.getStatus() == 0) {
                            result = (InspectResultVO) rmv.getObject();
                            rmv = new ReturnMsgVO(0, finiStr,
                                    new Object[]{result, new Integer[]{allHnum, allMnum, allLnum, uninsHnum,
                                            uninsMnum, uninsLnum}});
                        }
                    } else {
                        // Reached when the patch query fails after a good connection: the agent's
                        // error message, passed through getSubString, goes into both one failed
                        // patch row and the result.
                        String errMsg = StringUtils.getSubString(rmv.getMessage());
                        InspectResultPatchVO patch = new InspectResultPatchVO(recordid, result.getResultid());
                        patch.setPatchid("--");
                        patch.setPatchcode("检测异常");
                        patch.setPatchncode("检测异常");
                        patch.setPatchname("安全补丁检测异常，详见服务端日志文件！");
                        patch.setPatchdesc("安全补丁检测异常，详见服务端日志文件！");
                        patch.setPatchlevel(3);
                        patch.setHasinstalled(5);
                        patch.setInstallmessage("--");
                        patch.setProvider("--");
                        patch.setDownloadlink("--");
                        patch.setIsfailed("Y");
                        patch.setFailmessage(errMsg);
                        patch.setDiskinfo("--");
                        inspectRecordService.saveInspectResultPatch(patch);
                        result.setServerip(serverinfo);
                        // A failed check gets the top importance 10, isfailed Y and canupload N,
                        // so it stands out even though all counters are zero.
                        result.setTargetimportance(10);
                        result.setIserror("Y");
                        result.setIsfailed("Y");
                        result.setFailmessage(errMsg);
                        result.setCanupload("N");
                        JSONObject json = new JSONObject();
                        json.put("allHnum", allHnum);
                        json.put("uninsHnum", uninsHnum);
                        json.put("insHnum", allHnum - uninsHnum);
                        json.put("allMnum", allMnum);
                        json.put("uninsMnum", uninsMnum);
                        json.put("insMnum", allMnum - uninsMnum);
                        json.put("allLnum", allLnum);
                        json.put("uninsLnum", uninsLnum);
                        json.put("insLnum", allLnum - uninsLnum);
                        json.put("insNum", insNum);// 已安装数量
                        json.put("doubtNum", doubtNum);// 已安装疑似数量
                        json.put("uninsNum", uninsNum);// 未安装数量
                        json.put("allNum", allNum);// 所有需安装数量
                        result.setApptargetvalue(json.toJSONString());
                        // On this failure path the method still returns status 0 when the save
                        // works; failStr, not the status, tells the outcome.
                        rmv = inspectRecordService.saveInspectResult(result);
                        if (rmv.getStatus() == 0) {
                            result = (InspectResultVO) rmv.getObject();
                            rmv = new ReturnMsgVO(0, failStr,
                                    new Object[]{result, new Integer[]{allHnum, allMnum, allLnum, uninsHnum,
                                            uninsMnum, uninsLnum}});
                        }
                    }
                } else {
                    // Reached when the ultimate connection check fails; it is recorded like a
                    // failed patch query, with the connection error as the message.
                    String errMsg = StringUtils.getSubString(rmv.getMessage());
                    InspectResultPatchVO patch = new InspectResultPatchVO(recordid, result.getResultid());
                    patch.setPatchid("--");
                    patch.setPatchcode("检测异常");
                    patch.setPatchncode("检测异常");
                    patch.setPatchname("安全补丁检测异常，详见服务端日志文件！");
                    patch.setPatchdesc("安全补丁检测异常，详见服务端日志文件！");
                    patch.setPatchlevel(3);
                    patch.setHasinstalled(5);
                    patch.setInstallmessage("--");
                    patch.setProvider("--");
                    patch.setDownloadlink("--");
                    patch.setIsfailed("Y");
                    patch.setFailmessage(errMsg);
                    patch.setDiskinfo("--");
                    inspectRecordService.saveInspectResultPatch(patch);
                    result.setServerip(serverinfo);
                    result.setTargetimportance(10);
                    result.setIserror("Y");
                    result.setIsfailed("Y");
                    result.setFailmessage(errMsg);
                    result.setCanupload("N");
                    JSONObject json = new JSONObject();
                    json.put("allHnum", allHnum);
                    json.put("uninsHnum", uninsHnum);
                    json.put("insHnum", allHnum - uninsHnum);
                    json.put("allMnum", allMnum);
                    json.put("uninsMnum", uninsMnum);
                    json.put("insMnum", allMnum - uninsMnum);
                    json.put("allLnum", allLnum);
                    json.put("uninsLnum", uninsLnum);
                    json.put("insLnum", allLnum - uninsLnum);
                    json.put("insNum", insNum);// 已安装数量
                    json.put("doubtNum", doubtNum);// 已安装疑似数量
                    json.put("uninsNum", uninsNum);// 未安装数量
                    json.put("allNum", allNum);// 所有需安装数量
                    result.setApptargetvalue(json.toJSONString());
                    rmv = inspectRecordService.saveInspectResult(result);
                    if (rmv.getStatus() == 0) {
                        result = (InspectResultVO) rmv.getObject();
                        rmv = new ReturnMsgVO(0, failStr, new Object[]{result,
                                new Integer[]{allHnum, allMnum, allLnum, uninsHnum, uninsMnum, uninsLnum}});
                    }
                }
            } else {
                // The non-ultimate connection check is scoped to the product directory and, like
                // the ultimate one, yields the agent public key on success.
                rmv = service.isConnected(nchome);
                if (rmv.getStatus() == 0) {
                    String agentPubKey = (String) rmv.getObject();
                    // servicenum is reused for the patch query, the per-patch record lookups and
                    // the background upload.
                    String servicenum = currProductInfo.getServicenum();
                    rmv = service.getPatchInfo(agentPubKey, servicenum, currProductInfo.getProductname(), server.getNchome());
                    if (rmv.getStatus() == 0) {
                        String data = (String) rmv.getObject();
                        // Here the reply carries spVersion, a groups array of patch objects, and
                        // an infomap from patch id to a file message.
                        JSONObject checkRs = JSONObject.parseObject(data);
                        String spVersion = checkRs.getString("spVersion");
                        result.setSpversion(spVersion);
                        JSONArray dataArr = checkRs.getJSONArray("groups");
                        Map<String, String> infoMap = (Map<String, String>) checkRs.get("infomap");
                        // Unlike the ultimate path, an empty groups array stores no placeholder
                        // row and yields a result with all counts zero, importance 1 and iserror
                        // N.
                        for (Object dataObj : dataArr) {
                            JSONObject json = JSONObject.parseObject(dataObj.toString());
                            InspectResultPatchVO patch = new InspectResultPatchVO(recordid, result.getResultid());
                            allNum++;
                            // The id goes through the same "$$" cut, 100-character cap and trim as
                            // in the ultimate path.
                            String patchid = json.getString("id");
                            int endindex = StringUtils.indexOf(patchid, "$$");
                            if (endindex > 0) {// 字丛里面包含$$
                                logger.debug("补丁编码解析有问题，解析出的补丁编码为是【" + patchid + "】");
                                patchid = StringUtils.substring(patchid, 0, endindex);
                            }
                            if (patchid != null && patchid.length() > 100) {
                                patchid = StringUtils.substring(patchid, 0, 100);
                            }
                            patchid = StringUtils.trim(patchid);
                            patch.setPatchid(patchid);
                            patch.setPatchcode(patchid);
                            // lastId is stored as the ncode after only the 100-character cap, with
                            // no "$$" cut or trim.
                            String lastid = json.getString("lastId");
                            if (lastid != null && lastid.length() > 100) {
                                lastid = StringUtils.substring(lastid, 0, 100);
                            }
                            patch.setPatchncode(lastid);
                            String patchName = json.getString("name");
                            patch.setPatchname(patchName);
                            patch.setPatchdesc(json.getString("desc"));
                            patch.setDpatchcode(json.getString("depenonPatchCode"));
                            patch.setDpatchname(json.getString("depenonPatchName"));
                            patch.setProvider(json.getString("provider"));
                            // The download link comes from the agent here, where the ultimate path
                            // stores "--".
                            patch.setDownloadlink(json.getString("url"));
                            // tip maps to install codes: "否" gives 5 (not installed), "存疑" 4
                            // (doubtful), "待更新" 3 (awaiting update), "是*" 2 and "是" 1 (installed),
                            // anything else 0; not-installed and doubtful rows take their file
                            // message from infomap, looked up by the cleaned patch id.
                            String tip = json.getString("tip");
                            boolean insFlag = false;
                            if (StringUtils.equals("否", tip)) {
                                patch.setHasinstalled(5);
                                patch.setInstallmessage("未安装");
                                patch.setFilemessage(infoMap.get(patch.getPatchid()));
                                uninsNum++;
                            } else if (StringUtils.equals("存疑", tip)) {
                                // A doubtful patch sets insFlag, so it is kept out of the
                                // uninstalled per-level counts, and it is tallied in doubtNum
                                // rather than insNum or uninsNum.
                                insFlag = true;
                                patch.setHasinstalled(4);
                                patch.setInstallmessage("补丁存疑");
                                patch.setFilemessage(infoMap.get(patch.getPatchid()));
                                doubtNum++;
                            } else if (StringUtils.equals("待更新", tip)) {
                                // A patch awaiting update counts as uninstalled in uninsNum and in
                                // its level count, and gets a fixed message telling the user to
                                // uninstall it under patch records and then download and install
                                // it again.
                                patch.setHasinstalled(3);
                                patch.setInstallmessage("补丁待更新");
                                patch.setFilemessage("补丁【" + patchid
                                        + "】待更新，请到【补丁管理-补丁记录】卸载该补丁后，重新下载安装。");
                                uninsNum++;
                            } else if (StringUtils.equals("是*", tip)) {
                                insFlag = true;
                                patch.setHasinstalled(2);
                                patch.setInstallmessage("已安装*");
                                insNum++;
                            } else if (StringUtils.equals("是", tip)) {
                                insFlag = true;
                                patch.setHasinstalled(1);
                                patch.setInstallmessage("已安装");
                                insNum++;
                            } else {
                                patch.setHasinstalled(0);
                                patch.setInstallmessage("其它");
                                uninsNum++;
                            }
                            // Same level mapping as the ultimate path, but with the short labels
                            // "高(一级)", "高", "中" and "低"; unknown levels count as low. Example:
                            // three high patches with tips "是", "存疑" and "否" give allHnum 3,
                            // uninsHnum 1, insNum 1, doubtNum 1 and uninsNum 1.
                            String level = json.getString("level");
                            if (StringUtils.equals("高(一级)", level)) {
                                patch.setPatchlevel(4);
                                allHnum++;
                                if (!insFlag)
                                    uninsHnum++;
                            } else if (StringUtils.equals("高", level)) {
                                patch.setPatchlevel(3);
                                allHnum++;
                                if (!insFlag)
                                    uninsHnum++;
                            } else if (StringUtils.equals("中", level)) {
                                patch.setPatchlevel(2);
                                allMnum++;
                                if (!insFlag)
                                    uninsMnum++;
                            } else if (StringUtils.equals("低", level)) {
                                patch.setPatchlevel(1);
                                allLnum++;
                                if (!insFlag)
                                    uninsLnum++;
                            } else {
                                patch.setPatchlevel(1);
                                allLnum++;
                                if (!insFlag)
                                    uninsLnum++;
                            }
                            patch.setIsfailed("N");
                            patch.setFailmessage("--");

                            // Here the integration time comes from patchLibraryTime and is cut to
                            // 19 characters as in the ultimate path.
                            String integrationtime = json.getString("patchLibraryTime");
                            if (StringUtils.isNotEmpty(integrationtime)) {
                                if (integrationtime.length() > 19) {
                                    integrationtime = StringUtils.substring(integrationtime, 0, 19);
                                }
                            }
                            patch.setIntegrationtime(integrationtime);
                            // The install time is looked up per patch from the agent's patch
                            // record; any exception is logged at debug level with prefix, and the
                            // patch is still saved without an install time.
                            try {
                                // This reassigns rmv inside the loop, but the final save after the
                                // loop always overwrites it, so this reply never reaches the
                                // caller.
                                rmv = service.getPatchRecordByCode(agentPubKey, nchome, servicenum, patchid);
                                PatchRecordVO patchRecordVO = (PatchRecordVO) rmv.getObject();
                                // The install time is set only when a record exists and its status
                                // is 1, 4 or 5; for other statuses it stays unset.
                                if (null != patchRecordVO && (patchRecordVO.getPatchstatus().intValue() == 1
                                        || patchRecordVO.getPatchstatus().intValue() == 4
                                        || patchRecordVO.getPatchstatus().intValue() == 5)) {
                                    patch.setInstalltime(DateUtils.getDateString(patchRecordVO.getInstalltime()));
                                }
                            } catch (Exception e) {
                                logger.debug(prefix + "获取补丁【" + patchid + " " + patchName + "】安装时间异常：" + e.getMessage(), e);
                            }
                            inspectRecordService.saveInspectResultPatch(patch);
                        }
                        if (uninsHnum > 0) {
                            result.setTargetimportance(10);
                            result.setIserror("Y");
                        } else if (uninsMnum > 0) {
                            result.setTargetimportance(5);
                            result.setIserror("Y");
                        } else if (uninsLnum > 0) {
                            result.setTargetimportance(1);
                            result.setIserror("Y");
                        } else {
                            result.setTargetimportance(1);
                            result.setIserror("N");
                        }
                        result.setServerip(serverinfo);
                        result.setResultvalue(
                                StringUtils.reComputeScore(allHnum, allMnum, allLnum, uninsHnum, uninsMnum, uninsLnum));
                        JSONObject json = new JSONObject();
                        json.put("allHnum", allHnum);
                        json.put("uninsHnum", uninsHnum);
                        json.put("insHnum", allHnum - uninsHnum);
                        json.put("allMnum", allMnum);
                        json.put("uninsMnum", uninsMnum);
                        json.put("insMnum", allMnum - uninsMnum);
                        json.put("allLnum", allLnum);
                        json.put("uninsLnum", uninsLnum);
                        json.put("insLnum", allLnum - uninsLnum);
                        json.put("insNum", insNum);// 已安装数量
                        json.put("doubtNum", doubtNum);// 已安装疑似数量
                        json.put("uninsNum", uninsNum);// 未安装数量
                        json.put("allNum", allNum);// 所有需安装数量
                        result.setApptargetvalue(json.toJSONString());
                        rmv = inspectRecordService.saveInspectResult(result);
                        if (rmv.getStatus() == 0) {
                            result = (InspectResultVO) rmv.getObject();
                            rmv = new ReturnMsgVO(0, finiStr,
                                    new Object[]{result, new Integer[]{allHnum, allMnum, allLnum, uninsHnum,
                                            uninsMnum, uninsLnum}});
                            // currResult is an effectively final reference to the saved result, so
                            // the lambda below can use it.
                            InspectResultVO currResult = result;
                            // The upload runs on a new thread started after the success reply is
                            // built, so execTarget returns without waiting for it and the upload's
                            // outcome does not change the reply.
                            new Thread(() -> {
                                // The agent reports whether its inspection table exists; if that
                                // call fails, nothing is sent.
                                ReturnMsgVO rmvPatch = service.checkInspectTableExists(agentPubKey, nchome);
                                if (rmvPatch.getStatus() == 0) {
                                    boolean existsFlag = (boolean) rmvPatch.getObject();
                                    JSONArray datas = new JSONArray();
                                    // With the table present, only the current result and its
                                    // patch rows are sent; if loading the rows fails, an empty
                                    // array is still sent.
                                    if (existsFlag) {
                                        // 存表，直接传送，无需计算
                                        rmvPatch = inspectRecordService.getInspectResultPatchList(currResult.getResultid());
                                        if (rmvPatch.getStatus() == 0) {
                                            currResult.setPatchlist((List<InspectResultPatchVO>) rmvPatch.getObject());
                                            datas.add(currResult);
                                        }
                                    } else {
                                        // 不存表，查询历史表所有巡检记录
                                        String where = InspectResultVO.TARGETID + "=125 and " + InspectResultVO.SERVERID
                                                + "=" + server.getServerid() + " and " + InspectResultVO.ISFAILED + "='N'"
                                                + " and " + InspectResultVO.SERVERIP + "!='--'";
                                        rmvPatch = inspectRecordService.getInspectResultByCondition(where);
                                        if (rmvPatch.getStatus() == 0) {
                                            List<InspectResultVO> voList = (List<InspectResultVO>) rmvPatch.getObject();
                                            for (InspectResultVO vo : voList) {
                                                rmvPatch = inspectRecordService.getInspectResultPatchList(vo.getResultid());
                                                if (rmvPatch.getStatus() == 0) {
                                                    vo.setPatchlist((List<InspectResultPatchVO>) rmvPatch.getObject());
                                                    datas.add(vo);
                                                }
                                            }
                                        }
                                    }
                                    // existsFlag is passed with the data, marking which of the two
                                    // sets was built.
                                    service.saveInspectDatas(agentPubKey, servicenum, nchome, datas, existsFlag);
                                }
                            }).start();
                        }
                    } else {
                        // Failed non-ultimate patch query, recorded like the ultimate failure
                        // paths except that the patch row leaves disk info unset.
                        String errMsg = StringUtils.getSubString(rmv.getMessage());
                        InspectResultPatchVO patch = new InspectResultPatchVO(recordid, result.getResultid());
                        patch.setPatchid("--");
                        patch.setPatchcode("检测异常");
                        patch.setPatchncode("检测异常");
                        patch.setPatchname("安全补丁检测异常，详见服务端日志文件！");
                        patch.setPatchdesc("安全补丁检测异常，详见服务端日志文件！");
                        patch.setPatchlevel(3);
                        patch.setHasinstalled(5);
                        patch.setInstallmessage("--");
                        patch.setProvider("--");
                        patch.setDownloadlink("--");
                        patch.setIsfailed("Y");
                        patch.setFailmessage(errMsg);
                        inspectRecordService.saveInspectResultPatch(patch);
                        result.setServerip(serverinfo);
                        result.setTargetimportance(10);
                        result.setIserror("Y");
                        result.setIsfailed("Y");
                        result.setFailmessage(errMsg);
                        result.setCanupload("N");
                        JSONObject json = new JSONObject();
                        json.put("allHnum", allHnum);
                        json.put("uninsHnum", uninsHnum);
                        json.put("insHnum", allHnum - uninsHnum);
                        json.put("allMnum", allMnum);
                        json.put("uninsMnum", uninsMnum);
                        json.put("insMnum", allMnum - uninsMnum);
                        json.put("allLnum", allLnum);
                        json.put("uninsLnum", uninsLnum);
                        json.put("insLnum", allLnum - uninsLnum);
                        json.put("insNum", insNum);// 已安装数量
                        json.put("doubtNum", doubtNum);// 已安装疑似数量
                        json.put("uninsNum", uninsNum);// 未安装数量
                        json.put("allNum", allNum);// 所有需安装数量
                        result.setApptargetvalue(json.toJSONString());
                        rmv = inspectRecordService.saveInspectResult(result);
                        if (rmv.getStatus() == 0) {
                            result = (InspectResultVO) rmv.getObject();
                            rmv = new ReturnMsgVO(0, failStr,
                                    new Object[]{result, new Integer[]{allHnum, allMnum, allLnum, uninsHnum,
                                            uninsMnum, uninsLnum}});
                        }
                    }
                } else {
                    // Failed non-ultimate connection check, recorded the same way with the
                    // connection error as the message.
                    String errMsg = StringUtils.getSubString(rmv.getMessage());
                    InspectResultPatchVO patch = new InspectResultPatchVO(recordid, result.getResultid());
                    patch.setPatchid("--");
                    patch.setPatchcode("检测异常");
                    patch.setPatchncode("检测异常");
                    patch.setPatchname("安全补丁检测异常，详见服务端日志文件！");
                    patch.setPatchdesc("安全补丁检测异常，详见服务端日志文件！");
                    patch.setPatchlevel(3);
                    patch.setHasinstalled(5);
                    patch.setInstallmessage("--");
                    patch.setProvider("--");
                    patch.setDownloadlink("--");
                    patch.setIsfailed("Y");
                    patch.setFailmessage(errMsg);
                    inspectRecordService.saveInspectResultPatch(patch);
                    result.setServerip(serverinfo);
                    result.setTargetimportance(10);
                    result.setIserror("Y");
                    result.setIsfailed("Y");
                    result.setFailmessage(errMsg);
                    result.setCanupload("N");
                    JSONObject json = new JSONObject();
                    json.put("allHnum", allHnum);
                    json.put("uninsHnum", uninsHnum);
                    json.put("insHnum", allHnum - uninsHnum);
                    json.put("allMnum", allMnum);
                    json.put("uninsMnum", uninsMnum);
                    json.put("insMnum", allMnum - uninsMnum);
                    json.put("allLnum", allLnum);
                    json.put("uninsLnum", uninsLnum);
                    json.put("insLnum", allLnum - uninsLnum);
                    json.put("insNum", insNum);// 已安装数量
                    json.put("doubtNum", doubtNum);// 已安装疑似数量
                    json.put("uninsNum", uninsNum);// 未安装数量
                    json.put("allNum", allNum);// 所有需安装数量
                    result.setApptargetvalue(json.toJSONString());
                    rmv = inspectRecordService.saveInspectResult(result);
                    if (rmv.getStatus() == 0) {
                        result = (InspectResultVO) rmv.getObject();
                        rmv = new ReturnMsgVO(0, failStr, new Object[]{result,
                                new Integer[]{allHnum, allMnum, allLnum, uninsHnum, uninsMnum, uninsLnum}});
                    }
                }
            }
        }
        // Returns the last reply: after a failed first save this is that save's reply, and a
        // failed final save's reply also reaches here unchanged.
        return rmv;
    }
}
