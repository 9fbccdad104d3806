package ime.security.entity;

import ime.core.entity.Domain;
import ime.core.entity.Group;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Platform stand-in: an account that signs in, in a group of a domain. systemPermission 1 marks a
 * config manager.
 */
@Entity
@Table(name = "SEC_Principal")
public class Principal {
	private long id;
	private String name;
	private String loginId;
	private Group group;
	private Domain domain;
	private int systemPermission;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "Name_TX", length = 50)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "LoginId_TX", length = 50)
	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "GroupId")
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Domain")
	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	@Column(name = "SystemPermission_NR")
	public int getSystemPermission() {
		return systemPermission;
	}

	public void setSystemPermission(int systemPermission) {
		this.systemPermission = systemPermission;
	}

	// The part of a login id before '@', or all of it.
	public static String getLoginPart(String loginId) {
		int at = loginId.indexOf('@');
		return at < 0 ? loginId : loginId.substring(0, at);
	}
}
