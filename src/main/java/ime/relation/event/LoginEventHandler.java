/*
 * Fills the login session when a user logs in. From the Principal carried by the event it finds
 * the matching user and the first enterprise of the session's domain, then stores their ids and
 * names in the session and in its login-info map. Any exception is logged and swallowed, and
 * closeSession is called in every case.
 */
package ime.relation.event;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.event.Event;
import ime.core.event.IEventHandler;
import ime.relation.entity.Enterprise;
import ime.relation.entity.PUser;
import ime.relation.services.EnterpriseService;
import ime.relation.services.UserService;
import ime.security.LoginSession;
import ime.security.entity.Principal;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class LoginEventHandler implements IEventHandler {

	private static Logger logger = Logger.getLogger( LoginEventHandler.class.getName() );

	public void handleEvent( Event event ) {
		SessionContext sctx = null;
		try {
			sctx = EntityManagerUtil.currentContext();
			EntityManager em = sctx.getEntityManager();

			//当前用户登录域id
			Principal principal = (Principal)event.getTarget();
			UserService userSrv = new UserService();
			// A missing user skips only the user entries; the enterprise lookup still runs.
			PUser user = userSrv.findUserFromPrincipalId( principal.getId() );
			LoginSession ls = new LoginSession();
			Map loginInfo = LoginSession.getLoginInfo();
			if ( user != null ) {
				ls.setAttribute( UserService.USER_ID, user.getId() );
				loginInfo.put( "userId", user.getId() );
				loginInfo.put( "userName", user.getName() );
				loginInfo.put( "loginId", user.getLoginId() );
				//用户的部门树
				loginInfo.put( "userGroupTree", userSrv.getGroupTree( principal.getId() ) );
			}

			//查询当前用户的所在公司id
			Query q = em.createQuery( "from Enterprise e where e.domain.id = :domainId " );
			q.setParameter( "domainId", ls.getDomainId() );
			List<Enterprise> enterprises = q.getResultList();
			// The query has no ordering, so when a domain has several enterprises, the database
			// decides which one is stored.
			if ( enterprises.size() > 0 ) {
				Enterprise e = enterprises.get( 0 );
				ls.setAttribute( EnterpriseService.ENTERPRISE_ID, e.getId() );
				loginInfo.put( "enterpriseId", e.getId() );
				loginInfo.put( "enterpriseName", e.getName() );
			}

		} catch ( Exception e ) {
			logger.error( e.getMessage(), e );
		} finally {
			EntityManagerUtil.closeSession( sctx );
		}
	}
}
