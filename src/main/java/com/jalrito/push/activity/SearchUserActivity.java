/*
 * A text watcher on the query field calls search on every change; search replaces the adapter's
 * whole list each time. A row click passes the user's id as a string. The clear button only
 * empties the field, and that change fires the watcher, which hides the button and empties the
 * list.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.adapter.UserAdapter;
import com.jalrito.push.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索好友
 * <p>
 * Opened from the contacts screen (UserListActivity). Searches the local contacts, by name, code
 * or mobile, through the full-text table of the contact database
 * (PushApplication.getUserList("searchkey", text)) as the text is typed. A row opens
 * FriendInfoActivity as a friend.
 */
public class SearchUserActivity extends Activity {

	private ImageView back;
	private EditText query;
	private ImageButton clearSearch;
	private ListView listView;
	private UserAdapter userAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_user);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.list);
		// The adapter starts empty; search replaces its contents through updateListView.
		userAdapter = new UserAdapter(this, new ArrayList<User>());
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = (User) userAdapter.getItem(position);
				Intent intent = new Intent(SearchUserActivity.this, FriendInfoActivity.class);
				// The id is converted to a String, so it has to be read back as a string extra.
				intent.putExtra("userId", String.valueOf(user.getUserId()));
				intent.putExtra("friendStatus", 1);
				startActivity(intent);
			}
		});

		query = (EditText) findViewById(R.id.query);
		clearSearch = (ImageButton) findViewById(R.id.search_clear);
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Visibility follows the untrimmed text, so spaces alone show the clear button
				// even though search then receives an empty key.
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
				}
				// A query runs on every keystroke, on the UI thread.
				search(s.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query.getText().clear();
			}
		});
	}

	private void search(String key) {
		List<User> users = new ArrayList<User>();
		// An empty key skips the query and shows an empty list.
		if (!key.equals("")) {
			users = PushApplication.getInstance().getUserList("searchkey", key);
		}
		userAdapter.updateListView(users);
	}
}
