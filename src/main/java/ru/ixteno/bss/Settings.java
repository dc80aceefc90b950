/*
 * Shows the settings screen: a checkbox stored as the "dubl" preference, buttons that open
 * external pages in a viewer, and a quote image. onCreate wires the buttons and the image to one
 * click handler and restores the checkbox. It then starts MyTask, which reads an image address and
 * a quote id on a background thread, decodes the image and shows it. The url, post and bm fields
 * are shared between the task and the click handler that opens the quote page.
 */
package ru.ixteno.bss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Settings extends FragmentActivity implements View.OnClickListener {
	SharedPreferences sp; // переменные для настроек
	MyTask mt;
	Bitmap bm = null;
	String url;
	String post;
	Button butFB, butSait, butVK, butInst, butYou;
	ImageView citD;
	static Boolean dubl;
	CheckBox chb;
	
	/**
	 * Stores the state under "dubl", which SermonsSearch reads in onCreate, so a change applies to
	 * searches opened afterwards; commit writes synchronously.
	 */
	CompoundButton.OnCheckedChangeListener myCheckChangeList = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			// save checkbox state
				SharedPreferences.Editor ed = sp.edit();	ed.putBoolean("dubl", isChecked);	ed.commit();
		} 
	};
	
	
	@Override	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref);
		
		butFB = (Button) findViewById(R.id.butFb);
		butSait = (Button) findViewById(R.id.butSait);
		butVK = (Button) findViewById(R.id.butVk);
		butInst = (Button) findViewById(R.id.butInst);
		butYou = (Button) findViewById(R.id.butYou);

		butSait.setOnClickListener(this);
		butFB.setOnClickListener(this);
		butVK.setOnClickListener(this);
		butInst.setOnClickListener(this);
		butYou.setOnClickListener(this);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this); 
		dubl = sp.getBoolean("dubl", false);
		chb =  (CheckBox) findViewById(R.id.DoubleBox);
		// The state is set before the listener is attached, so restoring it does not write the
		// preference back.
		if (dubl) chb.setChecked(true);
		else chb.setChecked(false);
		chb.setOnCheckedChangeListener(myCheckChangeList);
		
		citD = (ImageView) findViewById(R.id.citD);
		citD.setClickable(true);  citD.setOnClickListener(this);
		
		mt = new MyTask();
		mt.execute();
	}

	/**
	 * doInBackground fills url, post and bm off the UI thread, and onPostExecute, running on the
	 * UI thread, puts bm into citD.
	 */
	class MyTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Void doInBackground(Void... params) {
			// Defaults kept when the quote source cannot be opened.
			url = "http://www.sermons.example/quote/img/1490168001_CWjIAwpL5So.jpg"; post = "70";
	        InputStream in = null;
	        try {
	            in = new URL("http://sermons.example/citdbss.php").openStream();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // keep the default image and quote when the stream could not be opened
	        if (in != null) {
	        BufferedReader myReader = new BufferedReader(new InputStreamReader(in));
	        try {
				// The response is read as two lines: the image address, then the quote id used by
				// the citD click; a shorter response leaves null in either field.
				url = myReader.readLine();
			} catch (IOException e) {
		           e.printStackTrace();
		        }
			try {
				post = myReader.readLine();
				myReader.close();
			} catch (IOException e) {
		           e.printStackTrace();
		        }
	        }
			// Runs even when the stream failed, so the default image address is still tried.
			bm = getImageBitmap(url);
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			citD.setImageBitmap(bm);
		}
	}
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		 case R.id.butFb:
			  Intent intentF = new Intent(Intent.ACTION_VIEW);
			  intentF.setData(Uri.parse("https://www.facebook.com/example-page"));
			  startActivity(intentF);
			  break;
		 case R.id.butSait:
			  Intent intentS = new Intent(Intent.ACTION_VIEW);
			  intentS.setData(Uri.parse("http://sermons.example"));
			  startActivity(intentS);
			  break;
		 case R.id.butVk:
			  Intent intentV = new Intent(Intent.ACTION_VIEW);
			  intentV.setData(Uri.parse("https://vk.com/example_group"));
			  startActivity(intentV);
			  break;
		 case R.id.butInst:
			  Intent intentI = new Intent(Intent.ACTION_VIEW);
			  intentI.setData(Uri.parse("https://www.instagram.com/example_account/"));
			  startActivity(intentI);
			  break;
		 case R.id.butYou:
			  Intent intentY = new Intent(Intent.ACTION_VIEW);
			  intentY.setData(Uri.parse("https://www.youtube.com/user/ExampleChannel"));
			  startActivity(intentY);
			  break;
		 case R.id.citD:
				  // post holds the default id until the task has read the response.
				  String abs = "http://sermons.example/quote/?id=" + post;
				  Intent intentC = new Intent(Intent.ACTION_VIEW);
				  intentC.setData(Uri.parse(abs));
				  startActivity(intentC);
				  break;
		}
		
	}
		
	/**
	 * Writes the decoded bitmap to the bm field as well as returning it; any IOException is
	 * swallowed and the field's current value is returned.
	 */
	private Bitmap getImageBitmap (String url){
        URL imageUrl = null;
        URLConnection conn = null;
        InputStream is = null;
        try {
            imageUrl = new URL(url);
            conn = imageUrl.openConnection();
            conn.connect();
            is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);     
            bis.close();   
            is.close();
        } catch (IOException e) {
        }
        return bm; 
        }
	

    
}
