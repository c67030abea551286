/*
 * Fills a read-only detail dialog for one environment check result, taken from the static ecrVO.
 * The caller must set ecrVO before the FXML is loaded, because initialize reads it straight away.
 * Every label then gets a tooltip through InterfaceUtils, and the close button closes the hosting
 * stage.
 */
package nc.cloudinspect.ui.controller.setting;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.EnvCheckResultsTableVO;

public class EnvCheckResultController {

	@FXML
	private GridPane root;
	@FXML
	private Button closeBtn;
	@FXML
	private Label snumLb;
	@FXML
	private Label ipLb;
	@FXML
	private Label oipLb;
	@FXML
	private Label fnameLb;
	@FXML
	private Label statusLb;
	@FXML
	private Label compareLb;
	@FXML
	private Label fpathLb;
	@FXML
	private Label ofpathLb;
	@FXML
	private Label fsizeLb;
	@FXML
	private Label ofsizeLb;
	@FXML
	private Label flmtimeLb;
	@FXML
	private Label oflmtimeLb;
	
	/**
	 * Static handoff from the caller to initialize; if it is null when the view loads, initialize
	 * throws.
	 */
	public static EnvCheckResultsTableVO ecrVO;
	
	@FXML
	private void onClose() {
		Stage stage = (Stage) root.getScene().getWindow();
		stage.close();
	}
	
	@FXML
	private void initialize() {
		snumLb.setText(ecrVO.getSnum());
		ipLb.setText(ecrVO.getIp());
		oipLb.setText(ecrVO.getOip());
		fnameLb.setText(ecrVO.getFname());
		statusLb.setText(ecrVO.getStatus());
		compareLb.setText(ecrVO.getCompare());
		String fpath=ecrVO.getFpath();
		// Empty paths and empty times are shown as a fixed "missing" marker rather than as blank
		// text.
		fpathLb.setText(StringUtils.isEmpty(fpath)?"缺失":fpath);
		String ofpath=ecrVO.getOfpath();
		ofpathLb.setText(StringUtils.isEmpty(ofpath)?"缺失":ofpath);
		String fsize=ecrVO.getFsize();
		fsizeLb.setText(StringUtils.isEmpty(fpath)?"缺失":fsize);
		String ofsize=ecrVO.getOfsize();
		ofsizeLb.setText(StringUtils.isEmpty(ofpath)?"缺失":ofsize);
		String flmtime=ecrVO.getFlmtime();
		flmtimeLb.setText(StringUtils.isEmpty(flmtime)?"缺失":flmtime);
		String oflmtime=ecrVO.getOflmtime();
		oflmtimeLb.setText(StringUtils.isEmpty(oflmtime)?"缺失":oflmtime);
		
		Labeled[] lbArr= {snumLb,ipLb,oipLb,fnameLb,statusLb,fpathLb,ofpathLb,compareLb,fsizeLb,ofsizeLb,flmtimeLb,oflmtimeLb};
		for (Labeled lb:lbArr) {
			InterfaceUtils.setTooltip(lb);
		}
	}
	

}
