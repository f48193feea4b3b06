/*
 * Shows the record titles of one RSS feed and opens a record's link when its title is tapped.
 * While started, the fragment registers with the application's OrganizerService, when one exists,
 * and the loading callbacks switch between an info panel with status text and the list. onSetData
 * fills the list and marks MainActivity as loaded. Tapping the header or the feed icon opens
 * RssFeedsActivity for a result.
 */
package net.norridex.organizer.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.norridex.organizer.OrganizerApplication;
import net.norridex.organizer.R;
import net.norridex.organizer.activities.MainActivity;
import net.norridex.organizer.activities.RssFeedsActivity;
import net.norridex.organizer.models.RssObject;
import net.norridex.organizer.models.RssRecordObject;
import net.norridex.organizer.service.OrganizerService;
import net.norridex.organizer.utils.Consts;

public class MainRssFragment extends ParentRssFragment implements View.OnClickListener, Consts {
  private LinearLayout fragment_main_rss_header;

  private ImageView    fragment_main_rss;
  private TextView     fragment_main_rss_title;
  private ListView     fragment_main_rss_list;

  private LinearLayout fragment_main_rss_info;
  private TextView     fragment_main_rss_info_text;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Sets the inherited This to this instance; onStop sets it back to null.
    This = this;

    View rootView = inflater.inflate(R.layout.fragment_main_rss, container, false);

    fragment_main_rss_header = (LinearLayout) rootView.findViewById(R.id.fragment_main_rss_header);
    fragment_main_rss_header.setOnClickListener(this);

    fragment_main_rss = (ImageView) rootView.findViewById(R.id.fragment_main_rss);
    fragment_main_rss.setOnClickListener(this);
    fragment_main_rss_title = (TextView) rootView.findViewById(R.id.fragment_main_rss_title);
    fragment_main_rss_list = (ListView) rootView.findViewById(R.id.fragment_main_rss_list);

    fragment_main_rss_info = (LinearLayout) rootView.findViewById(R.id.fragment_main_rss_info);
    fragment_main_rss_info_text = (TextView) rootView.findViewById(R.id.fragment_main_rss_info_text);

    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The service may not exist yet; in that case the fragment does not listen for this start.
    OrganizerService mService = ((OrganizerApplication) getSherlockActivity().getApplication()).getService();
    if (mService != null)
      mService.startListening(MainRssFragment.this);
  }

  @Override
  public void onStop() {
    super.onStop();
    OrganizerService mService = ((OrganizerApplication) getSherlockActivity().getApplication()).getService();
    // Listening stops on each stop, matching the registration in onStart.
    if (mService != null)
      mService.stopListening();

    This = null;
  }

  @Override
  public void onStartLoading(String data) {
    // Clears the title and shows the info panel instead of the list until onStopLoading swaps them
    // back.
    fragment_main_rss_title.setText("");
    fragment_main_rss_info.setVisibility(View.VISIBLE);
    fragment_main_rss_list.setVisibility(View.GONE);
    fragment_main_rss_info_text.setText(getString(R.string.rss_load) + " " + data);
  }

  @Override
  public void onStopLoading(String data) {
    // The title is set to whatever text the loader passes when it finishes.
    fragment_main_rss_title.setText(data);
    fragment_main_rss_info.setVisibility(View.GONE);
    fragment_main_rss_list.setVisibility(View.VISIBLE);
  }

  @Override
  public void onErrorLoading(String data) {
    // Only the text changes, so the info panel stays visible as onStartLoading left it.
    fragment_main_rss_info_text.setText(getString(R.string.rss_load_error) + "  " + data);
  }

  @Override
  public void onErrorUpdating(String data) {
    // Replaces the info text; visibility is left unchanged here as well.
    fragment_main_rss_info_text.setText(getString(R.string.rss_show_error) + " " + data);
  }

  @Override
  public void onSetData(final RssObject result) {
    // Titles keep the order of result.records.
    List<Spanned> titles = new ArrayList<Spanned>();
    for (RssRecordObject obj : result.records) {
      titles.add(obj.title);
    }

    // Each row uses the item_main_rss layout, with the title written into item_rss_title.
    ArrayAdapter<Spanned> adapter = new ArrayAdapter<Spanned>(getSherlockActivity(), R.layout.item_main_rss, R.id.item_rss_title, titles);
    fragment_main_rss_list.setAdapter(adapter);

    fragment_main_rss_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Records are matched by title text, not by position. The first record with an equal title
        // is opened.
        String title = ((TextView) view).getText().toString();
        for (RssRecordObject obj : result.records) {
          if (obj.title.toString().equals(title)) {
            // The link is handed to whatever activity handles ACTION_VIEW for that Uri.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(obj.link));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browserIntent);
            break;
          }
        }
      }
    });

    // Set only after the adapter and click listener are in place.
    MainActivity.isLoaded = true;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fragment_main_rss:
      case R.id.fragment_main_rss_header:
        Intent intent = new Intent();
        intent.setClass(getSherlockActivity(), RssFeedsActivity.class);
        // Started through the activity, so the result for REQUEST_RSS goes to the activity's
        // onActivityResult, not this fragment's.
        getSherlockActivity().startActivityForResult(intent, REQUEST_RSS);
        break;
      default:
        break;
    }
  }
}
