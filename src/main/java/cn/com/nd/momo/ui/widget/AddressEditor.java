/*
 * Shows a dialog for editing an Address's country, province, city, street and postcode, and hands
 * the edited object back through a callback. The constructor builds and shows the dialog at once,
 * filling each field from the address. Save writes the field text back into that same Address and
 * reports whether it is still blank, while Cancel only closes the dialog.
 */
package cn.com.nd.momo.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.types.Address;

public class AddressEditor {
	private Context mContext;
	private Button mButtonCancel;
	private Button mButtonSave;
	private EditText mETCountry;
	private EditText mETProvince;
	private EditText mETStreet;
	private EditText mETPostcode;

	private EditText mETCity;

	private OnAddressSave mListener;
	

	/**
	 * The address must be non-null, because its getters fill the fields. With a null listener,
	 * Save closes the dialog without touching the address.
	 */
	public AddressEditor(OnAddressSave l , Context context , final Address address) {
		setOnAddressSaveListener(l);
		mContext = context;
		init(address);
	}
	
	private void init(final Address address){
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.contact_editor_address);
		dialog.setTitle("地址编辑");
	
		mETCountry = (EditText)dialog.findViewById(R.id.contact_editor_address_country);
		mETProvince = (EditText)dialog.findViewById(R.id.contact_editor_address_province);
		mETCity = (EditText)dialog.findViewById(R.id.contact_editor_address_city);
		mETStreet = (EditText)dialog.findViewById(R.id.contact_editor_address_street);
		mETPostcode = (EditText)dialog.findViewById(R.id.contact_editor_address_postcode);
		
		mETCountry.setText(address.getCountry());
		// A blank address gets the default country text, which replaces whatever blank or default
		// country it had.
		if (isEmpty(address))
			mETCountry.setText("中国");
		mETProvince.setText(address.getState());
		mETCity.setText(address.getCity());
		mETStreet.setText(address.getStreet());
		mETPostcode.setText(address.getPostalCode());
		
		mButtonCancel = (Button)dialog.findViewById(R.id.contact_editor_address_cancel);
		mButtonSave = (Button)dialog.findViewById(R.id.contact_editor_address_save);
		
		mETStreet.requestFocus();
		dialog.show();
		
		mButtonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// The Address is updated only when a listener is set, and it is the caller's own
				// object that is changed and passed back.
				if (mListener != null){
					address.setCountry(mETCountry.getText().toString());
					address.setCity(mETCity.getText().toString());					
					address.setState(mETProvince.getText().toString());					
					address.setStreet(mETStreet.getText().toString());					
					address.setPostalCode(mETPostcode.getText().toString());					
					mListener.work(address,isEmpty(address));
				}
			}
		});
		
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();				
			}
		});
	}
	
	/**
	 * A country equal to the default country text counts as blank, so an untouched dialog still
	 * reads as empty. Default country with blank city, province, street and postcode gives true;
	 * any non-blank field gives false.
	 */
	private boolean isEmpty(Address address){
		boolean isEmptyCountry = isEmpty(address.getCountry());
		if (!isEmptyCountry && address.getCountry().trim().equals("中国"))
			isEmptyCountry = true;
		boolean isEmpty = (isEmpty(address.getCity()) 
				&& isEmpty(address.getState()) 
				&& isEmpty(address.getStreet())
				&& isEmpty(address.getPostalCode())) ;
		return (isEmpty && isEmptyCountry);
	}
	
	private boolean isEmpty(String s){
		return s == null || s.trim().length() <= 0;
	}
	
	private void setOnAddressSaveListener(OnAddressSave l) {
		mListener = l;
	}
	
	public interface OnAddressSave{
		void work(Address address , boolean isEmpty);
	}

}
