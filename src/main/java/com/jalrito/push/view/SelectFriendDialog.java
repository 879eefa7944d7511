/*
 * Shows the application's friend list in a dialog, sorted by each user's head character, with a
 * Sidebar bound to the list. Tapping a row returns that User through OnCloseClickListener before
 * dismissing. onCreate builds contactList from PushApplication's user list, sorts it with
 * PinyinComparator and wraps it in a ContactAdapter.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.adapter.ContactAdapter;
import com.jalrito.push.model.User;
import com.jalrito.push.widget.Sidebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectFriendDialog extends Dialog {

	private Sidebar sidebar;
    private ListView listView;
    private List<User> contactList;
    private PinyinComparator pinyinComparator = new PinyinComparator();
    
    private OnCloseClickListener onCloseClickListener;
    
	protected ContactAdapter contactAdapter;
	
	public SelectFriendDialog(Context context) {
		super(context);
		this.context = context;
		
	}
	
	Context context;

	public SelectFriendDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		
	}
	
	
	/**
	 * Calls the listener before dismiss; the shown code passes only users picked from the list.
	 */
	public void Close(User selectUser) {
		if (onCloseClickListener != null) {
			onCloseClickListener.onClose(selectUser);
		}
		this.dismiss();
	}
	
	public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
		this.onCloseClickListener = onCloseClickListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.dialog_select_friend);  
		
		listView = (ListView) findViewById(R.id.list);
        sidebar = (Sidebar) findViewById(R.id.sidebar);
        sidebar.setListView(listView);
        //好友列表
        contactList = new ArrayList<User>();
        // Runs before the adapter is built so the adapter starts with the sorted list.
        getContactList();
        //设置adapter
        contactAdapter = new ContactAdapter(context, R.layout.row_contact, contactList);
        listView.setAdapter(contactAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Plain ListView with no header rows, so position indexes contactList directly.
				Close(contactList.get(position));
			}

        });
	}
	
	/**
	 * 获取好友列表
	 * 
	 */
	private void getContactList() {
		// Clears first so repeated calls do not duplicate users.
		contactList.clear();
		// 获取好友列表
		List<User> friendsList = PushApplication.getInstance().getUserList();
		contactList.addAll(friendsList);

		// 排序(升序)
		Collections.sort(contactList, pinyinComparator);
	}
	
	/**
	 * Puts "@" before every other head character and "#" after every other one; other characters
	 * compare as strings. For example, heads "#", "B", "@" sort to "@", "B", "#".
	 */
	public class PinyinComparator implements Comparator<User> {

		@Override
		public int compare(User o1, User o2) {
			// Equal head characters compare as 0, and Collections.sort is stable, so such users
			// keep their order from the application's list.
			if (o1.getHeadChar().equals(o2.getHeadChar())) {
				return 0;
			}
			if (o1.getHeadChar().equals("@")
					|| o2.getHeadChar().equals("#")) {
				return -1;
			} else if (o1.getHeadChar().equals("#")
					|| o2.getHeadChar().equals("@")) {
				return 1;
			} else {
				return o1.getHeadChar().compareTo(o2.getHeadChar());
			}
		}

	}

    public interface OnCloseClickListener{
         public void onClose(User selectUser);
     }

}
