/*
 * When run, copies the two flags given at construction into GlTexture's static uiVisible and
 * forceFade, on whichever thread runs it.
 */
package app.vire;

final class StaticFlagSetter implements java.lang.Runnable
{
	private LauncherReceiver host;
	private boolean uiVisible;
	private boolean forceFade;
	StaticFlagSetter(LauncherReceiver receiver, boolean uiVisible, boolean forceFade)
	{
		host = receiver;
		this.uiVisible = uiVisible;
		this.forceFade = forceFade;
	}
	public final void run()
	{
		GlTexture.uiVisible = uiVisible;
		GlTexture.forceFade = forceFade;
	}
}
