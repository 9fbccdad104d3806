/*
 * Maps a customer company in RELA_EnterpriseCustomer, linked to an optional owning Enterprise and
 * a required creating PUser, with an index on the inherited DomainName_TX column. Its contacts
 * come from Contact.enterpriseCustomer and its extra properties from
 * EnterpriseCustomerProperty.owner. Both are inverse sides, since the foreign keys sit on the
 * children. Removing a customer removes its contacts and properties, but only properties are also
 * saved through it. copy moves the grading, origin, phase, type and level values from another
 * instance.
 */
package ime.relation.entity;

import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name="RELA_EnterpriseCustomer")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@org.hibernate.annotations.Table(appliesTo="RELA_EnterpriseCustomer", 
		indexes={@Index(name="EID_idx", columnNames={"DomainName_TX"})})
@SequenceGenerator(name="id_sequence", sequenceName="SEQ_RELA_ENTERPRISECUSTOMER_ID")
public class EnterpriseCustomer extends BaseEnterprise {
	private long id;
	private Enterprise owner;
	private List<Contact> staffs;
	private int friendlinessGrade;
	private int originType;
	private String originInfo;
	private Set<EnterpriseCustomerProperty> properties;
	private PUser creater;
	private int phase;
	private int customerType;
	private int secretLevel;
	private int favouredLevel;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="id_sequence")
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	// Nullable, unlike Contact's owner, so a customer can exist without an enterprise;
	// Enterprise.getEnterpriseCustomers is mappedBy this property.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Owner", referencedColumnName="id", nullable=true)
	public Enterprise getOwner() {
		return owner;
	}
	public void setOwner(Enterprise owner) {
		this.owner = owner;
	}
	
	// Cascade is REMOVE only: deleting the customer deletes its contacts, but contacts added to
	// this list are not saved through it. Each contact must carry its own enterpriseCustomer.
	@OneToMany(targetEntity=Contact.class, mappedBy="enterpriseCustomer", cascade=CascadeType.REMOVE, fetch=FetchType.LAZY)
	public List<Contact> getStaffs() {
		return staffs;
	}
	public void setStaffs(List<Contact> staffs) {
		this.staffs = staffs;
	}
	
	// The column is named FriendlinessGride_NR, not the FriendlinessGrade_NR that Contact uses, so
	// queries against this table need this spelling.
	@Column(name="FriendlinessGride_NR",nullable=true)
	public int getFriendlinessGrade() {
		return friendlinessGrade;
	}
	public void setFriendlinessGrade(int friendlinessGrade) {
		this.friendlinessGrade = friendlinessGrade;
	}
	
	@Column(name="OriginInfo_TX", nullable=true, length=80)
	public String getOriginInfo() {
		return originInfo;
	}
	public void setOriginInfo(String originInfo) {
		this.originInfo = originInfo;
	}
	
	@Column(name="OriginType_NR", nullable=true)
	public int getOriginType() {
		return originType;
	}
	public void setOriginType(int originType) {
		this.originType = originType;
	}

	// Cascade ALL, unlike staffs, so properties are persisted, merged and removed together with
	// the customer.
	@OneToMany(targetEntity=EnterpriseCustomerProperty.class, mappedBy="owner", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Set<EnterpriseCustomerProperty> getProperties() {
		return properties;
	}
	public void setProperties(Set<EnterpriseCustomerProperty> properties) {
		this.properties = properties;
	}
	
	// The Creater column is non-null, so a customer cannot be saved without a creating PUser.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Creater", referencedColumnName="id", nullable=false)
	public PUser getCreater() {
		return creater;
	}
	public void setCreater(PUser creater) {
		this.creater = creater;
	}
	
	@Column(name="Phase_NR", nullable=true)
	public int getPhase() {
		return phase;
	}
	public void setPhase(int phase) {
		this.phase = phase;
	}
	
	@Column(name="CustomerType_NR", nullable=true)
	public int getCustomerType() {
		return customerType;
	}
	public void setCustomerType(int customerType) {
		this.customerType = customerType;
	}
	
	@Column(name="SecretLevel_NR", nullable=true)
	public int getSecretLevel() {
		return secretLevel;
	}
	public void setSecretLevel(int secretLevel) {
		this.secretLevel = secretLevel;
	}
	
	@Column(name="FavouredLevel_NR", nullable=true)
	public int getFavouredLevel() {
		return favouredLevel;
	}
	public void setFavouredLevel(int favouredLevel) {
		this.favouredLevel = favouredLevel;
	}
	
	// Copies friendliness grade, origin type and info, phase, customer type, secret level and
	// favoured level from customer, after BaseEnterprise's own copy. This method leaves id, owner,
	// creater and both collections unchanged. customer must not be null.
	public void copy(EnterpriseCustomer customer){
		super.copy(customer);
		if (this.getFriendlinessGrade()!=customer.getFriendlinessGrade())
			this.setFriendlinessGrade(customer.getFriendlinessGrade());
		if (this.getOriginType()!=customer.getOriginType())
			this.setOriginType(customer.getOriginType());
		// The null test on the current value makes the copy run when this value is null, and a
		// null source also replaces a set value: current null and source "x" sets "x".
		if (this.getOriginInfo()==null || !this.getOriginInfo().equals(customer.getOriginInfo()))
			this.setOriginInfo(customer.getOriginInfo());
		if (this.getPhase()!=customer.getPhase())
			this.setPhase(customer.getPhase());
		if (this.getCustomerType()!= customer.getCustomerType())
			this.setCustomerType(customer.getCustomerType());
		if (this.getSecretLevel() != customer.getSecretLevel())
			this.setSecretLevel(customer.getSecretLevel());
		if (this.getFavouredLevel() != customer.getFavouredLevel())
			this.setFavouredLevel(customer.getFavouredLevel());
	}
}
