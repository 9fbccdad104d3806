/*
 * Maps an extra property row in RELA_ENT_Property on top of ExtendProperty, tied to one
 * Enterprise.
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
@Table(name="RELA_ENT_Property")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name="id_sequence", sequenceName="SEQ_RELA_ENT_PROPERTY_ID")
public class EnterpriseProperty extends ExtendProperty {
	private long id;
	private Enterprise owner;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="id_sequence")
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
		
	/**
	 * Required Owner key and owning side of Enterprise.getProperties, whose cascade ALL saves and
	 * removes these rows together with the enterprise.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Owner", referencedColumnName="id", nullable=false)
	public Enterprise getOwner() {
		return owner;
	}
	public void setOwner(Enterprise owner) {
		this.owner = owner;
	}
	
	
}
