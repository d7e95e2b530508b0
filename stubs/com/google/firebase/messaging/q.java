// Stand-in for the push service's message: it carries the message's Intent, whose extras are
// the message's data.
package com.google.firebase.messaging;

import android.content.Intent;

public class q {
    private final Intent intent;

    public q(Intent intent) {
        this.intent = intent;
    }

    /** The message's intent. */
    public Intent a() {
        return intent;
    }
}
