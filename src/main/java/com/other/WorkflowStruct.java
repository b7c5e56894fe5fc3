package com.other;

import java.util.Hashtable;

/**
 * The workflow step for bugs in one status: mFlowSets names, per column ("mAssignedTo"), the values
 * allowed next (a Vector).
 */
public class WorkflowStruct {
	public String mStatus;
	public Hashtable mFlowSets = new Hashtable();

	/**
	 * The workflow of the bug's status (status "New" for a new bug) in the request's context, or
	 * null if none is set up.
	 */
	public static WorkflowStruct matchNewEntryWf(Request req, BugStruct bs, Object entry, boolean newBug) {
		String status = newBug ? "New" : bs.mCurrentStatus;
		if (status == null) {
			return null;
		}
		return (WorkflowStruct) ContextManager.getBugManager(req).mWorkflows.get(status);
	}
}
