/*
 * Manages enterprise records, each tied to a domain beneath a parent domain. It counts, lists by
 * page and finds them by id or by domain name, and it creates, modifies and removes them. Every
 * method takes the current SessionContext and works through its EntityManager. On failure it logs
 * and rethrows, and it closes the session in finally. Creation makes the enterprise's domain
 * through DomainService and removal deletes that domain, each inside the transaction begun for the
 * enterprise change. The create, modify and remove methods then pass the entity to the workflow
 * service when a WorkflowContext is supplied.
 */
package ime.relation.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Domain;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.services.DomainService;
import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;
import ime.relation.entity.Enterprise;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.entity.Principal;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * 企业业务逻辑类。
 */
public class EnterpriseService {
	private static Logger logger = Logger.getLogger(EnterpriseService.class
			.getName());

	/**
	 * Key under which EnterpriseCustomerService reads the current enterprise id from LoginSession;
	 * the value stored under it is cast to Long there.
	 */
	public static String ENTERPRISE_ID = "ENTERPRISE_ID";

	public EnterpriseService() {
	}

	
	public long getEnterpriseCount(long parentDomainId) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			// A parent id of 0 is treated as domain 1, so passing 0 or 1 gives the same count.
			if (parentDomainId == 0)
				parentDomainId = 1;
			// Uses the same parent-domain filter as getEnterprises, so the count matches the rows
			// that paging there can return.
			Query query = em
					.createQuery("select count(*) from Enterprise e where e.domain.parent.id = :parentDomainId order by e.id");
			query.setParameter("parentDomainId", parentDomainId);
			return (Long)query.getSingleResult();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	public  List<Enterprise> getEnterprises(long parentDomainId,
			int firstResult, int maxResults) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();

			// Listing requires the Enterprise.list permission, checked against domain 1 whatever
			// parent is asked for.
			Service.checkPermission(sessionContext, "Enterprise.list", false,
					1L);
			
			if (parentDomainId == 0)
				parentDomainId = 1;
			Query query = em
					.createQuery("from Enterprise e where e.domain.parent.id = :parentDomainId order by e.id");
			query.setParameter("parentDomainId", parentDomainId);
			// With firstResult 0 and maxResults 20, the first twenty enterprises by id under the
			// resolved parent domain are returned.
			query.setFirstResult(firstResult);
			query.setMaxResults(maxResults);
			return query.getResultList();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	public Enterprise getEnterprise(long id) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			Query query = em.createQuery("from Enterprise e where e.id = :id");
			query.setParameter("id", id);
			// getResultList is used so that an unknown id yields null rather than an exception.
			List list = query.getResultList();
			if (list.size() <= 0)
				return null;
			else
				return (Enterprise) list.get(0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}


	/**
	 * 创建企业，并在指定父域下为其创建对应的域。
	 * @param parentDomainId 父域ID，为0时使用ID为1的域
	 * @param enterprise 企业信息
	 * @param domainPath 创建域时使用的路径
	 * @param context 用于处理工作流等。
	 * @return
	 * @throws Exception
	 */
	public Enterprise createEnterprise(long parentDomainId,
			Enterprise enterprise, String domainPath, WorkflowContext context)
		throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			// Creation is authorized against domain 1, regardless of the parent domain passed in.
			Service.checkPermission(sessionContext, "Enterprise.create", false,
					1L);
			
			if (parentDomainId == 0)
				parentDomainId = 1;

			// The current principal is used only to stamp the creator fields on the new
			// enterprise.
			Principal principal = em.getReference(Principal.class, LoginSession.currentPrincipalId());
			
			EntityTransaction trans = em.getTransaction();
			try {
				if (sessionContext.isCreater())
					trans.begin();
	
				//create domain
				DomainService domainSrv = new DomainService();
				// The new domain takes its name from the enterprise's domainName and its note from
				// the enterprise name. It is created under the resolved parent before the
				// enterprise is linked to it and persisted.
				Domain domain = new Domain();
				domain.setName(enterprise.getDomainName());
				domain.setNote(enterprise.getName());
				domainSrv.createDomain( parentDomainId, domain, domainPath, "" );
				enterprise.setDomain(domain);
	
				enterprise.setFM_CreateTime(new Timestamp(System.currentTimeMillis()));
				enterprise.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));
				if (principal != null) {
					enterprise.setFM_CreatePrinId(principal.getId());
					enterprise.setFM_CreatePrinName(principal.getName());
				}
				em.persist(enterprise);
				// The event fires inside the transaction, before commit, so an exception from it,
				// like one from createDomain or persist, reaches the rollback below.
				Event event = new Event("enterprise created", enterprise, null); //$NON-NLS-1$
		        EventManager.instance().fireEvent(event);				
				if (sessionContext.isCreater())
					trans.commit();				
			} catch (Exception e) {
				if (sessionContext.isCreater())
					trans.rollback();
				throw e;
			}
			
			// Workflow continues only after the transaction block, with the persisted enterprise
			// and its id.
			if (context != null) {
				context.setWorkForm(enterprise, enterprise.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(context);
			}
			return enterprise;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}
	
	/**
	 * 修改企业信息。
	 * 
	 * @param enterprise
	 * @param context 用于处理工作流等。
	 * @return
	 * @throws Exception
	 */
	public Enterprise modifyEnterprise(Enterprise enterprise,
			WorkflowContext context) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			Enterprise dbEnterprise = em.getReference(
					Enterprise.class, enterprise.getId());

			// Permission is checked against the stored enterprise's own domain, so the caller
			// needs Enterprise.modify on that domain rather than on domain 1.
			Service.checkPermission(sessionContext, "Enterprise.modify", false,
					dbEnterprise.getDomain().getId());
			Principal principal = em.getReference(Principal.class,
					LoginSession.currentPrincipalId());

			EntityTransaction trans = em.getTransaction();
			try {
				if (sessionContext.isCreater())
					trans.begin();

				// copy moves the incoming values onto the stored entity; the update time and
				// principal are stamped afterwards, so they override anything copied.
				dbEnterprise.copy(enterprise);
				dbEnterprise.setFM_UpdateTime(new Timestamp(System
						.currentTimeMillis()));
				if (principal != null) {
					dbEnterprise.setFM_UpdatePrinId(principal.getId());
					dbEnterprise.setFM_UpdatePrinName(principal.getName());
				}

				em.merge(dbEnterprise);
				if (sessionContext.isCreater())
					trans.commit();

			} catch (Exception e) {
				if (sessionContext.isCreater())
					trans.rollback();
				throw e;
			}

			if (context != null) {
				context.setWorkForm(dbEnterprise, dbEnterprise.getId());
				WorkflowFactory.instance().getWorkflowService()
						.continueFlow(context);
			}
			return dbEnterprise;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	
	/**
	 * 删除指定企业及其对应的域。
	 * 
	 * @param id
	 * @param context 用于处理工作流等。
	 * @throws Exception
	 */
	public void removeEnterprise(long id, WorkflowContext context)
			throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			// Removal is authorized against domain 1, not against the enterprise's own domain.
			Service.checkPermission(sessionContext, "Enterprise.remove", false, 1L);
			
			Enterprise enterprise = em.getReference(
					Enterprise.class, id);
			EntityTransaction trans = em.getTransaction();
			try {
				if (sessionContext.isCreater())
					trans.begin();
				DomainService domainService = new DomainService();
				// The enterprise's domain is removed first and then the enterprise itself, both
				// within the transaction begun here, so a failure in either reaches the rollback
				// below.
				domainService.removeDomain(enterprise.getDomain().getId());
				em.remove(enterprise);
				
				if (sessionContext.isCreater())
					trans.commit();

			} catch (Exception e) {
				if (sessionContext.isCreater())
					trans.rollback();
				throw e;
			}
			if (context != null) {
				context.setWorkForm(enterprise, enterprise.getId());
				WorkflowFactory.instance().getWorkflowService()
						.continueFlow(context);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 根据域名称查找企业。
	 * @param domainName
	 * @return
	 * @throws Exception
	 */
	public Enterprise findEnterprise(String domainName) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			// Matches domainName exactly; if several enterprises share it, the first row returned
			// is used, and null is returned when none match.
			Query query = sessionContext.getEntityManager().createQuery("from Enterprise e where e.domainName = :name");
			query.setParameter("name", domainName);
			List list = query.getResultList();
			if ((list == null) || (list.size() == 0)) {
				return null;
			} else {
				return (Enterprise) list.get(0);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}
}
