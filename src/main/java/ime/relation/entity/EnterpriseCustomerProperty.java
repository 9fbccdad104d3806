/*
 * Maps an extra property row in RELA_ENTCUST_Property, reusing ExtendProperty's columns and
 * linking each row to one EnterpriseCustomer.
 */
package ime.relation.entity;

import ime.core.entity.ExtendProperty;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name="RELA_ENTCUST_Property")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name="id_sequence", sequenceName="SEQ_RELA_ENTCUST_PROPERTY_ID")
public class EnterpriseCustomerProperty extends ExtendProperty {
	private long id;
	private EnterpriseCustomer owner;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="id_sequence")
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Owning side of EnterpriseCustomer.getProperties. Because the Owner column is non-null, a
	 * property needs its customer set before it is saved, and it is deleted together with that
	 * customer.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Owner", referencedColumnName="id", nullable=false)
	public EnterpriseCustomer getOwner() {
		return owner;
	}
	public void setOwner(EnterpriseCustomer owner) {
		this.owner = owner;
	}
	
	
}
