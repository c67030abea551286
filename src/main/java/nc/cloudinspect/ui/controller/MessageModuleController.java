package nc.cloudinspect.ui.controller;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.InterfaceUtils;

/**
 * Controller for one message row. It starts collapsed with the id and body labels hidden, and the
 * first open marks the message read on the server.
 */
public class MessageModuleController {

	@FXML private VBox mVb;
	@FXML private GridPane aGp;
    @FXML private Label tLb;
    @FXML private Label idLb;
    @FXML private ImageView aImg;
    @FXML private Label aLb;
    
    private boolean expanded=false;
    private boolean marked = false; //是否标记已读
	private CloudInspectController inspectController;
    
    @FXML
    private void initialize() {
    	expanded=false;
    	InterfaceUtils.showOrHide(new Node[]{idLb,aLb}, expanded);
    }

    /**
     * Only single clicks count. Both server calls run on a worker thread. A status of 1 from
     * either call ends with an error dialog and leaves marked false, so the next open tries again.
     */
    private void onMark(MouseEvent event) {
    	if (event.getClickCount() == 1) {   		
    		// Read on the FX thread, before the worker starts.
    		String id=idLb.getText();
    		DSPService service = new DSPService();
    		Thread thread = new Thread(() -> {
    			InterfaceUtils.showWaiting("云端标记消息已读……");
    			ReturnMsgVO rmv=service.isPatchConnected(); 
    			if(rmv.getStatus()==1)
    			{
    				//连接补丁服务器失败，直接弹框
    				InterfaceUtils.closeWaitingErr(rmv.getMessage());
    				return;
    			}
    			rmv = service.markMessageRead(id);
    			if(rmv.getStatus() == 1)
        		{
        			InterfaceUtils.closeWaitingErr(rmv.getMessage());
        			return;
        		}
    			InterfaceUtils.closeWaiting();
    			// Set only after both calls succeed. The row stays expanded.
    			setMarked(true); //标记已读不关闭收起详细内容
    			//更新消息数量，标记背景颜色
    			Platform.runLater(()->{
    				// The unread count never goes below zero, and reaching zero hides the
    				// indicator. For example, a count of 1 becomes 0 and the icon is hidden.
    				int msgNum = this.getHm().getMsgNum()-1;
    				if (msgNum<=0) {
    					msgNum = 0;
    					this.getHm().showImg(false);
					}
    				this.getHm().setMsgNum(msgNum);
    				mVb.setStyle("-fx-background-color: #dcdcdc;");
    			});   			
    		});
    		thread.start();   		
    	}
	}
    
    @FXML
    private void onOpen(MouseEvent event) {
    	if (event.getClickCount() == 1) {   		
    		expanded=!expanded;
    		String imgPath = "img/icon_arrow_r.png";
    		if(expanded)
    		{
    			imgPath="img/icon_arrow_d.png";
    		}
    		aImg.setImage(new Image(CloudInspect.class.getResourceAsStream(imgPath)));
    		InterfaceUtils.showOrHide(new Node[]{aLb}, expanded);
    		// Both expanding and collapsing try to mark the message until it succeeds once.
    		if(!isMarked()) {
    			//标记已读
            	onMark(event);
    		}
    	}
    }
    
	public CloudInspectController getHm() {
		return inspectController;
	}

	public void setHm(CloudInspectController inspectController) {
		this.inspectController = inspectController;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}
    
    
}
