/*
 * Shows a post-install message for a patch and, when attachments are required, downloads each
 * attachment of that patch into a folder the user picks. The caller sets the static patch fields,
 * msg and needDownloadAttach before the view loads, because initialize reads them once. onDownload
 * checks input and prepares the target folder on the UI thread. It then runs the network calls and
 * file writes on a background thread behind a waiting stage. Each failing step closes the wait
 * with an error and stops, and files already written stay in place.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;
import com.galnovex.sop.patch.client.dto.DownLoadVOForClient;
import com.galnovex.sop.patch.domain.Patch;
import com.galnovex.sop.patch.dto.SimpleAttach;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AfterInstallTipController {

    @FXML
    private GridPane root;
    @FXML
    private Button closeBtn;
    @FXML
    private Label msglb;
    @FXML
    private Text msgtx;
    @FXML
    private TextArea msgta;
    @FXML
    private JFXButton attachmentsBtn;
    @FXML
    private JFXButton confirmBtn;

    private Logger logger = LogManager.getLogger(getClass());

    /**
     * Static state shared with whoever opens this dialog. Nothing here resets it, so values from
     * an earlier dialog persist unless the caller overwrites them.
     */
    public static String patchId = "";
    public static String patchCode = "";
    public static String patchName = "";
    public static String msg = "";
    public static boolean needDownloadAttach = false;

    @FXML
    public void initialize() {
        // The default instruction is filled in only when attachments are needed and no message was
        // given. It is written back into the static msg, so it stays set for later dialogs.
        if (needDownloadAttach && StringUtils.isEmpty(msg)) {
            msg = "请下载补丁附件，并按照附件文档执行操作！";
        }
        // 绑定隐藏的 Text 文本，借其计算高度使文本框自适应
        msgta.textProperty().bind(msgtx.textProperty());
        // The label and the measuring Text stay hidden, so only the text area is displayed.
        InterfaceUtils.showOrHide(new Node[] { msglb, msgtx }, false);
        msglb.setText(msg);
        msgtx.setText(msg);
        // Height is read after the text is set. A message that lays out 60 pixels tall gives an 80
        // pixel text area.
        msgta.setPrefHeight(msgtx.getBoundsInLocal().getHeight() + 20);
        InterfaceUtils.showOrHide(new Node[] { attachmentsBtn }, needDownloadAttach);
        InterfaceUtils.setFocused(msglb);
    }

    // 关闭窗口
    @FXML
    private void onClose() {
        Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
    }

    // 下载补丁附件
    @FXML
    private void onDownload() {
        // The id drives the lookup, while the code and name appear in messages and in the folder
        // name.
        if (StringUtils.isAnyBlank(patchId, patchCode, patchName)) {
            AlertUtils.displayError("传入的补丁信息无效！");
            return;
        }
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("请选择附件下载目录");
        File file = dirChooser.showDialog(root.getScene().getWindow());
        // Null means the user cancelled the chooser.
        if (file == null) {
            return;
        }
        // For a chosen folder D:\out and patch name P1 this gives D:\out\P1_附件\ with a trailing
        // separator, so attachment names are appended directly.
        String basePath = file.getAbsolutePath() + File.separator + patchName + "_附件" + File.separator;
        try {
            // A failure here aborts before any thread or network work starts.
            FileUtils.rebuildDir(basePath);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AlertUtils.displayError("重建目录【" + basePath + "】异常：" + e.getMessage());
            return;
        }
        new Thread(() -> {
            DSPService service = new DSPService();
            Stage stage = (Stage) root.getScene().getWindow();
            WaitingStage ws = InterfaceUtils.showNewWaiting(stage, "云端获取补丁附件……");
            // 判断补丁连接状态
            ReturnMsgVO rmv = service.isPatchConnected();
            // Status 1 marks failure in every ReturnMsgVO check here, and any other status counts
            // as success.
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                return;
            }
            // 根据补丁ID获取补丁详细信息
            rmv = service.getPatchDetail(patchId);
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, "补丁【" + patchCode + " " + patchName + "】详细信息获取失败：" + rmv.getMessage());
                return;
            }
            Patch patch = (Patch) rmv.getObject();
            List<SimpleAttach> attachList = patch.getAttachList();
            if (CollectionUtils.isEmpty(attachList)) {
                InterfaceUtils.closeWaitingErr(ws, "补丁【" + patchCode + " " + patchName + "】未获取到附件信息！");
                return;
            }
            // Attachments are fetched and written one at a time. The first failure ends the loop,
            // so earlier files remain on disk and later ones are skipped.
            for (SimpleAttach simpleAttach : attachList) {
                String id = simpleAttach.getId();
                String name = simpleAttach.getName();
                rmv = service.getPatchAttachments(id);
                if (rmv.getStatus() == 1) {
                    InterfaceUtils.closeWaitingErr(ws, "补丁附件【" + name + "】获取异常：" + rmv.getMessage());
                    return;
                }
                DownLoadVOForClient response = (DownLoadVOForClient) rmv.getObject();
                byte[] content = response.getDownLoadFile();
                String path = basePath + name;
                try {
                    // The attachment name comes from the server response. The file is written only
                    // if its path resolves inside the base folder, so a name such as ../x is
                    // rejected.
                    if (!isInsideDir(basePath, path)) {
                        InterfaceUtils.closeWaitingErr(ws, "补丁附件【" + name + "】名称无效！");
                        return;
                    }
                    FileUtils.writeFile(content, path);
                } catch (Exception e1) {
                    InterfaceUtils.closeWaitingErr(ws, "补丁附件【" + name + "】保存异常：" + e1.getMessage());
                    return;
                }
            }
            InterfaceUtils.closeWaiting(ws, "补丁附件已下载完成，请到【" + basePath + "】目录中查看！");
        }).start();
    }

    /**
     * Canonical paths resolve .. segments and symbolic links. The separator appended to the base
     * stops a sibling folder such as P1_附件2 from matching the prefix, and an empty name resolves
     * to the folder itself and is rejected.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }

}
