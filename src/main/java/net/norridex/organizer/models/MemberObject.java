/*
 * Holds one event participant: name, phone and the id of its owning event, with empty or zero
 * defaults.
 */
package net.norridex.organizer.models;

/**
 *	Object MEMBER 
 *
 */
public class MemberObject {
	
	public static final int EVENT_ID_DEFAULT = 0;
	public static final String NAME_DEFAULT = "";
	public static final String PHONE_DEFAULT = "";
	
	
	public int mId;
	public int mEventId = EVENT_ID_DEFAULT;
	public String mName = NAME_DEFAULT;
	public String mPhone = PHONE_DEFAULT;
	
}
