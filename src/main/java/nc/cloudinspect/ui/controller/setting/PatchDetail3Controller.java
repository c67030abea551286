/*
 * Drives a JavaFX dialog where the details of one patch are reviewed and filled in before it is
 * installed. initialize reads the static pivo, which the caller must set before the FXML is
 * loaded, and builds the realm and module lists from the environment modules of
 * PatchInstallController.serverVO. Values the patch already carries are shown locked; empty ones
 * are left editable with defaults. onConfirm checks the inputs and writes them back into pivo,
 * then copies pivo into PatchInstallController.patchInstallVO, closes the dialog and opens
 * InstallConfirm. onClose only closes the dialog and clears the temporary folder.
 */
package nc.cloudinspect.ui.controller.setting;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.service.baseinfo.EnvConfigInfoService;
import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.enums.PatchType;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.EnvConfigModuleInfoVO;
import nc.cloudinspect.service.vo.PatchStyle;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.InstallConfirm;
import nc.cloudinspect.ui.patch.utils.PatchModuleAutoChoose;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.PatchInfoVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchDetail3Controller {
	private Logger logger = LogManager.getLogger(this.getClass());
    @FXML
    private VBox root;
    @FXML
    private Button closeBtn;
    @FXML
    private Label pidLb;
    @FXML
    private Label pnameLb;
    @FXML
    private Label pversionLb;
    @FXML
    private ComboBox<String> realmCb;
    @FXML
    private ComboBox<EnvConfigModuleInfoVO> moduleCb;
    @FXML
    private TextField pauthorTf;
    @FXML
    private TextField pdeptTf;
    @FXML
    private DatePicker dateDp;
    @FXML
    private ComboBox<String> deployCb;
    @FXML
    private ComboBox<String> levelCb;
    @FXML
    private ComboBox<String> spCb;
    @FXML
    private ComboBox<String> mpCb;
    @FXML
    private Tab issueTab;
    @FXML
    private Label pissueLb;
    @FXML
    private TextArea pissueTa;
    @FXML
    private Label puseinsLb;
    @FXML
    private TextArea puseinsTa;
    @FXML
    private TabPane tabroot;
    @FXML
    private HBox btnHb;
    @FXML
    private Button confirmPBtn;

    /**
     * Patch being edited, shared through a static field. It must be assigned before the FXML
     * loader creates this controller, because initialize dereferences it at once; both initialize
     * and onConfirm change this same object in place.
     */
    public static PatchInfoVO pivo;
    
    /**
     * Names of entries whose code has at most two characters, in the order the service returns
     * them; they become the realm choices after "全部".
     */
    private List<String> realms = new ArrayList<>();
    
    /**
     * Every entry with a code longer than two characters; this is the module list shown when the
     * realm "全部" is picked.
     */
    private List<EnvConfigModuleInfoVO> modules = new ArrayList<>();
    
    /**
     * Maps a realm name to the modules whose code starts with that realm's two-character code;
     * modules whose prefix matches no realm are gathered under "其它".
     */
    private Map<String, List<EnvConfigModuleInfoVO>> rmMap = new HashMap<>();

    /**
     * Cancel path: nothing is copied into patchInstallVO and the install confirmation is not
     * opened.
     */
    @FXML
    private void onClose() {
        close();
        // 清理临时文件夹
        FileUtils.delete();
    }

    /**
     * Casts the window to Stage, so root must belong to a scene that is showing in a Stage.
     */
    private void close() {
        Stage stage = (Stage) this.root.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void initialize() {
    	ProductInfoVO product = CloudInspect.cloudInspectController.getCurrProductInfo();
        String vname = product.getProductname();
        
        // 补丁ID
        this.pidLb.setText(pivo.getPatchid());
        // 补丁名称
        this.pnameLb.setText(pivo.getName());
        //补丁版本
        String version = pivo.getVersion();
        // With no version on the patch, the product name with all spaces removed is used instead;
        // for example "NC 6.5" becomes "NC6.5". The label then shows the value now stored on pivo.
        if (StringUtils.isEmpty(version)) {
            version = vname;
            pivo.setVersion(vname.replaceAll(" ", ""));
        }
        this.pversionLb.setText(pivo.getVersion());
        
        // 处理所属领域和模块下拉列表
        PatchModuleAutoChoose pma = new PatchModuleAutoChoose();
        // 根据补丁提取的所属模块路径和ID（路径）判断选择默认的领域类型和模块类型
        String defModuleDir = pma.getDefaultModule(pivo.getPatchPath());
        String defDomainName = null;
        EnvConfigModuleInfoVO defModule = null;
        
        boolean findFlag = false;
        // When no default module directory was found, findFlag starts as true, so the second loop
        // below never tries to match a module.
        if(StringUtils.isEmpty(defModuleDir)){
        	findFlag = true;
        }
        
        // 模块编码到名称的映射
        Map<String, String> cnMap = new HashMap<>();
        // 获取所有模块相关信息
        EnvConfigInfoService service = new EnvConfigInfoService();
        ServerVO ecvo = PatchInstallController.serverVO;
        // A status of 0 means the module list was read. On any other status, realms and modules
        // stay empty and the realm box offers only "全部".
        ReturnMsgVO rmv = service.getEnvConfigModuleVOs(ecvo.getServerid().toString(), ecvo, true);
        if(rmv.getStatus() == 0){
        	List<EnvConfigModuleInfoVO> moduleVOs = (List<EnvConfigModuleInfoVO>)rmv.getObject();
        	if(moduleVOs.size() > 0){
        		// 从中过滤整理出领域信息列表
        		for(EnvConfigModuleInfoVO mvo : moduleVOs){
        			String code = mvo.getEnvmcode();
        			String name = mvo.getEnvmname();
        			cnMap.put(code, name);
        			// A code of one or two characters marks a realm and gets an empty bucket in
        			// rmMap. Longer codes are modules: with code "10" as a realm, "1001" is a
        			// module under it. This loop must finish first so that cnMap holds every realm
        			// code before modules are sorted below, whatever order the service returns.
        			if(StringUtils.length(code) <= 2){
        				realms.add(name);
        				List<EnvConfigModuleInfoVO> submodules = new ArrayList<>();
        				rmMap.put(name, submodules);
        			}else{
        				modules.add(mvo);
        			}
        		}
        		
        		for(EnvConfigModuleInfoVO mvo : moduleVOs){
        			String code = mvo.getEnvmcode();
        			if(StringUtils.length(code) > 2){
        				// The first two characters of a module code name its realm; "1001" gives
        				// "10", which cnMap turns into that realm's name. If no realm has that
        				// code, the module falls into the "其它" bucket, which is created on first
        				// use.
        				String subCode = StringUtils.substring(code, 0, 2);
        				String subName = cnMap.get(subCode);
        				if(StringUtils.isEmpty(subName)){
        					subName = "其它";
        				}
        				List<EnvConfigModuleInfoVO> submodules = rmMap.get(subName);
        				if(submodules == null){
        					submodules = new ArrayList<>();
        					rmMap.put(subName, submodules);
        				}
        				
        				submodules.add(mvo);
        				
        				if (!findFlag) {
        					// def1 is lower-cased and compared with the directory worked out from
        					// the patch path. The first match wins, because findFlag then stops
        					// any further comparison.
        					String mDir = mvo.getDef1().toLowerCase();
        					if (StringUtils.equals(defModuleDir, mDir)) {
        						findFlag = true;
        						defDomainName = subName;
        						defModule = mvo;
        					}
        				}
        			}
        		}
        	}
        }
        
        // 所属领域
        ObservableList<String> realmList = FXCollections.observableArrayList();
        // "全部" is always at index 0, so each realm sits one place after its position in realms.
        // "其它" is added whenever at least one realm exists, even if no module landed in that
        // bucket; picking it then shows an empty module list.
        realmList.add("全部");
        if(realms.size() > 0){
        	realmList.addAll(realms);
        	realmList.add("其它");
        }
        InterfaceUtils.setItems(this.realmCb, realmList);
        
        final EnvConfigModuleInfoVO defModule1 = defModule;
        // Each realm change rebuilds the module list: "全部" shows every module, any other realm
        // shows its rmMap bucket. The default module is then selected again. indexOf returns -1
        // when the default is not in the new list, and that value is passed to
        // InterfaceUtils.select.
        this.realmCb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
        	@Override
            public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
                if (arg2 != null) {
                	String realm = realmCb.getValue();
                	List<EnvConfigModuleInfoVO> submodules = modules;
                	if(!StringUtils.equals("全部", realm)){
                		submodules = rmMap.get(realm);
                	}
                	
                	ObservableList<EnvConfigModuleInfoVO> moduleList = FXCollections.observableArrayList();
                	// 领域下没有模块时显示空列表
                	if(submodules != null){
                		moduleList.addAll(submodules);
                	}
                	
                    InterfaceUtils.setItems(moduleCb, moduleList);
                    
                    if(defModule1 != null){
                    	int moduleIndex = moduleList.indexOf(defModule1);
                    	InterfaceUtils.select(moduleCb, moduleIndex);
                    }
                }
            }
        });
        
        // This listener is added before the default realm is selected, so the selection below
        // fills the module box. With a default found, both boxes are locked to it. Without one, no
        // realm is selected and the module box stays empty until the user picks a realm.
        if(!StringUtils.isEmpty(defDomainName)){
        	int realmIndex = realmList.indexOf(defDomainName);
        	InterfaceUtils.select(this.realmCb, realmIndex);
            this.realmCb.setDisable(true);
            
            if(defModule1 != null){
            	this.moduleCb.setDisable(true);
            }else{
            	this.moduleCb.setDisable(false);
            }
        }else{
            this.realmCb.setDisable(false);
        }

        // 提供者
        String author = pivo.getProvider();
        // Provider and department follow the rule used for most fields here: a value already on
        // the patch is shown disabled, and an empty one is left for the user to type.
        this.pauthorTf.setText(author);
        if(StringUtils.isNotEmpty(author)){
        	this.pauthorTf.setDisable(true);
        }else{
        	this.pauthorTf.setDisable(false);
        }
        
        // 提供部门
        String dept = pivo.getDepart();
        this.pdeptTf.setText(dept);
        if(StringUtils.isNotEmpty(dept)){
        	this.pdeptTf.setDisable(true);
        }else{
        	this.pdeptTf.setDisable(false);
        }
        
        // 提交日期
        String date = pivo.getPatchts();
        // The patch date is tried first with DateUtils.DATEFORMAT and then with "yyyy-MM-dd". If
        // neither parses, or no date is given, today is shown and the picker stays editable.
        // onConfirm rewrites patchts only when the picker is editable, so a date that parsed keeps
        // its original string.
        if(!StringUtils.isEmpty(date)){
        	try{
        		LocalDate pDate = LocalDate.parse(date, DateTimeFormatter.ofPattern(DateUtils.DATEFORMAT));
        		this.dateDp.setValue(pDate);
        		this.dateDp.setEditable(false);
        		this.dateDp.setDisable(true);
        	}catch(Exception e){
        		logger.error(e.getMessage(), e);
        		try{
        			LocalDate pDate = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            		this.dateDp.setValue(pDate);
            		this.dateDp.setEditable(false);
            		this.dateDp.setDisable(true);
        		}catch(Exception e1){
        			logger.error(e1.getMessage(), e1);
        			LocalDate pDate = LocalDate.now();
            		this.dateDp.setValue(pDate);
            		this.dateDp.setEditable(true);
            		this.dateDp.setDisable(false);
        		}
        	}
        }else{
        	LocalDate pDate = LocalDate.now();
    		this.dateDp.setValue(pDate);
    		this.dateDp.setEditable(true);
    		this.dateDp.setDisable(false);
        }

        // 是否部署
        ObservableList<String> yornList = FXCollections.observableArrayList();
        yornList.add("是");
        yornList.add("否");
        InterfaceUtils.setItems(this.deployCb, yornList);
        
        // needDeploy 1 selects "是" (index 0) and 0 selects "否" (index 1); both lock the box. Any
        // other value selects nothing, and onConfirm then requires the user to choose.
        int deploy = pivo.getNeedDeploy();
        if(deploy == 1){
        	InterfaceUtils.select(this.deployCb, 0);
        	this.deployCb.setDisable(true);
        }else if(pivo.getNeedDeploy() == 0){
        	InterfaceUtils.select(this.deployCb, 1);
        	this.deployCb.setDisable(true);
        }else{
        	InterfaceUtils.select(this.deployCb, -1);
        	this.deployCb.setDisable(false);
        }

        // 补丁级别
        ObservableList<String> levelList = FXCollections.observableArrayList();
        // Entries are added from LOW to CRITICAL, so indexes 0 to 3 below must keep this order. A
        // priority code that matches none of them shows LOW but is still locked.
        levelList.add(PatchPriority.LOW.getName());
        levelList.add(PatchPriority.MIDDLE.getName());
        levelList.add(PatchPriority.HIGH.getName());
        levelList.add(PatchPriority.CRITICAL.getName());
        InterfaceUtils.setItems(this.levelCb, levelList);
        
        if(StringUtils.isEmpty(pivo.getPatchpriority())){
        	InterfaceUtils.select(this.levelCb, 0);
        	this.levelCb.setDisable(false);
        }else{
        	this.levelCb.setDisable(true);
        	
        	if(StringUtils.equals(PatchPriority.CRITICAL.getCode(), pivo.getPatchpriority())){
        		InterfaceUtils.select(this.levelCb, 3);
        	}else if(StringUtils.equals(PatchPriority.HIGH.getCode(), pivo.getPatchpriority())){
        		InterfaceUtils.select(this.levelCb, 2);
        	}else if(StringUtils.equals(PatchPriority.MIDDLE.getCode(), pivo.getPatchpriority())){
        		InterfaceUtils.select(this.levelCb, 1);
        	}else{
        		InterfaceUtils.select(this.levelCb, 0);
        	}
        }
        
        // 是否安全补丁
        InterfaceUtils.setItems(this.spCb, yornList);
        // This listener is registered before the initial selection, so the tab title and label
        // already match the preset value. A security patch shows "漏洞信息" and any other shows
        // "问题信息".
        this.spCb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
        	@Override
            public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
                if (arg2 != null) {
                    String sp = spCb.getValue();
                    String tabName = "问题";
                    if (StringUtils.equals("是", sp)) {
                        tabName = "漏洞";
                    }
                    issueTab.setText(tabName + "信息");
                    pissueLb.setText(tabName + "信息：");
                }
            }
        });
        // An empty security flag defaults to "否" and stays editable. A stored value other than "是"
        // is shown as "否".
        if(StringUtils.isEmpty(pivo.getIssp())){
        	InterfaceUtils.select(this.spCb, 1);
        	this.spCb.setDisable(false);
        }else{
        	this.spCb.setDisable(true);
        	if(StringUtils.equals("是", pivo.getIssp())){
        		InterfaceUtils.select(this.spCb, 0);
        	}else{
        		InterfaceUtils.select(this.spCb, 1);
        	}
        }

        // 是否必须安装
        InterfaceUtils.setItems(this.mpCb, yornList);
        // The must-install flag follows the same rule: empty defaults to "否" and stays editable,
        // and a stored value other than "是" shows as "否".
        if(StringUtils.isEmpty(pivo.getIsmp())){
        	InterfaceUtils.select(this.mpCb, 1);
        	this.mpCb.setDisable(false);
        }else{
        	this.mpCb.setDisable(true);
        	if(StringUtils.equals("是", pivo.getIsmp())){
        		InterfaceUtils.select(this.mpCb, 0);
        	}else{
        		InterfaceUtils.select(this.mpCb, 1);
        	}
        }

        // 补丁描述
        String desc = pivo.getDesc();
        this.pissueTa.setText(desc);
        // A description already on the patch becomes read-only; an empty one is left for the user
        // to write, and onConfirm requires it.
        if (StringUtils.isNotEmpty(desc)) {
            this.pissueTa.setEditable(false);
        } else {
            this.pissueTa.setEditable(true);
        }

        // 补丁安装说明
        String dependinfo = pivo.getDependinfo();
        this.puseinsTa.setText(dependinfo);
        if (StringUtils.isNotEmpty(dependinfo)) {
            this.puseinsTa.setEditable(false);
        } else {
            this.puseinsTa.setEditable(true);
        }
        
        // These labels show values taken from the patch, and each gets a tooltip through
        // InterfaceUtils.setTooltip.
        Labeled lbArr[] = new Labeled[] { this.pidLb, this.pnameLb, this.pversionLb };
        for (Labeled lb : lbArr) {
            InterfaceUtils.setTooltip(lb);
        }
    }

    /**
     * 确定按钮
     */
    @FXML
    public void onConfirm() {
    	// Checks run in the order the fields appear. The first missing value shows a warning,
    	// receives focus and ends the method, and pivo is not changed until every check has
    	// passed.
    	String domain = this.realmCb.getValue();
    	if(domain == null){
    		AlertUtils.displayWarning("未选择领域信息！");
    		InterfaceUtils.setFocused(this.realmCb);
    		return;
    	}
    	EnvConfigModuleInfoVO module = this.moduleCb.getValue();
    	if(module == null){
    		AlertUtils.displayWarning("未选择模块信息！");
    		InterfaceUtils.setFocused(this.moduleCb);
    		return;
    	}
    	
        String author = this.pauthorTf.getText();
        if(StringUtils.isEmpty(author)){
        	AlertUtils.displayWarning("未填写开发者信息！");
        	InterfaceUtils.setFocused(this.pauthorTf);
    		return;
        }
        
        String dept = this.pdeptTf.getText();
        if(StringUtils.isEmpty(dept)){
        	AlertUtils.displayWarning("未填写提供部门信息！");
        	InterfaceUtils.setFocused(this.pdeptTf);
    		return;
        }
        
        LocalDate date = this.dateDp.getValue();
        if(date == null){
        	AlertUtils.displayWarning("未选择提供日期信息！");
        	InterfaceUtils.setFocused(this.dateDp);
    		return;
        }
        
        String deploy = this.deployCb.getValue();
        if(StringUtils.isEmpty(deploy)){
        	AlertUtils.displayWarning("未选择是否需要部署！");
        	InterfaceUtils.setFocused(this.deployCb);
    		return;
        }
        
        // Level, security flag and must-install flag are not checked, because initialize selects
        // an entry in each of these boxes.
        String level = this.levelCb.getValue();
        
        String sp = this.spCb.getValue();
        String tabName = "问题";
        if (StringUtils.equals("是", sp)) {
            tabName = "漏洞";
        }
        
        String mp = this.mpCb.getValue();
        
        String prom = this.pissueTa.getText();
        if(StringUtils.isEmpty(prom)){
        	// The warning uses the same "问题" or "漏洞" wording as the tab title, which depends on
        	// the security flag.
        	AlertUtils.displayWarning("未填写" + tabName + "信息！");
        	InterfaceUtils.setFocused(this.pissueTa);
    		return;
        }
        
        String useins = this.puseinsTa.getText();
        if(StringUtils.isEmpty(useins)){
        	AlertUtils.displayWarning("未填写补丁使用说明！");
        	InterfaceUtils.setFocused(this.puseinsTa);
    		return;
        }
        
        pivo.setModuleList(module.getEnvmcode());
        pivo.setModulename(module.getEnvmname());
        pivo.setProvider(author);
        pivo.setDepart(dept);
        
        // 选择的日期补上当前时间，格式化为完整的日期时间
        if(this.dateDp.isEditable()){
        	String dateStr = "";
            try {
                dateStr = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                String nDate = DateUtils.getDateString();
                dateStr = dateStr + " " + StringUtils.substring(nDate, 11);
            } catch (Exception e) {
            	logger.error(e.getMessage(), e);
                try {
                    dateStr = date.format(DateTimeFormatter.ofPattern(DateUtils.DATEFORMAT));
                } catch (Exception e1) {
                    dateStr = DateUtils.getDateString();
                    logger.error(e1.getMessage(), e1);
                }
            }
            pivo.setPatchts(dateStr);
        }
        
        // deployCb offers only "是" and "否", and the check above requires a value, so one of these
        // branches is taken.
        if (StringUtils.equals("是", deploy)) {
        	pivo.setNeedDeploy(1);
        } else if(StringUtils.equals("否", deploy)){
        	pivo.setNeedDeploy(0);
        }
        
        // Maps the displayed level name back to its code, falling back to LOW when no name
        // matches.
        PatchPriority pp = PatchPriority.LOW;
        if(StringUtils.equals(PatchPriority.CRITICAL.getName(), level)){
        	pp = PatchPriority.CRITICAL;
        }else if(StringUtils.equals(PatchPriority.HIGH.getName(), level)){
        	pp = PatchPriority.HIGH;
        }else if(StringUtils.equals(PatchPriority.MIDDLE.getName(), level)){
        	pp = PatchPriority.MIDDLE;
        }
        pivo.setPatchpriority(pp.getCode());
        
        // The security and must-install flags are stored as the displayed "是" or "否", the same
        // strings initialize compares against when it reads them back.
        pivo.setIssp(sp);
        pivo.setIsmp(mp);
        pivo.setPromdesc(prom);
        pivo.setPatchdesc(useins);
        
        // Fills defaults only when the value is missing: the code copies the patch id, a patch
        // type of 0 becomes the numeric code of SPECIAL, and the source and the generating side
        // get fixed values.
        if(StringUtils.isEmpty(pivo.getCode())){
        	pivo.setCode(pivo.getPatchid());
        }
        
        if(pivo.getPatchtype() == 0){
        	pivo.setPatchtype(Integer.parseInt(PatchType.SPECIAL.getCode()));
        }
        
        if(StringUtils.isEmpty(pivo.getPatchSource())){
        	pivo.setPatchSource(PatchStyle.COMMONISNTALL);
        }
        
        if(StringUtils.isEmpty(pivo.getInstallgenerate())){
        	pivo.setInstallgenerate("client");
        }
        
        // The download time is taken from the patch file's last-modified time, and it is left
        // unset when the path does not exist.
        File file = new File(pivo.getPatchPath());
        if(file.exists()){
        	long lm = file.lastModified();
        	Date lmdate = new Date(lm);
        	pivo.setDownloadtime(lmdate);
        }
        
        // The shared install VO is filled from pivo before the dialog closes.
        PatchInstallController.patchInstallVO.fillVO(pivo);
        
        close();

        // 弹出安装确认界面
        Platform.runLater(() -> {
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            InstallConfirm.start(stage);
        });
    }

}
