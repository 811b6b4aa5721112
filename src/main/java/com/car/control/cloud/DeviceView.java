/*
 * Shows the account's bound devices, lets the user type or scan a device serial and ask the cloud
 * to bond it, and marks which bound device is the default. The list and its adapter come from
 * setDeviceItemList, which has to run before refreshItemList, notifyDataSetChanged or showing the
 * view, because only it creates mDeviceAdapter. Each refresh runs through resetDefaultDevice,
 * which reads the default serial from CloudStorage into the adapter and toggles the empty-list
 * tip. Bond requests go through WebSocketUtil, and the reply's "ret" code picks the message shown
 * to the user.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.car.control.qrcode.MipcaActivityCapture;
import com.car.control.util.NetworkListener;
import com.mibevel.rearviewmirror.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceView extends BaseCloudView {
	private EditText mEditText;
	private View mAddButton;
	private View mScanButton;
	private ImageView mImageViewMore;

	private List<DeviceItem> mDeviceItemList = new ArrayList<DeviceItem>();
	private DeviceAdapter mDeviceAdapter;
	private ListView mListView;
	private View mNoBondDeviceView;
	private NetworkListener.ServerInfo mCurrentServerInfo;
	public DeviceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public DeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DeviceView(Context context) {
		super(context);
		initView();
	}
	
	/**
	 * Replaces both the list and the adapter, so later adapter notifications and alreadBond checks
	 * see this list.
	 */
	public void setDeviceItemList(List<DeviceItem> deviceItemList) {
		mDeviceItemList = deviceItemList;
		mDeviceAdapter = new DeviceAdapter(getContext(), mDeviceItemList);
		mListView.setAdapter(mDeviceAdapter);
		resetDefaultDevice();
	}
	
	public void refreshItemList() {
		resetDefaultDevice();
	}

	public void notifyDataSetChanged() {
		mDeviceAdapter.notifyDataSetChanged();
	}

	/**
	 * A scanned serial takes the same checked path as a typed one.
	 */
	public void setScanResult(String serial) {
		doRequestBind(serial);
	}
	
	/**
	 * Checks run cheapest first: empty serial, then login, then a local duplicate, so no request
	 * is sent when any of them fails.
	 */
	void doRequestBind(String serial) {
		final String serialNo=serial;
		if(serialNo.equals("")) {
			Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_noserial), Toast.LENGTH_SHORT).show();
			return;
		}
		CloudConfig.LoginUser loginUser = CloudConfig.curUser();
		if (!loginUser.isAccountLogined()) {
			Toast.makeText(getContext(),
					getContext().getString(R.string.msg_operation_need_login),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if(alreadBond(serialNo)) {
			Toast.makeText(getContext(), getContext().getString(R.string.already_bond), Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(getContext(),
				getContext().getString(R.string.setting_bond_device_request),
				Toast.LENGTH_SHORT).show();
		// The second argument is passed as an empty string; the handler may be called several
		// times and acts only once progress reaches 100.
		WebSocketUtil.getInstance().requestBond(serialNo, "",
				new WebSocketUtil.ReplyHandler() {

					@Override
					public void cloudReply(int progress, JSONObject jso,byte[] buffer) {
						if (progress == 100) {
							// ret stays -1 when jso is null, because the short-circuit skips the
							// assignment; a missing reply therefore reports a network error.
							// Example: jso null gives ret -1, which reaches the neterror branch.
							int ret = -1;
							if (jso != null && (ret = jso.optInt("ret", -1)) == WebSocketUtil.ERR_OK) {
								Toast.makeText(
										getContext(),
										getContext()
												.getString(
														R.string.setting_bond_device_sended),
										Toast.LENGTH_SHORT).show();
								// Only a successful request clears the input; on every failure
								// branch the serial stays for another try.
								mEditText.setText("");
							} else if (ret == WebSocketUtil.ERR_PEER_NOT_EXIST) {
								Toast.makeText(
										getContext(),
										getContext()
												.getString(
														R.string.setting_bond_device_nodevice),
										Toast.LENGTH_SHORT).show();
							}else if (ret == WebSocketUtil.ERR_OFFLINE) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						    	builder.setTitle(R.string.device_offline_title);
						    	builder.setMessage(R.string.device_offline);
						    	builder.setPositiveButton(R.string.ok, null);
						    	builder.create().show();
							} else if (ret == -1) {
								Toast.makeText(
										getContext(),
										getContext()
												.getString(
														R.string.setting_bond_device_neterror),
										Toast.LENGTH_SHORT).show();
							} else if (ret == WebSocketUtil.ERR_PEER_DUPLICATE) {
								Toast.makeText(
										getContext(),
										getContext()
												.getString(
														R.string.already_bond),
										Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(
										getContext(),
										getContext()
												.getString(
														R.string.setting_bond_device_errcode) + ret,
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				});
	}

	@Override
	public void setVisibility(int visibility) {
		
		// Returning early on an unchanged visibility keeps repeated calls from re-reading the
		// server info and overwriting the input.
		if(getVisibility()==visibility)
			return ;
		super.setVisibility(visibility);
		if(visibility==View.VISIBLE) {
			boolean bFoundInBondDeviceLst=false;
			mCurrentServerInfo = RemoteCameraConnectManager.getCurrentServerInfo();
			if(mCurrentServerInfo!=null)
			{
				Log.d("DeviceView","Current server serialNo:"+mCurrentServerInfo.serialNo);
	
				// The whole list is scanned without breaking, and the flag only ever turns true.
				for(int k=0;k<mDeviceItemList.size();k++)
				{
					if(mCurrentServerInfo.serialNo.equals(mDeviceItemList.get(k).getSerial()))
						bFoundInBondDeviceLst=true;
				}
				// Prefills the input only with a connected device that is not yet bound, so the
				// user can bond it straight away; the TextWatcher uppercases it.
				if(bFoundInBondDeviceLst==false)
					mEditText.setText(mCurrentServerInfo.serialNo);
			}
			else
				Log.d("DeviceView","no current server detected,return");
		resetDefaultDevice();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.device_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * serial stays "" when there is no storage or no default device, so no row is marked as
	 * default.
	 */
	private void resetDefaultDevice() {
		String serial = "";
		CloudStorage cs = CloudConfig.getCloudStorage();
		if (cs != null) {
			Type.DeviceInfo device = cs.getDefaultDevice();
			if (device != null) {
				serial = device.serial;
			}
		}
		
		// The tip depends on the adapter's count, not on mDeviceItemList, so it follows whatever
		// the adapter currently holds.
		if (mDeviceAdapter.getCount() == 0) {
			mNoBondDeviceView.setVisibility(VISIBLE);
		} else {
			mNoBondDeviceView.setVisibility(GONE);
		}
		mDeviceAdapter.setDefaultDevice(serial);
		mDeviceAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Compares serials exactly and case-sensitively; returns at the first match and false
	 * otherwise.
	 */
	private boolean alreadBond(String sn) {
		boolean bond = false;
		for(DeviceItem item: mDeviceItemList) {
			if(item.getSerial().equals(sn)) {
				return true;
			}
		}
		return bond;
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.device_fragment, this);
		mListView = (ListView) findViewById(R.id.device_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				final DeviceItem item = (DeviceItem) mDeviceAdapter
						.getItem(position);
				// Persists the choice only when the serial is also in CloudStorage's device list,
				// but the adapter highlight below changes either way.
				CloudStorage cs = CloudConfig.getCloudStorage();
				if (cs != null) {
					ArrayList<Type.DeviceInfo> list = cs.getDeviceList();
					for (Type.DeviceInfo di : list) {
						if (di.serial.equals(item.getSerial())) {
							cs.saveDefaultDevice(di);
							break;
						}
					}
				}
				mDeviceAdapter.setDefaultDevice(item.getSerial());
				mDeviceAdapter.notifyDataSetChanged();
				
			}
		});

		mEditText = (EditText) findViewById(R.id.device_adit);
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if ("".equals(s.toString())) {
					mEditText.setHint(R.string.hint_serial);
				} else {
					mEditText.setHint("");
					// The listener removes itself before setText so that the uppercase rewrite
					// does not fire onTextChanged again and loop.
					mEditText.removeTextChangedListener(this);
					// The caret position is read before setText and restored afterwards, so typing
					// in the middle of the text does not jump to the start.
					int index = mEditText.getSelectionStart();
					mEditText.setText(s.toString().toUpperCase(Locale.US));
					mEditText.setSelection(index);
					mEditText.addTextChangedListener(this);

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mAddButton = findViewById(R.id.add_device);
		mAddButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(RemoteCameraConnectManager.instance() != null) {
					// Adding a device is delegated to the connection manager's server dialog, and
					// nothing happens when no manager instance exists.
					RemoteCameraConnectManager.instance().showServerDialog(true);
				}
			}
		});

		mScanButton = findViewById(R.id.scan);
		mScanButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), MipcaActivityCapture.class);
				((Activity) getContext()).startActivityForResult(intent, 1);

			}
		});

		mImageViewMore = (ImageView) findViewById(R.id.more_show_qrcode_sample);
		mImageViewMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the sample between shown and hidden and swaps the arrow icon to
				// match.
				if (findViewById(R.id.qrcode_sample).getVisibility() == GONE) {
					mImageViewMore.setImageResource(R.drawable.calendar_month_top);
					findViewById(R.id.qrcode_sample).setVisibility(VISIBLE);
				} else {
					mImageViewMore.setImageResource(R.drawable.calendar_month_bottom);
					findViewById(R.id.qrcode_sample).setVisibility(GONE);
				}
			}
		});
		
		mNoBondDeviceView = findViewById(R.id.no_bond_device_tip);
		mNoBondDeviceView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), FAQsActivity.class);
				getContext().startActivity(intent);
			}
		});
	}
}
