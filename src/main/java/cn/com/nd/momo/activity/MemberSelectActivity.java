/*
 * Shows the global contact list with a checkbox on each row, lets the user tick contacts and
 * filter the list as they type, and closes on either button. The selected contact ids live in
 * mSelectContact and are kept in step with the adapter's check marks by setCheckID, which every
 * row tap goes through. On each edit the search watcher filters the full local copy of contacts
 * and passes the current selection to the adapter. The add button logs the name of each chosen
 * contact before closing.
 */
package cn.com.nd.momo.activity;

import android.app.ListActivity;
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
import cn.com.nd.momo.api.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MemberSelectActivity extends ListActivity {

	private final String TAG = "MemberSelectActivity";
	
	public static final String ACTIVITY_TYPE = "type";
	public static final String ACTIVITY_CATE_ID = "category_id";
	
	/**
	 * Accepted values for the ACTIVITY_TYPE extra; onCreate logs an error and calls finish for any
	 * other value.
	 */
	public static final int TYPE_FOR_MO_SHARE = 1;
	public static final int TYPE_FOR_MO_SMS = 2;
	
	private int mActivityType = 0;
	
	private ListView mList = null;
	
	private ContactItemExpandableListAdapter mContactItemAdapter = null;
	
	private Button mBtnAddDel = null;
	private Button mBtnCancel = null;
	private EditText mTxtSearch = null;
	
	private TextSearchWatcher mTxtWatcher = new TextSearchWatcher();
	
	/**
	 * Local copy of the global contact list, filled once in onCreate, so every search filters the
	 * full list rather than the previous result.
	 */
	private ArrayList<Contact> mArrayData = new ArrayList<Contact>();
	
	private ArrayList<Long> mSelectContact = new ArrayList<Long>();	//选择好的联系人ＩＤ
	
    /** Called when the activity is first created. */
    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.category_selection);

        // A missing extra yields 0, which fails the check below just like an unknown type.
        mActivityType = getIntent().getIntExtra(ACTIVITY_TYPE, 0);
        
        if(mActivityType != TYPE_FOR_MO_SHARE && mActivityType != TYPE_FOR_MO_SMS )
        {
        	Log.e(TAG, "send an error type to this activity");
        	finish();
        }
        
        
        mBtnAddDel = (Button)findViewById(R.id.btn_category_member_add_or_del);
        mBtnAddDel.setOnClickListener(new OnAddClick());
       
        mBtnCancel = (Button)findViewById(R.id.btn_category_member_cancel);
        mBtnCancel.setOnClickListener(new OnCancelClick());
        
        mTxtSearch = (EditText)findViewById(R.id.txt_search);
        mTxtSearch.addTextChangedListener(mTxtWatcher);
        
        mList = getListView();
        mList.setOnItemClickListener(new OnContactListItemClick());
        
    	mContactItemAdapter = new ContactItemExpandableListAdapter(this);
    	mContactItemAdapter.showSelectionCheckBox(true);
        // Copies the entries into this activity's own list, which the adapter shows and the search
        // watcher filters.
        mArrayData.addAll(GlobalContactList.getInstance().getContactList());
        mContactItemAdapter.SetDataArray(mArrayData);
        mList.setAdapter(mContactItemAdapter);        
    }

    /**
     * Flips the check mark for one contact id in the adapter and in mSelectContact together, so
     * each id appears in the list at most once; tapping id 7 twice adds it and then removes it,
     * leaving it unselected.
     */
    private void setCheckID(long id )
    {

    	mContactItemAdapter.setChecked(id);
    	
    	if(mSelectContact.contains(id))
    	{
    		mSelectContact.remove(Long.valueOf(id));	//TODO: 必须转换成Long类型，如果直接传递下来，系统会认为要remove的是一个索引信息，会将指定索引值的元素删除
    	}else 
    	{
    		mSelectContact.add(id);
    	}
    	
    }
    
    
    /**
     * Only afterTextChanged does any work; the other two callbacks are empty.
     */
    private class TextSearchWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			
			// The filter is rerun over the whole list on every edit. Each match is then replaced
			// by the global map entry with the same contact id, and matches with no map entry are
			// dropped.
			ContactFilter.setToBeFilteredContactsList(mArrayData);
			ContactFilter.setQuanpinSupported(true);
			
			List<Contact> filteredData = ContactFilter.doFilter(s.toString());
			
			ArrayList<Contact> fData = new ArrayList<Contact>();
			
			for (Contact data : filteredData) {
				long lContactID = data.getContactId();
				// Looks the id up in the global contact map.
				Contact c = GlobalContactList.getInstance().getContactMap().get(lContactID);
				if (c != null) {
					fData.add(c);
				}
			}
			
			mContactItemAdapter.SetSearchDataArray(fData);
			// Hands a copy of the current selection to the adapter after the search results so that
			// checks still show on the filtered rows; each tap then toggles both lists once.
			mContactItemAdapter.setSelectedPhoneCid(new ArrayList<Long>(mSelectContact));		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
    	
    }
	
	private class OnContactListItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
			// The adapter's row id is taken as the contact id to toggle.
			setCheckID(id);
		}
    	
    }
	
	private class OnAddClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			// Logs the name of each selected id by looking it up in the global map, in the order
			// the contacts were ticked.
			for(Long id : mSelectContact)
			{
				Log.d(TAG, "select: " + GlobalContactList.getInstance().getContactMap().get(id).getFormatName());
			}
			
			finish();
		}
    	
    }
	
	private class OnCancelClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			// Closes without acting on the selection.
			finish();
		}
    	
    }
}
