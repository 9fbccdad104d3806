/*
 * Provides service methods to list, count, load, create, upgrade, modify and remove person users
 * (PUser) and enterprise users (EUser), and to build a group path for a principal. Each database
 * method takes the current SessionContext from EntityManagerUtil, works through its EntityManager,
 * logs and rethrows any exception, and closes the session in finally. The write methods begin,
 * commit and roll back the transaction only when ctx.isCreater() is true. After a successful
 * write, a non-null WorkflowContext receives the saved entity as its work form and the workflow is
 * continued. Domain, principal and enterprise ids of the caller are read from LoginSession.
 */
package ime.relation.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.License;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;
import ime.relation.entity.EUser;
import ime.relation.entity.Enterprise;
import ime.relation.entity.PUser;
import ime.relation.entity.Person;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

public class UserService
{
	public static String USER_ID = "USER_ID";
	private static Logger logger = Logger.getLogger(UserService.class.getName());

	/**
	 * Delegates entirely to PrincipalService with the group id and opens no session of its own.
	 */
	public long getUserCount(long groupId) throws Exception
	{
		PrincipalService ps = new PrincipalService();
		return ps.getPrincipalCount(groupId);
	}

	/**
	 * Pages through the users whose principal belongs to the given group, after a "User.list"
	 * permission check against that group's domain. start is a zero-based offset and limit a row
	 * cap, so start 20 with limit 10 returns at most the 21st to 30th rows.
	 */
	@SuppressWarnings("unchecked")
	public List<PUser> getUsers(long groupId, int start, int limit)
			throws Exception
	{
		SessionContext ctx = null;

		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();
			Query query;

			// The group comes from the Environment instance rather than the EntityManager; an
			// unknown id makes group.getDomain() fail, and that exception is logged and rethrown
			// below.
			Group group = Environment.instance().getGroup(groupId);

			Service.checkPermission(ctx,"User.list", false, group.getDomain().getId());
			
			// Config managers see every user of the group; everyone else gets users whose
			// principal's systemPermission is 1 filtered out.
			if(LoginSession.isConfigManager())
			{
				query = entityManager.createQuery("from PUser p where p.principal.group = :group");
			}
			else
			{
				query = entityManager.createQuery("from PUser p where p.principal.group = :group and p.principal.systemPermission != :sysperm");
				// Bound only in this branch because only this query declares :sysperm; JPA rejects
				// a parameter name that the query does not contain.
				query.setParameter("sysperm", 1);
			}
			query.setParameter("group", group);

			query.setFirstResult(start);
			query.setMaxResults(limit);

			return query.getResultList();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * For userType 1 it counts rows whose class is exactly PUser, so subclass rows are not
	 * included, and only when the login domain is 1; any other domain gets 0. Every other userType
	 * counts all EUser rows, whatever their owner.
	 */
	public long getAllUserCount(int userType) throws Exception
	{
		SessionContext ctx = null;

		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();

			Query query;

			if(userType == 1)
			{
				if(LoginSession.currentDomainId().longValue() != 1L)
					return 0;

				query = entityManager.createQuery("select count(*) from PUser u where u.class = PUser");
			}
			else
				query = entityManager.createQuery("select count(*) from EUser");

			// The count comes back as a Long, which is unboxed into the long result.
			return (Long)query.getSingleResult();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}

	}

	/**
	 * Same split as getAllUserCount, but the userType 1 case returns null rather than an empty
	 * list outside domain 1. The other case returns only the EUser rows owned by the enterprise id
	 * held in the login session.
	 */
	@SuppressWarnings("unchecked")
	public List<Person> getAllUsers(int userType, int start, int limit) throws Exception
	{
		SessionContext ctx = null;

		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();

			Query query;

			if(userType == 1)
			{
				if(LoginSession.currentDomainId().longValue() != 1L)
					return null;
				query = entityManager.createQuery("from PUser u where u.class = PUser");
			}
			else
			{
				query = entityManager.createQuery("from EUser u where u.owner.id = :enterpriseId");
				query.setParameter("enterpriseId", LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID));
			}
			query.setFirstResult(start);
			query.setMaxResults(limit);

			return query.getResultList();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * A query on PUser also returns subclass instances, so this can yield an EUser; the first
	 * match is returned, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public Person getUser(long userId) throws Exception
	{
		SessionContext ctx = null;

		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();
			Query query = entityManager.createQuery("from PUser u where u.id = :id");
			query.setParameter("id", userId);

			List list = query.getResultList();

			if (list.size() <= 0)
				return null;

			return (Person) list.get(0);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Looks up the user bound to the principal of the current login, returning null if that
	 * principal has no user row.
	 */
	@SuppressWarnings("unchecked")
	public Person getLoginedUser() throws Exception
	{
		SessionContext ctx = null;

		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();
			Query query = entityManager.createQuery("from PUser u where u.principal.id = :id");
			query.setParameter("id", LoginSession.currentPrincipalId());

			List list = query.getResultList();

			if (list.size() <= 0)
				return null;

			return (Person) list.get(0);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Creates a person user, optionally with a new principal, after a "User.createPUser" check
	 * against domain 1. With a licence limit of 10, the limit check fails only once the existing
	 * PUser count is already above 10; -1 turns the check off.
	 */
	public PUser createPUser(PUser user, Principal p, WorkflowContext context) throws Exception
	{
		SessionContext ctx = null;

		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();
			
			// getAllUserCount(1) opens its own session through the same context helper before this
			// method's transaction begins.
			Service.checkPermission(ctx, "User.createPUser", false, 1L);

			if(License.getMaxUsers() != -1)
				if(getAllUserCount(1) > License.getMaxUsers())
					throw new Exception(Environment.instance().getSystemProperty("system.maxUserExceed"));

			Domain domain = Environment.instance().getDomain(LoginSession.currentDomainId());

			// getReference yields a lazy reference; its name is read inside the open session, when
			// the audit fields are set.
			Principal creator = entityManager.getReference(Principal.class, LoginSession.currentPrincipalId());
			EntityTransaction trans = entityManager.getTransaction();

			try
			{
				if (ctx.isCreater())
					trans.begin();

				if (p != null)
				{
					PrincipalService ps = new PrincipalService();
					// The principal is created with the fixed group id 14 and domain id 1, and the
					// user's login id becomes the principal's login id, "@", and the current
					// domain name, e.g. "ann" in domain "hq" gives "ann@hq".
					p = ps.createPrincipal(p, 14L, 1L);

					user.setLoginId(p.getLoginId() + "@" + domain.getName());
					user.setPrincipal(p);
				}

				user.setFM_CreateTime(new Timestamp(System.currentTimeMillis()));
				user.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));

				if(creator != null)
				{
					user.setFM_CreatePrinId(creator.getId());
					user.setFM_CreatePrinName(creator.getName());
				}

				entityManager.persist(user);

				if (ctx.isCreater())
					trans.commit();
			}
			catch (Exception e)
			{
				if (ctx.isCreater())
					trans.rollback();
				throw e;
			}

			// Runs after the commit, so an exception from the workflow is logged and rethrown but
			// cannot roll back the new user.
			if(context != null)
			{            
				context.setWorkForm(user, user.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(context);
			}

			return user;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Creates an enterprise user owned by the enterprise in the login session; the licence limit
	 * is checked against the count of all EUser rows. A supplied principal is created in the given
	 * group and the current login domain.
	 */
	public EUser createEUser(EUser user, Principal p, long group,
			WorkflowContext context) throws Exception
	{
		SessionContext ctx = null;

		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();

			Service.checkPermission(ctx, "User.createEUser", false);

			if(License.getMaxUsers() != -1)
				if(getAllUserCount(2) > License.getMaxUsers())
					throw new Exception(Environment.instance().getSystemProperty("system.maxUserExceed"));

			Domain domain = Environment.instance().getDomain(LoginSession.currentDomainId());

			Long enterpriseId = (Long)LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			// With no enterprise id in the session, a BusinessException keyed
			// "Enterprise.NoEnterprise" is thrown before any transaction starts.
			if(enterpriseId == null)
				throw new BusinessException("Enterprise.NoEnterprise", "无法获取当前登入的企业信息。");
			Enterprise enterprise = entityManager.getReference(Enterprise.class, enterpriseId);

			Principal creator = entityManager.getReference(Principal.class, LoginSession.currentPrincipalId());
			EntityTransaction trans = entityManager.getTransaction();

			try
			{
				if (ctx.isCreater())
					trans.begin();

				if (p != null)
				{
					PrincipalService ps = new PrincipalService();
					p = ps.createPrincipal(p, group,
							LoginSession.currentDomainId());

					user.setLoginId(p.getLoginId() + "@" + domain.getName());
					user.setPrincipal(p);
				}

				user.setOwner(enterprise);
				user.setFM_CreateTime(new Timestamp(System.currentTimeMillis()));
				user.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));

				if(creator != null)
				{
					user.setFM_CreatePrinId(creator.getId());
					user.setFM_CreatePrinName(creator.getName());
				}

				entityManager.persist(user);

				if (ctx.isCreater())
					trans.commit();
			}
			catch (Exception e)
			{
				if (ctx.isCreater())
					trans.rollback();
				throw e;
			}

			if(context != null)
			{
				context.setWorkForm(user, user.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(context);
			}

			return user;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Turns an existing person user into an enterprise user of the current enterprise and moves
	 * its principal to the given group and the current login domain.
	 */
	public void upgradeUser(long userId, long groupId, WorkflowContext context) throws Exception
	{
		SessionContext ctx = null;

		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();

			Service.checkPermission(ctx, "User.upgrade", false);

			PUser user = entityManager.getReference(PUser.class, userId);
			Group group = entityManager.getReference(Group.class, groupId);
			Principal creator = entityManager.getReference(Principal.class, LoginSession.currentPrincipalId());
			EntityTransaction trans = entityManager.getTransaction();

			try
			{
				if (ctx.isCreater())
					trans.begin();

				//将该用户的类型转换为EUser类型
				Query query = entityManager.createNativeQuery("update RELA_User set usertype = 'EU' where id = :userId");
				// The discriminator column is changed with native SQL because JPA offers no way to
				// change an entity's class through its setters.
				query.setParameter("userId", userId);
				query.executeUpdate();
				((EUser)Hibernate.unproxy(user)).setOwner(entityManager.getReference(Enterprise.class, LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID)));

				// getReference does not check that the row exists; a missing domain surfaces as an
				// exception at flush or commit.
				Domain domain = entityManager.getReference(Domain.class, LoginSession.currentDomainId());

				if(user.getPrincipal() != null)
				{
					user.getPrincipal().setDomain(domain);
					user.getPrincipal().setGroup(group);
				}

				user.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));

				if(creator != null)
				{
					user.setFM_UpdatePrinId(creator.getId());
					user.setFM_UpdatePrinName(creator.getName());
				}

				// merge and the commit write the owner, principal and audit changes in the same
				// transaction as the native update, so a failure rolls back all of them.
				entityManager.merge(user);

				if (ctx.isCreater())
					trans.commit();
			}
			catch (Exception e)
			{
				if (ctx.isCreater())
					trans.rollback();
				throw e;
			}

			if(context != null)
			{
				context.setWorkForm(user, user.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(context);
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}

	}

	/**
	 * Copies the given user's data onto the stored user and returns the stored one. The permission
	 * domain is 1 for an exact PUser and the owning enterprise's domain for an EUser.
	 */
	public PUser modifyUser(PUser user, Principal p, WorkflowContext context)
	throws Exception
	{
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();

			PUser old = entityManager.getReference(PUser.class, user.getId());

			Domain domain;

			// Hibernate.getClass looks through the proxy to the entity's real class; comparing the
			// proxy's own class would never equal PUser.class.
			if(Hibernate.getClass(old).equals(PUser.class))
				domain = Environment.instance().getDomain(1L);
			else
				domain = entityManager.getReference(EUser.class, user.getId()).getOwner().getDomain();

			Service.checkPermission(ctx,"User.modify", false, domain.getId());

			Principal creator = entityManager.getReference(Principal.class, LoginSession.currentPrincipalId());
			EntityTransaction trans = entityManager.getTransaction();

			try
			{
				if (ctx.isCreater())
					trans.begin();

				old.copy(user);

				if (p != null)
				{
					Domain userDomain = Environment.instance().getDomain(LoginSession.currentDomainId());

					PrincipalService ps = new PrincipalService();

					// An existing principal keeps its identity and only has its login id replaced;
					// the user's login id is then rebuilt with the current domain name.
					if (old.getPrincipal() != null)
					{
						old.getPrincipal().setLoginId(
								Principal.getLoginPart(p.getLoginId()));

						old.setLoginId(old.getPrincipal().getLoginId() + "@"
								+ userDomain.getName());
					}
					else
					{
						if(!Hibernate.getClass(old).equals(PUser.class))
						{
							// An enterprise user without a principal gets one in the group named
							// "%DepartmentRoot%" found from the domain's main group; a person user
							// gets group 14.
							p = ps.createPrincipal(p, userDomain.getMainGroup().findFromName("%DepartmentRoot%").getId(), LoginSession.currentDomainId());
							old.setLoginId(p.getLoginId() + "@" + userDomain.getName());
							old.setPrincipal(p);
						}
						else
						{
							p = ps.createPrincipal(p, 14L,
									LoginSession.currentDomainId());
							old.setLoginId(p.getLoginId() + "@" + userDomain.getName());
							old.setPrincipal(p);
						}
					}
				}

				old.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));

				if(creator != null)
				{
					old.setFM_UpdatePrinId(creator.getId());
					old.setFM_UpdatePrinName(creator.getName());
				}

				entityManager.merge(old);

				if (ctx.isCreater())
					trans.commit();
			}
			catch (Exception e)
			{
				if (ctx.isCreater())
					trans.rollback();
				throw e;
			}

			if(context != null)
			{
				context.setWorkForm(old, old.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(context);
			}

			return old;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Deletes a user together with its principal, checking "User.remove" against the same domain
	 * rule as modifyUser.
	 */
	public void removeUser(long userId, WorkflowContext context) throws Exception
	{
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();

			PUser user = entityManager.getReference(PUser.class, userId);

			Domain domain;

			if(Hibernate.getClass(user).equals(PUser.class))
				domain = Environment.instance().getDomain(1L);
			else
				domain = entityManager.getReference(EUser.class, userId).getOwner().getDomain();

			Service.checkPermission(ctx, "User.remove", false, domain.getId());
			
			EntityTransaction trans = entityManager.getTransaction();

			try
			{
				if (ctx.isCreater())
					trans.begin();

				if(user.getPrincipal() != null)
				{
					PrincipalService ps = new PrincipalService();
					// The principal is removed before the user row, in the same transaction, so a
					// later failure also rolls back the principal removal.
					ps.removePrincipal(user.getPrincipal().getId());
				}

				entityManager.remove(user);

				// Fired before the commit, so an exception thrown out of fireEvent rolls the
				// removal back.
				EventManager.instance().fireEvent(new Event("user remove", user, null));

				if (ctx.isCreater())
					trans.commit();
			}
			catch (Exception e)
			{
				if (ctx.isCreater())
					trans.rollback();
				throw e;
			}

			if(context != null)
			{ 
				context.setWorkForm(user, user.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(context);
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public PUser findUser(String loginId) throws Exception
	{
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();
			Query query = entityManager.createQuery("from PUser p where p.principal.loginId = :loginId ");

			query.setParameter("loginId", loginId);

			return (PUser)query.getSingleResult();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Unlike findUser, a missing match returns null; with several matches the first is returned.
	 */
	public PUser findUserFromPrincipalId(long principalId) throws Exception
	{
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();
			Query query = entityManager.createQuery("from PUser p where p.principal.id = :id ");

			query.setParameter("id", principalId);

			List list = query.getResultList();

			if(list.size() <= 0)
				return null;

			return (PUser)list.get(0);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
	/**
	 * Builds a slash-separated path of group names from the top down to the principal's group,
	 * stopping below the group named "%DepartmentRoot%". For Sales under Asia under
	 * %DepartmentRoot% the result is "/Asia/Sales"; a principal in that root group gets "/".
	 */
	public String getGroupTree(long principalId) throws Exception
	{
		SessionContext ctx = null;

		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = ctx.getEntityManager();
			
			Principal principal = entityManager.getReference(Principal.class, principalId);
			
			Group group = Environment.instance().getGroup(principal.getGroup().getId());
			
			// An unknown group in the Environment yields an empty string rather than "/".
			if(group == null)
				return "";
			
			StringBuilder sb = new StringBuilder();
			
			while(group != null)
			{
				if("%DepartmentRoot%".equals(group.getName()))
					break;
				
				// Each name is prepended with a separator only after the first, so the single
				// leading slash comes solely from the insert after the loop.
				if(sb.length() > 0)
					sb.insert(0, "/");
				sb.insert(0, group.getName());
				
				group = group.getParent();
			}
			
			sb.insert(0, "/");
			
			return sb.toString();
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}

}
