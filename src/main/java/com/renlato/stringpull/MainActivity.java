package com.renlato.stringpull;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.gardato.engine.EActivity;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// EActivity hooks touches onto the first child of the content frame.
		setContentView(new FrameLayout(this));
		EActivity.init(this, true);
	}
}
