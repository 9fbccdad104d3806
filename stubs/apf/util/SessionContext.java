package apf.util;

import javax.persistence.EntityManager;

/**
 * Platform stand-in: the EntityManager a service works in, and whether this call opened it.
 */
public class SessionContext {
	private final EntityManager entityManager;
	private final boolean creater;

	SessionContext(EntityManager entityManager, boolean creater) {
		this.entityManager = entityManager;
		this.creater = creater;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	// True only for the outermost call, which begins, commits and closes.
	public boolean isCreater() {
		return creater;
	}
}
