/*
 * Backs a settings screen where the standard value and description of inspection targets are
 * viewed and edited, split into an application-server tab and a database-server tab. On
 * initialization, the targets are loaded from InspectModelService and sorted by scope into two
 * tables, and field listeners are attached. Each row's edit button copies that row into a form
 * card that replaces the table. Saving sends the value and description to the service and then
 * patches the same row in place. The flags isAppEdit and isDbEdit, together with the shared
 * editIndex, lock the other tab, and they also gate leaving the screen while a form is open.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.TargetConvert;

public class StandardValueController implements Initializable {

    @FXML private VBox root;
    @FXML private GridPane title;
    @FXML private HBox tophb;
    @FXML private HBox toprighthb;
    @FXML private Button closebtn;
    @FXML private TabPane tabroot;
    @FXML private Tab appTab;
    @FXML private TableView<TargetConvert> apptv;
    @FXML private TableColumn<TargetConvert, Long> targetid1;
    @FXML private TableColumn<TargetConvert, String> apptcolopt;
    @FXML private TableColumn<TargetConvert, String> apptcolname;
    @FXML private TableColumn<TargetConvert, String> apptcolvalue;
    @FXML private TableColumn<TargetConvert, String> apptcolmemo;
    @FXML private Tab dbTab;
    @FXML private TableView<TargetConvert> dbtv;
    @FXML private TableColumn<TargetConvert, Long> targetid2;
    @FXML private TableColumn<TargetConvert, String> dbtcolopt;
    @FXML private TableColumn<TargetConvert, String> dbtcolname;
    @FXML private TableColumn<TargetConvert, String> dbtcolvalue;
    @FXML private TableColumn<TargetConvert, String> dbtcolmemo;
    @FXML private GridPane appCard;
    @FXML public JFXButton appSaveBtn;
    @FXML public JFXButton appCancelBtn;
    @FXML public TextField appid;
    @FXML public Label appNameTag;
    @FXML public Label appValueTag;
    @FXML public Label appMemoTag;
    @FXML public TextField appNameText;
    @FXML public TextField appValueText;
    @FXML public TextArea appMemoText;
    @FXML private GridPane dbCard;
    @FXML public JFXButton dbSaveBtn;
    @FXML public JFXButton dbCancelBtn;
    @FXML public TextField dbid;
    @FXML public Label dbNameTag;
    @FXML public Label dbValueTag;
    @FXML public Label dbMemoTag;
    @FXML public TextField dbNameText;
    @FXML public TextField dbValueText;
    @FXML public TextArea dbMemoText;

    /**
     * The service that handles saves; loadStandardValues creates its own separate instance to
     * fetch the list.
     */
    private InspectModelService modelservice = new InspectModelService();
    /**
     * True from onAppEdit until onAppCancel; while set, onChangeDbTab keeps the database tab from
     * being selected and onHome/onClose ask for confirmation.
     */
    private boolean isAppEdit = false;
    /**
     * Database-side counterpart of isAppEdit, set by onDbEdit and cleared by onDbCancel.
     */
    private boolean isDbEdit = false;
    /**
     * Read once in initialize; when true, the database tab is removed, so only application targets
     * can be edited.
     */
    private boolean isUltimate = false;
    /**
     * Row index of the item being edited, written by whichever table's edit button was pressed
     * last. Both save methods use it to find the row to update, so it is only meaningful while one
     * form is open.
     */
    private int editIndex = 0;

    /**
     * Leaves application edit mode. Clearing the fields sets them to null, so their listeners mark
     * the required tags as visible again, and the table is shown back in place of the card.
     */
    @FXML
    private void onAppCancel() {
        isAppEdit = false;
        clearAppCard();
        showAndHide(new Node[]{apptv}, new Node[]{appCard});
    }

    /**
     * Fills the application card from the clicked row and swaps the card in for the table. The id
     * field carries the target id that onAppSave later parses back into a long.
     */
    private void onAppEdit(TargetConvert item) {
        InterfaceUtils.setFocused(appid);
        isAppEdit = true;
        appid.setText(item.getTargetid() + "");
        appNameText.setText(item.getTargetname());
        appValueText.setText(item.getTargetsvalue());
        appMemoText.setText(item.getTargetdesc());
        showAndHide(new Node[]{appCard}, new Node[]{apptv});
    }

    /**
     * Saves the application card. The check relies on the visibility of the required tags, which
     * the listeners from checkData keep in step with blank value and description fields; the name
     * tag is not consulted.
     */
    @FXML
    private void onAppSave() {
        if (appValueTag.isVisible() || appMemoTag.isVisible()) {
            AlertUtils.displayWarning("存在未填写的必输项，请填写后再进行保存！");
            return;
        }

        String id = appid.getText();
        String value = appValueText.getText();
        String desc = appMemoText.getText();
        // The id text was written by onAppEdit from a numeric target id, so parsing it returns the
        // same key.
        ReturnMsgVO rmv = modelservice.updateTargetStandardValue(Long.parseLong(id), value, desc);
        // A status of 0 means success. Only then is the row at editIndex updated with the new
        // value and description, which keeps the table in step without reloading the list.
        if (rmv.getStatus() == 0) {
            TargetConvert item = apptv.getItems().get(editIndex);
            item.setTargetsvalue(value);
            item.setTargetdesc(desc);
            AlertUtils.displayInformation(rmv.getMessage());
            onAppCancel();
        } else {
            AlertUtils.displayError(rmv.getMessage());
        }

    }

    /**
     * Database-side twin of onAppSave: same required-tag check, same service call, but it patches
     * dbtv and closes the database card.
     */
    @FXML
    private void onDbSave() {
        if (dbValueTag.isVisible() || dbMemoTag.isVisible()) {
            AlertUtils.displayWarning("存在未填写的必输项，请填写后再进行保存！");
            return;
        }

        String id = dbid.getText();
        String value = dbValueText.getText();
        String desc = dbMemoText.getText();
        ReturnMsgVO rmv = modelservice.updateTargetStandardValue(Long.parseLong(id), value, desc);
        if (rmv.getStatus() == 0) {
            TargetConvert item = dbtv.getItems().get(editIndex);
            item.setTargetsvalue(value);
            item.setTargetdesc(desc);
            AlertUtils.displayInformation(rmv.getMessage());
            onDbCancel();
        } else {
            AlertUtils.displayError(rmv.getMessage());
        }
    }

    /**
     * Leaves database edit mode, nulls the card fields so their tags return to visible, and shows
     * dbtv again.
     */
    @FXML
    private void onDbCancel() {
        isDbEdit = false;
        clearDbCard();
        showAndHide(new Node[]{dbtv}, new Node[]{dbCard});
    }

    /**
     * Copies the clicked database row into the database card and hides dbtv behind it, marking the
     * screen as in database edit mode.
     */
    private void onDbEdit(TargetConvert item) {
        InterfaceUtils.setFocused(dbid);
        isDbEdit = true;
        dbid.setText(item.getTargetid() + "");
        dbNameText.setText(item.getTargetname());
        dbValueText.setText(item.getTargetsvalue());
        dbMemoText.setText(item.getTargetdesc());
        showAndHide(new Node[]{dbCard}, new Node[]{dbtv});
    }

    /**
     * Binds columns to TargetConvert properties and gives both option columns a button cell. It
     * then fetches the editable targets, splits them by scope into the two tables, and sizes each
     * table to its row count. It is public and reassigns items and cell factories each time, so
     * calling it again rebuilds both tables from the service.
     */
    public void loadStandardValues() {
        targetid1.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETID));
        // The option column shows no data of its own; each cell looks up its row item by index and
        // draws an edit button for it.
        apptcolopt.setCellFactory(col -> {
            TableCell<TargetConvert, String> cell = new TableCell<TargetConvert, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused while scrolling, so the text and graphic are reset first;
                    // otherwise an empty or placeholder row could keep a button from an earlier
                    // row.
                    setText(null);
                    setGraphic(null);

                    if (!empty) {
                        TargetConvert tc = getTableView().getItems().get(getIndex());
                        // Rows with id 0 are the placeholder that is inserted when a scope has no
                        // targets, so they get no edit button.
                        if (tc.getTargetid() > 0) {
                            String cssBT = "-fx-background-color:transparent; -fx-text-fill:#537CFF;-fx-font: 12 'Microsoft YaHei';";
                            String cssBTH = "-fx-background-color:#537CFF; -fx-text-fill:#FFFFFF;-fx-font: 12 'Microsoft YaHei';";
                            JFXButton editButton = new JFXButton("修改");
                            editButton.setStyle(cssBT);
                            editButton.setOnMouseEntered(event -> editButton.setStyle(cssBTH));
                            editButton.setOnMouseExited(event -> editButton.setStyle(cssBT));
                            editButton.setOnAction(event -> {
                                // The index is read when the button is clicked, not when the cell
                                // is built, so a reused cell still edits the row it currently
                                // shows.
                                editIndex = this.getIndex();
                                TargetConvert sc = getTableView().getItems().get(editIndex);
                                onAppEdit(sc);
                            });

                            HBox pane = new HBox(editButton);
                            pane.setAlignment(Pos.CENTER);
                            setGraphic(pane);
                        }
                    }
                }
            };
            return cell;
        });
        apptcolname.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETNAME));
        apptcolvalue.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETSVALUE));
        apptcolmemo.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETDESC));

        targetid2.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETID));
        // Same button-cell factory as the application column, but it opens the database card
        // through onDbEdit.
        dbtcolopt.setCellFactory(col -> {
            TableCell<TargetConvert, String> cell = new TableCell<TargetConvert, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(null);
                    setGraphic(null);

                    if (!empty) {
                        TargetConvert tc = getTableView().getItems().get(getIndex());
                        if (tc.getTargetid() > 0) {
                            String cssBT = "-fx-background-color:transparent; -fx-text-fill:#537CFF;-fx-font: 12 'Microsoft YaHei';";
                            String cssBTH = "-fx-background-color:#537CFF; -fx-text-fill:#FFFFFF;-fx-font: 12 'Microsoft YaHei';";
                            JFXButton editButton = new JFXButton("修改");
                            editButton.setStyle(cssBT);
                            editButton.setOnMouseEntered(event -> editButton.setStyle(cssBTH));
                            editButton.setOnMouseExited(event -> editButton.setStyle(cssBT));
                            editButton.setOnAction(event -> {
                                editIndex = this.getIndex();
                                TargetConvert sc = getTableView().getItems().get(editIndex);
                                onDbEdit(sc);
                            });

                            HBox pane = new HBox(editButton);
                            pane.setAlignment(Pos.CENTER);
                            setGraphic(pane);
                        }
                    }
                }
            };
            return cell;
        });
        dbtcolname.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETNAME));
        dbtcolvalue.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETSVALUE));
        dbtcolmemo.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETDESC));

        InspectModelService service = new InspectModelService();
        ReturnMsgVO rvo = service.getEditableInspectTargetList();
        String emsg = null;
        if (rvo.getStatus() == 0) {
            List<TargetConvert> applist = new ArrayList<TargetConvert>();
            List<TargetConvert> dblist = new ArrayList<TargetConvert>();
            List<TargetConvert> templist = new ArrayList<TargetConvert>();
            // One blank row with id 0, shown in a table that would otherwise be empty; the option
            // cells skip it because its id is not positive.
            TargetConvert temp = new TargetConvert();
            String sp = "";
            temp.setTargetid(0L);
            temp.setTargetname(sp);
            temp.setTargetsvalue(sp);
            temp.setTargetdesc(sp);
            templist.add(temp);
            double cellheight = 35.5;   //表格行高度
            int offsetheight = 20;      //偏移高度
            // The default of 12 rows only remains when a table gets the placeholder, giving 35.5 *
            // 12 + 20 = 446 pixels.
            int sizeApp = 12;
            int sizeDb = 12;

            // Only a status of 0 leads here, and the payload is then treated as a list of
            // InspectTargetVO; a null or empty list fills both tables with the placeholder.
            List<InspectTargetVO> targetList = (List<InspectTargetVO>) rvo.getObject();
            if (targetList != null && targetList.size() > 0) {
                for (InspectTargetVO tar : targetList) {
                    TargetConvert tc = new TargetConvert();
                    tc.setTargetid(tar.getTargetid().longValue());
                    tc.setTargetname(tar.getTargetname());
                    tc.setTargetsvalue(tar.getTargetsvalue());
                    tc.setTargetdesc(tar.getTargetdesc());
                    // Targets are routed by their scope label: the application-server label goes
                    // to apptv, the database-server label goes to dbtv, and any other scope is
                    // dropped. A null scope would throw here, because equals is called on it.
                    if (tar.getTargetscope().equals("应用服务器")) {
                        applist.add(tc);
                    } else if (tar.getTargetscope().equals("数据库服务器")) {
                        dblist.add(tc);
                    }
                }

                if (applist != null && applist.size() > 0) {
                    ObservableList<TargetConvert> objlist = FXCollections.observableArrayList(applist);
                    apptv.setItems(objlist);
                    // Text-field cells for the value and description columns are installed only
                    // when real rows exist; placeholder tables keep the default cells.
                    apptcolvalue.setCellFactory(TextFieldTableCell.forTableColumn());
                    apptcolmemo.setCellFactory(TextFieldTableCell.forTableColumn());
                    // Height is capped at 15 rows, with one extra row added for the header. For
                    // example, 5 targets give 6 rows, so 35.5 * 6 + 20 = 233 pixels, while 20
                    // targets give 35.5 * 15 + 20 = 552.5.
                    if (applist.size() > 14) {
                        sizeApp = 15;
                    } else {
                        sizeApp = applist.size() + 1;
                    }
                } else {
                    apptv.setItems(FXCollections.observableArrayList(templist));
                }

                if (dblist != null && dblist.size() > 0) {
                    ObservableList<TargetConvert> objlist = FXCollections.observableArrayList(dblist);
                    dbtv.setItems(objlist);
                    dbtcolvalue.setCellFactory(TextFieldTableCell.forTableColumn());
                    dbtcolmemo.setCellFactory(TextFieldTableCell.forTableColumn());
                    if (dblist.size() > 14) {
                        sizeDb = 15;
                    } else {
                        sizeDb = dblist.size() + 1;
                    }
                } else {
                    dbtv.setItems(FXCollections.observableArrayList(templist));
                }
            } else {
                apptv.setItems(FXCollections.observableArrayList(templist));
                dbtv.setItems(FXCollections.observableArrayList(templist));
            }
            // Only the preferred height is set; tables beyond the cap rely on their own scrolling.
            apptv.setPrefHeight(cellheight * sizeApp + offsetheight);
            dbtv.setPrefHeight(cellheight * sizeDb + offsetheight);
        } else {
            // On a failed fetch the tables keep whatever items they had, and the service message
            // is shown as an error.
            emsg = rvo.getMessage();
            AlertUtils.displayError(emsg);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The edition flag comes from the main controller held statically by CloudInspect, so that
        // controller must already exist when this screen loads.
        isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
        if (isUltimate) {
            tabroot.getTabs().remove(dbTab);
        }
        // Both tables start visible and both cards start hidden and unmanaged, so they take up no
        // layout space until an edit begins.
        showAndHide(new Node[]{apptv, dbtv}, new Node[]{appCard, dbCard});
        loadStandardValues();
        // Listeners are attached after loading; they react only to later text changes, so each
        // tag's state reflects the last change made to its field.
        checkData();
    }

    /**
     * Binds each of the six form fields to its required tag: the tag is shown when the text is
     * null or only whitespace, and hidden otherwise. Because the cancel methods set fields to
     * null, tags reappear when a card is closed, and filling a card hides them again.
     */
    private void checkData() {
        appNameText.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    appNameTag.setVisible(true);
                } else {
                    appNameTag.setVisible(false);
                }
            }
        });
        appValueText.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    appValueTag.setVisible(true);
                } else {
                    appValueTag.setVisible(false);
                }
            }
        });
        appMemoText.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    appMemoTag.setVisible(true);
                } else {
                    appMemoTag.setVisible(false);
                }
            }
        });
        dbNameText.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    dbNameTag.setVisible(true);
                } else {
                    dbNameTag.setVisible(false);
                }
            }
        });
        dbValueText.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    dbValueTag.setVisible(true);
                } else {
                    dbValueTag.setVisible(false);
                }
            }
        });
        dbMemoText.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    dbMemoTag.setVisible(true);
                } else {
                    dbMemoTag.setVisible(false);
                }
            }
        });
    }

    /**
     * Setting managed to false along with visible to false removes hidden nodes from layout, which
     * lets the card and the table occupy the same space in turn.
     */
    private void showAndHide(Node[] shows, Node[] hides) {
        for (Node show : shows) {
            show.setManaged(true);
            show.setVisible(true);
        }
        for (Node hide : hides) {
            hide.setManaged(false);
            hide.setVisible(false);
        }
    }

    /**
     * Null is written rather than an empty string; for a field that held text, either value fires
     * the listeners and shows the required tags.
     */
    private void clearAppCard() {
        appid.setText(null);
        appNameText.setText(null);
        appValueText.setText(null);
        appMemoText.setText(null);
    }

    private void clearDbCard() {
        dbid.setText(null);
        dbNameText.setText(null);
        dbValueText.setText(null);
        dbMemoText.setText(null);
    }

    /**
     * Fired when the tab selection changes. If a database edit is open, selecting the application
     * tab is reverted, so only one form is ever active and editIndex belongs to it.
     */
    @FXML
    private void onChangeAppTab() {
        if (isDbEdit && appTab.isSelected()) {
            AlertUtils.displayWarning("当前处于编辑状态，无法切换至应用服务器设置！");
            tabroot.getSelectionModel().select(dbTab);
        }
    }

    /**
     * Mirror of onChangeAppTab: selecting the database tab while an application edit is open snaps
     * the selection back to the application tab.
     */
    @FXML
    private void onChangeDbTab() {
        if (isAppEdit && dbTab.isSelected()) {
            AlertUtils.displayWarning("当前处于编辑状态，无法切换至数据库服务器设置！");
            tabroot.getSelectionModel().select(appTab);
        }
    }

    /**
     * Returns to the main screen directly when nothing is being edited. Otherwise it asks first
     * and, if confirmed, clears both cards before navigating; the edit flags themselves are left
     * unchanged here.
     */
    @FXML
    private void onHome() {
        if (!isAppEdit && !isDbEdit) {
            CloudInspect.cloudInspectController.onReturnMain();
        } else {
            boolean flag = AlertUtils.displayConfirmation("当前处于编辑状态，确定返回首页？");
            if (flag) {
                clearAppCard();
                clearDbCard();
                CloudInspect.cloudInspectController.onReturnMain();
            }
        }
    }

    @FXML
    private void onMini() {
        CloudInspect.cloudInspectController.minimizeWin();
    }

    /**
     * Without an open edit, the window close is delegated to onCloseWin. With an open edit, a
     * confirmation is shown and exit is called only if the user confirms; declining leaves the
     * screen as it is.
     */
    @FXML
    private void onClose() {
        if (!isAppEdit && !isDbEdit) {
            CloudInspect.cloudInspectController.onCloseWin();
        } else {
            boolean flag = AlertUtils.displayConfirmation("当前处于编辑状态，确定关闭？");
            if (flag) {
                CloudInspect.cloudInspectController.exit();
            }
        }

    }
}
