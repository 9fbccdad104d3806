/*
 * Provides counting, paged listing, lookup, creation, modification and removal of customer
 * records, all scoped to the enterprise stored in the login session under
 * EnterpriseService.ENTERPRISE_ID. Each method takes the current SessionContext from
 * EntityManagerUtil and works through its EntityManager. On failure it logs and rethrows, and it
 * closes the session in a finally block. The write methods first call Service.checkPermission and
 * refuse a user whose entity class is exactly PUser. Each then makes its change in a transaction
 * that it begins and ends only when isCreater() is true. If a WorkflowContext is given, the saved
 * record is then handed to the workflow service to continue the flow.
 */
package ime.relation.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;
import ime.relation.entity.Enterprise;
import ime.relation.entity.EnterpriseCustomer;
import ime.relation.entity.PUser;
import ime.security.LoginSession;
import ime.security.Service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * 企业客户业务逻辑类。
 */
public class EnterpriseCustomerService {
	/**
	 * One logger shared by all methods; each error is logged with its stack trace before it is
	 * rethrown to the caller.
	 */
	private static Logger logger = Logger.getLogger(EnterpriseCustomerService.class
			.getName());

	public EnterpriseCustomerService() {
	}


	/**
	 * 返回当前企业的客户总数。
	 * @return
	 * @throws Exception
	 */
	public long getCustomerCount() throws Exception {
		// Declared outside the try as null so the finally block can reference it even when
		// currentContext throws before assigning it.
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			Long enterpriseId = (Long)LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			// With no enterprise in the session there is nothing to count, so 0 is returned
			// without a query; the finally block still closes the session.
			if( enterpriseId == null )
				return 0;
			
			Query query = em
					.createQuery( "select count(*) from EnterpriseCustomer e where e.owner.id = :id" );
			query.setParameter("id", enterpriseId);
			// count(*) comes back as a Long and is unboxed to the long return type.
			return (Long)query.getSingleResult();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 返回实际分页的企业客户列表。
	 * @param firstResult
	 * @param maxResults
	 * @return
	 * @throws Exception
	 */
	public  List<EnterpriseCustomer> getCustomers(int firstResult,
			int maxResults) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			Long enterpriseId = (Long)LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			// An empty list, not null, is returned when no enterprise is in the session, so
			// callers can iterate without a null check.
			if( enterpriseId == null )
				return new ArrayList<EnterpriseCustomer>();
			
			// Ordering by id keeps page boundaries stable between calls; with firstResult 20 and
			// maxResults 10 the query returns the 21st to 30th customers of the enterprise by id.
			Query query = em.createQuery("from EnterpriseCustomer e where e.owner.id = :id order by e.id");
			query.setParameter("id", enterpriseId);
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
	
	/**
	 * 打开指定的客户信息。只能打开属于当前企业的客户。
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public EnterpriseCustomer getCustomer(long id) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			Long enterpriseId = (Long)LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			if( enterpriseId == null )
				return null;
			
			// Matching on both the id and the owner means a customer of another enterprise comes
			// back as null, just like an id that does not exist.
			Query query = em.createQuery("from EnterpriseCustomer e where e.id = :id and e.owner.id = :ownerId");			
			query.setParameter("id", id);
			query.setParameter("ownerId", enterpriseId);
			// getResultList is used instead of getSingleResult so that no match yields null rather
			// than an exception.
			List list = query.getResultList();
			if( list.size() <= 0)
				return null;
			else
				return (EnterpriseCustomer)list.get(0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 创建企业客户。个人用户不能创建客户数据。
	 * @param entCustomer
	 * @param context 工作流上下文，也是生成文档和发布系统事件的上下文。
	 * @return
	 * @throws Exception
	 */
	public EnterpriseCustomer createCustomer(EnterpriseCustomer entCustomer,
			WorkflowContext context) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			// Permission is checked before any session attribute is read, so an unauthorized
			// caller fails before the user and enterprise checks run.
			Service.checkPermission(sessionContext,
					"Enterprise.createECustomer", false);			
			
			Long userId = (Long)LoginSession.getCurrentAttribute(UserService.USER_ID);
			// A missing or zero user id is rejected here, before any user reference is obtained.
			if( userId == null || userId == 0)
				throw new BusinessException("Enterprise.NoUser", "无法获取当前登入的用户信息或您无权创建企业客户。"); //$NON-NLS-1$
			
			// 用户的实际类型正好是PUser时，表示个人用户
			PUser user = em.getReference(PUser.class, userId);
			// Hibernate.getClass unwraps the proxy returned by getReference to the entity's real
			// class, so a subclass instance passes and only an exact PUser is refused.
			if( Hibernate.getClass(user).equals(PUser.class) )
				throw new BusinessException("Enterprise.NoPermission", "个人用户不能创建客户数据。");
			
			Long enterpriseId = (Long)LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			if( enterpriseId == null )
				throw new BusinessException("Enterprise.NoEnterprise", "无法获取当前登入的企业信息。"); //$NON-NLS-1$
			// getReference supplies the enterprise for the owner link without reading its fields
			// here.
			Enterprise enterprise = em.getReference(Enterprise.class,enterpriseId);			
			
			EntityTransaction trans = em.getTransaction();
			try {
				// The transaction is begun, committed or rolled back only when isCreater() is
				// true; otherwise persist runs under whatever transaction state the context
				// already has.
				if (sessionContext.isCreater())
					trans.begin();				
				// A null domain name is stored as an empty string; a value supplied by the caller
				// is kept.
				if( entCustomer.getDomainName() == null )
					entCustomer.setDomainName("");

				entCustomer.setOwner(enterprise);
				entCustomer.setCreater(user);
				entCustomer.setFM_CreateTime(new Timestamp(System.currentTimeMillis()));
				entCustomer.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));
				// The creator's principal id and name are filled in only when the user has a
				// principal; otherwise those fields keep whatever the caller set.
				if( user.getPrincipal() != null ) {
					entCustomer.setFM_CreatePrinId(user.getPrincipal().getId());					
					entCustomer.setFM_CreatePrinName(user.getPrincipal().getName());
				}
				em.persist(entCustomer);
				
				if (sessionContext.isCreater())
					trans.commit();

			} catch (Exception e) {
				// Any failure between begin and commit is rolled back under the same isCreater()
				// condition and rethrown to the outer handler, which logs it.
				if (sessionContext.isCreater())
					trans.rollback();
				throw e;
			}
			
			// The workflow continues only after the transaction block, so the form it receives is
			// the persisted customer together with its id.
			if (context != null) {
				context.setWorkForm(entCustomer, entCustomer.getId());
				WorkflowFactory.instance().getWorkflowService()
						.continueFlow(context);
			}
			
			return entCustomer;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	
	/**
	 * 修改客户信息。只能修改属于当前企业的客户。
	 * @param entCustomer
	 * @param context 用于处理工作流等。 
	 * @return
	 * @throws Exception
	 */
	public EnterpriseCustomer modifyCustomer(EnterpriseCustomer entCustomer,
			WorkflowContext context) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			Service.checkPermission(sessionContext,
					"Enterprise.modifyECustomer", false);	
			
			
			long userId = (Long)LoginSession.getCurrentAttribute(UserService.USER_ID);
			PUser user = em.getReference(PUser.class, userId);
			if( Hibernate.getClass(user).equals(PUser.class) )
				throw new BusinessException("Enterprise.NoPermission", "个人用户不能修改客户数据。"); //$NON-NLS-1$
			
			// get current enterprise			
			Long enterpriseId = (Long)LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			if( enterpriseId == null )
				throw new BusinessException("Enterprise.NoEnterprise", "无法获取当前登入的企业信息。"); //$NON-NLS-1$
			Enterprise enterprise = em.getReference(Enterprise.class,enterpriseId);
			
			// The stored record is looked up by the incoming object's id, and its owner is
			// compared with the session's enterprise before any change is made.
			EnterpriseCustomer dbCustomer = em.getReference(EnterpriseCustomer.class, entCustomer.getId());
			if (dbCustomer.getOwner().getId() != enterprise.getId()) 
				throw new BusinessException("Enterprise.NoPermission", "不能修改不属于本企业的客户信息。"); //$NON-NLS-1$			

			EntityTransaction trans = em.getTransaction();
			try {
				if (sessionContext.isCreater())
					trans.begin();
				// copy transfers the incoming values onto the stored entity; the empty-domain rule
				// and the update stamp come afterwards, so they override what was copied.
				dbCustomer.copy(entCustomer);
				if( dbCustomer.getDomainName() == null )
					dbCustomer.setDomainName("");					
				dbCustomer.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));				
				// The updating principal is recorded only when the user has one; otherwise the
				// previous update principal fields are left as they are.
				if( user.getPrincipal() != null ) {
					dbCustomer.setFM_UpdatePrinId(user.getPrincipal().getId());
					dbCustomer.setFM_UpdatePrinName(user.getPrincipal().getName());
				}
				
				em.merge(dbCustomer);
				if (sessionContext.isCreater())
					trans.commit();

			} catch (Exception e) {
				if (sessionContext.isCreater())
					trans.rollback();
				throw e;
			}

			if (context != null) {
				context.setWorkForm(dbCustomer, dbCustomer.getId());
				WorkflowFactory.instance().getWorkflowService()
						.continueFlow(context);
			}
			return dbCustomer;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	
	/**
	 * 删除指定客户的信息
	 * @param id
	 * @param context  用于处理工作流等。
	 * @throws Exception
	 */
	public void removeCustomer(long id, WorkflowContext context)
			throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			Service.checkPermission(sessionContext,
					"Enterprise.removeECustomer", false);				
			// 获得当前的用户。
			long userId = (Long)LoginSession.getCurrentAttribute(UserService.USER_ID);
			PUser user = em.getReference(PUser.class, userId);
			if( Hibernate.getClass(user).equals(PUser.class) )
				throw new BusinessException("Enterprise.NoPermission", "个人用户不能删除客户数据。"); //$NON-NLS-1$
			
			// 获得当前的企业。
			Long enterpriseId = (Long)LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			if( enterpriseId == null )
				throw new BusinessException("Enterprise.NoEnterprise", "无法获取当前登入的企业信息。"); //$NON-NLS-1$
			Enterprise enterprise = em.getReference(Enterprise.class,enterpriseId);
			
			// As in modifyCustomer, ownership is checked on the stored record before the
			// transaction starts, so an id belonging to another enterprise fails without removing
			// anything.
			EnterpriseCustomer dbCustomer = em.getReference(EnterpriseCustomer.class, id);
			if (dbCustomer.getOwner().getId() != enterprise.getId()) 
				throw new BusinessException("Enterprise.NoPermission", "不能删除不属于本企业的客户信息。"); //$NON-NLS-1$			

			EntityTransaction trans = em.getTransaction();
			try {
				if (sessionContext.isCreater())
					trans.begin();
				
				em.remove(dbCustomer);

				if (sessionContext.isCreater())
					trans.commit();

			} catch (Exception e) {
				if (sessionContext.isCreater())
					trans.rollback();
				throw e;
			}
			
			// The removed entity and its id are still passed to the workflow after the removal has
			// run.
			if (context != null) {
				context.setWorkForm(dbCustomer, dbCustomer.getId());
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
}
