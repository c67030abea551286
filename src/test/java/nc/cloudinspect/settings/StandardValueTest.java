/*
 * Changes the standard value and description of an editable target through InspectModelService and
 * reads the target list again to check that both were stored.
 */
package nc.cloudinspect.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;

/** Settings > standard values: list the editable targets and save a new standard value as StandardValueController does. */
class StandardValueTest {

	@BeforeAll
	static void setUp() throws Exception {
		SettingsSupport.currentProduct();
	}

	@SuppressWarnings("unchecked")
	private static InspectTargetVO find(InspectModelService service, Long id) {
		ReturnMsgVO rmv = service.getEditableInspectTargetList();
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		List<InspectTargetVO> list = (List<InspectTargetVO>) rmv.getObject();
		assertFalse(list.isEmpty());
		// With a null id the first editable target is used; otherwise the target with that id is
		// returned, and get throws if the list no longer contains it.
		return id == null ? list.get(0) : list.stream().filter(t -> t.getTargetid().equals(id)).findFirst().get();
	}

	@Test
	void updateStandardValue() {
		InspectModelService service = new InspectModelService();
		InspectTargetVO target = find(service, null);
		// The value toggles between 85% and 86%, so the update always writes something different
		// from what is stored: a stored 85% makes it write 86%, and anything else makes it write
		// 85%.
		String value = "85%".equals(target.getTargetsvalue()) ? "86%" : "85%";
		ReturnMsgVO rmv = service.updateTargetStandardValue(target.getTargetid(), value, "新说明");
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		InspectTargetVO saved = find(service, target.getTargetid());
		assertEquals(value, saved.getTargetsvalue());
		assertEquals("新说明", saved.getTargetdesc());
	}
}
