/*
 * Keeps the standard DialogPreference behaviour: returning null from onCreateDialogView adds no
 * custom content view, and closing only delegates to the superclass.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class backup_dialog extends DialogPreference {
	
	
	/**
	 * Preference XML inflation calls this two-argument constructor.
	 */
	public backup_dialog(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}
	@Override
	protected View onCreateDialogView() {

		  //Viewを変更せず 標準利用
		 
		return null;
	}
}
