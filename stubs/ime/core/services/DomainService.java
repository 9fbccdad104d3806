package ime.core.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.security.entity.Principal;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Platform stand-in: creates and removes domains in the caller's EntityManager and transaction
 * (its own only when it opened the context).
 */
public class DomainService {

	// Persists domain under parentId and gives it a main group named %DepartmentRoot%.
	public Domain createDomain(long parentId, Domain domain, String path, String note) throws Exception {
		SessionContext ctx = EntityManagerUtil.currentContext();
		EntityManager em = ctx.getEntityManager();
		EntityTransaction trans = em.getTransaction();
		try {
			if (ctx.isCreater())
				trans.begin();
			domain.setParent(em.getReference(Domain.class, parentId));
			em.persist(domain);
			Group root = new Group();
			root.setName("%DepartmentRoot%");
			root.setDomain(domain);
			em.persist(root);
			domain.setMainGroup(root);
			if (ctx.isCreater())
				trans.commit();
			return domain;
		} catch (Exception e) {
			if (ctx.isCreater() && trans.isActive())
				trans.rollback();
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	// Removes the domain with its groups and principals; Hibernate orders the deletes at flush.
	public void removeDomain(long id) throws Exception {
		SessionContext ctx = EntityManagerUtil.currentContext();
		EntityManager em = ctx.getEntityManager();
		EntityTransaction trans = em.getTransaction();
		try {
			if (ctx.isCreater())
				trans.begin();
			Domain domain = em.find(Domain.class, id);
			for (Object principal : em.createQuery("from Principal p where p.domain = :d").setParameter("d", domain).getResultList())
				em.remove(principal);
			for (Object group : em.createQuery("from ime.core.entity.Group g where g.domain = :d").setParameter("d", domain).getResultList())
				em.remove(group);
			em.remove(domain);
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
