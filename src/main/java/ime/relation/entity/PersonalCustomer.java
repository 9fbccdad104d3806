/*
 * Persists a personal customer in table RELA_PersonalCustomer, with Person's columns plus an id,
 * required links to a creating EUser and an owning Enterprise, and two numeric levels. Ids come
 * from sequence SEQ_RELA_PERSONALCUSTOMER_ID. Hibernate's dynamicUpdate writes only the changed
 * columns on update. copy extends Person.copy with the two levels.
 */
package ime.relation.entity;

import javax.persistence.Column;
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
@Table( name = "RELA_PersonalCustomer" )
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator( name = "id_sequence", sequenceName = "SEQ_RELA_PERSONALCUSTOMER_ID" )
public class PersonalCustomer extends Person {
	private long id;
	private EUser creater;
	// 经营管理者
	private Enterprise owner;
	private int secretLevel;
	private int favouredLevel;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId( long id ) {
		this.id = id;
	}
	/**
	 * Both links are lazy and their foreign key columns are non-nullable, so creater and owner
	 * must be set before the customer is persisted.
	 */
	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumn( name = "Creater", referencedColumnName = "id", nullable = false )
	public EUser getCreater() {
		return creater;
	}

	public void setCreater( EUser creater ) {
		this.creater = creater;
	}

	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumn( name = "Owner", referencedColumnName = "id", nullable = false )
	public Enterprise getOwner() {
		return owner;
	}

	public void setOwner( Enterprise owner ) {
		this.owner = owner;
	}
	@Column(name = "SecretLevel_NR", nullable = true )
	public int getSecretLevel() {
		return secretLevel;
	}

	public void setSecretLevel( int secretLevel ) {
		this.secretLevel = secretLevel;
	}

	@Column(name = "FavouredLevel_NR", nullable = true )
	public int getFavouredLevel() {
		return favouredLevel;
	}

	public void setFavouredLevel( int favouredLevel ) {
		this.favouredLevel = favouredLevel;
	}


	/**
	 * This overloads Person.copy rather than overriding it, so a call whose argument is typed as
	 * Person skips the levels. id, creater and owner are not copied.
	 */
	public void copy(PersonalCustomer customer) {
		super.copy(customer);
		if(this.getSecretLevel() != customer.getSecretLevel()){
			this.setSecretLevel(customer.getSecretLevel());
		}
		if(this.getFavouredLevel() != customer.getFavouredLevel()){
			this.setFavouredLevel(customer.getFavouredLevel());
		}
	}
}
