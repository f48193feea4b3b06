/*
 * Holds one organizer event as public mutable fields with defaults, and defines the integer codes
 * for its type, status, priority, category and repeat kind. Static helpers turn those codes into
 * display text or colours. Names come from string-array resources through the application context.
 * Reminder and duration lengths in milliseconds are matched to list positions through lookup
 * tables built lazily on first use. The icon table is indexed by type first.
 */
package net.norridex.organizer.models;

import android.content.res.TypedArray;

import java.util.HashMap;
import java.util.List;

import net.norridex.organizer.OrganizerApplication;
import net.norridex.organizer.R;

/**
 *	Object EVENT 
 *
 */
public class EventObject {
	
	/**
	 * Type codes double as indexes into the per-type status arrays and the outer level of
	 * EVENT_ICONS, so reordering them shifts every lookup.
	 */
	public static final int TYPE_0_MEETING = 0;
	public static final int TYPE_1_TASK = 1;
	/**
	 * Statuses 0 to 3 are also positions inside each type's status-name array read by
	 * getStatusNameById.
	 */
	public static final int STATUS_0_EXPIRED = 0;
	public static final int STATUS_1_COMPLETED = 1;
	public static final int STATUS_2_ACTIVE = 2;
	public static final int STATUS_3_STRANGE = 3;
	public static final int STATUS_4_EXPIRED_CHANGED = 4;
	public static final int STATUS_5_COMPLETED_CHANGED = 5;
	public static final int STATUS_6_ACTIVE_CHANGED = 6;
	public static final int STATUS_7_STRANGE_CHANGED = 7;
	
	/**
	 * Offset between a base status and its changed form, so 1 completed plus 4 gives 5 completed
	 * changed, and 2 active gives 6 active changed.
	 */
	public static final int STATUS_CHANGED_4 = 4;
	
	public static final int PRIORITY_0_HIGH = 0;
	public static final int PRIORITY_1_MEDIUM = 1;
	public static final int PRIORITY_2_LOW = 2;
	public static final int CATEGORY_0_WORK = 0;
	public static final int CATEGORY_1_PRIVATE = 1;
	
	/**
	 * Repeat kinds start at 1, so the mRepeatType default of 0 matches none of them.
	 */
	public static final int REPEAT_TYPE_DAILY = 1;
	public static final int REPEAT_TYPE_WEEKLY = 2;
	public static final int REPEAT_TYPE_MONTHLY = 3;
	public static final int REPEAT_TYPE_YEARLY = 4;
	
	/**
	 * Equals EVENT_REMINDER_TIME[3], so getReminderIdByTime maps the default to position 3, while
	 * REMINDER_NEVER matches position 0.
	 */
	public static final long REMINDER_DEFAULT = 15*60*1000; // 15 minutes
	public static final long REMINDER_NEVER = Long.MAX_VALUE; // never
	public static final String TITLE_DEFAULT = "no title";
	public static final String PLACENAME_DEFAULT = "";
	public static final float PLACELAT_DEFAULT = 0;
	public static final float PLACELNG_DEFAULT = 0;
	public static final String COMMENT_DEFAULT = "";
	
	
	public int mId;
	public int mType = TYPE_1_TASK;
	public String mTitle = TITLE_DEFAULT;
	public long mReminder = REMINDER_DEFAULT;
	public long mStartTime;
	public long mEndTime;
	public String mPlaceName = PLACENAME_DEFAULT;
	public float mPlaceLat = PLACELAT_DEFAULT;
	public float mPlaceLng = PLACELNG_DEFAULT;
	public int mStatus = STATUS_2_ACTIVE;
	public int mPriority = PRIORITY_1_MEDIUM;
	public int mCategory = CATEGORY_0_WORK;
	public String mComment = COMMENT_DEFAULT;
	public int mRepeatId = 0;
	public int mRepeatType = 0;
	public int mRepeatInterval = 0;
	
	/**
	 * Null until assigned; nothing in this class creates the list.
	 */
	public List<MemberObject> mMembers;
	
	
	/**
	 * Uses the code as a position in the event_types string array; an out-of-range code or a
	 * resource failure is caught and logged, and null is returned.
	 */
	public static String getTypeNameById(int id) {
		String mName = null;
		try {
			String[] mTypes = OrganizerApplication.getContext().getResources().getStringArray(R.array.event_types);
			mName = mTypes[id];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mName;
	}
	
	/**
	 * event_statuses is a typed array whose items refer to further string arrays, one per event
	 * type, and each is resolved into array[i]. An item with no resource id stays null. Returns
	 * the list for type_id, or null when the index is out of range or loading fails.
	 */
	public static String[] getEventStatusesByType(int type_id) {
		String[] mName = null;
		
		try {
			TypedArray ta = OrganizerApplication.getContext().getResources().obtainTypedArray(R.array.event_statuses);
			int n = ta.length();
			String[][] array = new String[n][];
			for (int i = 0; i < n; ++i) {
			    int id = ta.getResourceId(i, 0);
			    if (id > 0) {
			        array[i] = OrganizerApplication.getContext().getResources().getStringArray(id);
			    }
			}
			// Recycled before indexing, so the typed array is released even when type_id turns out
			// to be out of range.
			ta.recycle();
			mName = array[type_id];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mName;
	}
	
	/**
	 * Maps high, medium and low priority to red, yellow and green; any other code throws instead
	 * of returning the -1 starting value.
	 */
	@Deprecated
	private static int getColorByPriority(int priority) throws Exception {
		int color = -1;
		switch (priority) {
		case PRIORITY_0_HIGH:
			color = android.graphics.Color.RED;
			break;
		case PRIORITY_1_MEDIUM:
			color = android.graphics.Color.YELLOW;
			break;
		case PRIORITY_2_LOW:
			color = android.graphics.Color.GREEN;
			break;
		default:
			throw new Exception("Bad priority id = "+priority);
		}
		return color;
	}
	
	/**
	 * Colours a status and its changed form alike, so 2 and 6 both give blue; codes outside 0 to 7
	 * throw.
	 */
	@Deprecated
	private static int getColorByStatus(int status) throws Exception {
		int color = -1;
		switch (status) {
			case STATUS_0_EXPIRED:
			case STATUS_4_EXPIRED_CHANGED:
				color = android.graphics.Color.RED;
				break;
			case STATUS_1_COMPLETED:
			case STATUS_5_COMPLETED_CHANGED:
				color = android.graphics.Color.GREEN;
				break;
			case STATUS_2_ACTIVE:
			case STATUS_6_ACTIVE_CHANGED:
				color = android.graphics.Color.BLUE;
				break;
			case STATUS_3_STRANGE:
			case STATUS_7_STRANGE_CHANGED:
				color = android.graphics.Color.MAGENTA;
				break;
			default:
				throw new Exception("Bad status id = "+status);
		}
		return color;
	}
	
	/**
	 * Resolves the same nested status arrays as getEventStatusesByType but without catching, so an
	 * unknown type or status index throws out of the method; the result is array[type][status].
	 */
	@Deprecated
	private static String getStatusNameById(int status, int type) {
		String mName;
		
		TypedArray ta = OrganizerApplication.getContext().getResources().obtainTypedArray(R.array.event_statuses);
        int n = ta.length();
        String[][] array = new String[n][];
        for (int i = 0; i < n; ++i) {
            int id = ta.getResourceId(i, 0);
            if (id > 0) {
                array[i] = OrganizerApplication.getContext().getResources().getStringArray(id);
            }
        }
        ta.recycle();
			
		mName = array[type][status];
		
		return mName;
	}
	
	
	/**
	 * Durations in milliseconds; position i pairs with item i of the event_durations string array
	 * and lines up with DURATION_0_NO to DURATION_4_2HOURS.
	 */
	public final static long[] EVENT_DURATION_TIME = {
		0,
		15*60*1000, //15 minutes
		30*60*1000, //30 minutes
		60*60*1000, //1 hour
		2*60*60*1000, //2 hours
	};
	/**
	 * Reminder offsets in milliseconds; a value's position is the id getReminderIdByTime returns.
	 * The largest product, one week at 604,800,000, still fits in int arithmetic.
	 */
	public final static long[] EVENT_REMINDER_TIME = {
		Long.MAX_VALUE,		//never
		0,					//on starttime	
		5*60*1000,			//5 minutes
		15*60*1000,			//15 minutes
		30*60*1000,			//30 minutes
		60*60*1000,			//1 hour
		24*60*60*1000,		//1 day
		7*24*60*60*1000,	//1 week
	};
	
	/**
	 * Caches keyed by millisecond value; both stay null until the first lookup that needs them.
	 */
	private static HashMap<Long, String> durations_strings;
	private static HashMap<Long, Integer> reminders_time;
	public final static int DURATION_0_NO = 0;
	public final static int DURATION_1_15MIN = 1;
	public final static int DURATION_2_30MIN = 2;
	public final static int DURATION_3_1HOUR = 3;
	public final static int DURATION_4_2HOURS = 4;
	/**
	 * Whole day and custom have no EVENT_DURATION_TIME entry; the custom label is the fallback for
	 * any unmatched length.
	 */
	public final static int DURATION_5_WHOLEDAY = 5;
	public final static int DURATION_6_CUSTOM = 6;
	
	/**
	 * Builds the value-to-position map once, then looks up the exact time: 30*60*1000 gives 4,
	 * while an unlisted value such as 10 minutes falls back to 0, the never position.
	 */
	public static int getReminderIdByTime(long time) {
		int id = 0;
		if (reminders_time == null) {
			reminders_time = new HashMap<Long, Integer>();
			for (int i = 0; i < EVENT_REMINDER_TIME.length; i++) {
				reminders_time.put(EVENT_REMINDER_TIME[i], i);
			}
		}
		
		if (reminders_time.containsKey(time)) {
			id = reminders_time.get(time);
		}
		
		return id;
	}
	
	/**
	 * Pairs each listed duration with the label at the same position on first use, then returns
	 * the label for an exact match. 7,200,000 gives item 4, while 45 minutes gives item 6, the
	 * custom label. Cached labels are those resolved on the first call.
	 */
	public static String getDurationStringByTime(long time) {
		String result = "";
		if (durations_strings == null) {
			durations_strings = new HashMap<Long, String>();
			for (int i = 0; i < EVENT_DURATION_TIME.length; i++) {
				durations_strings.put(EVENT_DURATION_TIME[i], OrganizerApplication.getContext().getResources().getStringArray(R.array.event_durations)[i]);
			}
		}
		
		if (durations_strings.containsKey(time)) {
			result = durations_strings.get(time);
		} else {
			result = OrganizerApplication.getContext().getResources().getStringArray(R.array.event_durations)[DURATION_6_CUSTOM];
		}
		
		return result;
	}
	
	
	
	
	/**
	 * Indexed [type][row][state]: the outer arrays follow TYPE_0_MEETING and TYPE_1_TASK, and each
	 * row lists expired, completed and active drawables in the order of statuses 0 to 2; strange
	 * and changed statuses have no column.
	 */
	public final static int[][][] EVENT_ICONS = {
		// MEETING
		{
			{
				R.drawable.icon_meeting_red_expired,
				R.drawable.icon_meeting_red_completed,
				R.drawable.icon_meeting_red_active
			},
			{
				R.drawable.icon_meeting_blue_expired,
				R.drawable.icon_meeting_blue_completed,
				R.drawable.icon_meeting_blue_active
			},
			{
				R.drawable.icon_meeting_gray_expired,
				R.drawable.icon_meeting_gray_completed,
				R.drawable.icon_meeting_gray_active
			},
		},
		// TASK 
		{
			{
				R.drawable.icon_task_red_expired,
				R.drawable.icon_task_red_completed,
				R.drawable.icon_task_red_active
			},
			{
				R.drawable.icon_task_blue_expired,
				R.drawable.icon_task_blue_completed,
				R.drawable.icon_task_blue_active
			},
			{
				R.drawable.icon_task_gray_expired,
				R.drawable.icon_task_gray_completed,
				R.drawable.icon_task_gray_active
			},
		},
	};
	
}
