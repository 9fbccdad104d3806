/*
 * Drives EnterpriseService as admin, as a principal of another enterprise and with nobody signed
 * in, creating enterprises through TestPlatform. Registration is checked for its domain, its event
 * and its context. Other tests cover paging under a parent domain, lookup by id and by domain
 * name, editing, removal with everything the enterprise owns, and refusals. Most assertions look
 * only at rows the test itself created.
 */
package ime.relation.services;

import static ime.relation.TestPlatform.enterprise;
import static ime.relation.TestPlatform.rows;
import static org.junit.Assert.*;

import apf.util.BusinessException;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.workflow.WorkflowContext;
import ime.relation.TestPlatform;
import ime.relation.entity.Contact;
import ime.relation.entity.Enterprise;
import ime.relation.entity.EnterpriseCustomer;
import ime.relation.entity.PersonalCustomer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class EnterpriseServiceTest {
	private final EnterpriseService service = new EnterpriseService();

	@Test
	public void registersAnEnterpriseWithItsOwnDomain() throws Exception {
		List<Event> created = new ArrayList<Event>();
		// The handler stays on the shared EventManager. get(0) works because acme's creation is
		// the first event it records.
		EventManager.instance().addEventHandler("enterprise created", created::add);
		TestPlatform.signIn("admin");
		Enterprise acme = new Enterprise();
		acme.setName("Acme Trading");
		acme.setDomainName("acme");
		WorkflowContext flow = new WorkflowContext();
		// Parent 0 places the new domain under the domain with id 1, as asserted below. admin's
		// principal name, Administrator, is stamped as creator.
		service.createEnterprise(0, acme, "", flow);

		assertSame(acme, flow.getWorkForm());
		assertSame(acme, created.get(0).getTarget());
		assertEquals("Administrator", acme.getFM_CreatePrinName());
		Domain domain = Environment.instance().getDomain(acme.getDomain().getId());
		assertEquals("acme", domain.getName());
		assertEquals(1L, domain.getParent().getId());
		assertTrue(service.getEnterprises(0, 0, 100).stream().anyMatch(e -> e.getId() == acme.getId()));
	}

	@Test
	public void countsAndPagesTheEnterprisesUnderAParentDomain() throws Exception {
		long holding = enterprise("holding").getDomain().getId();
		enterprise("holding-a", holding);
		Enterprise b = enterprise("holding-b", holding), c = enterprise("holding-c", holding);

		// holding has exactly three children. Offset 1 skips holding-a, leaving b and c in
		// creation order.
		assertEquals(3, service.getEnterpriseCount(holding));
		List<Long> page = service.getEnterprises(holding, 1, 5).stream().map(Enterprise::getId).collect(Collectors.toList());
		assertEquals(Arrays.asList(b.getId(), c.getId()), page);
		// 0 stands for the system domain.
		assertEquals(service.getEnterprises(1, 0, 100).size(), service.getEnterpriseCount(0));
	}

	@Test
	public void opensByIdAndFindsByDomainName() throws Exception {
		Enterprise shop = enterprise("shop");
		assertEquals("shop", service.getEnterprise(shop.getId()).getName());
		// TestPlatform sets the domain name to the name, so shop is found by domain name. An
		// unknown name or id gives null.
		assertEquals(shop.getId(), service.findEnterprise("shop").getId());
		assertNull(service.findEnterprise("nowhere"));
		assertNull(service.getEnterprise(-1));
	}

	@Test
	public void editsAnEnterprise() throws Exception {
		Enterprise mill = enterprise("mill");
		// edit is read back from the service, so every other field reaches modifyEnterprise
		// unchanged. admin is stamped as updater along with a time.
		Enterprise edit = service.getEnterprise(mill.getId());
		edit.setName("Old Mill");
		WorkflowContext flow = new WorkflowContext();
		service.modifyEnterprise(edit, flow);

		Enterprise stored = service.getEnterprise(mill.getId());
		assertEquals("Old Mill", stored.getName());
		assertEquals("Administrator", stored.getFM_UpdatePrinName());
		assertNotNull(stored.getFM_UpdateTime());
		assertEquals(mill.getId(), flow.getWorkFormId());
	}

	@Test
	public void removesAnEnterpriseWithItsDomainStaffCustomersAndContacts() throws Exception {
		Enterprise firm = enterprise("firm");
		// enterpriseUser leaves clerk signed in, so the customers and contact below belong to
		// firm.
		TestPlatform.enterpriseUser(firm, "clerk");
		PersonalCustomer person = new PersonalCustomer();
		person.setName("Li");
		new PersonalCustomerService().createCustomer(person, null);
		EnterpriseCustomer buyer = new EnterpriseCustomer();
		buyer.setName("Buyer");
		new EnterpriseCustomerService().createCustomer(buyer, null);
		Contact contact = new Contact();
		contact.setName("Wang");
		contact.setKind(Contact.ContactKind.WORK_CONTACT);
		new ContactService().createContact(contact, null);

		TestPlatform.signIn("admin");
		service.removeEnterprise(firm.getId(), null);
		assertNull(service.getEnterprise(firm.getId()));
		assertNull(Environment.instance().getDomain(firm.getDomain().getId()));
		for (String entity : new String[] { "EUser", "PersonalCustomer", "EnterpriseCustomer", "Contact" })
			assertEquals(entity, 0, rows(entity));
		assertEquals(0, rows("Principal p where p.loginId like 'clerk%'"));
	}

	@Test
	public void refusesWhatTheSessionMayNotDo() throws Exception {
		Enterprise mine = enterprise("mine"), other = enterprise("other");
		// With nobody signed in, create and list both throw. anonymously returns the exception
		// instead of rethrowing it.
		assertTrue(TestPlatform.anonymously(() -> service.createEnterprise(0, new Enterprise(), "", null)) instanceof BusinessException);
		assertTrue(TestPlatform.anonymously(() -> service.getEnterprises(0, 0, 10)) instanceof BusinessException);

		// outsider, a principal of other, can read mine but can neither edit nor remove it, so the
		// stored name stays mine.
		TestPlatform.signInTo(other, "outsider");
		Enterprise edit = service.getEnterprise(mine.getId());
		edit.setName("Taken");
		assertThrows(BusinessException.class, () -> service.modifyEnterprise(edit, null));
		assertThrows(BusinessException.class, () -> service.removeEnterprise(mine.getId(), null));
		assertEquals("mine", service.getEnterprise(mine.getId()).getName());
	}
}
