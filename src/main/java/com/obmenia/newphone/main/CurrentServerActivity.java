/*
 * Shows whether the server link is usable and offers a way back to login. The boolean "tag" extra,
 * false by default, is combined with Network.isConnected in initView. Only when both are true does
 * the screen show the server address from MyApplication.mUserServer with the OK icon; otherwise it
 * shows error text in red. The back image just closes the screen, while the button opens
 * LoginActivity and then closes this one.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmenia.network.Network;
import com.obmenia.newphone.R;
import com.obmenia.newphone.start.LoginActivity;
import com.obmenia.newphone.start.MyApplication;

public class CurrentServerActivity extends Activity implements View.OnClickListener {

	public ImageView current_backiv = null;
	public ImageView current_servertagiv = null;
	public TextView current_server_serverid = null;
	public TextView current_server_statetv = null;
	public Button current_server_btn = null;
	
	/**
	 * Read from the "tag" extra in onCreate; initView must run after that read because it picks
	 * the display from this value.
	 */
	Boolean Tag = false;// 服务器状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		((MyApplication)this.getApplication()).addActivity(this);
		this.setContentView(R.layout.activity_current_server);
		
		Intent intent = this.getIntent();
		if(intent!=null){
			Tag = intent.getBooleanExtra("tag", false);
		}else{
			// finish() does not stop onCreate, so initView still runs and, with Tag still false,
			// draws the error state.
			finish();
		}
		initView();
		setListener();
	}

	private void initView() {
		current_backiv = (ImageView) this.findViewById(R.id.current_backiv);
		current_servertagiv = (ImageView) this.findViewById(R.id.current_servertagiv);
		current_server_serverid = (TextView) this.findViewById(R.id.current_server_serverid);
		current_server_statetv = (TextView) this.findViewById(R.id.current_server_statetv);
		current_server_btn = (Button) this.findViewById(R.id.current_server_btn);
		
		// Either flag being false is enough for the error display. Network.isConnected is read
		// only here, so later changes do not show until the screen is created again.
		if (!Tag||!Network.isConnected) {
			current_server_serverid.setText(this.getResources().getString(R.string.set_currentservertviserror));
			// 服务端IP
			current_server_serverid.setTextColor(this.getResources().getColor(R.color.Red));
			// 服务器连接状态
			current_server_statetv.setText(this.getResources().getString(R.string.set_linkisnonormal));
			current_server_statetv.setTextColor(this.getResources().getColor(R.color.Red));
			current_servertagiv.setBackgroundResource(R.drawable.serveriserror);
		} else {
			current_server_serverid.setText(this.getResources().getString(R.string.set_currentservertv)+MyApplication.mUserServer);
			// 服务端IP
			current_server_serverid.setTextColor(this.getResources().getColor(R.color.Black));
			// 服务器连接状态
			current_server_statetv.setText(this.getResources().getString(R.string.set_linknormal));
			current_server_statetv.setTextColor(this.getResources().getColor(android.R.color.holo_orange_light));
			current_servertagiv.setBackgroundResource(R.drawable.serverok);
		}
	}

	private void setListener() {
		current_backiv.setOnClickListener(this);
		current_server_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.current_backiv :
			finish();
			break;
		case R.id.current_server_btn:
			Intent intent = new Intent(CurrentServerActivity.this,LoginActivity.class);
			startActivity(intent);
			// Closing this screen after starting login keeps it off the back stack, so going back
			// from login does not return here.
			finish();
			break;
		}
	}
}
