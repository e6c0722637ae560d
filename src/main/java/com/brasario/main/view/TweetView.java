/*
 * Lets the user write a short message and share it on Twitter. After every edit, a counter shows
 * how many of 140 characters are left. The send button checks the network, then opens a Twitter
 * web intent in the browser with the text encoded into its URL. A separate path, sendTweet,
 * instead posts the text as a form field straight to a status-update endpoint, with a loader
 * dialog shown before the blocking call and hidden once the response arrives.
 */
package com.brasario.main.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brasario.main.R;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TweetView extends Fragment {
	View containerView;
	EditText tweet_text;
	Button tweet;
	/**
	 * Holds 140 minus the current text length; it is 0 until the first edit.
	 */
	int remainingCount=0;
	TextView rCount;

	static String tag = "TweetView";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		containerView = inflater.inflate(R.layout.invite_twitter, container, false);
		tweet = (Button) containerView.findViewById(R.id.send);
		tweet_text = (EditText) containerView.findViewById(R.id.tweet_text);
		rCount = (TextView) containerView.findViewById(R.id.remainingCount);

		tweet_text.addTextChangedListener(new TextWatcher() {
			
			private CharSequence temp;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
				
			}
			@Override
			public void afterTextChanged(Editable s) {
			
				// The counter only changes while the text fits. At 130 characters it shows 10, but
				// at 145 it keeps whatever value it last showed at 140 or fewer.
				if(s.length()<=140){
					rCount.setVisibility(View.VISIBLE);
					remainingCount = 140 - s.length();
					rCount.setText(""+remainingCount);
				}
			}
		});

		containerView.findViewById(R.id.tabicon).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The tab icon works as a back button for the host activity.
						getActivity().onBackPressed();
					}
				});
		addDetailsToView();
		return containerView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		GHUtils.getInstance().toDoOnResume(getActivity());

	}

	public void addDetailsToView() {
		// With adjust-pan, the window shifts up when the soft keyboard opens, so the text field
		// stays visible and the layout is not resized.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// Send the tweet through the Twitter web intent
		tweet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Context context = getActivity();
				// The intent is started only when the network check returns false; otherwise
				// nothing is sent.
				if(!GHUtils.getInstance().networkErrorMessage(context)){
				// Uri.encode percent-encodes the text, so spaces, '&' or '#' in the message cannot
				// break the query string before the fixed url parameter.
				String tweetUrl = "https://twitter.com/intent/tweet?text="+Uri.encode(tweet_text.getText().toString()) + "&url=https://www.socialmap.example";
				Uri uri = Uri.parse(tweetUrl);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			}
		});
		

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	

	protected void sendTweet() {
		showLoaderDialog();
		// Create httppost
		HttpClient client = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"https://api.twitter.com/1/statuses/update.json");
		
		String tweet = this.tweet_text.getText().toString();
		Log.i(tag, "tweet: " + tweet);
		
		// Convert your status into HttpRequest's NameValuePair and other
		// parameters
		java.util.List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				2);
		nameValuePairs.add(new BasicNameValuePair("status", tweet));
		try {
			// The status text is form-encoded into the POST body; an encoding error is only
			// printed, and the request is still executed.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			client.execute(httppost,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws ClientProtocolException, IOException {
							// The loader shown in sendTweet is removed as soon as a response
							// reaches the handler, before the body is read.
							hideLoaderDialog();
							Reader r = new InputStreamReader(response
									.getEntity().getContent());
							StringBuffer s = new StringBuffer();
							int c;
							char[] cbuf = new char[2048];
							// Reads the body in 2048-char chunks until read returns -1. Only c
							// chars are appended each time, so a short final chunk adds no stale
							// characters.
							while (true) {
								c = r.read(cbuf);
								if (c == -1) {
									break;
								}
								s.append(cbuf, 0, c);
							}
							Toast.makeText(getActivity(), R.string.tweetsent, Toast.LENGTH_SHORT).show();
							Log.i(tag, "response: "
									+ response.getStatusLine() + ","
									+ s.toString());
							
							return s.toString();
						}
					});
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showLoaderDialog() {
		// Any loader fragment already present is removed in the same transaction, so at most one
		// is ever shown. The back-stack entry lets Back dismiss it.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag(
				"loaderDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		LoaderDialog obj = new LoaderDialog();
		obj.show(ft, "loaderDialog");

	}

	public void hideLoaderDialog() {

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag(
				"loaderDialog");
		if (prev != null) {
			// The commit happens only when a loader fragment exists; otherwise the transaction is
			// simply dropped.
			ft.remove(prev).commit();
		}

	}

	protected void tweet() {

	}
	

}
