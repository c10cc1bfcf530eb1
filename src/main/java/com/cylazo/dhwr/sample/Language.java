package com.cylazo.dhwr.sample;

/**
 * A recognition language: the engine's language code and the character type, as handed to
 * DHWR.Setting.AddLanguage by DHWRService.setMode.
 */
public class Language {
	public static final Language TYPE_KOREAN = new Language(1, 0);
	public static final Language TYPE_ENGLISH = new Language(2, 0);
	public static final Language TYPE_SIMPLFIED_CHINESE = new Language(3, 0);

	public final int lang;
	public final int type;

	public Language(int lang, int type) {
		this.lang = lang;
		this.type = type;
	}
}
