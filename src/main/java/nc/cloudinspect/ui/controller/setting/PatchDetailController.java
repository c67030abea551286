/*
 * Fills a patch detail dialog from the static patchVO, which must be assigned before the view
 * loads because initialize dereferences it straight away. initialize copies the patch fields into
 * labels, renames the issue tab by the issp flag, and hides the checksum row or the install button
 * bar as needed. onConfirm hands the shared PatchInstallController state on, closes this window
 * and opens the InstallConfirm stage as an application-modal window. The two copy handlers put
 * label text on the system clipboard and show a notice.
 */
package nc.cloudinspect.ui.controller.setting;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.ui.enter.setting.InstallConfirm;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.PatchInfoVO;

/**
 * @Description : “补丁安装” 详细面板界面 Controller
 */
public class PatchDetailController {

    @FXML
    private VBox root;
    @FXML
    private Button closeBtn;

    @FXML
    private Label pnameLb;
    // 补丁编码
    @FXML
    private Label pcodeLb;
    @FXML
    private Hyperlink copyCode;
    @FXML
    private Label pversionLb;
    @FXML
    private Label pmoduleLb;
    @FXML
    private Label ptypeLb;
    @FXML
    private Label pauthorLb;
    @FXML
    private Label pdeptLb;
    @FXML
    private Label pdateLb;
    @FXML
    private Label pstatusLb;
    @FXML
    private Label pdeployLb;
    @FXML
    private Label plevelLb;
    @FXML
    private Label pisspLb;
    @FXML
    private Label pismpLb;
    @FXML
    private Tab issueTab;
    @FXML
    private Label pissuecodeHLb;
    @FXML
    private Label pissueHLb;
    @FXML
    private Label pissueinfHLb;
    @FXML
    private Label pissuecodeLb;
    @FXML
    private Label pissueLb;
    @FXML
    private Label pissueinfLb;
    @FXML
    private Label puseinsLb;
    @FXML
    private Label funcLb;
    @FXML
    private HBox pjymHb;
    @FXML
    private Label pjymLb;
    @FXML
    private Hyperlink copyHash;
    @FXML
    private TabPane tabroot;

    @FXML
    private HBox btnHb;
    @FXML
    private Button confirmPBtn;
    /**
     * Shared static input, written by whoever opens this dialog and read only during initialize,
     * so later changes do not refresh an open window.
     */
    public static PatchVO patchVO;

    @FXML
    private void onClose() {
        close();
        // Runs only on the close path; onConfirm closes through close() without this call.
        FileUtils.delete();
    }

    private void close() {
        // Resolves the window from root's scene, so it only works while root is attached to a
        // shown stage.
        Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void initialize() {
        // Fixes every tab at 30 px high and 150 px wide.
        tabroot.setStyle("-fx-tab-min-height: 30.0; -fx-tab-max-height: 30.0; -fx-tab-max-width: 150.0; -fx-tab-min-width: 150.0;");
        pnameLb.setText(patchVO.getName());
        pcodeLb.setText(patchVO.getCode());
        pversionLb.setText(patchVO.getVersion());
        pmoduleLb.setText(patchVO.getModule());
        ptypeLb.setText(patchVO.getType());
        pauthorLb.setText(patchVO.getAuthor());
        pdeptLb.setText(patchVO.getDept());
        pdateLb.setText(patchVO.getDate());
        pstatusLb.setText(patchVO.getStatus());
        pdeployLb.setText(patchVO.getDeploy());
        plevelLb.setText(patchVO.getLevel());
        pisspLb.setText(patchVO.getIssp());
        pismpLb.setText(patchVO.getIsmp());

        // The prefix is "问题" (issue) unless issp is exactly "是" (yes), in which case it becomes
        // "漏洞" (vulnerability).
        String tabName = "问题";
        if (StringUtils.equals("是", patchVO.getIssp())) {
            tabName = "漏洞";
        }

        String hashval = patchVO.getHashval();
        // The checksum row stays only when issp is "是" and the hash is non-empty; for example issp
        // "是" with an empty hash still hides it, and pjymLb keeps its FXML text.
        if (!StringUtils.equals("是", patchVO.getIssp()) || StringUtils.isEmpty(hashval)) {
            InterfaceUtils.showOrHide(new Node[]{pjymHb}, false);
        } else {
            this.pjymLb.setText(hashval);
        }

        // Header texts join the prefix with a fixed suffix, e.g. "漏洞" + "编码：" gives "漏洞编码：".
        this.issueTab.setText(tabName + "信息");
        this.pissuecodeHLb.setText(tabName + "编码：");
        this.pissueHLb.setText(tabName + "描述：");
        this.pissueinfHLb.setText(tabName + "影响：");

        pissuecodeLb.setText(patchVO.getIssuecode());
        pissueLb.setText(patchVO.getIssue());
        pissueinfLb.setText(patchVO.getIssueinf());

        puseinsLb.setText(patchVO.getPatchuseins());
        funcLb.setText(patchVO.getFuncVerifyInfo());

        // Only the basic-info labels get tooltips; status, deploy, level and issue labels get
        // none.
        Labeled[] lbArr = new Labeled[]{pnameLb, pcodeLb, pversionLb, pmoduleLb, ptypeLb, pauthorLb, pdeptLb,
                pdateLb};
        for (Labeled lb : lbArr) {
            InterfaceUtils.setTooltip(lb);
        }
        InterfaceUtils.setTooltip(this.copyCode, "复制");
        InterfaceUtils.setTooltip(this.copyHash, "复制");

        // The button bar, and with it onConfirm, is reachable only when installFlag is true.
        InterfaceUtils.showOrHide(new Node[]{btnHb}, patchVO.isInstallFlag());
    }

    @FXML
    public void onConfirm() {
        // Depends on PatchInstallController's static piVO and patchInstallVO being set; a null
        // patchInstallVO throws here, before the window closes.
        PatchInfoVO pivo = PatchInstallController.piVO;
        PatchInstallController.patchInstallVO.fillVO(pivo);
        close();
        // Deferred with runLater so the modal stage is created after this handler returns and this
        // window is already closed.
        Platform.runLater(() -> {
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            InstallConfirm.start(stage);
        });

    }

    /**
     * 复制补丁编码
     */
    @FXML
    private void onCopyCode() {
        // Copies the displayed text, which equals patchVO.getCode() after initialize.
        String patchCode = this.pcodeLb.getText();
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(patchCode);
        clipboard.setContent(content);
        AlertUtils.displayInformation("已复制补丁编码【" + patchCode + "】。");
        InterfaceUtils.setFocused(this.pcodeLb);
    }

    @FXML
    private void onCopyHash() {
        // Copies whatever pjymLb shows, which is the hash only when the row was left visible.
        String hashval = this.pjymLb.getText();
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(hashval);
        clipboard.setContent(content);
        AlertUtils.displayInformation("已复制校验码【" + hashval + "】。");
        InterfaceUtils.setFocused(this.pjymLb);
    }
}
