/*
 * Handles touches on a message list: a press marks the touched message as read on the server and
 * greys its row, and a horizontal drag slides the row to show or hide its remove control. The row
 * found on ACTION_DOWN is kept in a field and reused on ACTION_UP and by the read-update callback.
 * The remove control's Boolean tag records whether the row is currently shifted.
 */
package com.seltetor.listeners;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.Message;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.NotificationAPI;

public class SwipeToDeleteListener implements View.OnTouchListener {
    int position;
    View view;
	private ListView list;
    
    public SwipeToDeleteListener(ListView list) {
    	this.list = list;
    }
	
    float sFirstMotionX = 0;
    float sFirstMotionY = 0;
    float sLastMotionX = 0;
    float sLastMotionY = 0;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float fromX = event.getX();
        float fromY = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
             sFirstMotionX = 0;
             sLastMotionX = 0;
             sFirstMotionY = 0;
             sLastMotionY = 0;

             sFirstMotionX = event.getX();
             sFirstMotionY = event.getY();

             // The adapter position is converted to a child index by subtracting the first visible
             // position, since getChildAt only counts visible rows.
             position = list.pointToPosition((int)event.getX(), (int)event.getY());
             view = list.getChildAt(position - list.getFirstVisiblePosition());
             if (view != null) {
                 // The row's tag is taken as an Integer and used as the index into
                 // MessageManager's message list.
                 int id = (Integer)view.getTag();
                 updateIsRead(id);
             }
             
             break;
        case MotionEvent.ACTION_UP:
             sLastMotionX = fromX;
             sLastMotionY = fromY;

             if (view != null) {
            	 int dX = (int)(fromX - sFirstMotionX);
            	 int dY = (int)(fromY - sFirstMotionY);
            	 int dYAbs = Math.abs(dY);

            	 final View click_remove = view.findViewById(R.id.click_remove);
            	 if(click_remove != null) {
            		 boolean remove = (Boolean)click_remove.getTag();
            		 if (remove) {
                     	// A drag of more than 50 px toward the right on a shifted row slides it
                     	// back; for down at x=220 and up at x=300, dX=80 hides the control.
                     	if (dX > 50) {
                     		view.scrollBy(-400, 0);

                     		click_remove.setTag(false);
                     	}
                     } else {
                     	// A drag of more than 50 px toward the left reveals it; down at 300 and up
                     	// at 220 gives dX=-80, scrolling 400 px.
                     	if (dX < -50) {
                     		view.scrollBy(400, 0);
                     		click_remove.setTag(true);
                     	}
                     }
            	 }
             }
             break;
        }
        
        
        // Returning false leaves the event to the ListView, so clicks and scrolling still work.
        return false;
	}
	
	public void updateIsRead(final int position_parameter) {
		MessageManager manager = MessageManager.getManager();
		final Message message = manager.getMessages().get(position_parameter);
		
		// Already-read messages return here, so no repeat request is sent.
		if(message.getIsRead()) return;
		
		message.setIsRead(true);
		// Captures the row now because later touches reassign the view field before the response
		// arrives.
		final View row = view;
		
		new NotificationAPI(MainActivity.mainActivityInstance).updateNotification(message, new DefaultHttpCallback(){
			@Override
			public void onSuccess(ModelResult result) {
				View linearLayout = row.findViewById(R.id.message_item_linear_layout);
				linearLayout.setBackgroundColor(Color.parseColor("#CDCDCD"));
			}
			
			// On failure the message stays marked read locally while the row keeps its old
			// background.
			@Override
			public void onFailure(int code, String message) {
				
			}
		});
	}

}
