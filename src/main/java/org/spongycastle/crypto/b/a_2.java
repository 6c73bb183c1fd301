/*
 * Implements the crypto a_2 interface, carrying one boolean fixed by the constructor.
 */
package org.spongycastle.crypto.b;

public class a_2 implements org.spongycastle.crypto.a_2 {
	
	boolean a;

	public a_2(boolean flag) {
		this.a = flag;
	}

}
