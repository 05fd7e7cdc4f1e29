/*
 * Plain holder for one friend entry: an int id plus user id, friend id and friend name strings,
 * each set and read through a setter and getter with no checks.
 */
package com.valtetia.vpeizhen.base;

public class Class_friend {
	private int _id;
	private String userid;
	private String friendid;
	private String friendname;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
	

	public String getUserId() {
		return userid;
	}

	public void setUserId(String uid) {
		this.userid = uid;
	}

	public String getFriendId() {
		return friendid;
	}

	public void setFriendId(String fid) {
		this.friendid = fid;
	}

	public String getFriendName() {
		return friendname;
	}

	public void setFriendName(String fname) {
		this.friendname = fname;
	}

}
