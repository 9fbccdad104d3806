package ime.relation;

import apf.util.EntityManagerUtil;

import ime.core.entity.Domain;
import ime.relation.entity.EUser;
import ime.relation.entity.Enterprise;
import ime.relation.entity.PUser;
import ime.relation.event.PartHandler;
import ime.relation.services.EnterpriseService;
import ime.relation.services.UserService;
import ime.security.LoginSession;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test helper: plays the platform's part, as the example does. The part is loaded once a JVM.
 */
public class TestPlatform {
	public interface Job {
		void run() throws Exception;
	}

	static {
		new PartHandler().handleLoad(new HashMap<String, String>());
	}

	public static void signIn(String loginId) throws Exception {
		LoginSession.login(loginId);
	}

	// admin registers an enterprise under the given parent domain; its domain name is its name.
	public static Enterprise enterprise(String name, long parentDomainId) throws Exception {
		signIn("admin");
		Enterprise enterprise = new Enterprise();
		enterprise.setName(name);
		enterprise.setDomainName(name);
		return new EnterpriseService().createEnterprise(parentDomainId, enterprise, "", null);
	}

	public static Enterprise enterprise(String name) throws Exception {
		return enterprise(name, 0);
	}

	public static Principal principal(String loginId) {
		Principal principal = new Principal();
		principal.setName(loginId);
		principal.setLoginId(loginId);
		return principal;
	}

	public static long mainGroupId(Enterprise enterprise) throws Exception {
		return EntityManagerUtil.inContext(em -> em.find(Domain.class, enterprise.getDomain().getId()).getMainGroup().getId());
	}

	// How many rows of the entity are stored.
	public static long rows(String entity) throws Exception {
		return EntityManagerUtil.inContext(em -> (Long) em.createQuery("select count(*) from " + entity).getSingleResult());
	}

	// Writes a row straight through the EntityManager, as another enterprise's data.
	public static void store(Object row) throws Exception {
		EntityManagerUtil.inContext(em -> {
			em.persist(row);
			return null;
		});
	}

	// The platform makes a principal in the enterprise's main group, who then signs in.
	public static void signInTo(Enterprise enterprise, String loginId) throws Exception {
		new PrincipalService().createPrincipal(principal(loginId), mainGroupId(enterprise), enterprise.getDomain().getId());
		signIn(loginId);
	}

	// A personal user with its principal, added by admin.
	public static PUser personalUser(String loginId) throws Exception {
		signIn("admin");
		PUser user = new PUser();
		user.setName(loginId);
		return new UserService().createPUser(user, principal(loginId), null);
	}

	// An enterprise user of the enterprise, added by a principal of it, and signed in.
	public static EUser enterpriseUser(Enterprise enterprise, String loginId) throws Exception {
		signInTo(enterprise, loginId + "-admin");
		EUser user = new EUser();
		user.setName(loginId);
		new UserService().createEUser(user, principal(loginId), mainGroupId(enterprise), null);
		signIn(loginId);
		return user;
	}

	// Runs the job on a thread where nobody is signed in; gives what it threw.
	public static Throwable anonymously(Job job) throws InterruptedException {
		AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Throwable e) {
				thrown.set(e);
			}
		});
		thread.start();
		thread.join();
		return thrown.get();
	}
}
