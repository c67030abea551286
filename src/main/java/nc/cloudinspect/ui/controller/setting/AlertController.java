/*
 * Generic modal message dialog, configured through static fields set before the view loads: the
 * text, the icon resource path, optional confirm text and whether cancel shows. The pressed button
 * is reported back through the static flag, true for confirm and false for close.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.InterfaceUtils;

public class AlertController {

    @FXML
    private GridPane root;
    @FXML
    private ImageView img;
    @FXML
    private Label msglb;
    @FXML
    private Text msgtx;
    @FXML
    private TextArea msgta;
    @FXML
    private JFXButton cancelBtn;
    @FXML
    private JFXButton confirmBtn;

    public static String msg = "";
    public static String imgPath = "";
    public static String btTx = "";
    /**
     * Both buttons overwrite this. Closing the window any other way leaves the previous value in
     * place.
     */
    public static boolean flag = true;
    public static boolean btflag = true; // 是否显示取消按钮
    public static boolean bttxflag = false; // 是否需要改变确定按钮文本

    @FXML
    public void initialize() {
        // 绑定隐藏的 Text 文本，借其计算高度使文本框自适应
        msgta.textProperty().bind(msgtx.textProperty());
        InterfaceUtils.showOrHide(new Node[] { msglb, msgtx }, false);
        // imgPath is looked up as a classpath resource relative to CloudInspect, so it must name a
        // bundled image.
        img.setImage(new Image(CloudInspect.class.getResourceAsStream(imgPath)));
        msglb.setText(msg);
        msgtx.setText(msg);
        msgta.setPrefHeight(msgtx.getBoundsInLocal().getHeight() + 20);
        if (bttxflag) {
            confirmBtn.setText(btTx);
        }
        // Setting managed as well as visible also removes the cancel button from layout, so no
        // empty gap is left.
        cancelBtn.setVisible(btflag);
        cancelBtn.setManaged(btflag);
        InterfaceUtils.setFocused(msglb);
    }

    @FXML
    void onClose(ActionEvent event) {
        flag = false;
        closeWin();
    }

    private void closeWin() {
        Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
    }

    @FXML
    void onConfirm(ActionEvent event) {
        flag = true;
        closeWin();
    }

}
