package example;

import apf.event.IPartHandler;

import ime.relation.entity.Enterprise;
import ime.relation.services.EnterpriseService;
import ime.security.LoginSession;

import java.util.HashMap;

/**
 * The example: plays the platform's part. It loads the relation part, signs admin in, registers
 * the enterprise named on the command line (name, domain name) and prints the enterprises under
 * the system domain.
 */
public class RelationExample {
	public static void main(String[] args) throws Exception {
		IPartHandler part = (IPartHandler) Class.forName("ime.relation.event.PartHandler").getDeclaredConstructor().newInstance();
		part.handleLoad(new HashMap<String, String>());
		LoginSession.login("admin");

		Enterprise enterprise = new Enterprise();
		enterprise.setName(args[0]);
		enterprise.setDomainName(args.length > 1 ? args[1] : args[0]);
		EnterpriseService service = new EnterpriseService();
		enterprise = service.createEnterprise(0, enterprise, "", null);
		System.out.println("registered #" + enterprise.getId() + " " + enterprise.getName() + " (" + enterprise.getDomainName() + ")");

		System.out.println(service.getEnterpriseCount(0) + " enterprise(s) under the system domain:");
		for (Enterprise e : service.getEnterprises(0, 0, 100))
			System.out.println("  #" + e.getId() + " " + e.getName() + " (" + e.getDomainName() + ")");
	}
}
