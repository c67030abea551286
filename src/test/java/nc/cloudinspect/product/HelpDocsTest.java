/*
 * Checks that the help window lists the cloud's documents in order. It fetches the document list
 * through DSPService, opens the window with the help button and waits until the link texts equal
 * the file names without ".pdf". It then closes the window.
 */
package nc.cloudinspect.product;

import static nc.cloudinspect.product.CloudUi.node;
import static nc.cloudinspect.product.CloudUi.press;
import static nc.cloudinspect.product.CloudUi.waitFor;

import java.util.List;
import java.util.stream.Collectors;

import com.galnovex.sop.patch.client.dto.DocDisplayForClient;

import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.ui.controller.CloudInspectController;
import stubs.cloud.CloudStub;

/**
 * The help documents window lists the cloud's documents.
 */
public class HelpDocsTest {

	private static CloudStub stub;
	private static CloudInspectController cic;

	@BeforeAll
	public static void start() throws Exception {
		stub = CloudUi.startCloud();
		cic = AppTestSupport.startApp();
	}

	@AfterAll
	public static void stop() {
		CloudUi.stopCloud(stub);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void listsTheCloudDocuments() throws Exception {
		// A name such as "guide.pdf" becomes "guide", which is the text its hyperlink is expected
		// to show.
		List<String> names = ((List<DocDisplayForClient>) new DSPService().getHelpDocList().getObject()).stream()
				.map(d -> d.getFilename().replace(".pdf", "")).collect(Collectors.toList());

		press((Button) cic.root.getScene().lookup("#helpBtn"));
		VBox docs = node("#docVB");
		// Only HBox rows count, each holding its link at child index 1; the nonempty check keeps
		// an empty list from matching an empty panel.
		waitFor(() -> docs.getChildren().stream().filter(n -> n instanceof HBox)
				.map(n -> ((Hyperlink) ((HBox) n).getChildren().get(1)).getText()).collect(Collectors.toList())
				.equals(names) && !names.isEmpty());
		press((Button) docs.getScene().lookup("#closeBtn"));
	}
}
