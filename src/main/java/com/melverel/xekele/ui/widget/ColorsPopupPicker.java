package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.melverel.xekele.R;

/**
 * Popup with eight color buttons. Each tap passes that color's resource id to an optional listener
 * and then closes the popup. The buttons are looked up in the popup's content view when the object
 * is built, and their handlers are wired in the constructor.
 */
public class ColorsPopupPicker extends XEKELETaskPopu {
	
	/**
	 * Field initializers run after the superclass constructor returns, so they see the content
	 * view inflated from color_dialog; that layout must contain all eight ids.
	 */
	private ImageView imgViewRed = (ImageView)contentView.findViewById(R.id.imgaView_red_color);
	private ImageView imgViewGreen = (ImageView)contentView.findViewById(R.id.imgaView_green_color);
	private ImageView imgViewBlue = (ImageView)contentView.findViewById(R.id.imgaView_blue_color);
	private ImageView imgViewPurple = (ImageView)contentView.findViewById(R.id.imgaView_purple_color);
	private ImageView imgViewYellow = (ImageView)contentView.findViewById(R.id.imgaView_yellow_color);
	private ImageView imgViewLigthBlue = (ImageView)contentView.findViewById(R.id.imgaView_ligth_blue_color);
	private ImageView imgViewPink = (ImageView)contentView.findViewById(R.id.imgaView_pink_color);
	private ImageView imgViewOrange = (ImageView)contentView.findViewById(R.id.imgaView_orange_color);

	/**
	 * Null until set, in which case taps only close the popup.
	 */
	private onColorChangeListener listener;
	
	public ColorsPopupPicker(Context context, View parent) {
		super(context, parent, R.layout.color_dialog);
		asignarEventos();
	}
	
	/**
	 * Occurs when the user press a color button
	 */
	public interface onColorChangeListener
	{
		/**
		 * 
		 * @param colorId the color resource identifier
		 */
		public void onColorChange(int colorId);
	}
	
	/**
	 * Replaces any earlier listener; passing null turns callbacks off.
	 */
	public void setOnColorChangeListener(onColorChangeListener l)
	{
		this.listener = l;
	}
	
	private void asignarEventos()
	{
		// Each handler follows this pattern and passes a color resource id, not a resolved color
		// value.
		imgViewRed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onColorChange(R.color.red);
				// Closes the popup after the callback, whether or not a listener exists.
				dismiss();
			}
		});
		
		imgViewGreen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onColorChange(R.color.green);
				dismiss();
			}
		});
		
		imgViewBlue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onColorChange(R.color.blue);
				dismiss();
			}
		});
		
		imgViewPurple.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onColorChange(R.color.purple);
				dismiss();
			}
		});
		
		imgViewYellow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onColorChange(R.color.yellow);
				dismiss();
			}
		});
		
		imgViewLigthBlue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onColorChange(R.color.light_blue);
				dismiss();
			}
		});
		
		imgViewPink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onColorChange(R.color.pink);
				dismiss();
			}
		});
		
		imgViewOrange.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onColorChange(R.color.orange);
				// Last button: orange gives R.color.orange, then closes the popup.
				dismiss();
			}
		});
	}
}
