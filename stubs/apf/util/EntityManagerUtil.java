package apf.util;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Platform stand-in: one EntityManager per thread. A nested call joins the open one, so a service
 * called from another works in its caller's transaction.
 */
public class EntityManagerUtil {
	private static EntityManagerFactory factory;
	private static final ThreadLocal<SessionContext> current = new ThreadLocal<SessionContext>();

	private static synchronized EntityManagerFactory factory() {
		if (factory == null)
			factory = Persistence.createEntityManagerFactory("ime");
		return factory;
	}

	public static SessionContext currentContext() {
		SessionContext open = current.get();
		if (open != null)
			return new SessionContext(open.getEntityManager(), false);
		SessionContext created = new SessionContext(factory().createEntityManager(), true);
		current.set(created);
		return created;
	}

	public static void closeSession(SessionContext context) {
		if (context == null || !context.isCreater())
			return;
		current.remove();
		context.getEntityManager().close();
	}
}
