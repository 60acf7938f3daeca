/*
 * Android view that forwards drawing, touch events and performClick to native methods registered
 * with mono.android.Runtime for the managed type Kkl.Mobile.CsvPlot. Each of the four constructors
 * first calls the matching View constructor. Then, only when the object is exactly CsvPlot, it
 * activates the managed peer with the same arguments. refList keeps Java objects reachable
 * alongside the view until monodroidClearReferences clears it.
 */
package calbetro;

public class CsvPlot
	extends android.view.View
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDraw:(Landroid/graphics/Canvas;)V:GetOnDraw_Landroid_graphics_Canvas_Handler\n" +
			"n_onTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_performClick:()Z:GetPerformClickHandler\n" +
			"";
		mono.android.Runtime.register ("Kkl.Mobile.CsvPlot, Kkl.Android.Demo", CsvPlot.class, __md_methods);
	}


	/**
	 * The signature string names one managed type per argument, separated by colons and in the
	 * same order as the object array, so the two must be changed together.
	 */
	public CsvPlot (android.content.Context p0, android.util.AttributeSet p1, int p2, int p3)
	{
		super (p0, p1, p2, p3);
		if (getClass () == CsvPlot.class) {
			mono.android.TypeManager.Activate ("Kkl.Mobile.CsvPlot, Kkl.Android.Demo", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { p0, p1, p2, p3 });
		}
	}


	public CsvPlot (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
		if (getClass () == CsvPlot.class) {
			mono.android.TypeManager.Activate ("Kkl.Mobile.CsvPlot, Kkl.Android.Demo", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { p0, p1, p2 });
		}
	}


	public CsvPlot (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
		if (getClass () == CsvPlot.class) {
			mono.android.TypeManager.Activate ("Kkl.Mobile.CsvPlot, Kkl.Android.Demo", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
		}
	}


	public CsvPlot (android.content.Context p0)
	{
		super (p0);
		if (getClass () == CsvPlot.class) {
			mono.android.TypeManager.Activate ("Kkl.Mobile.CsvPlot, Kkl.Android.Demo", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
		}
	}


	public void onDraw (android.graphics.Canvas p0)
	{
		n_onDraw (p0);
	}

	private native void n_onDraw (android.graphics.Canvas p0);


	/**
	 * The native handler's boolean is returned unchanged, so it alone decides whether the view
	 * consumes the event.
	 */
	public boolean onTouchEvent (android.view.MotionEvent p0)
	{
		return n_onTouchEvent (p0);
	}

	private native boolean n_onTouchEvent (android.view.MotionEvent p0);


	/**
	 * The native result becomes performClick's return value, which reports whether a click handler
	 * ran.
	 */
	public boolean performClick ()
	{
		return n_performClick ();
	}

	private native boolean n_performClick ();

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first added reference; clearing keeps the same list object for
	 * later additions.
	 */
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
