/*
 * Maps one row of RELA_Contact, extending Person with a required creating PUser, a required owning
 * Enterprise and an optional EnterpriseCustomer. All three links are fetched lazily. They are
 * owned on this side through the Creater, Owner and EnterpriseCustomer foreign keys, so the
 * collections in PUser, EUser and EnterpriseCustomer only reflect what is set here. The kind value
 * decides which of the creator's contact lists the row appears in. copy transfers the editable
 * values of another instance onto this one.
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
@Table(name="RELA_Contact")
@org.hibernate.annotations.Entity (dynamicUpdate=true)
@SequenceGenerator(name="id_sequence", sequenceName="SEQ_RELA_CONTACT_ID")
public class Contact extends Person {
	private long id;
	private PUser creater;
	private Enterprise owner;
	private int friendlinessGrade;
	private int originType;
	private String originInfo;
	private EnterpriseCustomer enterpriseCustomer;
	// Stored in the non-null Kind_NR column. PUser.getPrivateContacts filters on Kind_NR=1 and
	// EUser.getWorkContacts on Kind_NR=2, the same numbers as ContactKind, so any other value puts
	// the contact in neither list.
	private int kind;
	private int secretLevel;
	private int contactType;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="id_sequence")
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	// Owning side of the creator link: both PUser's private list and EUser's work list are
	// mappedBy this property, so setting the creater here is what writes the Creater column.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Creater", referencedColumnName="id", nullable=false)
	public PUser getCreater() {
		return creater;
	}
	public void setCreater(PUser creater) {
		this.creater = creater;
	}
	
	@Column(name="FriendlinessGrade_NR", nullable=false)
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
	
	// Nullable, so a contact may exist without a customer. EnterpriseCustomer.getStaffs maps back
	// to this property and deletes these contacts when the customer is removed.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="EnterpriseCustomer", referencedColumnName="id", nullable=true)
	public EnterpriseCustomer getEnterpriseCustomer() {
		return enterpriseCustomer;
	}
	public void setEnterpriseCustomer(EnterpriseCustomer enterpriseCustomer) {
		this.enterpriseCustomer = enterpriseCustomer;
	}
	
	@Column(name="Kind_NR", nullable=false)
	public int getKind() {
		return kind;
	}
	public void setKind(int kind) {
		this.kind = kind;
	}
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Owner", referencedColumnName="id", nullable=false)
	public Enterprise getOwner() {
		return owner;
	}
	public void setOwner(Enterprise owner) {
		this.owner = owner;
	}
	
	@Column(name="SecretLevel_NR", nullable=true)
	public int getSecretLevel() {
		return secretLevel;
	}
	public void setSecretLevel(int secretLevel) {
		this.secretLevel = secretLevel;
	}
	
	@Column(name="ContactType_NR", nullable=true)
	public int getContactType() {
		return contactType;
	}
	public void setContactType(int contactType) {
		this.contactType = contactType;
	}
	
	// Overwrites grade, origin type, kind, origin info, secret level and contact type with the
	// values from contact, after Person's own copy. This method leaves id, creater, owner and
	// enterpriseCustomer as they are. contact must not be null, and each value is set only when it
	// differs.
	public void copy(Contact contact){
		super.copy(contact);
		if (this.getFriendlinessGrade()!=contact.getFriendlinessGrade())
			this.setFriendlinessGrade(contact.getFriendlinessGrade());
		if (this.getOriginType()!=contact.getOriginType())
			this.setOriginType(contact.getOriginType());
		if (this.getKind() != contact.getKind())
			this.setKind(contact.getKind());
		// Sets whenever the current value is null or unequal, so the result always matches the
		// source: current "a" and source null gives "a".equals(null) false, so originInfo becomes
		// null.
		if (this.getOriginInfo()==null || !this.getOriginInfo().equals(contact.getOriginInfo()))
			this.setOriginInfo(contact.getOriginInfo());
		if (this.getSecretLevel()!=contact.getSecretLevel())
			this.setSecretLevel(contact.getSecretLevel());
		if (this.getContactType()!=contact.getContactType())
			this.setContactType(contact.getContactType());
		
	}
	// These numbers are the ones written into the @Where clauses of PUser and EUser, so changing
	// one needs the matching clause changed too.
	public static final class ContactKind{
		public static int PRIVATE_CONTACT = 1;
		public static int WORK_CONTACT = 2;
	}
}
