// Stand-in for the push service's id result: holds the id that FirebaseInstanceId.m() gives.
package com.google.firebase.iid;

public class r {
    private final String id;

    r(String id) {
        this.id = id;
    }

    /** The id. */
    public String a() {
        return id;
    }
}
