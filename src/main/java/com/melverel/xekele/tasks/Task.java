/*
 * Holds one task's data: an id, a destination, description and comment texts, long timestamps, and
 * integer priority and state codes. The constructor turns unknown priority and state codes into
 * defaults. setState moves the task between states and keeps the completion time in step with the
 * state. The location getters read through to the Destiny object.
 */
package com.melverel.xekele.tasks;

public class Task {

	/**
	 * Priority codes; the constructor maps any other value to priority_no_priority.
	 */
	public static final int priority_low= 1;
	public static final int priority_medium= 2;
	public static final int priority_high= 3;
	public static final int priority_no_priority= 4;
	public static final int priority_vip= 5;
	/**
	 * State codes; state_undefine and state_deleted can be set only through the constructor, since
	 * setState maps both to state_asigned.
	 */
	public static final int state_undefine= 1;
	public static final int state_asigned= 2;
	public static final int state_acepted= 3;
	public static final int state_rejected= 4;
	public static final int state_executing= 5;
	public static final int state_done= 6;
	public static final int state_canceled= 7;
	public static final int state_deleted= 8;
	
	public static final long unSetDueDate = -1;
	
	private int id;
	private int priority;
	private int state;
	/**
	 * Only doneDate starts at -1, meaning not done. The constructor never sets it, so a task built
	 * in state_done still reports -1 until setState(state_done) is called.
	 */
	private long asignedDate, dueDate, update_at, doneDate=-1;

	private Destiny destiny;
	private String description;
	private String comments;
	
	public Task(int id, Destiny destiny, String description, int priority,
			long asignedDate, int state, String comment, long dueDate, long update_at) {
		super();
			
		this.id = id;
		this.destiny = destiny;
		this.description = description;
		this.asignedDate = asignedDate;
		
		
		// Example: priority 9 matches no case and becomes priority_no_priority (4).
		switch (priority) {
		case priority_low:
			this.priority = priority_low;
			break;
		case priority_medium:
			this.priority = priority_medium;
			break;
		case priority_high:
			this.priority = priority_high;
			break;
		case priority_vip:
			this.priority = priority_vip;
			break;
		case priority_no_priority:
		default:
			this.priority = priority_no_priority;
		}
		
		// An unknown state such as 0 becomes state_undefine (1).
		switch (state) {
		case state_asigned:
			this.state = state_asigned;
			break;
		case state_acepted:
			this.state = state_acepted;
			break;
		case state_rejected:
			this.state = state_rejected;
			break;
		case state_executing:
			this.state = state_executing;
			break;
		case state_done:
			this.state = state_done;
			break;
		case state_canceled:
			this.state = state_canceled;
			break;
		case state_deleted:
			this.state = state_deleted;
			break;
		case state_undefine:
		default:
			this.state = state_undefine;
			break;
		}
		this.comments = comment;
		// dueDate and update_at are stored as given, with no check.
		this.dueDate = dueDate;
		this.update_at = update_at;
		
	}

	public int getId() {
		return id;
	}

	public Destiny getDestiny() {
		return destiny;
	}

	public int getState() {
		return state;
	}

	public String getDescription() {
		return description;
	}

	public int getPriority() {
		return priority;
	}
	
	public String getComment() {
		return comments;
	}
	public long getAsignedDate() {
		return asignedDate;
	}
	public long getDueDate() {
		return dueDate;
	}
	
	public long updateAt() {
		return update_at;
	}
	
	public long getDoneDate(){
		return doneDate;
	}
	
	/**
	 * Only state_done stamps the current time in milliseconds; every other case resets doneDate to
	 * -1. Example: setState(state_deleted) leaves state 2 and doneDate -1.
	 */
	public void setState(int state) {
		switch (state) {
		// Any state not handled below falls back to "assigned"
		default:
		case state_asigned:
			this.state = state_asigned;
			this.doneDate=-1;
			break;
		case state_acepted:
			this.state = state_acepted;
			this.doneDate=-1;
			break;
		case state_rejected:
			this.state = state_rejected;
			this.doneDate=-1;
			break;
		case state_executing:
			this.state = state_executing;
			this.doneDate=-1;
			break;
		case state_done:
			this.state = state_done;
			this.doneDate=System.currentTimeMillis();
			break;
		case state_canceled:
			this.state = state_canceled;
			this.doneDate=-1;
			break;
		}
	}
	
	public void setComment(String comment) {
		this.comments = comment;
	}
	
	public void setDueDate(long date) {
		this.dueDate = date;
	}
	/**
	 * These getters call the Destiny given at construction on each call, so they return its values
	 * at that moment.
	 */
	public Double getLatitude(){
		return destiny.getLatitude();
	}
	
	public Double getLongitude(){
		return destiny.getLongitude();
	}
	public String getAddress() {
		return destiny.getAddress();
	}
	public String getdestinyId() {
		return destiny.getId();
	}
	
}
