package com.ibm.tools.antz.ut.infocenter;

import org.apache.tools.ant.taskdefs.Ant;

/**
 * The locales to incorperate into the InfoCenter.
 * 
 */
public class Locales {

	private String main;
	private String list;

	public String getMain() {
		return main;
	}

	/**
	 * Specify the default language that users without a language cookie set will see.
	 * 
	 * @param main
	 *            The locale, in the form <lang><code>-<</code><ctry> eg: en-US.
	 */
	public void setMain(String main) {
		this.main = main;
	}

	/**
	 * default is an alias for main. Both attribute names write the same field, so whichever is set
	 * last wins.
	 */
	public String getDefault() {
		return getMain();
	}

	/**
	 * Specify the default language that users without a language cookie set will see.
	 * 
	 * @param main
	 *            The locale, in the form <lang><code>-<</code><ctry> eg: en-US.
	 */
	public void setDefault(String main) {
		setMain(main);
	}

	public String getList() {
		return list;
	}

	/**
	 * The list of locales available to users of the InfoCenter. If not supplied the list is taken
	 * from the locales that the plugins were compiled with. The main must always be included in
	 * this list.
	 * 
	 * @param list
	 *            The list of locales in the form: <lang><code>-<</code><ctry>, eg: en-US ja-JP.
	 */
	public void setList(String list) {
		this.list = list;
	}

	public void validate() {
		// Nothing to validate
	}

	public void addProperties(Ant ant) {
		MakeInfocenter.addPropertyToAnt(ant, "locale.main", main);
		// The list is passed on exactly as given. Nothing here checks that it contains main.
		MakeInfocenter.addPropertyToAnt(ant, "locale.list", list);
	}
};
