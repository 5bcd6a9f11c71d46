/*
 * Lets the user search the in-memory contacts by typed text, then either opens the chosen
 * contact's details or returns its id to the caller, depending on the mode in the starting intent.
 * onCreate copies and sorts the contacts, then gives the same list to the adapter and, through
 * static setters, to ContactFilter. Each edit of the search box runs the filter and swaps the
 * adapter's data. A row click branches on the mode: dialer-add mode returns the id as a result and
 * finishes, and any other mode starts the info screen.
 */
package cn.com.nd.momo.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.adapters.ContactItemExpandableListAdapter;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.util.ContactFilter;

import java.util.ArrayList;
import java.util.List;

public class SearchContactActivity extends ListActivity
{
	/**
	 * showDialerActivity stores the clicked row id under this key as a long in the result extras.
	 */
	public static final String RETURN_PHONE_ID = "phone_cid"; //返回id的key,值为long

	public static final String TYPE_SEARCH = "search_type"; // 要启动本页面的mode，检索联系人、检索拨号
	public static final int TYPE_SEARCH_FOR_CONTACT_INFO = 1; // 检索用于查看联系人
	public static final int TYPE_SEARCH_FOR_DIALER_ADD = 2; // 检索用于拨号页添加电话

	/**
	 * Stays 0 when the intent has no TYPE_SEARCH extra, and then clicks open contact info like any
	 * mode other than TYPE_SEARCH_FOR_DIALER_ADD.
	 */
	private int mType = 0;
	private EditText mTxtSearch = null;
	private Button mBtnCancel = null;
	private ListView mList = null;
	private ContactItemExpandableListAdapter mContactItemAdapter = null;
	private ArrayList<Contact> mArrayData = new ArrayList<Contact>(); //联系人列表用的item数据数组
	private TextSearchWatcher mTxtWatcher = new TextSearchWatcher();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_activity);
		mType = getIntent().getIntExtra(TYPE_SEARCH, 0);
		
		mTxtSearch = (EditText) findViewById(R.id.txt_search);
		mTxtSearch.addTextChangedListener(mTxtWatcher);
		mTxtSearch.requestFocus();
		mBtnCancel = (Button) findViewById(R.id.btn_search_cancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The map's values are copied into this activity's own list, so the sort below orders the
		// list and not the map.
		mArrayData.addAll(GlobalContactList.getInstance(this).getContactListInMemory().values());
		//sort
		GlobalContactList.getInstance(this).sortContactBySort(mArrayData);
		
		mList = getListView();
		mContactItemAdapter = new ContactItemExpandableListAdapter(this, 1);
		mContactItemAdapter.SetDataArray(mArrayData);
		mContactItemAdapter.showIndexerHeader(false);
		mList.setAdapter(mContactItemAdapter);
		mList.setOnItemClickListener(new OnContactListItemClick());

		// set contact data for filter
		ContactFilter.setToBeFilteredContactsList(mArrayData);
		// support quanpin input method search
		ContactFilter.setQuanpinSupported(true);
		// set handler
		ContactFilter.setHandler(null);
	}

	private class TextSearchWatcher implements TextWatcher
	{
		public void afterTextChanged(Editable s) {
            // Filter results are mapped back by contact id to the current instances in the
            // in-memory map, and ids missing from the map are dropped, so only contacts still in
            // memory are listed.
            List<Contact> filteredData = ContactFilter.doFilter(s.toString());
            //不要更改filteredData.
            ArrayList<Contact> fData = new ArrayList<Contact>();
            for ( Contact data : filteredData){
             	long lContactID = data.getContactId();
            	Contact c = 
            			GlobalContactList.getInstance(SearchContactActivity.this).getContactListInMemory().get(lContactID);
            	if(c != null){
            		fData.add(c);
            	}
            }
            // Replaces the whole data array on every text change rather than editing the old list.
            mContactItemAdapter.SetDataArray(fData);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	private class OnContactListItemClick implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The adapter's row id is used as the contact id in both branches.
			if (mType == TYPE_SEARCH_FOR_DIALER_ADD){
				showDialerActivity(id);
			} else{
				showContactInfoActivity(id);
			}
		}
	}

	private void showContactInfoActivity(long phoneCid){
		// Ids of 0 or below are ignored, so such a click opens nothing.
		if (0 < phoneCid){
			Intent i = new Intent(this, ContactInfoActivity.class);
			i.putExtra("starting_flag", "show_user");
			i.putExtra("contact_id", phoneCid);
			startActivity(i);
		}
	}

	private void showDialerActivity(long phoneCid){
		Intent i = new Intent();
		Bundle b = new Bundle();        
		b.putLong(RETURN_PHONE_ID, phoneCid);
		i.putExtras(b);

		// The caller receives RESULT_OK with the id only if it started this activity for a result.
		setResult(RESULT_OK, i);
        finish();
	}
}
