package ime.core.workflow;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * Platform stand-in for the workflow engine, which is not rebuilt here: it logs the form it was
 * handed.
 */
public class WorkflowService {
	private static Logger logger = Logger.getLogger(WorkflowService.class.getName());

	public void continueFlow(WorkflowContext context) {
		logger.info("continueFlow " + Hibernate.getClass(context.getWorkForm()).getSimpleName() + " #" + context.getWorkFormId());
	}
}
