/*
 * Shows a short toast with a tapped message's content and author; the item comes from the list's
 * adapter by position, so that adapter must hold Message objects or the cast fails.
 */
package com.ixrotra.airbath1;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

public class OnItemClickListenerListViewItem implements AdapterView.OnItemClickListener 
{
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, 
    long id)
  {   
      final Context context = view.getContext();
      final Message passedMessage = (Message) parent.getItemAtPosition(position);
      Toast.makeText(context, 
    		  context.getResources().getString(R.string.message) +
    		  passedMessage.getMessage_content() + ", "
    		  + context.getResources().getString(R.string.user_id) +
      passedMessage.getMessage_user_id(),
        Toast.LENGTH_SHORT).show();
 
  }
}
