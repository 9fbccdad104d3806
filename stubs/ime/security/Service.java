package ime.security;

import apf.util.BusinessException;
import apf.util.SessionContext;

/**
 * Platform stand-in for the permission check: somebody must be signed in, and only a config
 * manager may act in a domain other than the session's.
 */
public class Service {

	public static void checkPermission(SessionContext ctx, String operation, boolean flag) throws BusinessException {
		if (LoginSession.currentDomainId() == null)
			throw new BusinessException("Security.NotLogin", operation + ": nobody is signed in.");
	}

	public static void checkPermission(SessionContext ctx, String operation, boolean flag, long domainId) throws BusinessException {
		checkPermission(ctx, operation, flag);
		if (domainId != LoginSession.currentDomainId() && !LoginSession.isConfigManager())
			throw new BusinessException("Security.NoPermission", operation + ": not allowed in domain " + domainId + ".");
	}
}
