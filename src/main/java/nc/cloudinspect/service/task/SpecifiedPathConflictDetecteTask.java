/*
 * Checks that code under the given paths matches across an application-server cluster. It looks up
 * the given main server and its subordinate servers, runs SpecifiedPathConflictDetecteSingleTask
 * on each in parallel, and then compares every subordinate's results against the master's. Any
 * per-server failure turns the whole run into a failure with the joined messages. Otherwise the
 * differences are merged without duplicates and returned as a list of DetectResultVO.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Data;

import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.umpvo.FileMd5;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.patch.utils.CompareDirsFile;
import nc.cloudinspect.ui.patch.utils.PatchFileUtils;
import nc.cloudinspect.ui.vo.DetectResultVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 指定目录冲突检查服务接口
 */
@Data
public class SpecifiedPathConflictDetecteTask {

    /**
     * Used only to log exceptions raised while running or comparing tasks.
     */
    private Logger logger = LogManager.getLogger(this.getClass());

    /**
     * The main server whose id selects the cluster, and whose ip names the master side in
     * comparisons.
     */
    private ServerVO server;

    private List<String> paths;


    public SpecifiedPathConflictDetecteTask(ServerVO server, List<String> paths) {
        this.server = server;
        this.paths = paths;
    }

    /**
     * 执行检测任务
     */
    public ReturnMsgVO excuteTask() {
        ReturnMsgVO rmv = null;

        //根据主服务器查从服务器
        Long serverid = server.getServerid();
        ServerService serverService = new ServerService();
        // Selects APPSERVER rows that are either this server marked as main ('Y') or servers whose
        // main-server id is this id and marked 'N'. For example, id 7 matches the main row 7 plus
        // each subordinate pointing to 7.
        String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "'";
        where = where + " and ( (" + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y') or (" + ServerVO.MAINSERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='N'))";
        rmv = serverService.getServerListByCondition(where);

        if (rmv.getStatus() == 0) {
            List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
            // An empty or null list is reported as no application server found.
            if (serverList != null && serverList.size() > 0) {
                List<SpecifiedPathConflictDetecteSingleTask> taskList = new ArrayList<>();
                for (ServerVO vo : serverList) {
                    SpecifiedPathConflictDetecteSingleTask task = new SpecifiedPathConflictDetecteSingleTask(vo, paths);
                    taskList.add(task);
                }
                ExecutorService pool = null;
                try {
                    // One thread per server, so every server runs its detection at the same time.
                    pool = ThreadUtils.getFixedThreadPool(serverList.size(), "SpecifiedPathConflictDetecteSingleTask");
                    List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
                    pool.shutdown();
                    StringBuffer sb = new StringBuffer();
                    Map<String, JSONObject> masterResult = new HashMap<>();
                    List<JSONObject> jsonList = new ArrayList<>();
                    List<DetectResultVO> resultList = new ArrayList<>();
                    for (Future<ReturnMsgVO> future : futureList) {
                        ReturnMsgVO frmv = future.get();
                        if (frmv.getStatus() == 1) {
                            sb.append(frmv.getMessage());
                            sb.append("\n");
                        } else {
                            JSONObject json = (JSONObject) frmv.getObject();
                            boolean ismaster = json.getBoolean("ismaster");
                            // The master's results map becomes the baseline. With no master result
                            // it stays an empty map, and with several masters the last one read
                            // wins.
                            if (ismaster) {
                                masterResult = json.getObject("results", Map.class);
                            } else {
                                jsonList.add(json);
                            }
                        }
                    }
                    String errMsg = sb.toString();
                    if (StringUtils.isEmpty(errMsg)) {
                        Map<String, FileMd5> result = new HashMap<>();
                        Map<String, JSONObject> outmap = null;
                        CompareDirsFile compare = new CompareDirsFile();
                        String masterip = server.getServerip();
                        for (JSONObject json : jsonList) {
                            // Each subordinate gets a new copy of the master map, so nothing
                            // compareFile does with its first argument carries over to the next
                            // subordinate.
                            outmap = new HashMap<>();
                            outmap.putAll(masterResult);
                            ServerVO cserver = json.getObject("server", ServerVO.class);
                            String cip = cserver.getServerip();
                            Map<String, JSONObject> cResult = json.getObject("results", Map.class);
                            List<FileMd5> list = compare.compareFile(outmap, cResult, masterip, cip);
                            if (list != null && list.size() > 0) {
                                for (FileMd5 file : list) {
                                    // ip + path + md5 as the key merges identical differences
                                    // reported through different comparisons into one entry.
                                    String key = file.getIp() + file.getFilePath() + file.getMd5();
                                    result.put(key, file);
                                }
                            }
                            outmap = null;
                        }
                        // With a single master and no subordinates, the result map stays empty and
                        // an empty list is returned as success.
                        resultList = PatchFileUtils.mapToArray(result);
                        rmv = new ReturnMsgVO(0, resultList);
                    } else {
                        rmv = new ReturnMsgVO(1, errMsg);
                    }
                } catch (Exception e) {
                    // Exceptions from the pool, a future or the comparison fail the whole check.
                    String errMsg = "服务端集群环境代码一致性检查异常：" + e.getMessage();
                    logger.error(errMsg, e);
                    rmv = new ReturnMsgVO(1, errMsg);
                } finally {
                    ThreadUtils.shutdown(pool);
                }
            } else {
                rmv = new ReturnMsgVO(1, "未获取到应用服务器信息！");
            }
        }

        // If the server lookup itself failed, its own ReturnMsgVO is returned unchanged.
        return rmv;
    }

}
