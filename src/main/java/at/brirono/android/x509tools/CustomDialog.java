/*
 * Each constructor builds and shows an alert dialog at once, so creating the object is all a
 * caller does. The two forms with only an OK button cannot be cancelled, so the user must press
 * OK; the OK/Cancel form and the list form can be dismissed.
 */
package at.brirono.android.x509tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomDialog extends AlertDialog.Builder{

	public CustomDialog(Context context, String msg){
		super(context);
		setMessage(msg);
		// With a null listener, pressing OK only dismisses the dialog.
		setPositiveButton("OK", null);
		setCancelable(false);
		AlertDialog alert = create();
		alert.show();
	}
	
	public CustomDialog(Context context, String msg, DialogInterface.OnClickListener listener){
		super(context);
		setMessage(msg);
		setPositiveButton("OK", listener);
		setCancelable(false);
		AlertDialog alert = create();
		alert.show();
	}
	
	public CustomDialog(Context context, String msg, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener2){
		super(context);
		setMessage(msg);
		setPositiveButton("OK", listener);
		setNegativeButton("Cancel", listener2);
		setCancelable(true);
		AlertDialog alert = create();
		alert.show();
	}
	
	public CustomDialog(Context context, String title, CharSequence[] items, DialogInterface.OnClickListener listener){
		super(context);
		setTitle(title);
		// Item 0 starts selected, and the listener receives the index of the tapped item.
		setSingleChoiceItems(items, 0,  listener);
		setCancelable(true);
		AlertDialog alert = create();
		alert.show();
	}
	

	
}
