package cn.jpush.android.c;

/**
 * An installed package, as u_2 lists them.
 */
public final class m {
	/** label */
	public String a;
	/** package name */
	public String b;
	/** version name */
	public String c;
	/** version code */
	public int d;
}
