// Host shadow for the Robolectric test host, named in robolectric.properties: Robolectric's text
// toasts carry no view, while a phone's text toast is a LinearLayout holding the message
// TextView (android.R.id.message), which Main's pause toast adds its views to.
package uk.co.galvator.timer.host;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView message = new TextView(context);
		message.setId(android.R.id.message);
		message.setText(text);
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(message);
		toast.setView(view);
		return toast;
	}
}
