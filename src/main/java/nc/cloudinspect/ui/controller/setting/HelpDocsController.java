/*
 * Builds the list of help documents for a dialog. On a background thread it asks the patch service
 * for the document list, and if either the connection check or the list request fails it falls
 * back to PDF files found in the local download/doc directory. Each document becomes a row with an
 * icon, a hyperlink and a date label, and the finished rows are handed to the JavaFX thread to
 * replace docVB's children. Clicking a link resolves the file under download/doc and rejects names
 * that resolve outside that directory. For cloud documents it downloads the file when there is no
 * usable cached copy, then opens it with the desktop's default application.
 */
package nc.cloudinspect.ui.controller.setting;

import com.galnovex.sop.patch.client.dto.DocDisplayForClient;
import com.galnovex.sop.patch.client.dto.DownLoadVOForClient;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 补丁安装-帮助doc
 */
public class HelpDocsController {
	private Logger logger = LogManager.getLogger(getClass());

	@FXML
	private GridPane root;
	
	@FXML
	private Button closeBtn;
	
	@FXML
	private VBox docVB;
	
	@FXML
	private void onClose(){
		// Closes whichever window hosts root, so root must already be attached to a scene.
		Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
	}
	
	@FXML
	private void initialize() {
		// The service calls and the node building run off the JavaFX thread so the dialog does not
		// block while loading; the nodes are attached to the live scene only inside
		// Platform.runLater at the end.
		new Thread(() -> {
			// The same service instance is captured by every link's click handler and reused for
			// its downloads.
			DSPService dspService = new DSPService();

			List<DocDisplayForClient> docList = new ArrayList<DocDisplayForClient>();
			// Becomes true when either service call fails; the list then comes from disk, and
			// links in that mode never try to download.
			boolean isLocal = false;

			ReturnMsgVO rmv = dspService.isPatchConnected();
			if (rmv.getStatus() == 0) {
				rmv = dspService.getHelpDocList();
				if (rmv.getStatus() == 0) {
					docList = (List<DocDisplayForClient>) rmv.getObject();
				} else {
					isLocal = true;
					// The error is reported, but loading continues with the local files instead of
					// stopping.
					AlertUtils.displayErrorBack(rmv.getMessage());
				}
			} else {
				isLocal = true;
				AlertUtils.displayErrorBack(rmv.getMessage());
			}

			if (isLocal) {
				String docDir = "download" + File.separator + "doc";
				File docFile = FileUtils.createFile(docDir);

				if (docFile.exists() && docFile.isDirectory()) {
					File[] fileArr = docFile.listFiles();
					for (final File f : fileArr) {
						// Only regular files whose names end in ".pdf" are listed. Local entries
						// have no id, and their timestamp is the file's modification time.
						if (f.isFile() && StringUtils.endsWith(f.getName(), ".pdf")) {
							DocDisplayForClient doc = new DocDisplayForClient();
							doc.setFilename(f.getName());
							doc.setTs(new Date(f.lastModified()));
							docList.add(doc);
						}
					}
				}
			}

			final List<Node> children = new ArrayList<Node>();
			// This is an unchanging copy of the mode, so the click handlers can capture it.
			final boolean isCloud = !isLocal;
			// An empty list, from either source, produces a single placeholder box with an icon
			// and a "no data" label instead of rows.
			if (docList.size() < 1) {
				VBox vb = new VBox();
				vb.setStyle("-fx-background-color: transparent;");
				vb.setAlignment(Pos.CENTER);
				vb.setSpacing(0);
				vb.setPrefSize(480, 150);

				ImageView img = new ImageView();
				img.setFitHeight(50);
				img.setFitWidth(50);
				img.setImage(new Image(CloudInspect.class.getResourceAsStream("img/icon_nodoc.png")));

				Label lb = new Label();
				lb.setText("暂无数据");
				lb.setPrefSize(60, 20);
				lb.setFont(new Font("Microsoft YaHei", 12));
				lb.setTextFill(Color.rgb(153, 153, 153, 1));
				lb.setAlignment(Pos.CENTER);

				vb.getChildren().add(img);
				vb.getChildren().add(lb);
				children.add(vb);
			} else {
				// 文档名称,文档时间
				for (final DocDisplayForClient doc : docList) {
					final String docid = doc.getId();
					final String docName = doc.getFilename();
					final Date docDate = doc.getTs();
					String docTS = "";
					// Without a timestamp the date label stays empty.
					if (null != docDate) {
						docTS = DateUtils.getDateString("yyyy-MM-dd", docDate);
					}

					HBox hb = new HBox();
					hb.setStyle("-fx-background-color: transparent;");
					hb.setAlignment(Pos.CENTER_LEFT);
					hb.setSpacing(5);

					ImageView img = new ImageView();
					img.setFitHeight(20);
					img.setFitWidth(20);
					img.setImage(new Image(CloudInspect.class.getResourceAsStream("img/pdf.png")));

					// 文档打开操作
					final Hyperlink hl = new Hyperlink();
					// The link shows the file name without ".pdf", so "guide.pdf" is shown as
					// "guide".
					hl.setText(StringUtils.replace(docName, ".pdf", ""));
					hl.setPrefSize(360, 20);
					hl.setFont(new Font("Microsoft YaHei", 14));
					hl.setTextFill(Color.rgb(51, 51, 51, 1));
					hl.setAlignment(Pos.CENTER_LEFT);
					InterfaceUtils.setTooltip(hl);
					hl.setOnAction(event -> {
						hl.setUnderline(false);
						InterfaceUtils.setFocused(closeBtn);

						String docDir = "download" + File.separator + "doc";
						File docDirFile = FileUtils.createFile(docDir);
						if (!docDirFile.exists()) {
							// The directory is created before the path is resolved, so both the
							// containment check and a later download have an existing parent.
							docDirFile.mkdirs();
						}
						String docPath = docDir + File.separator + docName;
						File file = FileUtils.createFile(docPath);
						// The name comes from the document list. A name such as "../x.pdf"
						// resolves to the parent of download/doc, fails this check, and is
						// reported as missing.
						if (!isInsideDir(docDirFile, file)) {
							AlertUtils.displayError("文档【" + docName + "】不存在！");
							return;
						}

						if (isCloud) {
							boolean needDownload = false;
							// A cached copy is reused only when its modification time equals the
							// document's timestamp. A successful download stamps that same time
							// onto the file, so a second click finds the two equal. If the
							// timestamp is null, any existing copy is kept.
							if (file.exists()) {
								Long lastModified = file.lastModified();
								if (null != docDate && docDate.getTime() != lastModified) {
									needDownload = true;
								}
							} else {
								needDownload = true;
							}

							if (needDownload) {
								// The connection is checked again before each download, not only
								// when the list is loaded.
								ReturnMsgVO rmv1 = dspService.isPatchConnected();
								if (rmv1.getStatus() == 0) {
									rmv1 = dspService.getHelpDocById(docid);
									if (rmv1.getStatus() == 0) {
										DownLoadVOForClient res = (DownLoadVOForClient) rmv1.getObject();
										byte[] data = res.getDownLoadFile();

										// Any stale copy is removed before the new bytes are
										// written.
										if (file.exists()) {
											file.delete();
										}

										FileOutputStream fos = null;
										try {
											file.createNewFile();
											fos = new FileOutputStream(file);

											InputStream sbs = new ByteArrayInputStream(data);
											byte[] buffer = new byte[2048];
											int len = -1;
											// Copies the downloaded byte array into the file in
											// chunks of 2048 bytes.
											while ((len = sbs.read(buffer)) != -1) {
												fos.write(buffer, 0, len);
											}
											fos.flush();

											if (null != docDate) {
												// Stamping the server timestamp onto the file is
												// what lets the cache comparison above match on the
												// next click.
												file.setLastModified(docDate.getTime());
											}
										} catch (Exception ex) {
											// On failure the stream is closed and the partial file
											// deleted, so the existence check below reports an
											// error instead of opening a truncated file. Setting
											// fos to null stops the finally block from closing the
											// stream a second time.
											logger.error(ex.getMessage(), ex);
											FileUtils.closeOutputStream(fos);
											fos = null;
											file.delete();
											AlertUtils.displayError(ex.getMessage());
										} finally {
											FileUtils.closeOutputStream(fos);
										}
									} else {
										AlertUtils.displayError(rmv1.getMessage());
									}
								} else {
									AlertUtils.displayError(rmv1.getMessage());
								}
							}
						}

						// This runs in both modes. If a download failed, the file is absent, and
						// the error message shows its absolute path.
						if (file.exists()) {
							try {
								Desktop.getDesktop().open(file);
							} catch (Exception ex) {
								logger.error(ex.getMessage(), ex);
								AlertUtils.displayError(StringUtils.getExceptionMsg(ex));
							}
						} else {
							AlertUtils.displayError("文档【" + file.getAbsolutePath() + "】不存在！");
						}
					});

					// 文档日期
					HBox hbr = new HBox();
					hbr.setStyle("-fx-background-color: transparent;");
					hbr.setAlignment(Pos.CENTER_RIGHT);

					Label lb = new Label();
					lb.setText(docTS);
					lb.setPrefSize(80, 20);
					lb.setFont(new Font("Microsoft YaHei", 12));
					lb.setTextFill(Color.rgb(153, 153, 153, 1));
					lb.setAlignment(Pos.CENTER_LEFT);

					hbr.getChildren().add(lb);

					hb.getChildren().add(img);
					hb.getChildren().add(hl);
					hb.getChildren().add(hbr);
					children.add(hb);
				}
			}

			Platform.runLater(() -> {
				// The container is cleared first, so the new rows replace whatever it showed
				// before.
				docVB.getChildren().clear();
				docVB.getChildren().addAll(children);
			});
		}).start();
	}

	/**
	 * Returns true only when the file's canonical path lies below dir. The separator is appended
	 * so that a sibling such as "doc2/x.pdf" does not match "doc", and dir itself does not count
	 * as inside. Any IOException while resolving paths gives false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
