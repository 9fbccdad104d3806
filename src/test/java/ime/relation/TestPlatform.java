package ime.relation;

import ime.relation.entity.Enterprise;
import ime.relation.event.PartHandler;
import ime.relation.services.EnterpriseService;
import ime.security.LoginSession;

import java.util.HashMap;

/**
 * Test helper: plays the platform's part, as the example does. The part is loaded once a JVM.
 */
public class TestPlatform {
	static {
		new PartHandler().handleLoad(new HashMap<String, String>());
	}

	public static void signIn(String loginId) {
		LoginSession.login(loginId);
	}

	// admin registers an enterprise under the system domain; its domain name is its name.
	public static Enterprise enterprise(String name) throws Exception {
		signIn("admin");
		Enterprise enterprise = new Enterprise();
		enterprise.setName(name);
		enterprise.setDomainName(name);
		return new EnterpriseService().createEnterprise(0, enterprise, "", null);
	}
}
