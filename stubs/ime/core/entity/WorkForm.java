package ime.core.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Platform stand-in: the audit fields every form carries into its subclass's table.
 */
@MappedSuperclass
public class WorkForm {
	private Timestamp FM_CreateTime;
	private Timestamp FM_UpdateTime;
	private long FM_CreatePrinId;
	private long FM_UpdatePrinId;
	private String FM_CreatePrinName;
	private String FM_UpdatePrinName;

	@Column(name = "FM_CreateTime")
	public Timestamp getFM_CreateTime() {
		return FM_CreateTime;
	}

	public void setFM_CreateTime(Timestamp time) {
		FM_CreateTime = time;
	}

	@Column(name = "FM_UpdateTime")
	public Timestamp getFM_UpdateTime() {
		return FM_UpdateTime;
	}

	public void setFM_UpdateTime(Timestamp time) {
		FM_UpdateTime = time;
	}

	@Column(name = "FM_CreatePrinId")
	public long getFM_CreatePrinId() {
		return FM_CreatePrinId;
	}

	public void setFM_CreatePrinId(long id) {
		FM_CreatePrinId = id;
	}

	@Column(name = "FM_UpdatePrinId")
	public long getFM_UpdatePrinId() {
		return FM_UpdatePrinId;
	}

	public void setFM_UpdatePrinId(long id) {
		FM_UpdatePrinId = id;
	}

	@Column(name = "FM_CreatePrinName", length = 50)
	public String getFM_CreatePrinName() {
		return FM_CreatePrinName;
	}

	public void setFM_CreatePrinName(String name) {
		FM_CreatePrinName = name;
	}

	@Column(name = "FM_UpdatePrinName", length = 50)
	public String getFM_UpdatePrinName() {
		return FM_UpdatePrinName;
	}

	public void setFM_UpdatePrinName(String name) {
		FM_UpdatePrinName = name;
	}

	public void copy(WorkForm form) {
		setFM_CreateTime(form.getFM_CreateTime());
		setFM_UpdateTime(form.getFM_UpdateTime());
		setFM_CreatePrinId(form.getFM_CreatePrinId());
		setFM_UpdatePrinId(form.getFM_UpdatePrinId());
		setFM_CreatePrinName(form.getFM_CreatePrinName());
		setFM_UpdatePrinName(form.getFM_UpdatePrinName());
	}
}
