/*
 * Exercises EnterpriseCustomerService and PersonalCustomerService as clerk of acme, against
 * customers of a second enterprise, rival, that are written straight to the database. Setup runs
 * once, and each test signs clerk in again. Counts are taken before and after, so rows from other
 * tests do not matter. The tests fix that customers take their creator and owner from the session,
 * that an enterprise reads and writes only its own customers, and that personal users and sessions
 * without an enterprise are refused.
 */
package ime.relation.services;

import static ime.relation.TestPlatform.signIn;
import static ime.relation.TestPlatform.store;
import static org.junit.Assert.*;

import apf.util.BusinessException;

import ime.core.workflow.WorkflowContext;
import ime.relation.TestPlatform;
import ime.relation.entity.Contact;
import ime.relation.entity.EUser;
import ime.relation.entity.Enterprise;
import ime.relation.entity.EnterpriseCustomer;
import ime.relation.entity.PersonalCustomer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// clerk works for acme; rival's customers are written straight to the database.
public class CustomerServiceTest {
	private static final EnterpriseCustomerService companies = new EnterpriseCustomerService();
	private static final PersonalCustomerService people = new PersonalCustomerService();
	private static Enterprise acme;
	private static EUser clerk;
	/**
	 * The two rival rows are stored without the services. They are customers that clerk must
	 * neither see nor change.
	 */
	private static EnterpriseCustomer rivalCompany;
	private static PersonalCustomer rivalPerson;

	@BeforeClass
	public static void addEnterprisesAndUsers() throws Exception {
		acme = TestPlatform.enterprise("acme");
		Enterprise rival = TestPlatform.enterprise("rival");
		// pat is added only so refusesPersonalUsers can sign in as a personal user.
		TestPlatform.personalUser("pat");
		clerk = TestPlatform.enterpriseUser(acme, "clerk");
		rivalCompany = company("Rival Buyer");
		// store skips createCustomer, so the row holds only what is set here: an empty domain
		// name, matching what createsAnEnterpriseCustomer expects the service to store, rival as
		// owner and clerk as creator.
		rivalCompany.setDomainName("");
		rivalCompany.setOwner(rival);
		rivalCompany.setCreater(clerk);
		store(rivalCompany);
		rivalPerson = person("Rival Person");
		rivalPerson.setOwner(rival);
		rivalPerson.setCreater(clerk);
		store(rivalPerson);
	}

	@Before
	public void signInClerk() throws Exception {
		// Tests switch to pat or admin, so clerk is signed in again before each one.
		signIn("clerk");
	}

	/**
	 * Builds an unsaved customer with only a name. The services fill in the rest.
	 */
	private static EnterpriseCustomer company(String name) {
		EnterpriseCustomer customer = new EnterpriseCustomer();
		customer.setName(name);
		return customer;
	}

	private static PersonalCustomer person(String name) {
		PersonalCustomer customer = new PersonalCustomer();
		customer.setName(name);
		return customer;
	}

	@Test
	public void createsAnEnterpriseCustomer() throws Exception {
		WorkflowContext flow = new WorkflowContext();
		// The service adds an empty domain name, clerk as creator and clerk's principal name, and
		// the context receives the returned customer itself.
		EnterpriseCustomer buyer = companies.createCustomer(company("Buyer"), flow);
		EnterpriseCustomer stored = companies.getCustomer(buyer.getId());
		assertEquals("Buyer", stored.getName());
		assertEquals("", stored.getDomainName());
		assertEquals(clerk.getId(), stored.getCreater().getId());
		assertEquals("clerk", stored.getFM_CreatePrinName());
		assertSame(buyer, flow.getWorkForm());
	}

	@Test
	public void countsAndPagesTheEnterprisesOwnCustomers() throws Exception {
		long before = companies.getCustomerCount();
		companies.createCustomer(company("One"), null);
		companies.createCustomer(company("Two"), null);
		companies.createCustomer(company("Three"), null);
		assertEquals(before + 3, companies.getCustomerCount());
		// Offset before + 1 skips the earlier customers and One, leaving Two and Three in creation
		// order within a page of up to five. With before = 2, the offset is 3.
		List<String> page = companies.getCustomers((int) before + 1, 5).stream().map(EnterpriseCustomer::getName).collect(Collectors.toList());
		assertEquals(List.of("Two", "Three"), page);
	}

	@Test
	public void opensOnlyTheEnterprisesOwnCustomers() throws Exception {
		EnterpriseCustomer own = companies.createCustomer(company("Own"), null);
		assertEquals("Own", companies.getCustomer(own.getId()).getName());
		// A rival id gives null rather than an exception. The same holds for personal customers
		// below.
		assertNull(companies.getCustomer(rivalCompany.getId()));
		PersonalCustomer mine = people.createCustomer(person("Mine"), null);
		assertEquals("Mine", people.getCustomer(mine.getId()).getName());
		assertNull(people.getCustomer(rivalPerson.getId()));
	}

	@Test
	public void editsAnEnterpriseCustomer() throws Exception {
		EnterpriseCustomer old = companies.createCustomer(company("Old Name"), null);
		// edit carries only the id, a new name and a phase. The stored domain name stays empty,
		// and clerk is recorded as updater.
		EnterpriseCustomer edit = company("New Name");
		edit.setId(old.getId());
		edit.setPhase(2);
		WorkflowContext flow = new WorkflowContext();
		companies.modifyCustomer(edit, flow);
		EnterpriseCustomer stored = companies.getCustomer(old.getId());
		assertEquals("New Name", stored.getName());
		assertEquals(2, stored.getPhase());
		assertEquals("", stored.getDomainName());
		assertEquals("clerk", stored.getFM_UpdatePrinName());
		assertEquals(old.getId(), flow.getWorkFormId());
	}

	@Test
	public void removesAnEnterpriseCustomerWithItsContacts() throws Exception {
		EnterpriseCustomer leaving = companies.createCustomer(company("Leaving"), null);
		Contact staff = new Contact();
		staff.setName("Staff");
		staff.setKind(Contact.ContactKind.WORK_CONTACT);
		staff.setEnterpriseCustomer(leaving);
		// The contact is linked to leaving, so removing the customer also removes the contact.
		new ContactService().createContact(staff, null);
		companies.removeCustomer(leaving.getId(), null);
		assertNull(companies.getCustomer(leaving.getId()));
		assertNull(new ContactService().getContact(staff.getId()));
	}

	@Test
	public void createsAPersonalCustomer() throws Exception {
		WorkflowContext flow = new WorkflowContext();
		PersonalCustomer li = people.createCustomer(person("Li"), flow);
		PersonalCustomer stored = people.getCustomer(li.getId());
		assertEquals("Li", stored.getName());
		// Login id and owner are never set on li. The service stores an empty login id and takes
		// acme from clerk's session.
		assertEquals("", stored.getLoginId());
		assertEquals(clerk.getId(), stored.getCreater().getId());
		assertEquals(acme.getId(), stored.getOwner().getId());
		assertSame(li, flow.getWorkForm());
	}

	@Test
	public void countsAndPagesPersonalCustomers() throws Exception {
		long before = people.getCustomerCount();
		people.createCustomer(person("Zhao"), null);
		people.createCustomer(person("Qian"), null);
		people.createCustomer(person("Sun"), null);
		assertEquals(before + 3, people.getCustomerCount());
		// As with enterprise customers, offset before + 1 skips Zhao and pages Qian and Sun in
		// creation order.
		List<String> page = people.getCustomers((int) before + 1, 5).stream().map(PersonalCustomer::getName).collect(Collectors.toList());
		assertEquals(List.of("Qian", "Sun"), page);
	}

	@Test
	public void editsAPersonalCustomer() throws Exception {
		PersonalCustomer old = people.createCustomer(person("Wu"), null);
		PersonalCustomer edit = person("Wu Ming");
		edit.setId(old.getId());
		// Only the name and favoured level are set on edit. The stored row takes both and records
		// clerk as updater.
		edit.setFavouredLevel(3);
		people.modifyCustomer(edit, null);
		PersonalCustomer stored = people.getCustomer(old.getId());
		assertEquals("Wu Ming", stored.getName());
		assertEquals(3, stored.getFavouredLevel());
		assertEquals("clerk", stored.getFM_UpdatePrinName());
	}

	@Test
	public void removesAPersonalCustomer() throws Exception {
		PersonalCustomer gone = people.createCustomer(person("Gone"), null);
		WorkflowContext flow = new WorkflowContext();
		// The context receives the removed customer's id.
		people.removeCustomer(gone.getId(), flow);
		assertNull(people.getCustomer(gone.getId()));
		assertEquals(gone.getId(), flow.getWorkFormId());
	}

	@Test
	public void refusesAnotherEnterprisesCustomers() throws Exception {
		EnterpriseCustomer company = company("Taken");
		// Copies carrying rival's ids are refused for modify and remove. The final count of the
		// two Rival rows from setup shows neither was renamed to Taken or deleted.
		company.setId(rivalCompany.getId());
		assertThrows(BusinessException.class, () -> companies.modifyCustomer(company, null));
		assertThrows(BusinessException.class, () -> companies.removeCustomer(rivalCompany.getId(), null));
		PersonalCustomer person = person("Taken");
		person.setId(rivalPerson.getId());
		assertThrows(BusinessException.class, () -> people.modifyCustomer(person, null));
		assertThrows(BusinessException.class, () -> people.removeCustomer(rivalPerson.getId(), null));
		assertEquals(2, TestPlatform.rows("EnterpriseCustomer e where e.name like 'Rival%'")
				+ TestPlatform.rows("PersonalCustomer p where p.name like 'Rival%'"));
	}

	@Test
	public void refusesPersonalUsers() throws Exception {
		// own exists, so the refusals that use it come from pat's session and not from a missing
		// row. The modify calls carry no id.
		long own = companies.createCustomer(company("Kept"), null).getId();
		signIn("pat");
		assertThrows(BusinessException.class, () -> companies.createCustomer(company("Refused"), null));
		assertThrows(BusinessException.class, () -> companies.modifyCustomer(company("Refused"), null));
		assertThrows(BusinessException.class, () -> companies.removeCustomer(own, null));
		assertThrows(BusinessException.class, () -> people.createCustomer(person("Refused"), null));
		assertThrows(BusinessException.class, () -> people.modifyCustomer(person("Refused"), null));
		assertThrows(BusinessException.class, () -> people.removeCustomer(own, null));
	}

	@Test
	public void aSessionWithoutEnterpriseSeesAndAddsNoCustomers() throws Exception {
		// anonymously runs the block on a new thread where nobody is signed in and returns
		// anything it threw, failed assertions included. assertNull therefore requires all three
		// checks to pass there.
		assertNull(TestPlatform.anonymously(() -> {
			assertEquals(0, companies.getCustomerCount());
			assertEquals(List.of(), companies.getCustomers(0, 10));
			assertNull(companies.getCustomer(rivalCompany.getId()));
		}));
		// admin is signed in but has no enterprise, so both creates throw.
		signIn("admin");
		assertThrows(BusinessException.class, () -> companies.createCustomer(company("Refused"), null));
		assertThrows(BusinessException.class, () -> people.createCustomer(person("Refused"), null));
	}
}
