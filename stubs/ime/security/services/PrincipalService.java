package ime.security.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.security.entity.Principal;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Platform stand-in: principals in the caller's EntityManager and transaction (its own only when
 * it opened the context).
 */
public class PrincipalService {

	public long getPrincipalCount(long groupId) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			return (Long) ctx.getEntityManager().createQuery("select count(*) from Principal p where p.group.id = :g")
					.setParameter("g", groupId).getSingleResult();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public Principal createPrincipal(Principal p, long groupId, long domainId) throws Exception {
		SessionContext ctx = EntityManagerUtil.currentContext();
		EntityManager em = ctx.getEntityManager();
		EntityTransaction trans = em.getTransaction();
		try {
			if (ctx.isCreater())
				trans.begin();
			p.setGroup(em.getReference(Group.class, groupId));
			p.setDomain(em.getReference(Domain.class, domainId));
			em.persist(p);
			if (ctx.isCreater())
				trans.commit();
			return p;
		} catch (Exception e) {
			if (ctx.isCreater() && trans.isActive())
				trans.rollback();
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public void removePrincipal(long id) throws Exception {
		SessionContext ctx = EntityManagerUtil.currentContext();
		EntityManager em = ctx.getEntityManager();
		EntityTransaction trans = em.getTransaction();
		try {
			if (ctx.isCreater())
				trans.begin();
			em.remove(em.find(Principal.class, id));
			if (ctx.isCreater())
				trans.commit();
		} catch (Exception e) {
			if (ctx.isCreater() && trans.isActive())
				trans.rollback();
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
