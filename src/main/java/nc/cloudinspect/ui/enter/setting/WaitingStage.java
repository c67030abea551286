/*
 * Provides an application-modal busy indicator owned by a parent stage: a translucent black box
 * with a spinning loading image and a message label. The constructor builds the stage and starts
 * the spin. showWaiting centres and shows it, closeWaiting stops the spin and hides it, and setMsg
 * changes the text at any time. One instance can be shown and closed repeatedly.
 */
package nc.cloudinspect.ui.enter.setting;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import nc.cloudinspect.ui.CloudInspect;

/**
 * 等待窗口
 */
public class WaitingStage {
	private Stage waiting;
	private Label msgLB;
	private RotateTransition rt;
	
	public WaitingStage(Stage parent,String msg) {
		waiting = new Stage();
		waiting.initOwner(parent);
        waiting.initStyle(StageStyle.TRANSPARENT);
        waiting.initModality(Modality.APPLICATION_MODAL);
        ImageView circleGif=new ImageView();
        circleGif.setFitWidth(100);
        circleGif.setFitHeight(100);
        circleGif.setImage(new Image(CloudInspect.class.getResourceAsStream("img/icon_loading.png")));
        Label label=getLabel();
        // getLabel creates the label on first use, so the label set by setMsg here is the same
        // object added to the box below.
        setMsg(msg);
        VBox vBox=new VBox();
        vBox.setAlignment(Pos.CENTER);
        vBox.setPrefSize(300, 300);
        vBox.setPadding(new Insets(30,30,30,30));
        vBox.setSpacing(20);
        vBox.setBackground(Background.EMPTY);
        vBox.getChildren().addAll(circleGif,label);
        vBox.setStyle("-fx-background-color: #000000;");
        vBox.setOpacity(0.8);
        Scene scene=new Scene(vBox); 
        scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
        // A null fill plus the transparent stage style lets the 0.8 opacity of the box show the
        // windows behind it.
        scene.setFill(null);
        waiting.setScene(scene);
        
        rt = new RotateTransition(Duration.seconds(1), circleGif);
        rt.setByAngle(360);
        rt.setCycleCount(RotateTransition.INDEFINITE);
        rt.setInterpolator(Interpolator.LINEAR);
        // Playing here starts the spin before the stage is shown. showWaiting plays it again,
        // which restarts it after a closeWaiting stop.
        rt.play();
	}
	
	public void showWaiting() {
		// The offsets of 150 are half the box's 300 preferred size, centring it on the
		// controller's screen point. cloudInspectController must be set.
		waiting.setX(CloudInspect.cloudInspectController.getScrennX() - 150);
		waiting.setY(CloudInspect.cloudInspectController.getScrennY() - 150);
		waiting.show();
		rt.play();
	}
	
	public void closeWaiting() {
		rt.stop();
		waiting.close();
	}
	
	public Label getLabel() {
		if(msgLB==null) {
			msgLB=new Label();
			msgLB.setPrefSize(250, 100);
			msgLB.setAlignment(Pos.CENTER);
			msgLB.setWrapText(true);
			msgLB.setTextFill(Color.web("#FFFFFF"));
			msgLB.setFont(new Font("Microsoft YaHei", 14));
		}
		return msgLB;
	}
	
	public void setMsg(String msg) {
		getLabel().setText(msg);
	}
}
