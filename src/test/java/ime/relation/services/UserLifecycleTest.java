/*
 * Runs two UserService flows, each on a personal user that admin adds. One upgrades the user into
 * an enterprise whose principal is signed in. The other removes the user together with its
 * principal. Both pass a WorkflowContext and expect it to receive the user's id.
 */
package ime.relation.services;

import static ime.relation.TestPlatform.signIn;
import static org.junit.Assert.*;

import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.workflow.WorkflowContext;
import ime.relation.TestPlatform;
import ime.relation.entity.EUser;
import ime.relation.entity.Enterprise;
import ime.relation.entity.PUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// Each test leaves no personal user behind, so the licence lets the other add one.
public class UserLifecycleTest {
	private final UserService service = new UserService();

	@Test
	public void upgradesAPersonalUserIntoTheSignedInEnterprise() throws Exception {
		PUser walker = TestPlatform.personalUser("walker");
		Enterprise works = TestPlatform.enterprise("works");
		TestPlatform.signInTo(works, "works-admin");
		WorkflowContext flow = new WorkflowContext();
		// The user becomes an EUser owned by works, and the works-admin session can still edit it
		// afterwards.
		service.upgradeUser(walker.getId(), TestPlatform.mainGroupId(works), flow);

		EUser upgraded = (EUser) service.getUser(walker.getId());
		assertEquals(works.getId(), upgraded.getOwner().getId());
		assertEquals(walker.getId(), flow.getWorkFormId());
		assertEquals(1, service.getAllUsers(2, 0, 10).size());
		assertEquals("/", service.getGroupTree(walker.getPrincipalId()));
		upgraded.setNote("staff now");
		assertEquals("staff now", service.modifyUser(upgraded, null, null).getNote());
		// Once walker signs in, the session's ENTERPRISE_ID attribute holds works' id.
		signIn("walker");
		assertEquals(works.getId(), ime.security.LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID));
	}

	@Test
	public void removesAUserWithItsPrincipal() throws Exception {
		PUser gone = TestPlatform.personalUser("gone");
		List<Event> removed = new ArrayList<Event>();
		// Records user remove events. The first one's target is expected to be the removed PUser.
		EventManager.instance().addEventHandler("user remove", removed::add);
		WorkflowContext flow = new WorkflowContext();
		service.removeUser(gone.getId(), flow);

		assertNull(service.getUser(gone.getId()));
		assertEquals(0, TestPlatform.rows("Principal p where p.loginId = 'gone'"));
		assertEquals(gone.getId(), ((PUser) removed.get(0).getTarget()).getId());
		assertEquals(gone.getId(), flow.getWorkFormId());
	}
}
