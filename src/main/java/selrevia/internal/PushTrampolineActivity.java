/*
 * Hands the launching intent to PushIntentHandler and finishes at once, cancelling transition
 * animations before and after onCreate and after finish.
 */
package selrevia.internal;

import android.app.Activity;
import android.os.Bundle;

public class PushTrampolineActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(0, 0);
        if (this.getIntent() != null) {
            PushIntentHandler.handle(this, this.getIntent());
        }

        this.finish();
        this.overridePendingTransition(0, 0);
    }
}
