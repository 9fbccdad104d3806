/*
 * Checks UserService against a fixture built once in addUsers: pat, a personal user created
 * through the service for a config-manager principal, and eve, an enterprise user of acme made
 * through TestPlatform. Every test reads these two users through the static fields, so the tests
 * that try to change or remove pat expect to be refused and leave him in place. Tests pick an
 * identity with signIn before calling the service. The two tests that never call signIn run under
 * whatever session the previous test left, since JUnit does not promise a method order.
 */
package ime.relation.services;

import static ime.relation.TestPlatform.principal;
import static ime.relation.TestPlatform.signIn;
import static org.junit.Assert.*;

import apf.util.BusinessException;

import ime.core.Environment;
import ime.core.workflow.WorkflowContext;
import ime.relation.TestPlatform;
import ime.relation.entity.EUser;
import ime.relation.entity.Enterprise;
import ime.relation.entity.PUser;
import ime.relation.entity.Person;
import ime.security.LoginSession;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

// The licence lets one user of each kind into a database: pat (personal, a config manager's
// principal) and eve (of acme).
public class UserServiceTest {
	private static final UserService service = new UserService();
	/**
	 * Handed to createPUser for pat; a later test expects the service to have put pat into it as
	 * the work form.
	 */
	private static final WorkflowContext patFlow = new WorkflowContext();
	private static Enterprise acme;
	private static PUser pat;
	private static EUser eve;

	@BeforeClass
	public static void addUsers() throws Exception {
		acme = TestPlatform.enterprise("acme");
		Principal manager = principal("pat");
		// A system permission of 1 makes this principal a config manager, which the group listing
		// test relies on to hide pat from ordinary users.
		manager.setSystemPermission(1);
		pat = new PUser();
		pat.setName("pat");
		// Runs before any signIn in this class.
		service.createPUser(pat, manager, patFlow);
		eve = TestPlatform.enterpriseUser(acme, "eve");
	}

	/**
	 * Casts each element to PUser, yet it is also given eve's lists, so EUser must be a PUser for
	 * those tests to pass; the result keeps the service's order, which List.of comparisons check.
	 */
	private static List<Long> ids(List<? extends Person> users) {
		return users.stream().map(u -> ((PUser) u).getId()).collect(Collectors.toList());
	}

	@Test
	public void addsAPersonalUserWithItsPrincipal() throws Exception {
		PUser stored = (PUser) service.getUser(pat.getId());
		// The login id joins the name and the domain with '@': pat in the system domain gives
		// pat@system, and eve in acme gives eve@acme.
		assertEquals("pat@system", stored.getLoginId());
		assertTrue(stored.getPrincipalId() > 0);
		// assertSame demands the very object passed to createPUser, not an equal copy.
		assertSame(pat, patFlow.getWorkForm());
	}

	@Test
	public void addsAnEnterpriseUserToTheSignedInEnterprise() throws Exception {
		EUser stored = (EUser) service.getUser(eve.getId());
		assertEquals("eve@acme", stored.getLoginId());
		// Compares ids, so the check does not depend on how Enterprise defines equality.
		assertEquals(acme.getId(), stored.getOwner().getId());
	}

	@Test
	public void listsAGroupsUsersHidingConfigManagersFromOthers() throws Exception {
		signIn("admin");
		// As admin, group 14 is expected to hold exactly pat: a count of 1 and a page with his id
		// alone.
		assertEquals(1, service.getUserCount(14));
		assertEquals(List.of(pat.getId()), ids(service.getUsers(14, 0, 10)));
		// Adds a second principal that is not pat, so the same group can be listed from another
		// point of view.
		new PrincipalService().createPrincipal(principal("desk"), 1, 1);
		signIn("desk");
		// The listing by desk must be empty, not null.
		assertEquals(List.of(), service.getUsers(14, 0, 10));
		signIn("eve");
		assertEquals(List.of(eve.getId()), ids(service.getUsers(TestPlatform.mainGroupId(acme), 0, 10)));
	}

	@Test
	public void listsPersonalUsersInTheSystemDomainOnlyAndTheEnterprisesOwn() throws Exception {
		signIn("admin");
		assertEquals(1, service.getAllUserCount(1));
		assertEquals(List.of(pat.getId()), ids(service.getAllUsers(1, 0, 10)));
		signIn("eve");
		assertEquals(0, service.getAllUserCount(1));
		// With nothing to list, getAllUsers is expected to give null rather than an empty list.
		assertNull(service.getAllUsers(1, 0, 10));
		assertEquals(1, service.getAllUserCount(2));
		assertEquals(List.of(eve.getId()), ids(service.getAllUsers(2, 0, 10)));
	}

	@Test
	public void looksUsersUp() throws Exception {
		signIn("eve");
		assertEquals("pat", service.getUser(pat.getId()).getName());
		// An id with no user gives null, not an exception.
		assertNull(service.getUser(-1));
		assertEquals(pat.getId(), service.findUserFromPrincipalId(pat.getPrincipalId()).getId());
		assertNull(service.findUserFromPrincipalId(-1));
		assertEquals(pat.getId(), service.findUser("pat").getId());
		assertEquals(eve.getId(), ((PUser) service.getLoginedUser()).getId());
	}

	@Test
	public void givesAPrincipalsDepartmentPath() throws Exception {
		// pat's department path is /Personal, while eve's is the bare root.
		assertEquals("/Personal", service.getGroupTree(pat.getPrincipalId()));
		assertEquals("/", service.getGroupTree(eve.getPrincipalId()));
	}

	@Test
	public void loginFillsTheSession() throws Exception {
		signIn("eve");
		Map<String, Object> info = LoginSession.getLoginInfo();
		assertEquals(eve.getId(), LoginSession.getCurrentAttribute(UserService.USER_ID));
		assertEquals(acme.getId(), LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID));
		// Map equality demands exactly these six keys with these values, so a stored extra key
		// fails the test.
		assertEquals(Map.of("userId", eve.getId(), "userName", "eve", "loginId", "eve@acme", "userGroupTree", "/",
				"enterpriseId", acme.getId(), "enterpriseName", "acme"), info);
	}

	@Test
	public void refusesUsersPastTheLicence() throws Exception {
		signIn("admin");
		PUser second = new PUser();
		second.setName("second");
		Exception refused = assertThrows(Exception.class, () -> service.createPUser(second, null, null));
		// The refusal message must match the system.maxUserExceed property, so the text lives in
		// configuration, not in this test.
		assertEquals(Environment.instance().getSystemProperty("system.maxUserExceed"), refused.getMessage());
		signIn("eve-admin");
		EUser staff = new EUser();
		staff.setName("staff");
		refused = assertThrows(Exception.class, () -> service.createEUser(staff, null, 0, null));
		assertEquals(Environment.instance().getSystemProperty("system.maxUserExceed"), refused.getMessage());
		// Two PUser rows are pat and eve, which shows the refused calls stored nothing and that
		// eve is kept in the PUser table too.
		assertEquals(2, TestPlatform.rows("PUser"));
	}

	@Test
	public void refusesOtherDomainsUsersAndAnonymousCalls() throws Exception {
		signIn("eve");
		PUser edit = (PUser) service.getUser(pat.getId());
		edit.setNote("changed");
		// Unlike desk, who gets an empty list, eve is refused outright for group 14.
		assertThrows(BusinessException.class, () -> service.getUsers(14, 0, 10));
		assertThrows(BusinessException.class, () -> service.modifyUser(edit, null, null));
		assertThrows(BusinessException.class, () -> service.removeUser(pat.getId(), null));
		assertThrows(BusinessException.class, () -> service.createPUser(new PUser(), null, null));
		// The value anonymously returns must be a BusinessException, which holds when createEUser
		// is called with nobody signed in.
		assertTrue(TestPlatform.anonymously(() -> service.createEUser(new EUser(), null, 0, null)) instanceof BusinessException);
		// The reloaded note is still null, so the refused modifyUser stored nothing.
		assertNull(service.getUser(pat.getId()).getNote());
	}
}
