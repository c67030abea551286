/*
 * Decides whether a patch version fits a server by asking the agent at the server's IP and port
 * for its installed modules and matching each module's version against the patch version. As a
 * side effect it sets the static home_version to the version it found for that server. Agent
 * replies with status 1 are turned into exceptions carrying the agent's message.
 */
package nc.cloudinspect.ui.patch.utils;

import java.util.List;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.umpvo.InstalledModuleVO;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModuleVersionCheck {
    private static Logger logger = LogManager.getLogger(ModuleVersionCheck.class);

    /**
     * Static and not cleared in check, so it keeps the value from an earlier call until it is
     * overwritten; on an empty module list it holds a message instead of a version.
     */
    public static String home_version;

    public static boolean check(PatchInstallVO patchvo) throws Exception {
        boolean is = false;
        String version = patchvo.getVersionxml();
        ServerVO info = patchvo.getInfo();
        String ip = info.getServerip();
        String port = info.getAgentport();
        String nchome = info.getNchome();
        AgentService service = new AgentService(ip, port);
        ReturnMsgVO rmv = service.isConnected(nchome);
        // The connect reply carries the agent's public key, which the module query needs, so these
        // two calls must happen in this order.
        if (rmv.getStatus() == 1) {
            throw new Exception(rmv.getMessage());
        }
        String agentPubKey = (String) rmv.getObject();
        rmv = service.getAllModules(agentPubKey, nchome);
        if (rmv.getStatus() == 1) {
            throw new Exception(rmv.getMessage());
        }
        List<InstalledModuleVO> allModulelist = (List<InstalledModuleVO>) rmv.getObject();
        if (allModulelist == null || allModulelist.size() <= 0) {
            home_version = "从应用服务器环境的.installhistory.xml和.installhistory2.xml中未获取到任何模块信息";
            logger.error("从应用服务器环境的.installhistory.xml和.installhistory2.xml中未获取到任何模块信息");
            return is;
        }
        // A module with code "10" records its version but the loop goes on; the first matching
        // module overrides it and ends the loop.
        for (InstalledModuleVO module : allModulelist) {
            if(StringUtils.equals("10", module.getCode())){
            	home_version = module.getRealVersion();
            }
            if (matchInstallVO(module, version)) {
                is = true;
                home_version = module.getRealVersion();
                break;
            }
        }
        // Falls back to the first module's version only when nothing has set home_version so far.
        if(StringUtils.isEmpty(home_version)){
        	home_version = allModulelist.get(0).getRealVersion();
        }
        return is;
    }

    /**
     * Reduces a module version to the form used for comparison. Example: "6.3.0" gives "NC6.3" and
     * "2.053.000" gives "NC2.053", cut at the second dot. "NC Cloud 2105" gives "NCCloud2105", and
     * YonBIP versions are returned unchanged.
     */
    private static String getBigVersion(String mcode, String mname, String mversion) {
        try {
            if (mversion.contains(".")) {
                String[] versions = mversion.split("\\.");
                if (mversion.contains("NC Cloud")) {
                    return mversion.replaceAll(" ", "");
                } else if (mversion.contains("YonBIP")) {
                    return mversion;
                } else if (versions.length > 1) {
                    // NC版本需要两级，例：2.053.000 || 6.3.0 取前两级NC2.0、NC6.3
                    return "NC" + mversion.substring(0, mversion.indexOf('.', mversion.indexOf('.') + 1));
                } else {
                    return mversion;
                }
            } else {
                if (mversion.contains("NC Cloud")) { // NC Cloud 2105值“NC Cloud 2105”
                    return mversion.replaceAll(" ", "");
                }
                return mversion;
            }
        } catch (Exception e) {
            // Reached, for example, by "6.5", which has only one dot, so indexOf for a second dot
            // returns -1 and substring throws; the method then returns null.
            logger.error("模块版本【" + mcode + " " + mname + " " + mversion
                + "】解析失败：" + e.getMessage());
            return null;
        }
    }

    private static boolean matchInstallVO(InstalledModuleVO installedModuleVO,
        String version) {
        boolean result = false;
        if (compareBigVerNew(installedModuleVO.getCode(),
            installedModuleVO.getName(), installedModuleVO.getRealVersion(), version)) {
            result = true;
        }
        return result;
    }

    /**
     * 补丁包的版本号与模块的版本号进行匹配，任一版本号为空则视为匹配
     * 
     * @param installedModuleVer
     * @return
     */
    private static boolean compareBigVerNew(String mcode, String mname, String installedModuleVer,
        String patchversion) {
        // An empty version on either side counts as a match.
        if (StringUtils.isEmpty(installedModuleVer) || StringUtils.isEmpty(patchversion)) {
            return true;
        }
        String mversion = getBigVersion(mcode, mname, installedModuleVer);
        if (StringUtils.startsWith(patchversion, "HRPG")) {
            // 如果应用服务器版本为NC6.3，则HRPG补丁就适用
            return StringUtils.startsWith(mversion, "NC6.3");
        } else if (StringUtils.startsWith(patchversion, "YonBIP高级版")
            && StringUtils.startsWith(mversion, "YonBIP")) {
            // The YonBIP高级版 prefix is stripped and the rest trimmed. "2305(2207SP)" needs a module
            // version containing SP1; any other value must appear between underscores in a version
            // without SP1.
            String subStr = StringUtils.replace(patchversion, "YonBIP高级版", "");
            subStr = subStr.trim();
            if (StringUtils.equals("2305(2207SP)", subStr)) {
                return StringUtils.contains(mversion, "SP1");
            }
            return StringUtils.contains(mversion, "_" + subStr + "_") && !StringUtils.contains(mversion, "SP1");
        } else {
            // Plain prefix test: patch "NC6.3" matches a module "6.3.0", which reduces to "NC6.3".
            return StringUtils.startsWith(mversion, patchversion);
        }
    }
}
