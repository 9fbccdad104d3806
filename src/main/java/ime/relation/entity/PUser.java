/*
 * Maps a user in RELA_User, extending Person with photo, resume and certificate text, an optional
 * security Principal, and the private contacts the user created. The principal's name is kept in
 * step with the user's: setName writes it when a principal is linked, and copy writes it when the
 * names differ. EUser rows live in the same table, so every column declared here is shared with
 * them.
 */
package ime.relation.entity;

import ime.security.entity.Principal;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Where;

/**
 * Plain users and EUser subclasses share the RELA_User table. Column usertype separates them:
 * 'PU' for plain users, 'EU' for EUser. Both share one id sequence.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="usertype", discriminatorType=DiscriminatorType.STRING)
@DiscriminatorValue(value="PU")
@Table(name="RELA_User")
@org.hibernate.annotations.Entity (dynamicUpdate=true)
@SequenceGenerator(name="id_sequence", sequenceName="SEQ_RELA_USER_ID")
public class PUser extends Person {
	protected long id;
	protected String photo;
	protected String resume;
	protected String certificates;
	// Only merges cascade to the principal; persist and remove do not, so the principal must
	// already exist or be saved on its own.
	protected Principal principal;
	protected List<Contact> privateContacts;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="id_sequence")
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	@OneToOne(fetch=FetchType.LAZY, cascade=CascadeType.MERGE)
	@JoinColumn(name="Principal", nullable=true)
	public Principal getPrincipal() {
		return principal;
	}
	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}
	
	// Inverse of Contact.creater, filtered to Kind_NR=1. With cascade ALL, contacts added here are
	// saved with the user, but each contact's creater must still be set for the Creater column to
	// be written.
	@OneToMany(targetEntity=Contact.class, mappedBy="creater",  cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	@Where(clause="Kind_NR=1")
	public List<Contact> getPrivateContacts() {
		return privateContacts;
	}
	public void setPrivateContacts(List<Contact> privateContacts) {
		this.privateContacts = privateContacts;
	}
	
	@Column(name="Certificates_TX", nullable=true, length=2048)
	public String getCertificates() {
		return certificates;
	}
	public void setCertificates(String certificates) {
		this.certificates = certificates;
	}
	
	@Column(name="Photo_TX", nullable=true, length=200)
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	@Column(name="Resume_TX", nullable=true, length=512)
	public String getResume() {
		return resume;
	}
	public void setResume(String resume) {
		this.resume = resume;
	}
	
	@Override
	public void setName(String name){
		this.name = name;
		Principal principal = getPrincipal();
		if (principal != null){
			principal.setName(name);
		}
	}
	
	// When the names differ or this name is null, the new name is written to the principal, which
	// must then be set. Certificates, photo and resume are then replaced by user's values whenever
	// they differ. user must not be null.
	public void copy(PUser user){
		super.copy(user);
		if (this.getName()==null || !this.getName().equals(user.getName())){
			this.getPrincipal().setName(user.getName());
		}
		if (this.getCertificates()==null || !this.getCertificates().equals(user.getCertificates()))
			this.setCertificates(user.getCertificates());
		if (this.getPhoto()==null || !this.getPhoto().equals(user.getPhoto()))
			this.setPhoto(user.getPhoto());
		if (this.getResume()==null || !this.getResume().equals(user.getResume()))
			this.setResume(user.getResume());
	}
	
	// Not mapped to a column. Returns 0 when no principal is linked, otherwise the principal's id,
	// so a principal with id 15 gives 15.
	@Transient
	public long getPrincipalId(){
		if (this.getPrincipal()==null)
			return 0;
		return this.getPrincipal().getId();
	}
	
}
