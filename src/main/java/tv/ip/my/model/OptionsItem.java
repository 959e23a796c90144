/*
 * Holds one options-menu entry: a label, an icon value and an option id fixed at construction,
 * plus an active flag that is the only value changeable afterwards.
 */
package tv.ip.my.model;

public class OptionsItem {

	private String name;
	private int icon;
	private int optionId;
	private boolean active;

	public OptionsItem(String name, int icon, int optionId) {
		super();
		this.name = name;
		this.icon = icon;
		this.optionId = optionId;
		this.active = false;
	}

	public OptionsItem(String name, int icon, int optionId, boolean active) {
		super();
		this.name = name;
		this.icon = icon;
		this.optionId = optionId;
		this.active = active;
	}

	/**
	 * Leaves name null and both ints 0; only active can be set later.
	 */
	public OptionsItem() {
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}

	public int getOptionId() {
		return optionId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
