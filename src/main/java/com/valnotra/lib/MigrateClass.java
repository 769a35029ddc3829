/*
 * Checks a remote HTML page for a notice aimed at the running app and, if one is found, offers to
 * open a new address. migrate starts a background task that fetches the page and reads the
 * message, new_url and title under the element whose class is the package name. onPostExecute
 * stores the address in mNewUrl and shows a dialog whose positive button reaches onClick, which
 * opens mNewUrl.
 */
package com.valnotra.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.example.com.migration.lib.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MigrateClass implements DialogInterface.OnClickListener {
	
	Context mContext;
	
	String mMessage = null;
	
	String mNewUrl = null;
	
	/**
	 * Copied into each task in onPreExecute before the fetch.
	 */
	String mLink = "https://www.migration-host.example/migrate.html";
	
	String mTitle = null;
	
	public MigrateClass(Context mContext) {
		
		this.mContext = mContext;
	}
	
	public void migrate(){
		
		new MigrateAsyncTask(mContext).execute();
	}
	
	class MigrateAsyncTask extends AsyncTask<Void, Void, Boolean>{
		
		Context context;
		
		Document mDoc = null;
		Element appElement = null;
		String m_link = null;

		String message = null;
		String new_url = null;
		String title = null;
		
        public MigrateAsyncTask(Context context) {
            this.context = context;
	    }
		
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	
	    	m_link = mLink;
	    }
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				// Any network failure, including the 2000 ms timeout, returns false so no dialog
				// appears.
				mDoc = Jsoup.connect(m_link)
						    .userAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko) Chrome/19.0.1042.0 Safari/535.21")
						    .timeout(2000)
							.get();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			try {
				// The page holds one element per app, with the package name as its class
				appElement = mDoc.getElementsByClass(context.getPackageName()).first();
				
				// If the app element or any of the three child classes is absent, first() yields
				// null and the resulting exception is caught, returning false.
				message = appElement.getElementsByClass("message").first().text();
				new_url = appElement.getElementsByClass("new_url").first().text();
				String pageTitle = appElement.getElementsByClass("title").first().text();
				
				// The literal text "null" means no title, so the dialog falls back to the
				// attention string.
				if(!pageTitle.equals("null"))title = pageTitle;

			} catch (Exception er) {
				er.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean found) {
			super.onPostExecute(found);
			if(!found)return;

			// Must be set before the dialog shows, since onClick reads it.
			mNewUrl = new_url;
			showAlertDialog(title, message);
		}
	}
	
	private void showAlertDialog(String title, String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		String dialogTitle = title == null ? mContext.getString(R.string.attention) : title;
		
		builder.setTitle(dialogTitle);
		builder.setMessage(message);
		builder.setPositiveButton(mContext.getResources().getString(R.string.download), this);
		builder.setNegativeButton(mContext.getResources().getString(R.string.cancel), this);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			downloadMigrateVersion();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}	
	
	private void downloadMigrateVersion() {	
		try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mNewUrl));
            // If no activity can view the parsed address, the exception is only printed.
            mContext.startActivity(intent);
          } catch (Exception e) {
            e.printStackTrace();
          }
	}
}
