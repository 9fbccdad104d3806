package ime.core.workflow;

import ime.core.entity.WorkForm;

/**
 * Platform stand-in: the form a write job hands to the workflow, with its id.
 */
public class WorkflowContext {
	private WorkForm workForm;
	private long workFormId;

	public void setWorkForm(WorkForm workForm, long workFormId) {
		this.workForm = workForm;
		this.workFormId = workFormId;
	}

	public WorkForm getWorkForm() {
		return workForm;
	}

	public long getWorkFormId() {
		return workFormId;
	}
}
