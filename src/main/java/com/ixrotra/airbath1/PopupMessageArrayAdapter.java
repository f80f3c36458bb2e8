/*
 * Renders messages as compact rows for a popup list, with author, content and an icon. Unlike the
 * board adapter's rows, these carry no buttons or click handling. The icon is the message's own
 * bitmap, shown unscaled, or a bundled default image when the message is marked as using one. Rows
 * read the array given to the constructor by position.
 */
package com.ixrotra.airbath1;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PopupMessageArrayAdapter extends ArrayAdapter<Message> {

	private final Context context;
	private Message[] messages = null;
	Bitmap bmIcon;

	int layoutResourceId;
	public PopupMessageArrayAdapter(Context context, int layoutResourceId,
			Message[] list) {
		super(context, layoutResourceId, list);

		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.messages = list;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.rowlayout_popup, parent, false);

		TextView tvFirstLine = (TextView) rowView.findViewById(R.id.firstLine_popup);       
		TextView tvSecondLine = (TextView) rowView.findViewById(R.id.secondLine_popup); 
		ImageView imageView = (ImageView) rowView.findViewById(R.id.message_icon_popup);    

		// The first line is the user id followed directly by the shared string resource, as on the
		// main board.
		tvFirstLine.setText(messages[position].getMessage_user_id() + context.getResources().getString(R.string.shared));
		tvSecondLine.setText(messages[position].getMessage_content());

		if (messages[position].getMessage_Default_Image() == false){
			// The picture came with the message, fetched off the UI thread when the guestbook loaded
			imageView.setImageBitmap(messages[position].getBitmap());
		}else {
			// Default-image messages use the bundled drawable, so their bitmap is never read here.
			imageView.setImageResource(R.drawable.user_default_image_96);
		}

		return rowView;
	}
}
