package ime.relation.services;

import static org.junit.Assert.*;

import ime.relation.TestPlatform;
import ime.relation.entity.Enterprise;

import org.junit.Test;

public class EnterpriseServiceTest {
	private final EnterpriseService service = new EnterpriseService();

	@Test
	public void registersAnEnterpriseUnderTheSystemDomain() throws Exception {
		Enterprise acme = TestPlatform.enterprise("acme");
		assertTrue(acme.getId() > 0);
		assertTrue(service.getEnterprises(0, 0, 10).stream().anyMatch(e -> e.getId() == acme.getId()));
	}
}
