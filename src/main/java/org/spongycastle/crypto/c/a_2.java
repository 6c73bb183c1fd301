/*
 * Static factory methods, each building a new instance of a different b_2 implementation, so every
 * call returns a distinct object and no state is shared between callers.
 */
package org.spongycastle.crypto.c;

import org.spongycastle.crypto.a.e;
import org.spongycastle.crypto.a.f;
import org.spongycastle.crypto.a.g;
import org.spongycastle.crypto.a.h;
import org.spongycastle.crypto.a.i;
import org.spongycastle.crypto.b_2;

public final class a_2 {

	public static b_2 a() {
		return new e();
	}
	
	public static b_2 b() {
		return new f();
	}
	
	public static b_2 c() {
		return new g();
	}
	
	public static b_2 d() {
		return new h();
	}

    public static b_2 e() {
        return new i();
    }

}
