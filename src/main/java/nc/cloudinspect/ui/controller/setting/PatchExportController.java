/*
 * Exports one patch record to a folder the user picks, either as a source archive or as the patch
 * file itself. recordVO and currEcVO are static inputs that must be assigned before confirm is
 * clicked. The two checkboxes only mirror the isSourceCode field, which onClick flips. onConfirm
 * closes the dialog and then works out the suffix, the decrypt flag and the output name. It asks
 * for a directory, then on a new thread confirms any overwrite, checks the agent environment,
 * calls AgentService.exportPatch and reports the result.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchStyle;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;

/**
 * @Description : “补丁安装” 导出操作 Controller
 */
public class PatchExportController {

    @FXML
    private GridPane root;
    @FXML
    private Button closeBtn;
    @FXML
    private JFXCheckBox sourceJCB;
    @FXML
    private JFXCheckBox patchJCB;
    @FXML
    private JFXButton cancelBtn;
    @FXML
    private JFXButton confirmBtn;

    /**
     * Single source of truth for the export mode, starting as source code; the checkboxes are
     * never read back.
     */
    private boolean isSourceCode = true;

    public static PatchRecordVO recordVO;
    public static ServerVO currEcVO;

    @FXML
    private void onClose() {
        Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void initialize() {
        this.sourceJCB.setSelected(isSourceCode);
        this.patchJCB.setSelected(!isSourceCode);
    }

    @FXML
    private void onClick(MouseEvent event) {
        // Only events with click count 1 flip the mode, so the second click of a double-click does
        // not flip it back.
        if (event.getClickCount() == 1) {
            isSourceCode = !isSourceCode;
            this.sourceJCB.setSelected(isSourceCode);
            this.patchJCB.setSelected(!isSourceCode);
        }
    }

    @FXML
    private void onConfirm(ActionEvent event) {
        // The window closes first; later steps use only the static records and isSourceCode.
        onClose();
        String ip = currEcVO.getServerip();
        String port = currEcVO.getAgentport();
        String filename = null;
        // 服务端补丁名
        String patchname = recordVO.getPatchname();
        // 服务端下载或上传补丁本地路径
        String patchpath = recordVO.getPatchPath();
        // 补丁名后缀
        String patchnamesuffix = recordVO.getDummy1();
        // When dummy1 is null the suffix is derived in order: COMMONISNTALL source gives "zip",
        // then patchname's extension, then patchpath's, else "patch"; e.g. patchname "A.patch"
        // gives "patch". After this block the suffix is never null.
        if (patchnamesuffix == null) {
            String patchsource = recordVO.getPatchSource();
            if (PatchStyle.COMMONISNTALL.equals(patchsource)) {
                patchnamesuffix = "zip";
            } else if (patchname.endsWith(".patch") || patchname.endsWith(".zip")) {
                patchnamesuffix = patchname.substring(patchname.lastIndexOf(".") + 1,
                        patchname.length());
            } else if (patchpath.endsWith(".patch") || patchpath.endsWith(".zip")) {
                patchnamesuffix = patchpath.substring(patchpath.lastIndexOf(".") + 1,
                        patchpath.length());
            } else {
                patchnamesuffix = "patch"; // 直接给一个默认值
            }
        }

        boolean needDecrypt;
        // Decryption is requested when the suffix is "zip" or "jar" in any case; any other suffix
        // downloads ciphertext.
        if (null != patchnamesuffix && patchnamesuffix.equalsIgnoreCase("zip") ||
                patchnamesuffix.equalsIgnoreCase("jar")) {
            needDecrypt = true;  //解密
        } else {
            needDecrypt = false; //不解密，密文下载
        }

        if (StringUtils.endsWith(patchname, ".zip")) {
            filename = patchname.substring(0, patchname.lastIndexOf(".zip"));
        }
        if (StringUtils.endsWith(patchname, ".patch")) {
            filename = patchname.substring(0, patchname.lastIndexOf(".patch"));
        }
        if (StringUtils.isEmpty(filename)) {
            filename = patchname;
        }
        // Source mode always writes "<name>_src.zip"; otherwise the suffix picks the extension,
        // e.g. "A" with suffix "jar" gives "A.jar".
        if (isSourceCode) {
            filename = filename + "_src.zip";
        } else {
            if (patchnamesuffix.equalsIgnoreCase("zip")) {
                filename = filename + ".zip";
            } else if (patchnamesuffix.equalsIgnoreCase("jar")) {
                filename = filename + ".jar";
            } else {
                filename = filename + ".patch";
            }
        }
        String DialogTitle = "请选择保存目录";
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle(DialogTitle);
        File file = dirChooser.showDialog(InterfaceUtils.getWindow());
        if (file != null) {
            String strFullName = file.getAbsolutePath();
            // A separator is added only if missing, since a root such as "C:\" already ends with
            // one.
            if (!strFullName.endsWith(System.getProperty("file.separator"))) {
                strFullName = strFullName + System.getProperty("file.separator");
            }
            strFullName = strFullName + filename;
            final String filePath = strFullName;
            // The overwrite check and the agent call run on a new thread so the FX thread is not
            // held during the export.
            new Thread(() -> {
                File dFile = new File(filePath);

                if (dFile.exists()) {
                    // Declining the overwrite returns before any waiting stage is shown.
                    if (!AlertUtils.displayConfirmationBack("将要生成的文件（" + dFile.getName() + "）已经存在，是否覆盖？")) {
                        return;
                    }
                }

                WaitingStage ws = InterfaceUtils.showNewWaiting("补丁文件导出中……");
                String agentPubKey = ServerCheckUtils.checkEnv(ws, currEcVO);
                // An empty key stops the export without calling the agent.
                if (StringUtils.isEmpty(agentPubKey)) {
                    return;
                }
                AgentService service = new AgentService(ip, port);
                ReturnMsgVO rmv = service.exportPatch(agentPubKey, currEcVO.getNchome(), recordVO.getPatchpk(),
                        isSourceCode, needDecrypt, filePath);
                String msg = "导出补丁文件异常：" + rmv.getMessage();
                // Status 1 is the failure case and shows the agent message after a fixed prefix;
                // any other status is reported as success with filePath.
                if (rmv.getStatus() == 1) {
                    InterfaceUtils.closeWaitingErr(ws, msg);
                } else {
                    InterfaceUtils.closeWaiting(ws, "补丁文件已导出，文件路径：" + filePath);
                }
            }).start();
        }
    }
}
