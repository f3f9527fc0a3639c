/*
 * Minimal host Activity for the example app: on create it hands itself and the English alert
 * wording to the SDK's consent setup, whose alert ExampleLauncher then answers.
 */
package jp.privavio.tracking.sp.android.example;

import android.app.Activity;
import android.os.Bundle;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.permission.DialogType;

/**
 * The example app's Activity: asks for consent on create, which then tracks the launch.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrivaVioConnector.setupPermission(DialogType.english, this);
	}
}
