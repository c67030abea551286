/*
 * Reads the program's local database through InspectModelService. One test checks that the
 * selected model exists with id 1, and that after loading it for the TECH type its target and step
 * lists are non-empty and each target's implementation class loads. The other checks that step 24
 * exists and that its targets include PATCHSP001.
 */
package nc.cloudinspect.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.vo.InspectModelVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;

/** The built local database, read through the program's own services. */
class LocalDatabaseTest {

	private final InspectModelService service = new InspectModelService();

	@Test
	void standardEditionUsesSeededModelWithStepsAndRunnableTargets() throws Exception {
		ReturnMsgVO rmv = service.getSelectedInspectModel();
		// Status 0 means success; the service's message becomes the failure text otherwise.
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		// The result object is a JSONObject holding an isExisted flag and the model under
		// "InspectModel".
		JSONObject json = (JSONObject) rmv.getObject();
		assertEquals("Y", json.getString("isExisted"));
		InspectModelVO model = (InspectModelVO) json.get("InspectModel");
		assertEquals(1L, model.getModelid());

		// The enum's ordinal is what gets passed, so reordering InspectType changes the value the
		// service receives.
		rmv = service.setInspectTargetsAndSteps(model, InspectType.TECH.ordinal());
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		assertFalse(model.getTargetList().isEmpty());
		assertFalse(model.getStepList().isEmpty());
		for (InspectTargetVO target : model.getTargetList()) {
			// every seeded target names an implementation class of the program
			Class.forName(target.getTargetimplclass());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void securityScanStepHoldsPatchTarget() {
		ReturnMsgVO rmv = service.getInspectStepById(24L);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		rmv = service.getInspectTargetListByStepId(24L);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		// The service returns an untyped object, hence the unchecked cast.
		List<InspectTargetVO> targets = (List<InspectTargetVO>) rmv.getObject();
		assertTrue(targets.stream().anyMatch(t -> "PATCHSP001".equals(t.getTargetcode())));
	}
}
