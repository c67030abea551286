/*
 * Runs a form that registers a product in one of two modes held in registerModel: standard mode
 * (0) checks a service code and password online, and expired mode (1) looks the code up online or
 * uses a generated code together with a customer name. onRead validates the code and then queries
 * remote services through DSPService on a background thread, filling the description and expiry
 * labels through Platform.runLater. onRegister validates every field with checkInput and builds a
 * ProductInfoVO. It saves that object through ProductInfoService and, on success, closes the add
 * dialog and hands the product to the main controller. In expired mode, productVersionName and the
 * label text that onRead sets feed onRegister. switchModel flips the mode and clears the code, the
 * customer name and the result labels, while the listeners set in initialize toggle the
 * required-field markers as the user types.
 */
package nc.cloudinspect.ui.controller.setting;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;
import com.galnovex.sop.patch.client.dto.ProductCheckResultForClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.VersionService;
import nc.cloudinspect.service.baseinfo.DMService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.enums.ToolType;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.CurrentVersionVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.skin.MyTextFieldSkin;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 新增产品界面
 */
public class ProductRegisterController {

	/**
	 * Used only to log the current client version at debug level after a standard registration.
	 */
	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * getStage falls back to this node's window when no add controller has been set.
	 */
	@FXML
	private VBox root;

	@FXML
	private GridPane regGp;

	// 服务识别码
	@FXML
	public Label serviceNumTag;
	@FXML
	private TextField serviceNumTf;
	/**
	 * Shared tip label for three errors: the service code, the password and the customer name.
	 */
	@FXML
	private Label serviceTipLb;

	// 服务密码
	@FXML
	public Label servicePwdTag;
	@FXML
	private PasswordField  servicePwdPf;

	// 读取按钮
	@FXML
	private JFXButton readBtn;

	// 上传人姓名
	@FXML
	public Label uploaderNameTag;
	@FXML
	public TextField uploaderNameTf;
	@FXML
	private Label nameTipLb;

	// 上传人邮箱
	@FXML
	public Label uploaderMailTag;
	@FXML
	public TextField uploaderMailTf;
	@FXML
	private Label mailTipLb;

	// 上传人电话
	@FXML
	public Label uploaderTelTag;
	@FXML
	public TextField uploaderTelTf;
	@FXML
	private Label telTipLb;

	// 服务描述
	@FXML
	private Label serviceNameLb;

	// 服务过期时间
	@FXML
	private Label expDateLb;

	// 注册按钮
	@FXML
	private JFXButton regBtn;

	// 密码标签
	@FXML
	private Label servicePwdLabel;

	// 客户名称
	@FXML
	private TextField customName;

	// 切换模型
	@FXML
	private Hyperlink switchModelLink;

	// 标准注册模式：0   服务过期注册模式：1
	private int registerModel = 0;
	/**
	 * Set by onRead in expired mode from the queried version name, before that name is validated.
	 * onRegister reads it in expired mode unless the description is "~". switchModel does not
	 * reset it.
	 */
	private String productVersionName = "";

	/**
	 * Resolved lazily and cached by getStage, so the first lookup decides which window owns every
	 * later waiting stage.
	 */
	private Stage stage;

	/** 默认显示的字符串 */
	private String defaultStr = "";

	// 新增产品的controller
	private ProductAddController addController;

	public ProductAddController getAddController() {
		return addController;
	}

	/**
	 * Once this is set, getStage uses the add controller's window, and a successful registration
	 * calls its onClose.
	 */
	public void setAddController(ProductAddController raController) {
		this.addController = raController;
	}

	// 初始化页面
	@FXML
	private void initialize() {
		// 描述、过期时间
		serviceNameLb.setText(defaultStr);
		// Each reset of the description label also passes null for the tooltip; the one-argument
		// call is used only after real text is placed.
		InterfaceUtils.setTooltip(serviceNameLb, null);
		expDateLb.setText(defaultStr);

		// 控制非空提示标签的显隐
		serviceNumTf.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Text that is non-blank after trimming hides the required marker and clears the
				// shared tip. Blank text such as "  " shows the marker again but leaves any tip
				// message in place.
				if(newValue!=null && !"".equals(newValue.trim())){
					serviceNumTag.setVisible(false);
					serviceTipLb.setText("");
				}else{
					serviceNumTag.setVisible(true);
				}
			}
		});
		servicePwdPf.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(newValue!=null && !"".equals(newValue.trim())){
					servicePwdTag.setVisible(false);
					serviceTipLb.setText("");
				}else{
					servicePwdTag.setVisible(true);
				}
			}
		});
		// Replaces the password field's skin with MyTextFieldSkin, passing '*' as its character.
		TextFieldSkin textFieldSkin = new MyTextFieldSkin(servicePwdPf, '*');
		servicePwdPf.setSkin(textFieldSkin);

		// In expired mode, switchModel shows customName in the password row and relabels that row,
		// so this listener drives the same row marker as the password listener does.
		customName.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(newValue != null && !"".equals(newValue.trim())){
					servicePwdTag.setVisible(false);
					serviceTipLb.setText("");
				} else {
					servicePwdTag.setVisible(true);
				}
			}
		});

		// Uploader name, mail and phone follow the same pattern, each with its own marker and tip
		// label.
		uploaderNameTf.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(newValue!=null && !"".equals(newValue.trim())){
					uploaderNameTag.setVisible(false);
					nameTipLb.setText("");
				}else{
					uploaderNameTag.setVisible(true);
				}
			}
		});
		uploaderMailTf.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(newValue!=null && !"".equals(newValue.trim())){
					uploaderMailTag.setVisible(false);
					mailTipLb.setText("");
				}else{
					uploaderMailTag.setVisible(true);
				}
			}
		});
		uploaderTelTf.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(newValue!=null && !"".equals(newValue.trim())){
					uploaderTelTag.setVisible(false);
					telTipLb.setText("");
				}else{
					uploaderTelTag.setVisible(true);
				}
			}
		});
	}

	/**
	 * 点击读取按钮
	 */
	@FXML
	private void onRead() {
		// 读取按钮置灰
		InterfaceUtils.disableItems(new Node[]{readBtn}, true);

		// 清空：描述、过期时间
		serviceNameLb.setText(defaultStr);
		// Results are cleared before validation, so a failed check leaves empty labels rather than
		// the previous product's values.
		InterfaceUtils.setTooltip(serviceNameLb, null);
		expDateLb.setText(defaultStr);

		// 空校验
		String serviceNum = StringUtils.trim(serviceNumTf.getText());
		// Every early return re-enables the read button that was disabled at the top; any new exit
		// path must do the same or the button stays grey.
		if(StringUtils.isEmptyWithTrim(serviceNum)){
			serviceTipLb.setText("请输入服务识别码！");
			InterfaceUtils.setFocused(serviceNumTf);
			InterfaceUtils.disableItems(new Node[]{readBtn}, false);
			return;
		}
		// 服务识别码格式校验
		if(!StringUtils.checkServiceNumReg(serviceNum)){
			// The same format rule, StringUtils.checkServiceNumReg, is applied again in checkInput
			// at registration time.
			serviceTipLb.setText("服务识别码不规范！");
			InterfaceUtils.setFocused(serviceNumTf);
			InterfaceUtils.disableItems(new Node[]{readBtn}, false);
			return;
		}

		// 检查标准注册模式的服务密码
		if(registerModel==0){
			// The password is checked for emptiness after trimming but passed on untrimmed, so an
			// all-space password is rejected while a non-blank one keeps its spaces.
			String servicePwd = servicePwdPf.getText();
			if(StringUtils.isEmptyWithTrim(servicePwd)){
				serviceTipLb.setText("请输入服务密码！");
				InterfaceUtils.setFocused(servicePwdPf);
				InterfaceUtils.disableItems(new Node[]{readBtn}, false);
				return;
			}else{
				serviceTipLb.setText("");
			}

			// 开启新线程校验产品
			new Thread(()->{
				// 显示Waiting
				WaitingStage ws = InterfaceUtils.showNewWaiting(getStage(), "云端获取产品信息中……");

				// 检测PATCH是否连通
				DSPService service = new DSPService();
				// All network calls run on this background thread. Here a status of 1 means
				// failure, and any other status lets the flow continue.
				ReturnMsgVO rmv = service.isPatchConnected();
				if(rmv.getStatus()==1){
					// 获取产品失败
					String msg = rmv.getMessage();
					InterfaceUtils.closeWaitingErr(ws, msg);
				} else {
					// 校验产品
					rmv = service.checkProduct(serviceNum, servicePwd);
					if(rmv.getStatus()==1){
						// 校验失败
						String msg = rmv.getMessage();
						InterfaceUtils.closeWaitingErr(ws, msg);
					} else {
						// 校验成功
						ProductCheckResultForClient product = (ProductCheckResultForClient) rmv.getObject();
						// checkServiceNumVersion returns an empty result when the version name is
						// accepted; otherwise the returned text is the error that is shown.
						String versionName = product.getVersionName();
						String checkResult = StringUtils.checkServiceNumVersion(versionName);
						if(StringUtils.isEmpty(checkResult)){
							// 标识类型正确
							InterfaceUtils.closeWaiting(ws);
							// Controls are touched only inside Platform.runLater because this code
							// runs off the JavaFX thread.
							Platform.runLater(()->{
								serviceNameLb.setText(product.getCustomName() + "（" + versionName + "）");
								InterfaceUtils.setTooltip(serviceNameLb);
								// The expiry is shown as a yyyy-MM-dd day, dropping the time of
								// day.
								expDateLb.setText(DateUtils.getDateString("yyyy-MM-dd", product.getExpireTime()));
							});
						} else {
							// 错误的标识类型
							InterfaceUtils.closeWaitingErr(ws, checkResult);
						}
					}
				}
				// Every path through the thread reaches this block, so the read button is always
				// re-enabled and focus moves to register, even after an error.
				Platform.runLater(()->{
					InterfaceUtils.setFocused(regBtn);
					InterfaceUtils.disableItems(new Node[]{readBtn}, false);
				});
			}).start();

		} else {	// 过期注册模式
			// Unlocks the code field in case the generated-code path locked it earlier. Register
			// stays disabled until the query succeeds or the user accepts a generated code.
			InterfaceUtils.disableItems(new Node[]{serviceNumTf}, false);		// 服务识别码可用
			InterfaceUtils.disableItems(new Node[]{regBtn}, true);			// 注册按钮禁用
			serviceTipLb.setText("");							// 清空错误提示

			// 开启新线程进行查询
			new Thread(()->{
				// 显示Waiting
				WaitingStage ws = InterfaceUtils.showNewWaiting(getStage(), "云端获取产品信息中……");

				DSPService dspService = new DSPService();

				// 检查DSP是否连接成功
				ReturnMsgVO rmv = dspService.isInspectConnected();
				// Expired mode checks this connection instead of the one used in standard mode.
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
				} else {
					// 获取云端公钥
					rmv = dspService.getAES256Key();
					if (rmv.getStatus() == 1) {
						InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					} else {
						// The object returned by getAES256Key is passed to queryProduct as its
						// first argument, as a string.
						String cloudPubKey = (String) rmv.getObject();

						// 开始查询
						rmv = dspService.queryProduct(cloudPubKey, serviceNum);
						if (rmv.getStatus() == 1) {
							String message = rmv.getMessage();
							//标识码在DSP中不存在
							if (StringUtils.equals("根据服务识别码未查询到数据", message)) {
								InterfaceUtils.closeWaiting(ws);
								Platform.runLater(() -> {
									boolean result = AlertUtils.displayConfirmation("此服务识别码在DSP中不存在，点击确定按无服务识别码处理，点击取消可修改服务识别码?");
									if (result) {
										//点确定，按无服务识别码注册
										serviceNameLb.setText("~");
										InterfaceUtils.setTooltip(serviceNameLb, null);
										expDateLb.setText("~");
										SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
										String format = sdf.format(new Date());
										// Generated code is "YXJ" plus 12 digits from
										// yyMMddHHmmss, where HH is the 24-hour clock field; the
										// field is then locked so it cannot be edited.
										serviceNumTf.setText("YXJ" + format);
										InterfaceUtils.disableItems(new Node[]{serviceNumTf},true);
										// Locks the read button so the generated code cannot be
										// replaced by another query. It also opens the customer
										// name for input and enables register.
										InterfaceUtils.disableItems(new Node[]{customName}, false);
										InterfaceUtils.disableItems(new Node[]{readBtn}, true);
										InterfaceUtils.disableItems(new Node[]{regBtn}, false);
										InterfaceUtils.setFocused(customName);
									} else {
										//点取消，重新设置识别码
										InterfaceUtils.setFocused(serviceNumTf);
									}
								});
							} else {
								// 错误
								InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
							}

						} else {	// 查询成功
							// The result object is turned into text with String.valueOf and parsed
							// as JSON; the keys customName, versionName and expireTime are read
							// from it.
							JSONObject paramsJSON = JSONObject.parseObject(String.valueOf(rmv.getObject()));
							String customNameStr = paramsJSON.getString("customName");
							String versionName = paramsJSON.getString("versionName");
							// Stored before the version check, so a rejected version still
							// overwrites this field. Register stays disabled in that case, so it
							// is not used.
							productVersionName = versionName;
							String checkResult = StringUtils.checkServiceNumVersion(versionName);
							if(StringUtils.isEmpty(checkResult)){
								// expireTime is read as epoch milliseconds and wrapped in a Date
								// for formatting.
								Long expireTime = paramsJSON.getLong("expireTime");
								Date date = new Date(expireTime);
								Platform.runLater(()->{
									customName.setText(customNameStr);
									serviceNameLb.setText(customNameStr + "（" + versionName + "）");
									InterfaceUtils.setTooltip(serviceNameLb);
									expDateLb.setText(DateUtils.getDateString("yyyy-MM-dd", date));
									// Locks the customer name and code to the queried values, so
									// the saved record matches what the service returned.
									InterfaceUtils.disableItems(new Node[]{customName, serviceNumTf}, true);
									InterfaceUtils.disableItems(new Node[]{regBtn}, false);
								});
								InterfaceUtils.closeWaiting(ws);
							} else {
								// 错误的标识类型
								InterfaceUtils.closeWaitingErr(ws, checkResult);
							}
						}
					}
				}
				// Mirrors the standard-mode tail: focus moves to register and read is re-enabled,
				// while register keeps whatever enabled state the branch above left.
				Platform.runLater(()->{
					InterfaceUtils.setFocused(regBtn);
					InterfaceUtils.disableItems(new Node[]{readBtn}, false);
				});
			}).start();
		}
	}

	/**
	 * 点击注册按钮
	 */
	@FXML
	private void onRegister() {
		// 禁用注册按钮
		InterfaceUtils.disableItems(new Node[]{regBtn}, true);

		// 校验必填输入
		String id = StringUtils.trim(serviceNumTf.getText());
		// Only the code is trimmed; the password, customer name and uploader fields are passed to
		// checkInput and the record as typed.
		String pwd = servicePwdPf.getText();
		String customNameText = customName.getText();
		String name = uploaderNameTf.getText();
		String mail = uploaderMailTf.getText();
		String tel = uploaderTelTf.getText();
		// checkInput returns true when something is invalid and has already set the tip labels and
		// focus itself.
		boolean notValid = this.checkInput(id, pwd, customNameText, name, mail, tel);
		if(notValid){
			InterfaceUtils.disableItems(new Node[]{regBtn}, false);
			return;
		}

		// One service instance is shared by the background thread, including the later
		// client-version sync.
		DSPService service = new DSPService();

		if(registerModel==0){	// 标准注册
			// Standard mode repeats the connection and product check instead of reusing onRead's
			// results, so registering works even if read was never clicked.
			new Thread(()->{
				// 显示Waiting
				WaitingStage ws = InterfaceUtils.showNewWaiting(getStage(), "云端获取产品信息中……");

				// 检测PATCH是否连通
				ReturnMsgVO rmv = service.isPatchConnected();
				if(rmv.getStatus()==1){
					// 获取产品失败
					InterfaceUtils.setFocused(regBtn);
					String msg = rmv.getMessage();
					InterfaceUtils.closeWaitingErr(ws, msg);
				} else {
					// 校验产品
					rmv = service.checkProduct(id, pwd);
					if(rmv.getStatus()==1){
						InterfaceUtils.setFocused(regBtn);
						// 校验失败
						String msg = rmv.getMessage();
						InterfaceUtils.closeWaitingErr(ws, msg);
					} else {
						// 校验成功
						ProductCheckResultForClient product = (ProductCheckResultForClient) rmv.getObject();
						String versionName = product.getVersionName();
						String checkResult = StringUtils.checkServiceNumVersion(versionName);
						// A rejected version returns early and skips the common re-enable block at
						// the end, so it schedules that re-enable itself.
						if(StringUtils.isNotEmpty(checkResult)){
							// 错误的标识类型
							InterfaceUtils.closeWaitingErr(ws, checkResult);
							Platform.runLater(()->{
								InterfaceUtils.setFocused(regBtn);
								InterfaceUtils.disableItems(new Node[]{regBtn}, false);
							});
							return;
						}
						InterfaceUtils.closeWaiting(ws);
						// Computed before the save so that the failure branch can still display
						// the expiry.
						final String expireDate = DateUtils.getDateString("yyyy-MM-dd", product.getExpireTime());

						// 保存产品版本和注册信息
						DMService dms = new DMService();
						// Domains and modules are saved first; the product row is written only
						// when this returns status 0.
						rmv = dms.saveDMVOs(versionName, product.getDomainList(), product.getModuleList());
						if(rmv.getStatus()==0){
							// 保存产品信息
							final ProductInfoVO vo = new ProductInfoVO();
							vo.setServicenum(id);			// 服务识别码
							// The password is stored only in its EncodeUtils-encoded form.
							vo.setServicepwd(EncodeUtils.encode(pwd));			// 服务密码
							vo.setCustomername(product.getCustomName());		// 客户名称
							vo.setProductname(versionName);			// 产品名称
							vo.setServiceorgan("~");			// 服务机构
							// Extends the day string to the end of that day, giving the form
							// "yyyy-MM-dd 23:59:59".
							vo.setExpiredate(expireDate+" 23:59:59");		// 有效期至
							vo.setLinkman(name);				// 联系人
							vo.setLinkmail(mail);				// 联系邮箱
							vo.setLinkphone(tel);				// 联系电话
							// UMP项目主键
							String projectid = product.getUmpProjectPK();
							// An empty project key becomes null, so an empty string is never
							// stored here.
							if(StringUtils.isEmpty(projectid)){
								projectid = null;
							}
							vo.setUmpprojectpk(projectid);

							vo.setLatestclientversion(product.getLatestClientVersion());	// 最新客户端版本
							vo.setLastvisited("Y");
							vo.setAutoupload("Y");

							ProductInfoService piservice1 = new ProductInfoService();	// 保存产品信息版本
							rmv = piservice1.regProduct(vo);
							if(rmv.getStatus()==0){
								// 注册成功后，上传实施顾问使用的IC版本
								VersionService versionService = new VersionService();
								// After a successful save, reports the client version being used;
								// the result of this step does not change the registration
								// outcome.
								rmv = versionService.getCurrentVersion();

								if (rmv.getStatus() == 0) {
									String version = null;
									String versionDate = null;
									final CurrentVersionVO currentVersionVO = (CurrentVersionVO) rmv.getObject();

									if (currentVersionVO != null) {
										version = currentVersionVO.getVersion();
										versionDate = currentVersionVO.getVersionDate();
									}
									// Built before the null checks, e.g. version "V1" and date "D"
									// give "V1 D". It is sent only when both parts are non-empty,
									// so the "null null" produced by a missing VO is never sent.
									String fullVersion = version + " " + versionDate;

									logger.debug("当前版本为：" + fullVersion);

									if (!StringUtils.isEmpty(version) && !StringUtils.isEmpty(versionDate)) {
										List<String> idList = new ArrayList<>();
										idList.add(id);
										// The sync call's return value is not examined.
										service.synProductClientVersion(idList, ToolType.inspectClient.getType(), fullVersion);
									}
								}

								Platform.runLater(()->{
									serviceNameLb.setText(vo.getCustomername()+"（"+versionName+"）");		// 服务描述
									InterfaceUtils.setTooltip(serviceNameLb);
									expDateLb.setText(vo.getExpiredate());				// 过期时间
									InterfaceUtils.setFocused(regBtn);

									// addController is null when this page was not opened from the
									// add dialog, so only the main controller is updated.
									if(addController!=null){
										addController.onClose();					// 关闭当前页面
									}

									// The main controller receives the new product before it
									// reinitialises and refreshes its product label.
									CloudInspect.cloudInspectController.setCurrProductInfo(vo);
									CloudInspect.cloudInspectController.reInitPage();	// 重新初始化
									CloudInspect.cloudInspectController.setProductLbText();
								});
							}else{
								String msg = rmv.getMessage();
								Platform.runLater(()->{
									serviceNameLb.setText(vo.getCustomername()+"（"+versionName+"）");		// 服务描述
									InterfaceUtils.setTooltip(serviceNameLb);
									expDateLb.setText(vo.getExpiredate());		// 过期时间
									InterfaceUtils.setFocused(regBtn);
									AlertUtils.displayError(msg);
								});
							}
						}else{
							String msg = rmv.getMessage();
							Platform.runLater(()->{
								serviceNameLb.setText(product.getCustomName()+"（"+versionName+"）");		// 服务描述
								InterfaceUtils.setTooltip(serviceNameLb);
								expDateLb.setText(expireDate);		// 过期时间
								InterfaceUtils.setFocused(regBtn);
								AlertUtils.displayError(msg);
							});
						}
					}
				}
				// Runs after both the success and failure paths, but not after the
				// rejected-version return above.
				Platform.runLater(()->{
					InterfaceUtils.setFocused(regBtn);
					InterfaceUtils.disableItems(new Node[]{regBtn}, false);
				});
			}).start();

		} else {	// 过期注册
			// Expired mode saves only locally, so it runs directly on the JavaFX thread with no
			// waiting stage.
			ProductInfoVO vo = new ProductInfoVO();
			vo.setServicenum(id);			// 服务识别码
			// The typed password is ignored here; "~" is encoded and stored instead.
			vo.setServicepwd(EncodeUtils.encode("~"));			// 服务密码
			vo.setCustomername(customNameText);		// 客户名称
			// The description is "~" only after the generated-code path in onRead. Otherwise the
			// product name comes from productVersionName and the expiry from the label, so
			// "yyyy-MM-dd" becomes "yyyy-MM-dd 23:59:59".
			String productName = serviceNameLb.getText();
			if (StringUtils.equals("~", productName)) {
				vo.setProductname("~");
				vo.setExpiredate("~");
			} else {
				vo.setProductname(productVersionName);			// 产品名称
				vo.setExpiredate(expDateLb.getText()+" 23:59:59");		// 有效期至
			}
			vo.setServiceorgan("~");			// 服务机构  
			vo.setLinkman(name);				// 联系人
			vo.setLinkmail(mail);				// 联系邮箱
			vo.setLinkphone(tel);				// 联系电话
			// UMP项目主键
			vo.setUmpprojectpk("");

			vo.setLatestclientversion("");	// 最新客户端版本
			vo.setLastvisited("Y");
			vo.setAutoupload("Y");

			ProductInfoService piservice = new ProductInfoService();	// 保存产品信息版本
			ReturnMsgVO rmv = piservice.regProduct(vo);
			// Already on the JavaFX thread, so success updates the main controller directly.
			if(rmv.getStatus()==0){
				InterfaceUtils.setTooltip(serviceNameLb);
				expDateLb.setText(vo.getExpiredate());				// 过期时间
				InterfaceUtils.setFocused(regBtn);

				if(addController!=null){
					addController.onClose();					// 关闭当前页面
				}

				CloudInspect.cloudInspectController.setCurrProductInfo(vo);
				CloudInspect.cloudInspectController.reInitPage();	// 重新初始化
				CloudInspect.cloudInspectController.setProductLbText();
			} else {
				String msg = rmv.getMessage();
				Platform.runLater(()->{
					InterfaceUtils.setTooltip(serviceNameLb);
					expDateLb.setText(vo.getExpiredate());		// 过期时间
					InterfaceUtils.setFocused(regBtn);
					AlertUtils.displayError(msg);
				});
			}
			// 注册按钮恢复可用
			InterfaceUtils.setFocused(regBtn);
			InterfaceUtils.disableItems(new Node[]{regBtn}, false);

		}
	}

	/**
	 * 校验输入的必填项
	 */
	private boolean checkInput(String id, String pwd, String customNameText, String name, String mail, String tel) {
		// Every failing field gets its tip text, but focus goes only to the first failure. For
		// example, an empty code and an empty mail set both tips, focus stays on the code field,
		// and the method returns true.
		boolean notValid = false;
		// The caller has already trimmed id, so a plain emptiness check is enough here.
		if(StringUtils.isEmpty(id)){
			serviceTipLb.setText("请输入服务识别码！");
			InterfaceUtils.setFocused(serviceNumTf);
			notValid = true;
		} else if(!StringUtils.checkServiceNumReg(id)){
			serviceTipLb.setText("服务识别码不规范！");
			InterfaceUtils.setFocused(serviceNumTf);
			// A badly formed code also re-enables the read button so the user can correct it and
			// read again.
			InterfaceUtils.disableItems(new Node[]{readBtn}, false);
			notValid = true;
		} else if(registerModel==0){
			if(StringUtils.isEmpty(pwd)){
				if(!notValid){
					serviceTipLb.setText("请输入服务密码！");
					InterfaceUtils.setFocused(servicePwdPf);
					notValid = true;
				}
			}else{
				serviceTipLb.setText("");
			}
		} else {
			if (StringUtils.isEmpty(customNameText)) {
				serviceTipLb.setText("请输入客户名称！");
				if (!notValid) {
					InterfaceUtils.setFocused(customName);
					notValid = true;
				}
			} else {
				serviceTipLb.setText("");
			}
		}

		// The uploader name, mail and phone are required in both modes.
		if(StringUtils.isEmpty(name)){
			nameTipLb.setText("请输入上传人姓名！");
			if(!notValid){
				InterfaceUtils.setFocused(uploaderNameTf);
				notValid = true;
			}
		}else{
			nameTipLb.setText("");
		}

		if(StringUtils.isEmpty(mail)){
			mailTipLb.setText("请输入上传人邮箱！");
			if(!notValid){
				InterfaceUtils.setFocused(uploaderMailTf);
				notValid = true;
			}
		}else if(!StringUtils.isEmail(mail)){
			mailTipLb.setText("上传人邮箱不合法！");
			if(!notValid){
				InterfaceUtils.setFocused(uploaderMailTf);
				notValid = true;
			}
		}else{
			mailTipLb.setText("");
		}

		if(StringUtils.isEmpty(tel)){
			telTipLb.setText("请输入上传人电话！");
			if(!notValid){
				InterfaceUtils.setFocused(uploaderTelTf);
				notValid = true;
			}
		}else if(!StringUtils.isPhone(tel)){
			telTipLb.setText("上传人电话不合法！");
			if(!notValid){
				InterfaceUtils.setFocused(uploaderTelTf);
				notValid = true;
			}
		}else{
			telTipLb.setText("");
		}
		return notValid;
	}

	//re-set the layout
	@FXML
	private void switchModel() {
		// Removes the link's underline and moves focus to the description label.
		switchModelLink.setUnderline(false);
		InterfaceUtils.setFocused(serviceNameLb);
		// Going from 0 to 1 shows customName in the password row and hides the password field. It
		// also disables register and customName until a read succeeds or a generated code is
		// accepted.
		if(registerModel == 0) {
			InterfaceUtils.showAndHide(new Node[]{customName}, new Node[]{servicePwdPf});
			InterfaceUtils.disableItems(new Node[]{regBtn, customName}, true);
			servicePwdLabel.setText("客户名称：");
			switchModelLink.setText("切换标准注册模式");
			registerModel = 1;
		} else {
			// Going back to 0 restores the password field and enables register.
			InterfaceUtils.showAndHide(new Node[]{servicePwdPf}, new Node[]{customName});
			InterfaceUtils.disableItems(new Node[]{regBtn}, false);
			servicePwdLabel.setText("服务密码：");
			switchModelLink.setText("服务过期点此注册");
			registerModel = 0;
		}
		// The common reset undoes the generated-code lock by clearing the code, customer name, tip
		// and result labels and re-enabling the code field and read button. The password text and
		// productVersionName are left as they were.
		serviceTipLb.setText("");
		serviceNumTf.setText("");
		customName.setText("");
		serviceNumTf.setDisable(false);
		serviceNameLb.setText("");
		InterfaceUtils.setTooltip(serviceNameLb, null);
		expDateLb.setText("");
		InterfaceUtils.disableItems(new Node[]{readBtn}, false);
	}


	/**
	 * Resolves the owning window once and caches it, preferring the add controller's root. The
	 * chosen root must already be in a scene when this is first called, since getScene() returns
	 * null for a detached node.
	 */
	private Stage getStage(){
		if(stage==null){
			if(addController!=null){
				stage = (Stage)addController.root.getScene().getWindow();
			}else{
				stage = (Stage)root.getScene().getWindow();
			}
		}
		return stage;
	}

}
