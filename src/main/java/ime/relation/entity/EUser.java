/*
 * Adds to PUser an optional owning Enterprise and a second view of the contacts this user created,
 * restricted to work contacts.
 */
package ime.relation.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Where;

/**
 * Stored in the RELA_User table with discriminator usertype='EU'.
 */
@Entity
@DiscriminatorValue(value="EU")
public class EUser extends PUser {
	/**
	 * Nullable because plain-user rows in the shared RELA_User table leave the Owner column empty;
	 * Enterprise.getStaffs is mappedBy this property.
	 */
	private Enterprise owner;
	private List<Contact> workContacts;
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Owner", referencedColumnName="id", nullable=true)
	public Enterprise getOwner() {
		return owner;
	}
	public void setOwner(Enterprise owner) {
		this.owner = owner;
	}
	
	/**
	 * Uses the same creater join as PUser.getPrivateContacts but filters on Kind_NR=2, so an EUser
	 * sees its contacts split by kind across the two lists. Cascade ALL applies through this list
	 * as well.
	 */
	@OneToMany(targetEntity=Contact.class, mappedBy="creater",  cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	@Where(clause="Kind_NR=2")
	public List<Contact> getWorkContacts() {
		return workContacts;
	}
	public void setWorkContacts(List<Contact> workContacts) {
		this.workContacts = workContacts;
	}
	
	
}
