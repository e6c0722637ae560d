/*
 * Binds chat message rows from a cursor: newView inflates a replyrow layout and bindView fills it
 * from the cursor's current row. bindView reads the columns content, fromUserId and createdAt by
 * name, so the cursor must supply all three. Rows whose sender equals GHUtils.Me are aligned right
 * with the sent background, and all others are aligned left with the received background. The time
 * of each row comes from createdAt, formatted by DateHelper.formatShortTime.
 */
package com.brasario.main.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasario.main.R;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;

import java.util.Date;

class MessagesCursorAdapter 
extends CursorAdapter 
{
	/**
	 * Obtained once from the constructor's context and used by newView for every row.
	 */
	private final LayoutInflater mInflater;
	
	public MessagesCursorAdapter(Context context, Cursor cursor) 
	{
		super(context, cursor);
		mInflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		final TextView content = (TextView) view.findViewById(R.id.content);
		content.setText(cursor.getString(cursor.getColumnIndex("content")));
		
		final RelativeLayout replyRow = (RelativeLayout) view.findViewById(R.id.reply_row);
		TextView timestampView = (TextView) view.findViewById(R.id.txtTimestamp);
		TextView date = (TextView) view.findViewById(R.id.date);
		ImageView timerView = (ImageView) view.findViewById(R.id.timer);
		
		int fromUserId = cursor.getInt(cursor.getColumnIndex("fromUserId"));
		
		// Prepare layout parameters to align message rows.
        final RelativeLayout.LayoutParams replyRowParams = (RelativeLayout.LayoutParams)
        		replyRow.getLayoutParams();
        // Rows are recycled, so the opposite alignment rule is cleared before the new one is
        // added; otherwise a reused row could keep both ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT
        // and stretch across the width.
        if(fromUserId == GHUtils.Me) //This user is sending a message
        {
            // Right-align the reply
        	replyRowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            replyRowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Change message style
            replyRow.setBackgroundResource(R.drawable.sent_message_back);
        }
        else
        {
            // Left-align the reply
            replyRowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            replyRowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Change message style
            replyRow.setBackgroundResource(R.drawable.received_message_back);
        }
        
        // The stored long is taken as milliseconds since the epoch, which is what the Date
        // constructor expects.
        long lDate  = cursor.getLong(cursor.getColumnIndex("createdAt"));
        Date createdAt = new Date(lDate);
        if(createdAt != null)
			{
				date.setText(DateHelper.formatShortTime(createdAt));
			}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		// attachToRoot false gives the row layout params from the parent without adding it; the
		// list adds the returned view itself.
		View convertView = mInflater.inflate(R.layout.replyrow, parent,false);
		return convertView;
	}
}
