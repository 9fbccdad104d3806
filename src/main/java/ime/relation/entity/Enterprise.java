/*
 * Maps an enterprise row in RELA_Enterprise and gathers what it owns: staff users, enterprise and
 * personal customers, extra properties and one Domain. Each collection is the inverse side of an
 * owner property on the child entity, so the Owner foreign key is written from the child. Every
 * relation cascades all operations, so persisting or removing an enterprise carries through to
 * these children.
 */
package ime.relation.entity;

import ime.core.entity.Domain;

import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The override applies only to this table, where DomainName_TX becomes non-null, unique and 100
 * long. EnterpriseCustomer, also a BaseEnterprise, only indexes that column.
 */
@Entity
@Table(name="RELA_Enterprise")
@org.hibernate.annotations.Entity (dynamicUpdate=true)
@SequenceGenerator(name="id_sequence", sequenceName="SEQ_RELA_ENTERPRISE_ID")
@AttributeOverride(name="domainName", column=@Column(name="DomainName_TX", nullable=false, length=100, unique=true))
public class Enterprise extends BaseEnterprise {
	private long id;
	// Filled from EUser.owner; adding a user to this set without also setting its owner does not
	// change the Owner column.
	private Set<EUser> staffs;
	private Set<EnterpriseCustomer> enterpriseCustomers;
	private Set<PersonalCustomer> personalCustomers;
	private Domain domain;
	private Set<EnterpriseProperty> properties;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="id_sequence")
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	@OneToMany(targetEntity=EUser.class, mappedBy="owner", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Set<EUser> getStaffs() {
		return staffs;
	}
	public void setStaffs(Set<EUser> staffs) {
		this.staffs = staffs;
	}
	
	@OneToMany(targetEntity=EnterpriseCustomer.class, mappedBy="owner", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Set<EnterpriseCustomer> getEnterpriseCustomers() {
		return enterpriseCustomers;
	}
	public void setEnterpriseCustomers(Set<EnterpriseCustomer> enterpriseCustomers) {
		this.enterpriseCustomers = enterpriseCustomers;
	}
	
	@OneToMany(targetEntity=EnterpriseProperty.class, mappedBy="owner", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Set<EnterpriseProperty> getProperties() {
		return properties;
	}
	public void setProperties(Set<EnterpriseProperty> properties) {
		this.properties = properties;
	}
	
	// Unlike the collections, this one-to-one is owned here: the Domain column of RELA_Enterprise
	// holds the key, and cascade ALL saves or deletes the Domain together with the enterprise.
	@OneToOne(fetch=FetchType.LAZY, cascade=CascadeType.ALL)
	@JoinColumn(name="Domain")
	public Domain getDomain() {
		return domain;
	}
	public void setDomain(Domain domain) {
		this.domain = domain;
	}
	
	@OneToMany(targetEntity=PersonalCustomer.class, mappedBy="owner",  cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Set<PersonalCustomer> getPersonalCustomers() {
		return personalCustomers;
	}
	public void setPersonalCustomers(Set<PersonalCustomer> personalCustomers) {
		this.personalCustomers = personalCustomers;
	}
	
	
}
