package ime.core.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Platform stand-in: a department of a domain, in a tree under the domain's main group.
 */
@Entity
@Table(name = "CORE_Group")
public class Group {
	private long id;
	private String name;
	private Group parent;
	private Domain domain;
	private List<Group> children = new ArrayList<Group>();

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "Name_TX", length = 100)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Parent")
	public Group getParent() {
		return parent;
	}

	public void setParent(Group parent) {
		this.parent = parent;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Domain")
	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	@OneToMany(mappedBy = "parent", fetch = FetchType.LAZY)
	public List<Group> getChildren() {
		return children;
	}

	public void setChildren(List<Group> children) {
		this.children = children;
	}

	// This group, or the first in its subtree with that name; null when there is none.
	public Group findFromName(String name) {
		if (name.equals(getName()))
			return this;
		for (Group child : getChildren()) {
			Group found = child.findFromName(name);
			if (found != null)
				return found;
		}
		return null;
	}
}
