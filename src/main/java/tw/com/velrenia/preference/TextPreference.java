/*
 * A Preference subclass with no behaviour of its own: each of its three constructors passes its
 * arguments unchanged to the matching Preference constructor.
 */
package tw.com.velrenia.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class TextPreference extends Preference 
{
	public TextPreference(Context context)
	{
		super(context);
	}

	public TextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TextPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
