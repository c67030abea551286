/*
 * Pushes patch installation records from a production server's agent to the cloud patch service.
 * The first syncPatch accepts only production servers. On a background thread it checks cloud and
 * agent connectivity and counts two record sets. It reads both in pages of 100: unsynced records
 * go through AgentService.syncPatchRecord, and status-6 records are marked as installed offline in
 * the cloud. The second syncPatch confirms with the user, sends one patch record for the main
 * production app server, and on success rewrites the local record. Both show a waiting stage and
 * refresh the controller through Platform.runLater.
 */
package nc.cloudinspect.ui.patch.action;

import com.galnovex.sop.patch.client.cloudsyn.dto.CloudSyncingRequestVO;
import com.galnovex.sop.patch.client.cloudsyn.dto.CloudSyncingResponseVO;
import com.galnovex.sop.patch.client.dto.PatchDisplayForClient;
import com.galnovex.sop.patch.client.dto.PatchPageForClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.PatchAction;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.PatchManageController;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.Cache;

public class PatchSync {

  private Logger logger = LogManager.getLogger(this.getClass());

  /**
   * 补丁记录同步
   */
  public void syncPatch(ServerVO currEcVO, boolean isSilent, PatchManageController pmc) {
    // The server classify description must equal the PRODUCTSERVER description; any other
    // environment returns before any thread or remote call, with a warning only when not silent.
    String envname = currEcVO.getServerclassify();
    if (!StringUtils.equals(ServerClassify.PRODUCTSERVER.getDesc(), envname)) {
      String msg = "当前环境不是生产环境，无需执行云同步！";
      if (!isSilent) {
        AlertUtils.displayWarning(msg);
      }
      logger.debug(msg);
      return;
    }
    String ip = currEcVO.getServerip();
    String port = currEcVO.getAgentport();
    String nchome = currEcVO.getNchome();
    String serverCode = currEcVO.getServercode();
    DSPService dsp = new DSPService();
    String serviceNum = currEcVO.getServicenum();
    // The cache key joins service number, server code and "PR" with dashes; for example,
    // serviceNum "S1" and servercode "C1" give "S1-C1-PR". The single-patch method builds the same
    // key from the main server's code.
    String cachename = serviceNum + '-' + currEcVO.getServercode() + '-' + "PR";
    Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename, String.class, PatchRecordVO.class);
    // These fragments begin with "and" because they are appended to the agent-side query. The
    // first selects unsynced records whose status is not 6, and the second selects status-6
    // records for the same service number.
    String where = "and servicenum='" + serviceNum + "' and synchronizeflag=0 and patchstatus!=6";
    String where1 = "and servicenum='" + serviceNum + "' and patchstatus=6";
    // The remote calls and paging run on a separate thread while the waiting stage shows progress.
    // The early exits close the stage, silently or with the error message depending on isSilent.
    Thread t = new Thread(() -> {
      WaitingStage ws = InterfaceUtils.showNewWaiting("云同步处理中……");
      try {
        // Across these calls a ReturnMsgVO status of 1 means failure, and the message carries the
        // reason.
        ReturnMsgVO rmv = dsp.isPatchConnected();
        if (rmv.getStatus() == 1) {
          if (isSilent) {
            InterfaceUtils.closeWaiting(ws);
          } else {
            InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
          }
          return;
        }
        String agentPubKey = null;
        // The environment check runs only in interactive mode, and an empty result stops the sync.
        // Its key is later replaced by the one isConnected returns.
        if (!isSilent) {
          agentPubKey = ServerCheckUtils.checkEnv(ws, currEcVO);
          if (StringUtils.isEmpty(agentPubKey))
            return;
        }
        AgentService service = new AgentService(ip, port);
        rmv = service.isConnected(nchome);
        if (rmv.getStatus() == 1) {
          if (isSilent) {
            InterfaceUtils.closeWaiting(ws);
          } else {
            InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
          }
          return;
        }
        // The key returned by the agent connection check is passed to every later agent call in
        // this run.
        agentPubKey = (String) rmv.getObject();
        rmv = service.getPatchRecordTableDataSize(agentPubKey, nchome, where);
        if (rmv.getStatus() == 1) {
          if (isSilent) {
            InterfaceUtils.closeWaiting(ws);
          } else {
            InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
          }
          return;
        }
        int size1 = (int) rmv.getObject();
        int size2 = 0;
        rmv = service.getPatchRecordTableDataSize(agentPubKey, nchome, where1);
        // The branch is inverted: work continues only when the second count succeeds, and a
        // failure falls through to the else branch near the end.
        if (rmv.getStatus() != 1) {
          size2 = (int) rmv.getObject();
          // With no records in either set there is nothing to send, so the stage closes and an
          // information alert appears only when not silent.
          if (size1 <= 0 && size2 <= 0) {
            InterfaceUtils.closeWaiting(ws);
            if (!isSilent)
              AlertUtils.displayInformationBack("生产环境中未查询到需要云同步的补丁记录数据！");
            return;
          }
          // Error messages from every page collect here; an empty buffer at the end means the
          // whole sync succeeded.
          StringBuilder sb = new StringBuilder();
          if (size1 > 0) {
            // Pages are rounded up: size1 = 250 gives 250 / 100 = 2 plus 1 for the remainder of
            // 50, so 3 pages with offsets 0, 100 and 200.
            int perSize = 100;
            int left = size1 % perSize;
            int pages = size1 / perSize;// 一共查询多少页
            if (left > 0)
              pages++;
            for (int i = 0; i < pages; i++) {
              int currPage = i + 1;// 当前页
              int fromIndex = (currPage - 1) * perSize;// 从第几条开始查询
              String limit = " limit " + perSize + " offset " + fromIndex + " ";
              rmv = service.getPatchRecordDatas(serverCode, agentPubKey, nchome, where, limit);
              if (rmv.getStatus() == 1) {
                sb.append(rmv.getMessage());
              } else {
                List<PatchRecordVO> prList = (List<PatchRecordVO>) rmv.getObject();
                // Exceptions are caught per page, so one failing batch is logged and recorded
                // while later pages still run.
                try {
                  rmv = service.syncPatchRecord(cache, currEcVO, prList);
                  if (rmv.getStatus() == 1) {
                    sb.append(rmv.getMessage());
                  }
                } catch (Exception e) {
                  String msg = "云同步执行异常：" + e.getMessage();
                  logger.error(msg, e);
                  sb.append(msg);
                }
              }
            }
          }
          // Status-6 records are paged the same way, but each record is looked up in the cloud
          // instead of being pushed in bulk.
          if (size2 > 0) {
            int perSize = 100;
            int left = size2 % perSize;
            int pages = size2 / perSize;// 一共查询多少页
            if (left > 0)
              pages++;
            for (int i = 0; i < pages; i++) {
              int currPage = i + 1;// 当前页
              int fromIndex = (currPage - 1) * perSize;// 从第几条开始查询
              String limit = " limit " + perSize + " offset " + fromIndex + " ";
              rmv = service.getPatchRecordDatas(serverCode, agentPubKey, nchome, where1, limit);
              if (rmv.getStatus() == 1) {
                sb.append(rmv.getMessage());
              } else {
                List<PatchRecordVO> prList = (List<PatchRecordVO>) rmv.getObject();
                for (PatchRecordVO prvo : prList) {
                  // The cloud search matches by patch code within this service number and asks for
                  // one result on page 1; only that first hit is marked installed offline with
                  // flag "1".
                  Map<String, Object> params = new HashMap<>();
                  params.put("keywords", prvo.getPatchcode());
                  params.put("identifyNO", serviceNum);
                  params.put("pageIndex", "1");
                  params.put("pageSize", "1");
                  rmv = dsp.getCommonPatches(params);
                  if (rmv.getStatus() == 0) {
                    PatchPageForClient<PatchDisplayForClient> cpPageVO = (PatchPageForClient<PatchDisplayForClient>) rmv
                        .getObject();
                    List<PatchDisplayForClient> pdList = cpPageVO.getContent();
                    // When the cloud returns no matching patch, the record is skipped and no
                    // message is added.
                    if (pdList != null && pdList.size() > 0) {
                      PatchDisplayForClient pd = pdList.get(0);
                      rmv = dsp.setManualInstall(serviceNum, pd.getPk_patch(), "1", "设置线下已安装");
                      if (rmv.getStatus() == 1) {
                        sb.append(rmv.getMessage());
                      }
                    }
                  } else {
                    sb.append(rmv.getMessage());
                  }
                }
              }
            }
          }
          // In silent mode the stage just closes, so errors collected in sb are not shown to the
          // user.
          if (isSilent) {
            InterfaceUtils.closeWaiting(ws);
          } else {
            if (StringUtils.isEmpty(sb.toString())) {
              InterfaceUtils.closeWaiting(ws, "云同步完成！");
            } else {
              InterfaceUtils.closeWaitingErr(ws, sb.toString());
            }
            // The controller refresh is queued on the JavaFX thread because this code runs on a
            // worker thread; it happens only in interactive mode.
            Platform.runLater(() -> {
              if (pmc != null) {
                pmc.onRefreshInfo();
                pmc.onSearchRecordBtn();
              }
            });
          }
        } else {
          // This branch handles a failed count of status-6 records.
          if (isSilent) {
            InterfaceUtils.closeWaiting(ws);
          } else {
            InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
          }
        }
        return;
      } catch (Exception e) {
        if (isSilent) {
          InterfaceUtils.closeWaiting(ws);
        } else {
          InterfaceUtils.closeWaitingErr(ws, e.getMessage());
        }
        logger.error(e.getMessage(), e);
      }
    });
    t.start();
  }

  /**
   * 单条补丁记录云同步
   */
  public void syncPatch(PatchVO patch, PatchManageController pmctr) {
    String msg = "请确认是否已按方案说明进行操作；\n如未操作，请点击取消，然后通过下载按钮下载方案包；\n如已操作完成，点击确认即可，确认后该补丁方案将从补丁安装列表中消失。";
    // Cancelling the confirmation leaves the method without any lookup or remote call.
    boolean flag = AlertUtils.displayConfirmation(msg);
    if (flag) {
      String serviceNum = CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
      ServerService envc = new ServerService();
      // The query selects production app servers flagged as main nodes; only the first one
      // returned is used.
      String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and "
                     + ServerVO.SERVERCLASSIFY + "='" + ServerClassify.PRODUCTSERVER.getDesc() + "' and "
                     + ServerVO.ISMAINSERVER + "='Y'";
      ReturnMsgVO rmv = envc.getServerListByCondition(where);
      if (rmv.getStatus() == 1) {
        AlertUtils.displayError(rmv.getMessage());
        return;
      }
      List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
      if (serverList != null && serverList.size() > 0) {
        ServerVO vo = serverList.get(0);
        String serverpk = vo.getServerid().toString();
        Thread t = new Thread(() -> {
          WaitingStage ws = InterfaceUtils.showNewWaiting("云同步处理中……");
          DSPService dsp = new DSPService();
          ReturnMsgVO rmvs = dsp.isPatchConnected();
          if (rmvs.getStatus() == 1) {
            InterfaceUtils.closeWaitingErr(ws, rmvs.getMessage());
            return;
          } else {
            CloudSyncingRequestVO requestbody = new CloudSyncingRequestVO();
            requestbody.setIdentifyno(serviceNum);
            requestbody.setServerpk(serverpk);
            // The cloud DTO PatchRecordVO is written with its full name because the imported
            // PatchRecordVO is the local agent record type.
            List<com.galnovex.sop.patch.client.cloudsyn.dto.PatchRecordVO> prList = new ArrayList<>();
            prList.add(new com.galnovex.sop.patch.client.cloudsyn.dto.PatchRecordVO(patch, serverpk));
            requestbody.setRecords(prList);
            rmvs = dsp.syncPatchRecords(requestbody);
            if (rmvs.getStatus() == 0) {
              CloudSyncingResponseVO response = (CloudSyncingResponseVO) rmvs.getObject();
              // The call can succeed overall while this record fails, so success is judged by
              // whether the patch id appears in the failed primary key list.
              List<String> failpks = response.getFailpks();
              String patchpk = patch.getId();
              if (failpks.contains(patchpk)) {
                String msgErr = "补丁【" + patch.getId() + " " + patch.getCode() + " " + patch.getName() + "】云同步失败；\n"
                                + response.getMessage();
                logger.error(msgErr);
                InterfaceUtils.closeWaitingErr(ws, msgErr);
              } else {
                String ip = vo.getServerip();
                String port = vo.getAgentport();
                AgentService service = new AgentService(ip, port);
                String cachename = serviceNum + '-' + vo.getServercode() + '-' + "PR";
                Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename,
                    String.class, PatchRecordVO.class);
                // After the cloud accepts the record, the local copy gets status 5, synchronize
                // flag 1 and the current time. It is stored through the agent with the CLOUDSYNC
                // action and the same cache naming as the bulk sync.
                PatchRecordVO prvo = new PatchRecordVO(patch);
                prvo.setPatchstatus(5);
                prvo.setSynchronizeflag(1);
                Date date = new Date();
                prvo.setSynchronizetime(date);
                rmvs = service.updatePatchRecord(cache, vo, prvo, PatchAction.CLOUDSYNC);
                if (rmvs.getStatus() == 1) {
                  logger.error(rmvs.getMessage());
                  InterfaceUtils.closeWaitingErr(ws, rmvs.getMessage());
                  return;
                }
                InterfaceUtils.closeWaiting(ws);
                // The refresh runs on the JavaFX thread and clears the search, so the synced patch
                // drops out of the install list.
                Platform.runLater(() -> {
                  if (pmctr != null) {
                    pmctr.onRefreshInfo();
                    pmctr.clearSearch1();
                    pmctr.onInstallRefresh();
                  }
                });
              }
            } else {
              String msgErr = "补丁【" + patch.getId() + " " + patch.getCode() + " " + patch.getName() + "】云同步失败；\n"
                              + rmvs.getMessage();
              logger.error(msgErr);
              InterfaceUtils.closeWaitingErr(ws, msgErr);
            }
          }
        });
        t.start();
      } else {
        // No main production app server was found, so there is nowhere to attach the cloud record.
        AlertUtils.displayError("未获取到正式服务器主节点信息！");
        return;
      }
    }
  }
}
