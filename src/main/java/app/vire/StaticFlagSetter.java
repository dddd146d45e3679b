package app.vire;

final class StaticFlagSetter implements java.lang.Runnable
{
	private LauncherReceiver host;
	private boolean flagA;
	private boolean flagB;
	StaticFlagSetter(LauncherReceiver receiver, boolean a, boolean b)
	{
		host = receiver;
		flagA = a;
		flagB = b;
	}
	public final void run()
	{
		// These are static fields, so the change applies to every GlTexture.
		GlTexture.flagA = flagA;
		GlTexture.flagB = flagB;
	}
}
