/*
 * Checks that modifyUser gives a principal to a user that has none, and renames a user's
 * principal. This is done for a personal user added by admin and for an enterprise user added by a
 * principal of its enterprise. The stored login id is expected to be the principal's name, an @
 * and a suffix: system for the personal user, and the enterprise's domain name for the enterprise
 * user.
 */
package ime.relation.services;

import static ime.relation.TestPlatform.mainGroupId;
import static ime.relation.TestPlatform.principal;
import static ime.relation.TestPlatform.rows;
import static ime.relation.TestPlatform.signIn;
import static ime.relation.TestPlatform.signInTo;
import static org.junit.Assert.*;

import ime.core.workflow.WorkflowContext;
import ime.relation.TestPlatform;
import ime.relation.entity.EUser;
import ime.relation.entity.Enterprise;
import ime.relation.entity.PUser;

import org.junit.Test;

public class UserEditTest {
	private final UserService service = new UserService();

	@Test
	public void editsAUserGivingItAPrincipalThenRenamingItsLogin() throws Exception {
		signIn("admin");
		PUser nemo = new PUser();
		nemo.setName("nemo");
		// Created without a principal, which the first modifyUser then supplies.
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
		assertEquals(1, rows("Principal p where p.loginId = 'nemo' and p.group.id = 14"));

		PUser rename = new PUser();
		rename.setId(nemo.getId());
		rename.setName("captain");
		// The @sea part of the given login is not kept. The principal is renamed captain, and the
		// user's login id becomes captain@system.
		service.modifyUser(rename, principal("captain@sea"), null);
		assertEquals("captain@system", service.getUser(nemo.getId()).getLoginId());
		PUser renamed = service.findUser("captain");
		assertEquals(nemo.getId(), renamed.getId());
		assertEquals(1, TestPlatform.rows("Principal p where p.name = 'captain'"));
	}

	@Test
	public void givesAnEnterpriseUserWithoutAPrincipalOneInItsEnterprisesMainGroup() throws Exception {
		Enterprise adatum = TestPlatform.enterprise("Adatum Corp");
		signInTo(adatum, "adatum-admin");
		EUser sam = new EUser();
		sam.setName("Sam Roe");
		// sam has no principal yet. The edit below puts one in adatum's main group.
		service.createEUser(sam, null, mainGroupId(adatum), null);

		service.modifyUser((PUser) service.getUser(sam.getId()), principal("sam"), null);
		assertEquals("sam@Adatum Corp", service.getUser(sam.getId()).getLoginId());
		assertEquals(1, rows("Principal p where p.loginId = 'sam' and p.group.id = " + mainGroupId(adatum)));
	}
}
