/**
 * Runs once before loading: the texts of the phone's language, the math tables and the font.
 */
public final class Startup
{
	public static void run()
	{
		// Order matters: first the texts, then the tables, then the font.
		Device.loadLanguage(Device.getLanguage());
		Trig.initTables();
		FontProbe.warmFont();
	}
}
