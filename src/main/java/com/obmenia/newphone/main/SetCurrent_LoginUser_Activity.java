/*
 * Screen that shows the current user's name and offers a logout button, and is reached from
 * SetActivity. The back arrow only closes this screen, while the logout button calls onTerminate
 * on a newly constructed MyApplication and then closes it.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmenia.newphone.R;
import com.obmenia.newphone.start.MyApplication;

public class SetCurrent_LoginUser_Activity extends Activity implements View.OnClickListener{
	/***
	 * 当前登录用户的一些基本信息，所在网络服务器的地址，注销操作的提示界面
	 */
	private ImageView current_loginuse_backiv=null;
	private TextView current_loginuser_serverid=null;
	private Button set_currentloginuser_btn=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		super.onCreate(savedInstanceState);
		//添加Activity到堆栈管理
		((MyApplication)getApplication()).addActivity(this);
		setContentView(R.layout.activity_set_current_loginuser);
		initView();
		setListener();
		
	}
	
	private void initView(){
		current_loginuse_backiv=(ImageView)findViewById(R.id.current_loginuse_backiv);
		current_loginuser_serverid=(TextView)findViewById(R.id.current_loginuser_serverid);
		set_currentloginuser_btn=(Button)findViewById(R.id.set_currentloginuser_btn);
		// The view named for the server id is given the user name.
		current_loginuser_serverid.setText(MyApplication.mUserName);
	}
	private void setListener(){
		current_loginuse_backiv.setOnClickListener(this);
		set_currentloginuser_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.current_loginuse_backiv:
			/*返回进入设置界面activity*/
			this.finish();
			break;
		case R.id.set_currentloginuser_btn:
			// This instance is built here, not taken from getApplication().
			MyApplication application = new MyApplication();
			application.onTerminate();
			this.finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
