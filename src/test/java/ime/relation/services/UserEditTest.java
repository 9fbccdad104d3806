package ime.relation.services;

import static ime.relation.TestPlatform.principal;
import static ime.relation.TestPlatform.signIn;
import static org.junit.Assert.*;

import ime.core.workflow.WorkflowContext;
import ime.relation.TestPlatform;
import ime.relation.entity.PUser;

import org.junit.Test;

public class UserEditTest {
	private final UserService service = new UserService();

	@Test
	public void editsAUserGivingItAPrincipalThenRenamingItsLogin() throws Exception {
		signIn("admin");
		PUser nemo = new PUser();
		nemo.setName("nemo");
		service.createPUser(nemo, null, null);

		PUser edit = (PUser) service.getUser(nemo.getId());
		edit.setNote("no login yet");
		WorkflowContext flow = new WorkflowContext();
		service.modifyUser(edit, principal("nemo"), flow);
		PUser stored = (PUser) service.getUser(nemo.getId());
		assertEquals("no login yet", stored.getNote());
		assertEquals("nemo@system", stored.getLoginId());
		assertEquals("Administrator", stored.getFM_UpdatePrinName());
		assertEquals(nemo.getId(), flow.getWorkFormId());

		PUser rename = new PUser();
		rename.setId(nemo.getId());
		rename.setName("captain");
		service.modifyUser(rename, principal("captain@sea"), null);
		assertEquals("captain@system", service.getUser(nemo.getId()).getLoginId());
		PUser renamed = service.findUser("captain");
		assertEquals(nemo.getId(), renamed.getId());
		assertEquals(1, TestPlatform.rows("Principal p where p.name = 'captain'"));
	}
}
