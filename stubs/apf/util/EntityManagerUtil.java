package apf.util;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

/**
 * Platform stand-in: one EntityManager per thread. A nested call joins the open one, so a service
 * called from another works in its caller's transaction.
 */
public class EntityManagerUtil {
	private static EntityManagerFactory factory;
	private static final ThreadLocal<SessionContext> current = new ThreadLocal<SessionContext>();

	public interface Work<T> {
		T run(EntityManager em) throws Exception;
	}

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

	// The stand-in's own services run their work here: in the current context, and in a
	// transaction of their own only when they opened the context.
	public static <T> T inContext(Work<T> work) throws Exception {
		SessionContext ctx = currentContext();
		EntityTransaction trans = ctx.getEntityManager().getTransaction();
		try {
			if (ctx.isCreater())
				trans.begin();
			T result = work.run(ctx.getEntityManager());
			if (ctx.isCreater())
				trans.commit();
			return result;
		} catch (Exception e) {
			if (ctx.isCreater() && trans.isActive())
				trans.rollback();
			throw e;
		} finally {
			closeSession(ctx);
		}
	}
}
