package ime.core.workflow;

/**
 * Platform stand-in: gives the workflow service.
 */
public class WorkflowFactory {
	private static final WorkflowFactory instance = new WorkflowFactory();
	private final WorkflowService service = new WorkflowService();

	public static WorkflowFactory instance() {
		return instance;
	}

	public WorkflowService getWorkflowService() {
		return service;
	}
}
