/*
 * Defines the personal profile fields shared by person entities, maps them to columns, and merges
 * one profile into another. As a mapped superclass it has no table of its own: each entity
 * subclass, such as PersonalCustomer, stores these columns in its own table. The mappings sit on
 * the getters, so the persistence provider reads and writes state through the getter and setter
 * pairs rather than the fields. The two embedded Address values get column names prefixed HA_ and
 * WA_. copy first runs WorkForm's copy, then brings every field declared here into line with the
 * given person.
 */
package ime.relation.entity;

import ime.core.entity.WorkForm;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class Person extends WorkForm {
	// 男
	public static final char MALE = 'M';

	// 女
	public static final char FEMALE = 'F';

	protected String name;

	protected String loginId;

	protected Date birthday;

	// 性别
	protected char sex;

	// 籍贯
	protected String homeplace;

	/**
	 * An embedded value, not a separate entity: its columns live in this person's row under the
	 * HA_ names set on getHomeAddress.
	 */
	protected Address homeAddress;

	/**
	 * Embedded like homeAddress, under the WA_ column names set on getWorkAddress.
	 */
	protected Address workAddress;

	// 就职企业名称
	protected String enterpriseName;

	// 工作部门
	protected String departmentName;

	// 手机
	protected String mobile;

	// IM号
	protected String IMcode;

	// 任职情况
	protected String headship;

	protected String engage;

	// 兴趣爱好
	protected String interest;

	// 技能
	protected String skill;

	// 学历
	protected String degree;

	// 毕业院校
	protected String school;

	// 备注
	protected String note;

	@Column( name = "Birthday_DT", nullable = true )
	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday( Date birthday ) {
		this.birthday = birthday;
	}

	@Column( name = "LoginId_TX", nullable = true, length = 50 )
	public String getLoginId() {
		return loginId;
	}

	public void setLoginId( String loginId ) {
		this.loginId = loginId;
	}

	@Column( name = "Degree_TX", nullable = true, length = 10 )
	public String getDegree() {
		return degree;
	}

	public void setDegree( String degree ) {
		this.degree = degree;
	}

	/**
	 * Both addresses are the same Address type, so without these overrides their attributes would
	 * map to the same column names. The HA_ prefix keeps the home columns apart, and the lengths
	 * given here take the place of any Address declares itself.
	 */
	@Embedded
	@AttributeOverrides( value = { @AttributeOverride( name = "city", column = @Column( name = "HA_City_TX", length = 50) ),
		@AttributeOverride( name = "province", column = @Column( name = "HA_Province_TX",
		length = 50) ), @AttributeOverride( name = "country", column = @Column( name = "HA_Country_TX", length = 50) ),
		@AttributeOverride( name = "postAddress", column = @Column( name = "HA_PostAddr_TX", length = 255) ),
		@AttributeOverride( name = "postcode", column = @Column( name = "HA_PostCode_TX", length = 10) ),
		@AttributeOverride( name = "phoneNo", column = @Column( name = "HA_PhoneNo_TX", length = 25) ),
		@AttributeOverride( name = "email", column = @Column( name = "HA_EMail_TX", length = 50) ),
		@AttributeOverride( name = "fax", column = @Column( name = "HA_Fax_TX", length = 25) ) }
	)
	public Address getHomeAddress() {
		return homeAddress;
	}

	public void setHomeAddress( Address address ) {
		this.homeAddress = address;
	}

	@Column( name = "Homeplace_TX", nullable = true, length = 20 )
	public String getHomeplace() {
		return homeplace;
	}

	public void setHomeplace( String homeplace ) {
		this.homeplace = homeplace;
	}

	@Column( name = "Interest_TX", nullable = true, length = 255 )
	public String getInterest() {
		return interest;
	}

	public void setInterest( String interest ) {
		this.interest = interest;
	}

	@Column( name = "Mobile_TX", nullable = true, length = 20 )
	public String getMobile() {
		return mobile;
	}

	public void setMobile( String mobile ) {
		this.mobile = mobile;
	}

	/**
	 * Name_TX is declared not nullable, so a person needs a name before it is persisted; it is the
	 * only column in this class declared that way.
	 */
	@Column( name = "Name_TX", nullable = false, length = 50 )
	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	@Column( name = "School_TX", nullable = true, length = 50 )
	public String getSchool() {
		return school;
	}

	public void setSchool( String school ) {
		this.school = school;
	}

	/**
	 * Stored as a single char. The constants offer MALE and FEMALE, but setSex accepts any char,
	 * and a person whose sex was never set holds the char zero value.
	 */
	@Column( name = "Sex_TX", nullable = true )
	public char getSex() {
		return sex;
	}

	public void setSex( char sex ) {
		this.sex = sex;
	}

	@Column( name = "Skill_TX", nullable = true, length = 255 )
	public String getSkill() {
		return skill;
	}

	public void setSkill( String skill ) {
		this.skill = skill;
	}

	/**
	 * Mirrors the home address mapping with WA_ column names; a new Address attribute needs an
	 * override in both lists.
	 */
	@Embedded
	@AttributeOverrides( value = { @AttributeOverride( name = "city", column = @Column( name = "WA_City_TX", length = 50) ),
		@AttributeOverride( name = "province", column = @Column( name = "WA_Province_TX",
		length = 50) ), @AttributeOverride( name = "country", column = @Column( name = "WA_Country_TX", length = 50) ),
		@AttributeOverride( name = "postAddress", column = @Column( name = "WA_PostAddr_TX", length = 255) ),
		@AttributeOverride( name = "postcode", column = @Column( name = "WA_PostCode_TX", length = 10) ),
		@AttributeOverride( name = "phoneNo", column = @Column( name = "WA_PhoneNo_TX", length = 25) ),
		@AttributeOverride( name = "email", column = @Column( name = "WA_EMail_TX", length = 50) ),
		@AttributeOverride( name = "fax", column = @Column( name = "WA_Fax_TX", length = 25) ) }
	)
	public Address getWorkAddress() {
		return workAddress;
	}

	public void setWorkAddress( Address address ) {
		this.workAddress = address;
	}

	@Column( name = "Engage_TX", nullable = true, length = 50 )
	public String getEngage() {
		return engage;
	}

	public void setEngage( String engage ) {
		this.engage = engage;
	}

	@Column( name = "Headship_TX", nullable = true, length = 50 )
	public String getHeadship() {
		return headship;
	}

	public void setHeadship( String headship ) {
		this.headship = headship;
	}

	@Column( name = "IMCode_TX", nullable = true, length = 50 )
	public String getIMcode() {
		return IMcode;
	}

	/**
	 * The parameter is named code, so the field is assigned without this; the column is IMCode_TX.
	 */
	public void setIMcode( String code ) {
		IMcode = code;
	}

	@Column( name = "DepartmentName_TX", nullable = true, length = 50 )
	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName( String departmentName ) {
		this.departmentName = departmentName;
	}

	@Column( name = "EnterpriseName_TX", nullable = true, length = 255 )
	public String getEnterpriseName() {
		return enterpriseName;
	}

	public void setEnterpriseName( String enterpriseName ) {
		this.enterpriseName = enterpriseName;
	}

	@Column( name = "Note_TX", nullable = true, length = 255 )
	public String getNote() {
		return note;
	}

	public void setNote( String note ) {
		this.note = note;
	}

	/**
	 * Makes this person's fields equal to the given person's. Each string or date field is
	 * replaced when this side is null or differs by equals: with this name "Li" and the source
	 * "Wang" the name becomes "Wang"; with this name "Li" and the source null, equals(null) is
	 * false, so the name becomes null. A null argument fails with a NullPointerException by the
	 * first getter call on it.
	 */
	public void copy( Person person ) {
		// WorkForm's fields are merged first, before any field below changes.
		super.copy( person );
		if ( this.getBirthday() == null || !this.getBirthday().equals( person.getBirthday() ) )
			this.setBirthday( person.getBirthday() );
		if ( this.getDegree() == null || !this.getDegree().equals( person.getDegree() ) )
			this.setDegree( person.getDegree() );
		if ( this.getDepartmentName() == null || !this.getDepartmentName().equals( person.getDepartmentName() ) )
			this.setDepartmentName( person.getDepartmentName() );
		if ( this.getEngage() == null || !this.getEngage().equals( person.getEngage() ) )
			this.setEngage( person.getEngage() );
		if ( this.getEnterpriseName() == null || !this.getEnterpriseName().equals( person.getEnterpriseName() ) )
			this.setEnterpriseName( person.getEnterpriseName() );
		if ( this.getHeadship() == null || !this.getHeadship().equals( person.getHeadship() ) )
			this.setHeadship( person.getHeadship() );
		// Addresses are either taken over by reference or merged. If either side is null, this
		// person takes the source's Address object itself, so both persons then share one
		// instance, or this one loses its address. If both exist, the existing embedded object is
		// updated in place by Address.copy.
		if ( this.getHomeAddress() == null || person.getHomeAddress() == null ) {
			this.setHomeAddress( person.getHomeAddress() );
		} else {
			this.getHomeAddress().copy( person.getHomeAddress() );
		}
		if ( this.getHomeplace() == null || !this.getHomeplace().equals( person.getHomeplace() ) )
			this.setHomeplace( person.getHomeplace() );
		if ( this.getIMcode() == null || !this.getIMcode().equals( person.getIMcode() ) )
			this.setIMcode( person.getIMcode() );
		if ( this.getInterest() == null || !this.getInterest().equals( person.getInterest() ) )
			this.setInterest( person.getInterest() );
		if ( this.getMobile() == null || !this.getMobile().equals( person.getMobile() ) )
			this.setMobile( person.getMobile() );
		if ( this.getName() == null || !this.getName().equals( person.getName() ) )
			this.setName( person.getName() );
		if ( this.getLoginId() == null || !this.getLoginId().equals( person.getLoginId() ) )
			this.setLoginId( person.getLoginId() );
		if ( this.getNote() == null || !this.getNote().equals( person.getNote() ) )
			this.setNote( person.getNote() );
		if ( this.getSchool() == null || !this.getSchool().equals( person.getSchool() ) )
			this.setSchool( person.getSchool() );
		// sex is a primitive char, so it is compared with != and needs no null check.
		if ( this.getSex() != person.getSex() )
			this.setSex( person.getSex() );
		if ( this.getSkill() == null || !this.getSkill().equals( person.getSkill() ) )
			this.setSkill( person.getSkill() );
		// Same rule as the home address.
		if ( this.getWorkAddress() == null || person.getWorkAddress() == null ) {
			this.setWorkAddress( person.getWorkAddress() );
		} else {
			this.getWorkAddress().copy( person.getWorkAddress() );
		}
	}

}
