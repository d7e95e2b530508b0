// Stand-in for the push service's install ids: one instance, whose install id is made once at
// random and kept for the life of the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    /**
     * Made anew in each process, unlike Firebase, which keeps the install id across restarts.
     */
    private final String id = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    /** The one instance. */
    public static synchronized FirebaseInstanceId l() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** This install's id. */
    public String g() {
        return id;
    }

    /** A finished task whose result holds this install's id. */
    public Task<r> m() {
        return Tasks.forResult(new r(id));
    }
}
