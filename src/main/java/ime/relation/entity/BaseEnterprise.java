package ime.relation.entity;

import ime.core.entity.WorkForm;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * What enterprises and enterprise customers share. The fields map to columns in each subclass's
 * own table.
 */
@MappedSuperclass
public class BaseEnterprise extends WorkForm {
	protected String name;

	protected String domainName;

	@Column(name="Name_TX", nullable=false, length=255)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@Column(name="DomainName_TX", nullable=true, length=100)
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	// Makes both fields equal to the given one's, nulls included, after the WorkForm fields.
	// enterprise must not be null.
	public void copy(BaseEnterprise enterprise){
		super.copy(enterprise);
		if (this.getName()==null || !this.getName().equals(enterprise.getName()))
			this.setName(enterprise.getName());
		if (this.getDomainName()==null || !this.getDomainName().equals(enterprise.getDomainName()))
			this.setDomainName(enterprise.getDomainName());
	}
}
