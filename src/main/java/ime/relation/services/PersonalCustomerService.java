/*
 * Provides the enterprise-scoped customer service: counting, paging and fetching PersonalCustomer
 * rows, and creating, modifying and removing them. Each method gets a SessionContext from
 * EntityManagerUtil.currentContext() and closes it in finally, and it logs and rethrows any
 * exception. Reads take the enterprise id from LoginSession and filter on owner. Writes first
 * check a named permission and reject plain PUser accounts. They begin and commit a transaction
 * only when this context created the session, and continue the workflow when a WorkflowContext is
 * given.
 */
package ime.relation.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;
import ime.relation.entity.EUser;
import ime.relation.entity.Enterprise;
import ime.relation.entity.PUser;
import ime.relation.entity.PersonalCustomer;
import ime.security.LoginSession;
import ime.security.Service;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * PersonalCustomer 实体的服务操作相关类
 */
public class PersonalCustomerService {
	/**
	 * Shared by all methods to log each exception before it is rethrown to the caller.
	 */
	private static Logger logger = Logger.getLogger(PersonalCustomerService.class.getName());

	/**
	 * 返回当前企业的客户数
	 * @return 总条数
	 * @throws Exception 如果执行过程中出现任何异常
	 */
	public long getCustomerCount() throws Exception {
		SessionContext sctx = null;
		try {
			sctx = EntityManagerUtil.currentContext();
			EntityManager em = sctx.getEntityManager();
			// The session attribute is cast to Long and unboxed, so if no enterprise id is stored
			// the unboxing throws NullPointerException, which is logged and rethrown.
			long enterpriseId = (Long) LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			Query query = em
					.createQuery("select count(*) from PersonalCustomer p where p.owner.id = :id");
			query.setParameter("id", enterpriseId);
			return (Long) query.getSingleResult();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			// Runs on success and failure alike, so the context obtained above is handed back even
			// when the query throws.
			EntityManagerUtil.closeSession(sctx);
		}
	}

	/**
	 * 返回当前企业的客户数据
	 * @param firstIndex 第一条结果索引
	 * @param maxCount 最大数
	 * @return 客户列表
	 * @throws Exception 如果执行过程中出现任何异常
	 */
	@SuppressWarnings("unchecked")
	public List<PersonalCustomer> getCustomers(int firstIndex, int maxCount)
			throws Exception {
		SessionContext sctx = null;
		try {
			sctx = EntityManagerUtil.currentContext();
			EntityManager em = sctx.getEntityManager();
			long enterpriseId = (Long) LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			Query query = em
					.createQuery("from PersonalCustomer p where p.owner.id = :id order by p.id");
			query.setParameter("id", enterpriseId);
			// Example: firstIndex 20 and maxCount 10 return the 21st to 30th customers of this
			// enterprise.
			query.setFirstResult(firstIndex);
			query.setMaxResults(maxCount);
			return query.getResultList();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sctx);
		}
	}

	/**
	 * 返回指定ID的客户数据
	 * @param customerId ID
	 * @return 客户数据
	 * @throws Exception 如果执行过程中出现任何异常
	 */
	@SuppressWarnings("unchecked")
	public PersonalCustomer getCustomer(long customerId) throws Exception {
		SessionContext sctx = null;
		try {
			sctx = EntityManagerUtil.currentContext();
			EntityManager em = sctx.getEntityManager();
			long enterpriseId = (Long) LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			Query query = em
					.createQuery("from PersonalCustomer e where e.id = :id and e.owner.id = :ownerId");
			query.setParameter("id", customerId);
			query.setParameter("ownerId", enterpriseId);
			List list = query.getResultList();
			// Returns null rather than throwing when nothing matches, so callers must check for
			// null.
			if (list.size() <= 0)
				return null;
			return (PersonalCustomer) list.get(0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sctx);
		}
	}

	/**
	 * 创建客户
	 * @param customer 客户
	 * @return 创建的个人客户数据
	 * @param workflowContext 工作流环境
	 * @throws Exception 如果执行过程中出现任何异常
	 */
	public PersonalCustomer createCustomer(PersonalCustomer customer,
			WorkflowContext workflowContext) throws Exception {
		SessionContext sctx = null;
		try {
			sctx = EntityManagerUtil.currentContext(); //取当前或创建新的实体管理器环境
			EntityManager em = sctx.getEntityManager();

			//检查权限，确认是否有权创建新个人客户
			Service.checkPermission(sctx, "Enterprise.createPCustomer", false);
			Long userId = (Long) LoginSession.getCurrentAttribute(UserService.USER_ID);
			// A missing or zero user id ends the call before any entity is touched, with a
			// business error instead of a NullPointerException.
			if (userId == null || userId == 0) {
				throw new BusinessException("User.NoUser", "无法获取当前登入的用户信息或您无权创建个人客户。");
			}
			PUser puser = em.getReference(PUser.class, userId);
			// Hibernate.getClass resolves the lazy reference to the row's concrete mapped class.
			// Only an exact PUser match is rejected, so a user stored as another mapped class
			// passes on.
			if (Hibernate.getClass(puser).equals(PUser.class))
				throw new BusinessException("Enterprise.NoPermission", "个人用户不能创建客户数据。");
			EUser euser = em.getReference(EUser.class, userId);
			long enterpriseId = (Long) LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			Enterprise enterprise = em.getReference(Enterprise.class, enterpriseId);

			//保存措施
			EntityTransaction tx = em.getTransaction();
			try {
				//取数据库事务，启动事务
				if (sctx.isCreater())
					tx.begin();
				// A null login id is stored as an empty string, so the persisted row never holds
				// null in that column.
				if (customer.getLoginId() == null)
					customer.setLoginId("");
				customer.setOwner(enterprise); //设置当前企业
				customer.setCreater(euser); //设置创建人
				customer.setFM_CreateTime(new Timestamp(System
						.currentTimeMillis()));
				customer.setFM_UpdateTime(new Timestamp(System
						.currentTimeMillis()));
				// The creator principal fields are only filled when the user has a principal;
				// otherwise they keep whatever the incoming object carried.
				if (puser.getPrincipal() != null) {
					customer.setFM_CreatePrinId(puser.getPrincipal().getId());
					customer
							.setFM_CreatePrinName(puser.getPrincipal().getName());
				}
				em.persist(customer); //将客户保存到数据库中
				if (sctx.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				// Rollback happens only for a transaction begun here; otherwise the exception
				// alone propagates and the owner of the outer transaction decides.
				if (sctx.isCreater())
					tx.rollback(); //事务回滚
				throw e;
			}

			//启动工作流
			if (workflowContext != null) {
				// Runs after persist and the optional commit, so the id passed to the workflow is
				// the one assigned on save. A workflow failure is rethrown, but a commit made
				// above is not undone.
				workflowContext.setWorkForm(customer, customer.getId());
				WorkflowFactory.instance().getWorkflowService()
						.continueFlow(workflowContext);
			}
			return customer;
		} catch (Exception e) {
			//当前操作异常,保存错误日志
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sctx); //关闭实体管理器
		}
	}

	/**
	 * 修改客户
	 * @param customer 修改后的信息
	 * @param workflowContext 工作流环境
	 * @return 返回修改后的个人客户信息
	 * @throws Exception 如果执行过程中出现任何异常
	 */
	public PersonalCustomer modifyCustomer(PersonalCustomer customer,
			WorkflowContext workflowContext) throws Exception {
		SessionContext sctx = null;
		try {
			sctx = EntityManagerUtil.currentContext(); //取当前或创建新的实体管理器环境
			EntityManager em = sctx.getEntityManager();

			//检查权限，确认是否有权修改个人客户信息
			Service.checkPermission(sctx, "Enterprise.modifyPCustomer", false);
			// Unlike createCustomer there is no null or zero check here, so a missing user id
			// fails on unboxing.
			long userId = (Long) LoginSession.getCurrentAttribute(UserService.USER_ID);
			PUser puser = em.getReference(PUser.class, userId);
			if (Hibernate.getClass(puser).equals(PUser.class))
				throw new BusinessException("Enterprise.NoPermission", "个人用户不能修改客户数据。");
			long enterpriseId = (Long) LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			Enterprise enterprise = em.getReference(Enterprise.class, enterpriseId);
			// getReference yields a lazy proxy. The owner lookup below loads the row and, for an
			// unknown id, the persistence provider throws EntityNotFoundException.
			PersonalCustomer dbCustomer = em.getReference(
					PersonalCustomer.class, customer.getId());
			if ((dbCustomer.getOwner().getId() != enterprise.getId()))
				throw new BusinessException("Enterprise.NoPermission",
						"不能修改不属于本企业的客户信息。");
			//保存措施
			EntityTransaction tx = em.getTransaction();
			try {
				//取数据库事务，启动事务
				if (sctx.isCreater())
					tx.begin();
				// Incoming values are copied onto the managed entity, so the owner check above
				// applies to the row actually changed, not to the detached argument.
				dbCustomer.copy(customer); //复制数据
				if (dbCustomer.getLoginId() == null)
					dbCustomer.setLoginId("");
				// Only the update stamp and update principal are refreshed; the create fields stay
				// as loaded unless copy overwrote them.
				dbCustomer.setFM_UpdateTime(new Timestamp(System
						.currentTimeMillis()));
				if (puser.getPrincipal() != null) {
					dbCustomer.setFM_UpdatePrinId(puser.getPrincipal().getId());
					dbCustomer.setFM_UpdatePrinName(puser.getPrincipal()
							.getName());
				}
				// dbCustomer is already managed by this EntityManager, so merge returns the same
				// instance and changes are flushed on commit.
				em.merge(dbCustomer); //修改数据库中的客户
				if (sctx.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (sctx.isCreater())
					tx.rollback(); //事务回滚
				throw e;
			}

			//启动工作流
			if (workflowContext != null) {
				workflowContext.setWorkForm(dbCustomer, dbCustomer.getId());
				WorkflowFactory.instance().getWorkflowService()
						.continueFlow(workflowContext);
			}
			return dbCustomer;
		} catch (Exception e) {
			//当前操作异常,保存错误日志
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sctx); //关闭实体管理器
		}
	}

	/**
	 * 删除客户
	 * @param customerId 要删除的ID
	 * @param workflowContext 工作流环境
	 * @throws Exception 如果执行过程中出现任何异常
	 */
	public void removeCustomer(long customerId, WorkflowContext workflowContext)
			throws Exception {
		SessionContext sctx = null;
		try {
			sctx = EntityManagerUtil.currentContext();
			EntityManager em = sctx.getEntityManager();
			//检查权限，确认是否有权删除个人客户信息
			Service.checkPermission(sctx, "Enterprise.removePCustomer", false);
			long userId = (Long) LoginSession.getCurrentAttribute(UserService.USER_ID);
			PUser puser = em.getReference(PUser.class, userId);
			if (Hibernate.getClass(puser).equals(PUser.class))
				throw new BusinessException("Enterprise.NoPermission", "个人用户不能删除客户数据。");
			long enterpriseId = (Long) LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			Enterprise enterprise = em.getReference(Enterprise.class, enterpriseId);
			PersonalCustomer dbCustomer = em.getReference(
					PersonalCustomer.class, customerId);
			// The owner check must come before the transaction, so a customer of another
			// enterprise is rejected without any removal being attempted.
			if ((dbCustomer.getOwner().getId() != enterprise.getId()))
				throw new BusinessException("Enterprise.NoPermission",
						"不能删除不属于本企业的客户信息。");
			//保存措施
			EntityTransaction tx = em.getTransaction();
			try {
				//取数据库事务，启动事务
				if (sctx.isCreater())
					tx.begin();
				em.remove(dbCustomer); //移除数据库中的客户
				if (sctx.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (sctx.isCreater())
					tx.rollback(); //事务回滚
				throw e;
			}

			//启动工作流
			if (workflowContext != null) {
				// dbCustomer is removed by now but still holds its fields in memory, so the
				// workflow receives the deleted customer and its former id.
				workflowContext.setWorkForm(dbCustomer, dbCustomer.getId());
				WorkflowFactory.instance().getWorkflowService()
						.continueFlow(workflowContext);
			}
		} catch (Exception e) {
			//当前操作异常,保存错误日志
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sctx); //关闭实体管理器
		}
	}

}
