/*
 * Login record (server, name, password) mapped by afinal annotations to the LoginInfo table, with
 * logininfoId as the key. The JSON constructor upserts: it looks up a stored row by the integer
 * id, fills that loaded object and updates it, or, when none exists, fills this instance and saves
 * it. When a row already exists, the values go to the loaded copy, not to this instance.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name = "LoginInfo")
public class LoginInfo {
	@Id(column = "logininfoId")
	private String logininfoId;

	public String getLogininfoId() {
		return logininfoId;
	}

	public void setLogininfoId(String logininfoId) {
		this.logininfoId = logininfoId;
	}

	private String loginserver;
	private String loginname;
	private String loginpwd;

	public String getLoginserver() {
		return loginserver;
	}

	public void setLoginserver(String loginserver) {
		this.loginserver = loginserver;
	}

	public String getLoginname() {
		return loginname;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public String getLoginpwd() {
		return loginpwd;
	}

	public void setLoginpwd(String loginpwd) {
		this.loginpwd = loginpwd;
	}
	
	
	@Override
	public String toString() {
		return "LoginInfo [logininfoId=" + logininfoId + ", loginserver=" + loginserver + ", loginname=" + loginname + ", loginpwd=" + loginpwd + "]";
	}

	public LoginInfo(){}
	
	/**
	 * json.getInt throws JSONException if logininfoId is missing or not numeric, and nothing is
	 * saved.
	 */
	public LoginInfo(JSONObject json) throws Exception{
		
			try {
				int id = json.getInt("logininfoId");
				LoginInfo model = ModelBase.db.findById(id, LoginInfo.class);
				
				Boolean isNew = false;
				if (model == null) {//如果获取为空，应该是新增
					model = this;
					model.logininfoId = String.valueOf(id);
					isNew = true;
				}
				
				// Overwrites the id set above with the JSON value's own text, e.g. 5 becomes "5".
				model.setLogininfoId(json.get("logininfoId").toString());
				model.setLoginserver(json.get("loginserver").toString());
				model.setLoginname(json.get("loginname").toString());
				model.setLoginpwd(json.get("loginpwd").toString());
				
				if (isNew)
					ModelBase.db.save(model);
				else
					ModelBase.db.update(model);

			} catch (Exception ex) {
				throw ex;
			}		
	}
}
