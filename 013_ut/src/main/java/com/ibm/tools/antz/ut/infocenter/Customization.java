package com.ibm.tools.antz.ut.infocenter;

import org.apache.tools.ant.taskdefs.Ant;

/**
 * A pairing of a customization plugin and a Help Hierarchy plugin.
 * 
 */
public class Customization {

	private String plugin;
	private String helphome;
	private String banner;
	/**
	 * A null value means the attribute was not specified.
	 */
	private Integer banner_height = null;
	private Boolean index_view = null;
	private Integer index_batch_count = null;

	public String getPlugin() {
		return plugin;
	}

	/**
	 * Specify the eclipse id of the customization plugin.
	 * 
	 * @param plugin
	 *            The customization plugin id.
	 */
	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public String getHelphome() {
		return helphome;
	}

	/**
	 * Specify the value of the 'help_home' property.
	 * 
	 * @param helphome
	 *            The helphome plugin id.
	 */
	public void setHelphome(String helphome) {
		this.helphome = helphome;
	}

	public String getBanner() {
		return banner;
	}

	/**
	 * Specify the file to use for the banner at the top of the Help Hierarchy page. If no height
	 * has been specified, it will be set to a default 44 pixels.
	 * 
	 * @param banner
	 *            The banner image.
	 */
	public void setBanner(String banner) {
		this.banner = banner;
		if (banner_height == null) {
			// The 44 pixel default applies only if no height was set earlier. A later
			// setBannerHeight still replaces it.
			banner_height = 44;
		}
	}

	public int getBannerHeight() {
		// Unboxing throws NullPointerException if neither a banner nor a height was ever set.
		return banner_height;
	}

	/**
	 * Specify the height in pixels for the Help Hierarchy banner.
	 * 
	 * @param height
	 *            The pixel height of the banner.
	 */
	public void setBannerHeight(int height) {
		this.banner_height = new Integer(height);
	}

	public boolean getIndexView() {
		// Throws NullPointerException if setIndexView was never called.
		return index_view;
	}

	/**
	 * Specify whether the InfoCenter should use the indexview view or not.
	 * 
	 * @param index_view
	 *            True to force the use of indexview.
	 */
	public void setIndexView(boolean index_view) {
		this.index_view = new Boolean(index_view);
	}

	public int getIndexBatchCount() {
		// Throws NullPointerException if setIndexBatchCount was never called.
		return index_batch_count;
	}

	/**
	 * Specify the minimum number of topics required before the number of topics displayed is fixed
	 * at 'x to y of z'.
	 * 
	 * @param index_batch_count
	 *            The minimum number of topics.
	 */
	public void setIndexBatchCount(int index_batch_count) {
		this.index_batch_count = new Integer(index_batch_count);
	}

	public void validate() {
		// Nothing to validate
	}

	public void addProperties(Ant ant) {
		MakeInfocenter.addPropertyToAnt(ant, "customisation.plugin.id", plugin);
		MakeInfocenter.addPropertyToAnt(ant, "help_home", helphome);
		MakeInfocenter.addPropertyToAnt(ant, "banner", banner);
		MakeInfocenter.addPropertyToAnt(ant, "banner.height", banner_height);
		MakeInfocenter.addPropertyToAnt(ant, "indexview", index_view);
		MakeInfocenter.addPropertyToAnt(ant, "indexbatchcount", index_batch_count);
	}
};
