/*
 * Abstract base for fragments that show an RSS feed, with callbacks for loading start, finish,
 * errors and new data; the static This holds the active instance.
 */
package net.norridex.organizer.fragments;

import com.actionbarsherlock.app.SherlockFragment;

import net.norridex.organizer.models.RssObject;

public abstract class ParentRssFragment extends SherlockFragment {

	public static ParentRssFragment This = null;
	
	public abstract void onStartLoading(String url);
	public abstract void onStopLoading(String title);
	public abstract void onErrorLoading(String url);
	public abstract void onErrorUpdating(String url);
	public abstract void onSetData(RssObject rss);
}
