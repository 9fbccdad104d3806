package ime.security;

import apf.util.EntityManagerUtil;

import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.security.entity.Principal;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform stand-in: the signed-in session of the current thread. login(loginId) plays the
 * platform's sign-in, which is not rebuilt: it asks no password.
 */
public class LoginSession {
	private static final ThreadLocal<State> current = ThreadLocal.withInitial(State::new);

	private static class State {
		Long principalId;
		Long domainId;
		boolean configManager;
		final Map<String, Object> attributes = new HashMap<String, Object>();
		final Map<String, Object> loginInfo = new HashMap<String, Object>();
	}

	// Starts a new session for the principal with that login id and fires the login event.
	public static void login(String loginId) throws Exception {
		current.remove();
		State state = current.get();
		Principal principal = EntityManagerUtil.inContext(em -> (Principal) em.createQuery("from Principal p where p.loginId = :l")
				.setParameter("l", loginId).getSingleResult());
		state.principalId = principal.getId();
		state.domainId = principal.getDomain().getId();
		state.configManager = principal.getSystemPermission() == 1;
		EventManager.instance().fireEvent(new Event("login", principal, null));
	}

	public static long currentPrincipalId() {
		return current.get().principalId;
	}

	public static Long currentDomainId() {
		return current.get().domainId;
	}

	public static boolean isConfigManager() {
		return current.get().configManager;
	}

	public static Object getCurrentAttribute(String key) {
		return current.get().attributes.get(key);
	}

	public static Map<String, Object> getLoginInfo() {
		return current.get().loginInfo;
	}

	public void setAttribute(String key, Object value) {
		current.get().attributes.put(key, value);
	}

	public Long getDomainId() {
		return current.get().domainId;
	}
}
