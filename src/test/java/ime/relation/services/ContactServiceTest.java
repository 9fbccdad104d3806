/*
 * Exercises ContactService against one shared database under three sessions: clerk, an enterprise
 * user of acme; pat, a personal user; and admin, who has no user. Setup runs once and fills static
 * fixtures that every test reads. Each test starts signed in as clerk. Counts are taken before and
 * after, so contacts left by other tests do not matter. The assertions fix which contacts each
 * session may create, change, transfer, attach to a customer or remove.
 */
package ime.relation.services;

import static ime.relation.TestPlatform.signIn;
import static org.junit.Assert.*;

import apf.util.BusinessException;

import ime.core.workflow.WorkflowContext;
import ime.relation.TestPlatform;
import ime.relation.entity.Contact;
import ime.relation.entity.EUser;
import ime.relation.entity.Enterprise;
import ime.relation.entity.EnterpriseCustomer;
import ime.relation.entity.PUser;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// clerk works for acme, pat is a personal user; rival's customer is written straight to the database.
public class ContactServiceTest {
	private static final ContactService service = new ContactService();
	private static Enterprise acme;
	private static EUser clerk;
	private static PUser pat;
	/**
	 * Owned by rival and written without any service, so it exists as another enterprise's
	 * customer for the attach test to be refused.
	 */
	private static EnterpriseCustomer rivalCompany;

	@BeforeClass
	public static void addEnterprisesAndUsers() throws Exception {
		acme = TestPlatform.enterprise("acme");
		Enterprise rival = TestPlatform.enterprise("rival");
		pat = TestPlatform.personalUser("pat");
		// Must run before rivalCompany is built, since clerk becomes its creator. It also signs in
		// clerk-admin, a principal made in acme's main group, to add clerk.
		clerk = TestPlatform.enterpriseUser(acme, "clerk");
		rivalCompany = new EnterpriseCustomer();
		rivalCompany.setName("Rival Buyer");
		rivalCompany.setOwner(rival);
		rivalCompany.setCreater(clerk);
		// Written through the EntityManager, so the row keeps rival as owner even though its
		// creator is clerk of acme.
		TestPlatform.store(rivalCompany);
	}

	@Before
	public void signInClerk() throws Exception {
		// Some tests switch to pat or admin, and @BeforeClass runs only once, so each test signs
		// clerk in again.
		signIn("clerk");
	}

	/**
	 * Passes no workflow context, so owner and creator come from whoever is signed in. Callers use
	 * the returned contact's id.
	 */
	private static Contact contact(String name, int kind) throws Exception {
		Contact contact = new Contact();
		contact.setName(name);
		contact.setKind(kind);
		return service.createContact(contact, null);
	}

	@Test
	public void createsPrivateAndWorkContacts() throws Exception {
		Contact friend = new Contact();
		friend.setName("Friend");
		friend.setKind(Contact.ContactKind.PRIVATE_CONTACT);
		WorkflowContext flow = new WorkflowContext();
		// The context passed in receives the created contact itself as its work form, which
		// assertSame checks below.
		service.createContact(friend, flow);
		Contact colleague = contact("Colleague", Contact.ContactKind.WORK_CONTACT);

		Contact stored = service.getContact(friend.getId());
		assertEquals(Contact.ContactKind.PRIVATE_CONTACT, stored.getKind());
		// friend never had its creator or owner set, so the service fills them from clerk's
		// session, clerk and acme, and stores an empty login id.
		assertEquals(clerk.getId(), stored.getCreater().getId());
		assertEquals(acme.getId(), stored.getOwner().getId());
		assertEquals("", stored.getLoginId());
		assertSame(friend, flow.getWorkForm());
		assertEquals(Contact.ContactKind.WORK_CONTACT, service.getContact(colleague.getId()).getKind());
	}

	@Test
	public void countsAndPagesOnesContactsAllOrByKind() throws Exception {
		// A kind of 0 counts every kind. Both counts are baselines, because other tests add
		// contacts in any order.
		long all = service.getContactCount(0), work = service.getContactCount(Contact.ContactKind.WORK_CONTACT);
		contact("Work One", Contact.ContactKind.WORK_CONTACT);
		contact("Private", Contact.ContactKind.PRIVATE_CONTACT);
		contact("Work Two", Contact.ContactKind.WORK_CONTACT);
		assertEquals(all + 3, service.getContactCount(0));
		assertEquals(work + 2, service.getContactCount(Contact.ContactKind.WORK_CONTACT));
		// Offset work skips clerk's earlier work contacts, so the page holds only the two new
		// ones, in creation order. For example, with work = 3 the offset is 3 and two items come
		// back, although the size allows five.
		List<String> page = service.getContacts(Contact.ContactKind.WORK_CONTACT, (int) work, 5).stream()
				.map(Contact::getName).collect(Collectors.toList());
		assertEquals(List.of("Work One", "Work Two"), page);
		// Offset all + 2 skips the earlier contacts plus Work One and Private, leaving Work Two
		// first. With all = 4, the offset is 6.
		assertEquals("Work Two", service.getContacts(0, (int) all + 2, 5).get(0).getName());
	}

	@Test
	public void aPersonalUserCreatesPrivateContactsOnly() throws Exception {
		signIn("pat");
		long count = service.getContactCount(0);
		// pat may add a private contact. The work contact is refused with code User.ContactLimit
		// and is not stored, so the count rises by exactly one.
		Contact friend = contact("Dana Wu", Contact.ContactKind.PRIVATE_CONTACT);
		assertEquals(pat.getId(), service.getContact(friend.getId()).getCreater().getId());
		BusinessException refused = assertThrows(BusinessException.class, () -> contact("Eli Park", Contact.ContactKind.WORK_CONTACT));
		assertEquals("User.ContactLimit", refused.getCode());
		assertEquals(count + 1, service.getContactCount(0));
	}

	@Test
	public void opensAContact() throws Exception {
		Contact zhang = contact("Zhang", Contact.ContactKind.WORK_CONTACT);
		assertEquals("Zhang", service.getContact(zhang.getId()).getName());
		// An unknown id gives null, not an exception.
		assertNull(service.getContact(-1));
	}

	@Test
	public void editsAContact() throws Exception {
		Contact old = contact("Old", Contact.ContactKind.WORK_CONTACT);
		// edit is a fresh object holding only the id and the new values. The stored row takes them
		// and records clerk as updater, and the context gets the contact's id.
		Contact edit = new Contact();
		edit.setId(old.getId());
		edit.setName("New");
		edit.setKind(Contact.ContactKind.WORK_CONTACT);
		edit.setFriendlinessGrade(4);
		WorkflowContext flow = new WorkflowContext();
		service.modifyContact(edit, flow);
		Contact stored = service.getContact(old.getId());
		assertEquals("New", stored.getName());
		assertEquals(4, stored.getFriendlinessGrade());
		assertEquals("clerk", stored.getFM_UpdatePrinName());
		assertEquals(old.getId(), flow.getWorkFormId());
	}

	@Test
	public void attachesAContactToAnEnterpriseCustomerOfTheSameEnterprise() throws Exception {
		EnterpriseCustomer buyer = new EnterpriseCustomer();
		buyer.setName("Buyer");
		new EnterpriseCustomerService().createCustomer(buyer, null);
		Contact agent = contact("Agent", Contact.ContactKind.WORK_CONTACT);
		// buyer was created in acme by clerk, so attaching succeeds. rivalCompany belongs to
		// rival, so the next call throws and the link to buyer is kept.
		service.changeEnterpriseCustomer(agent.getId(), buyer.getId(), null);
		assertEquals(buyer.getId(), service.getContact(agent.getId()).getEnterpriseCustomer().getId());
		assertThrows(BusinessException.class, () -> service.changeEnterpriseCustomer(agent.getId(), rivalCompany.getId(), null));
		assertEquals(buyer.getId(), service.getContact(agent.getId()).getEnterpriseCustomer().getId());
	}

	@Test
	public void transfersAContactToAnotherUserWhoThenOwnsIt() throws Exception {
		Contact work = contact("Work", Contact.ContactKind.WORK_CONTACT);
		// A work contact cannot be transferred to pat, a personal user. A private one can, and pat
		// then becomes its creator.
		assertThrows(BusinessException.class, () -> service.transferContact(work.getId(), pat.getId(), null));
		Contact friend = contact("Friend of pat", Contact.ContactKind.PRIVATE_CONTACT);
		WorkflowContext flow = new WorkflowContext();
		service.transferContact(friend.getId(), pat.getId(), flow);
		assertEquals(pat.getId(), service.getContact(friend.getId()).getCreater().getId());

		// clerk is no longer the creator, so every write clerk tries on the contact is refused.
		friend.setNote("not mine");
		assertThrows(BusinessException.class, () -> service.modifyContact(friend, null));
		assertThrows(BusinessException.class, () -> service.transferContact(friend.getId(), clerk.getId(), null));
		assertThrows(BusinessException.class, () -> service.removeContact(friend.getId(), null));
		signIn("pat");
		// Even as owner, pat may not turn the contact into a work contact or attach it to a
		// customer. An edit that keeps it private stores the note.
		friend.setKind(Contact.ContactKind.WORK_CONTACT);
		assertThrows(BusinessException.class, () -> service.modifyContact(friend, null));
		assertThrows(BusinessException.class, () -> service.changeEnterpriseCustomer(friend.getId(), 0, null));
		friend.setKind(Contact.ContactKind.PRIVATE_CONTACT);
		service.modifyContact(friend, null);
		assertEquals("not mine", service.getContact(friend.getId()).getNote());
	}

	@Test
	public void removesAContact() throws Exception {
		Contact gone = contact("Gone", Contact.ContactKind.PRIVATE_CONTACT);
		WorkflowContext flow = new WorkflowContext();
		// After removal, getContact gives null and the context holds the removed id.
		service.removeContact(gone.getId(), flow);
		assertNull(service.getContact(gone.getId()));
		assertEquals(gone.getId(), flow.getWorkFormId());
	}

	@Test
	public void refusesASessionWithoutUser() throws Exception {
		Contact kept = contact("Kept", Contact.ContactKind.PRIVATE_CONTACT);
		// admin has a session but no user, so reads give zero and an empty list, and every write
		// throws.
		signIn("admin");
		assertEquals(0, service.getContactCount(0));
		assertEquals(List.of(), service.getContacts(0, 0, 10));
		assertThrows(BusinessException.class, () -> service.createContact(new Contact(), null));
		assertThrows(BusinessException.class, () -> service.modifyContact(kept, null));
		assertThrows(BusinessException.class, () -> service.removeContact(kept.getId(), null));
		assertThrows(BusinessException.class, () -> service.transferContact(kept.getId(), pat.getId(), null));
		assertThrows(BusinessException.class, () -> service.changeEnterpriseCustomer(kept.getId(), 0, null));
	}
}
