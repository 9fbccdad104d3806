package ime.core.services;

import apf.util.EntityManagerUtil;

import ime.core.entity.Domain;
import ime.core.entity.Group;

/**
 * Platform stand-in: creates and removes domains in the caller's EntityManager and transaction
 * (its own only when it opened the context).
 */
public class DomainService {

	// Persists domain under parentId and gives it a main group named %DepartmentRoot%.
	public Domain createDomain(long parentId, Domain domain, String path, String note) throws Exception {
		return EntityManagerUtil.inContext(em -> {
			domain.setParent(em.getReference(Domain.class, parentId));
			em.persist(domain);
			Group root = new Group();
			root.setName("%DepartmentRoot%");
			root.setDomain(domain);
			em.persist(root);
			domain.setMainGroup(root);
			return domain;
		});
	}

	// Removes the domain with its groups and principals; Hibernate orders the deletes at flush.
	public void removeDomain(long id) throws Exception {
		EntityManagerUtil.inContext(em -> {
			Domain domain = em.find(Domain.class, id);
			for (Object principal : em.createQuery("from Principal p where p.domain = :d").setParameter("d", domain).getResultList())
				em.remove(principal);
			for (Object group : em.createQuery("from ime.core.entity.Group g where g.domain = :d").setParameter("d", domain).getResultList())
				em.remove(group);
			em.remove(domain);
			return null;
		});
	}
}
