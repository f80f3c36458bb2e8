package com.ixrotra.airbath1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;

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

		tvFirstLine.setText(messages[position].getMessage_user_id() + context.getResources().getString(R.string.shared));
		tvSecondLine.setText(messages[position].getMessage_content());

		messages[position].getMessage_user_id();
		if (messages[position].getMessage_Default_Image() == false){
			try {
				URL url;
				url = new URL(messages[position].getMessage_User_Blob_Url());
				bmIcon = BitmapFactory.decodeStream(url
						.openConnection().getInputStream());
				bmIcon = Bitmap.createScaledBitmap(bmIcon, 50, 50, true); 
				imageView.setImageBitmap(bmIcon);
			} catch (Exception e) {
				e.printStackTrace();  
			} 
		}else {
			imageView.setImageResource(R.drawable.user_default_image_96);
		}

		return rowView;
	}
}
