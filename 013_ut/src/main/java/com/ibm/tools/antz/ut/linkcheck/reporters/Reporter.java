/*
 * Defines the calls a link checker makes as it works. addEntity returns an int handle that later
 * calls on that entity use; statuses, links and fragments follow; complete(int) is called per
 * entity and complete() once at the end.
 */
package com.ibm.tools.antz.ut.linkcheck.reporters;

import com.ibm.tools.antz.ut.linkcheck.Link;

import java.net.URI;

public interface Reporter {

	/**
	 * DbReporter stores these values by name, and the report pages filter on those names.
	 */
	public enum Status {
		EXISTS,
		DOES_NOT_EXIST,
		WARNING,
		UNCHECKED
	}

	/**
	 * Pairs a status with optional comments, which the report pages print after the entity's
	 * heading.
	 */
	public class ExtendedStatus {
		private Status status;
		private String comments;

		public ExtendedStatus(Status status, String comments) {
			this.status = status;
			this.comments = comments;
		}

		public Status getStatus() {
			return status;
		}

		public String getComments() {
			return comments;
		}
	}
	
	public int addEntity(URI entity, String type);
	
	public void setStatus(int entity, Status status);
	
	public void setStatus(int entity, ExtendedStatus status);
	
	public void hasLinks(int entity, boolean links);
	
	public void hasFragments(int entity, boolean fragments);
	
	public void addLink(int entity, Link link);
	
	public void addFragment(int entity, String fragment);
	
	public void complete(int entity);
	
	public void complete();
	
}
