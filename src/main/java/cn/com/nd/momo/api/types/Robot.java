package cn.com.nd.momo.api.types;

/** A robot user (contact role 2). */
public class Robot {
	private long id;
	private String name, avatar = "", commandType, autoQueryCommand;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	/** Never null. */
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar == null ? "" : avatar; }
	/** "audio" switches the chat to voice input. */
	public String getCommandType() { return commandType; }
	public void setCommandType(String commandType) { this.commandType = commandType; }
	/** JSON array of {"type": "location"|"text", "value"}, sent when the chat opens. */
	public String getAutoQueryCommand() { return autoQueryCommand; }
	public void setAutoQueryCommand(String autoQueryCommand) { this.autoQueryCommand = autoQueryCommand; }
}
