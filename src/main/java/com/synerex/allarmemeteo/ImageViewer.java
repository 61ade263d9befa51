/*
 * Shows one page or image whose address arrives in the "url" intent extra, next to a description
 * text from the "description" extra. A WebView loads the address with built-in zoom controls. A
 * clickable label switches the ImageView between shown and gone, and changes its own text and
 * arrow to match. The toggle relies on the expanded field, which the click listener reads and
 * flips.
 */
package com.synerex.allarmemeteo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.alerts.ui.MeteoUtils;

public class ImageViewer extends Activity{
	
	/**
	 * Starts false, so the first click flips it to true: that click shows the image, sets the up
	 * arrow and changes the label to toggle_hide_desc.
	 */
	boolean expanded = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.image_viewer);
	    
	    final Intent intent = getIntent();
	    
	    String url = intent.getStringExtra("url");
	    String description = intent.getStringExtra("description");
	    
	    
	    // The toast appears before loadUrl is called, so the user sees it while the page is still
	    // loading.
	    Toast.makeText(this, getResources().getString(R.string.message_loading_image), Toast.LENGTH_LONG).show();

		TextView text = (TextView) findViewById(R.id.imageDescription);
		text.setText(description);
		
		final TextView toggleView = (TextView) findViewById(R.id.expandDescription);
		toggleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				ImageView image = (ImageView) findViewById(R.id.imageFill);
				
				expanded = !expanded;
				int labelId = R.string.toggle_hide_desc;
				
				// When collapsing, the default label is replaced with toggle_full_desc; when
				// expanding, the toggle_hide_desc default set above is kept.
				if(!expanded){
					image.setVisibility(View.GONE);
					
					toggleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
					labelId = R.string.toggle_full_desc;
				}
				else{
					image.setVisibility(View.VISIBLE);
					
					toggleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);					
				}
				toggleView.setText(labelId);
				
			}
		});		
		
		MeteoUtils.noOpContext(this);
		
		WebView view = (WebView) findViewById(R.id.webView);
    	view.loadUrl(url);
    	view.getSettings().setBuiltInZoomControls(true);
	}
}
