package ime.security.services;

import apf.util.EntityManagerUtil;

import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.security.entity.Principal;

/**
 * Platform stand-in: principals in the caller's EntityManager and transaction (its own only when
 * it opened the context).
 */
public class PrincipalService {

	public long getPrincipalCount(long groupId) throws Exception {
		return EntityManagerUtil.inContext(em -> (Long) em.createQuery("select count(*) from Principal p where p.group.id = :g")
				.setParameter("g", groupId).getSingleResult());
	}

	public Principal createPrincipal(Principal p, long groupId, long domainId) throws Exception {
		return EntityManagerUtil.inContext(em -> {
			p.setGroup(em.getReference(Group.class, groupId));
			p.setDomain(em.getReference(Domain.class, domainId));
			em.persist(p);
			return p;
		});
	}

	public void removePrincipal(long id) throws Exception {
		EntityManagerUtil.inContext(em -> {
			em.remove(em.find(Principal.class, id));
			return null;
		});
	}
}
