/*
 * Pairs a display string with an icon for one ListAdapterIcon row.
 */
package at.brirono.android.x509tools;

import android.graphics.drawable.Drawable;

public class IconTextSet {
	
	public Drawable icon;
	public String text;
	
		
	public IconTextSet(String txt, Drawable ico){
		icon = ico;
		text = txt;
	}

}
