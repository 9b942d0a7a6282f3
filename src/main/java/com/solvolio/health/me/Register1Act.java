/*
 * Declares an empty activity with no layout or behaviour.
 */
package com.solvolio.health.me;

import android.app.Activity;

public class Register1Act extends Activity {
}
