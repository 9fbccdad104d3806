/*
 * Manages the contacts of the logged-in user: counting, paging and loading them, and creating,
 * regrouping, transferring, modifying and removing them. Every method takes a SessionContext from
 * EntityManagerUtil, reads the current user id from LoginSession and closes the context in
 * finally. Each mutating method first checks a named permission and its ownership rules, then
 * changes the Contact inside a transaction. Only after that does it pass the contact to the
 * workflow through continueFlow, and only when a WorkflowContext is given. Errors are logged and
 * rethrown unchanged.
 */
package ime.relation.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;
import ime.relation.entity.Contact;
import ime.relation.entity.EUser;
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

	/*
	 * 联系人管理-管理联系人
	 * */
public class ContactService { 
	
	
	/**
	 * Shared by all methods to log an exception with its stack trace just before it is rethrown.
	 */
	private static Logger logger = Logger.getLogger(ContactService.class.getName());
	/*
	 * kind为0时，返回所有联系人
	 * */
	public long getContactCount(int kind)throws  Exception{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();			
			// Counting covers only contacts whose creater is the current user; with no user in the
			// session the result is 0 rather than an error.
			Long id =(Long)LoginSession.getCurrentAttribute(UserService.USER_ID);
			if(id==null)
				return 0;
			Query query = null;
			// A kind of 0 means no filter on kind, so contacts of every kind are counted; any
			// other value must match p.kind exactly.
			if(kind==0){
				query =em.createQuery("select count(*) from Contact p where p.creater.id = :id");
			}else{
				query =em.createQuery("select count(*) from Contact p where p.kind = :kind and p.creater.id = :id");
				query.setParameter("kind",kind);
			}
			query.setParameter("id", id);
			// count(*) comes back as a Long, which is unboxed to the long return value.
			return (Long)query.getSingleResult();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	public List<Contact> getContacts(int kind,int firstResult,int maxResult)throws  Exception{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();			
			Long id =(Long)LoginSession.getCurrentAttribute(UserService.USER_ID);
			if(id==null)
				return new ArrayList<Contact>();
			Query query = null;
			// The filter is the same as in getContactCount, so that count gives the total number
			// of rows these pages cover.
			if(kind==0){
				// Ordering by id keeps pages stable between calls; without it, consecutive pages
				// could overlap or skip rows.
				query = em.createQuery("from Contact p where p.creater.id = :id order by p.id");
			}else{
				query = em.createQuery("from Contact p where p.kind = :kind and p.creater.id = :id order by p.id");
				query.setParameter("kind",kind);
			}
			query.setParameter("id", id);
			// firstResult is a zero-based row offset and maxResult a page size; for page 3 with 20
			// rows per page, pass 40 and 20 to get rows 41 to 60.
			query.setFirstResult(firstResult); 
			query.setMaxResults(maxResult);
			return query.getResultList();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
	public Contact getContact(long id)throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			// A query is used instead of a reference, so an unknown id gives an empty list and the
			// method returns null instead of a proxy.
			Query query = ctx.getEntityManager().createQuery("from Contact p where p.id = :id");
			query.setParameter("id",id);
			List l = query.getResultList();
			if(l.size()<=0)
				return null;
			return (Contact)l.get(0);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	/*
	 * 创建联系人，工作流提交类型为 User.createContact
	 * 个人用户只能创建私人联系人
	 * */
	public Contact createContact(Contact contact,WorkflowContext wctx)throws Exception{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();		
			// The permission is checked before the session user is read, so an unauthorised call
			// fails before any contact is touched.
			Service.checkPermission(ctx, "User.createContact",false);
			Long id =(Long)LoginSession.getCurrentAttribute(UserService.USER_ID);
			// An id of 0 is rejected as well as a missing one.
			if(id==null||id==0)
				throw new BusinessException("User.NoUser","无法获取当前登入的用户信息或您无权创建联系人。");
			Long enterpriseId = (Long)LoginSession.getCurrentAttribute(EnterpriseService.ENTERPRISE_ID);
			if(enterpriseId==null)
				throw new BusinessException("Enterprise.NoEnterprise","无法获取当前登入的企业信息。");
			PUser user = em.getReference(PUser.class,id);
			Enterprise ent = em.getReference(Enterprise.class, enterpriseId);
			// Hibernate.getClass resolves the proxy to its real stored class, so this rule applies
			// only when the user is exactly a PUser and not a subclass; such users may create only
			// PRIVATE_CONTACT contacts.
			if(Hibernate.getClass(user).equals(PUser.class)&&contact.getKind()!=Contact.ContactKind.PRIVATE_CONTACT){
				throw new BusinessException("User.ContactLimit","个人用户不能创建工作联系人。");
			}
			// The transaction is begun, committed or rolled back here only when ctx.isCreater() is
			// true; otherwise this method neither starts nor ends it.
			EntityTransaction tx = em.getTransaction();
			try {
				if (ctx.isCreater())
					tx.begin();
				// A null login id is stored as an empty string.
				if (contact.getLoginId() == null)
					contact.setLoginId("");
				// Both create and update times are set from the clock at creation.
				contact.setFM_CreateTime(new Timestamp(System.currentTimeMillis()));
				contact.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));
				// The audit principal fields are filled only when the user has a principal;
				// otherwise they keep whatever the caller set.
				if(user.getPrincipal()!=null){
					contact.setFM_CreatePrinId(user.getPrincipal().getId());
					contact.setFM_CreatePrinName(user.getPrincipal().getName());
				}
				// The creator and the owning enterprise come from the session and override any
				// values the caller put on the contact.
				contact.setCreater(user);
				contact.setOwner(ent);
				em.persist(contact);
				if (ctx.isCreater())
					tx.commit();
			} catch (Exception ez) {
				if (ctx.isCreater())
					tx.rollback();
				throw ez;
			}
			// The workflow step runs after the commit. If continueFlow fails, the exception is
			// rethrown, but a contact this method committed stays saved.
			if(wctx!=null){
				wctx.setWorkForm(contact, contact.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(wctx);
			}
			return contact;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	/*
	 * 管理组织关系，工作流提交类型为 User.modifyContact
	 * */
	public void changeEnterpriseCustomer(long contactId,long entCusId,WorkflowContext wctx)throws Exception
	{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();			
			Service.checkPermission(ctx, "User.modifyContact",false);
			Long id =(Long)LoginSession.getCurrentAttribute(UserService.USER_ID);
			if(id==null)
				throw new BusinessException("User.NoUser","无法获取当前登入的用户信息。");
			PUser user = em.getReference(PUser.class,id);
			// Unlike createContact, a plain PUser is refused here whatever the contact's kind.
			if(Hibernate.getClass(user).equals(PUser.class)){
				throw new BusinessException("User.ContactLimit","个人用户不能操作工作联系人的组织关系。");
			}
			// The same id is loaded again as an EUser so its owning enterprise can be compared
			// with the customer's.
			EUser euser = em.getReference(EUser.class, id);
			Contact contact = em.getReference(Contact.class, contactId);
			// Only the contact's creator may change its customer group, and the customer must
			// belong to the same enterprise as the user.
			if(contact.getCreater().getId()!=user.getId()){
				throw new BusinessException("User.NoPermission","不能修改属于其他用户的工作联系人信息。");
			}
			EnterpriseCustomer customer = em.getReference(EnterpriseCustomer.class,entCusId);
			if(customer.getOwner().getId()!=euser.getOwner().getId()){
				throw new BusinessException("User.NoPermission","不能将联系人加入到不属于本企业的组织中。");
			}
			EntityTransaction tx = em.getTransaction();
			try {
				if (ctx.isCreater())
					tx.begin();
				contact.setEnterpriseCustomer(customer);
				contact.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));
				if(user.getPrincipal()!=null){
					contact.setFM_UpdatePrinId(user.getPrincipal().getId());
					contact.setFM_UpdatePrinName(user.getPrincipal().getName());
				}
				em.merge(contact);
				if (ctx.isCreater())
					tx.commit();
			} catch (Exception ez) {
				if (ctx.isCreater())
					tx.rollback();
				throw ez;
			}
			if(wctx!=null){
				wctx.setWorkForm(contact, contact.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(wctx);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	/*
	 * 联系人转让，工作流提交类型为 User.transferContact
	 * */
	public void transferContact(long contactId,long userId,WorkflowContext wctx)throws Exception{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();			
			Service.checkPermission(ctx, "User.transferContact",false);
			Long id =(Long)LoginSession.getCurrentAttribute(UserService.USER_ID);
			if(id==null)
				throw new BusinessException("User.NoUser","无法获取当前登入的用户信息。");
			// This PUser reference is the receiving user, not the caller. A receiver that is
			// exactly a PUser cannot be given a WORK_CONTACT contact.
			PUser user = em.getReference(PUser.class,userId);
			Contact contact = em.getReference(Contact.class, contactId);
			if(Hibernate.getClass(user).equals(PUser.class)&&contact.getKind()==Contact.ContactKind.WORK_CONTACT){
				throw new BusinessException("User.ContactLimit","您所转让的用户不是企业用户，不能拥有工作联系人。");
			}
			// Ownership is checked against the caller's session id, so only the current creator
			// can hand the contact over.
			if(contact.getCreater().getId()!=id.longValue()){
				throw new BusinessException("User.NoPermission","不能转让不属于自己的联系人。");
			}
			EntityTransaction tx = em.getTransaction();
			try {
				if (ctx.isCreater())
					tx.begin();
				// A transfer changes only the creator and the update time; the audit principal
				// fields are left as they were.
				contact.setCreater(user);
				contact.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));
				em.merge(contact);
				if (ctx.isCreater())
					tx.commit();
			} catch (Exception ez) {
				if (ctx.isCreater())
					tx.rollback();
				throw ez;
			}
			if(wctx!=null){
				wctx.setWorkForm(contact, contact.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(wctx);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	/*
	 * 修改联系人信息，工作流提交类型为 User.modifyContact
	 * */
	public void modifyContact(Contact contact,WorkflowContext wctx)throws Exception{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();			
			Service.checkPermission(ctx, "User.modifyContact",false);
			Long id =(Long)LoginSession.getCurrentAttribute(UserService.USER_ID);
			if(id==null)
				throw new BusinessException("User.NoUser","无法获取当前登入的用户信息。");
			PUser user = em.getReference(PUser.class,id);
			// The kind checked is the one on the incoming contact. A plain PUser therefore cannot
			// submit a contact marked as a work contact.
			if(Hibernate.getClass(user).equals(PUser.class)&&contact.getKind()==Contact.ContactKind.WORK_CONTACT){
				throw new BusinessException("User.ContactLimit","个人用户不能修改工作联系人。");
			}
			// The stored contact is loaded by the incoming contact's id. copy then moves the
			// caller's values onto it, and that stored contact is the one stamped and merged.
			Contact oldContact = em.getReference(Contact.class, contact.getId());
			if(oldContact.getCreater().getId()!=user.getId()){
				throw new BusinessException("User.NoPermission","不能修改属于其他用户的联系人信息。");
			}
			EntityTransaction tx = em.getTransaction();
			try {
				if (ctx.isCreater())
					tx.begin();
				oldContact.copy(contact);
				// The null check runs after copy, so a null login id from the caller still ends up
				// stored as an empty string.
				if (oldContact.getLoginId() == null)
					oldContact.setLoginId("");
				oldContact.setFM_UpdateTime(new Timestamp(System.currentTimeMillis()));
				if(user.getPrincipal()!=null){
					oldContact.setFM_UpdatePrinId(user.getPrincipal().getId());
					oldContact.setFM_UpdatePrinName(user.getPrincipal().getName());
				}
				em.merge(oldContact);
				if (ctx.isCreater())
					tx.commit();
			} catch (Exception ez) {
				if (ctx.isCreater())
					tx.rollback();
				throw ez;
			}
			if(wctx!=null){
				// The workflow receives the stored contact, not the argument.
				wctx.setWorkForm(oldContact, oldContact.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(wctx);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	/*
	 * 删除联系人，工作流提交类型为 User.removeContact
	 * */
	public void removeContact(long contactId,WorkflowContext wctx)throws  Exception{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();			
			Service.checkPermission(ctx, "User.removeContact",false);
			Long id =(Long)LoginSession.getCurrentAttribute(UserService.USER_ID);
			if(id==null)
				throw new BusinessException("User.NoUser","无法获取当前登入的用户信息。");
			// Deleting needs only ownership; neither the contact's kind nor the user's class is
			// checked.
			PUser user = em.getReference(PUser.class,id);
			Contact contact = em.getReference(Contact.class, contactId);
			if(contact.getCreater().getId()!=user.getId()){
				throw new BusinessException("User.NoPermission","不能删除属于其他用户的联系人。");
			}
			EntityTransaction tx = em.getTransaction();
			try {
				if (ctx.isCreater())
					tx.begin();
				em.remove(contact);
				if (ctx.isCreater())
					tx.commit();
			} catch (Exception ez) {
				if (ctx.isCreater())
					tx.rollback();
				throw ez;
			}
			if(wctx!=null){
				// The removed entity is still passed to the workflow, together with the id it had
				// before deletion.
				wctx.setWorkForm(contact, contact.getId());
				WorkflowFactory.instance().getWorkflowService().continueFlow(wctx);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
