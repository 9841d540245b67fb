// Stand-in for the Facebook SDK 3 sign-in, which cannot be had here: a Button whose click, when
// enabled, first runs the click listener set on it, then opens the active Session for reading
// with the permissions given to setReadPermissions.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions = new ArrayList<String>();

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = new ArrayList<String>(permissions);
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (isEnabled()) {
			Session session = Session.getActiveSession();
			if (session == null) {
				session = new Session(getContext());
				Session.setActiveSession(session);
			}
			session.openForRead(findActivity(), readPermissions);
			handled = true;
		}
		return handled;
	}

	private Activity findActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}
}
