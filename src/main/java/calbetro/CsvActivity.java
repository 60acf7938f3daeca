/*
 * Android activity that forwards onCreate and onSaveInstanceState to native methods, which the
 * static block registers with mono.android.Runtime under the managed type Kkl.Mobile.CsvActivity.
 * The constructor activates the managed peer only when the object is exactly CsvActivity. refList
 * keeps Java objects reachable until monodroidClearReferences empties it.
 */
package calbetro;

public class CsvActivity
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"";
		// Registration runs once at class load, so it is done before any n_ method can be reached.
		mono.android.Runtime.register ("Kkl.Mobile.CsvActivity, Kkl.Android.Demo", CsvActivity.class, __md_methods);
	}


	public CsvActivity ()
	{
		super ();
		if (getClass () == CsvActivity.class) {
			mono.android.TypeManager.Activate ("Kkl.Mobile.CsvActivity, Kkl.Android.Demo", "", this, new java.lang.Object[] {  });
		}
	}


	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);


	public void onSaveInstanceState (android.os.Bundle p0)
	{
		n_onSaveInstanceState (p0);
	}

	private native void n_onSaveInstanceState (android.os.Bundle p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
